/*
 * Stand-in for the OMID SDK's timer service (com.iab.omid.library.startio.jsexecutor.jsengine.d),
 * given so JsEngineExecutor compiles and runs; not the real one. Only the methods it calls; the
 * SDK (here the example) implements them.
 */
package com.iab.omid.library.startio.jsexecutor.jsengine;

public interface d {
    /** Starts timer id: runs callback after delay ms, and again every delay ms if repeat. */
    void a(int id, long delay, boolean repeat, Runnable callback);

    /** Cancels timer id. */
    void a(int id);

    /** Cancels all timers and releases the service. */
    void a();
}
