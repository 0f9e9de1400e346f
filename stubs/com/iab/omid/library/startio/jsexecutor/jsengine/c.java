/*
 * Stand-in for the OMID SDK's resource loader (com.iab.omid.library.startio.jsexecutor.jsengine.c),
 * given so JsEngineExecutor compiles and runs; not the real one. Only the methods it calls; the
 * SDK (here the example) implements them.
 */
package com.iab.omid.library.startio.jsexecutor.jsengine;

import androidx.core.util.Consumer;

public interface c {
    /** Fetches url for a JS sendUrl request; one of the two consumers is called once. */
    void c(String url, Consumer<String> onSuccess, Consumer<Throwable> onFailure);

    /** Downloads the JavaScript resource at url; one of the two consumers is called once. */
    void a(String url, Consumer<String> onSuccess, Consumer<Throwable> onFailure);

    /** Releases the loader. */
    void a();
}
