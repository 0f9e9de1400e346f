/*
 * Stand-in for the OMID SDK's JS engine provider (com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.c),
 * given so JsEngineExecutor compiles and runs; not the real one. Only the methods it calls; the
 * SDK (here the example) implements them.
 */
package com.iab.omid.library.startio.jsexecutor.jsengine.wrapper;

public interface c {
    /** Creates the engine; called on the executor's thread. */
    a a();

    /** Whether the engine supports a feature, e.g. "JS_FEATURE_CONSOLE_MESSAGING". */
    boolean a(String feature);
}
