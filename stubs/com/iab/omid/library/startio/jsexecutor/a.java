/*
 * Stand-in for the OMID SDK's JS executor interface (com.iab.omid.library.startio.jsexecutor.a),
 * given so JsEngineExecutor compiles and runs; not the real one. Only the methods
 * JsEngineExecutor overrides.
 */
package com.iab.omid.library.startio.jsexecutor;

public interface a {
    /** Releases the executor. */
    void a();

    /** Evaluates a script. */
    void a(String script);

    /** Downloads the script at url and evaluates it with the given injection id. */
    void a(String url, String injId);
}
