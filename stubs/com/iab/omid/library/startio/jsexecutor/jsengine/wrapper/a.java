/*
 * Stand-in for the OMID SDK's JS engine wrapper (com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.a),
 * given so JsEngineExecutor compiles and runs; not the real one. Only the methods it calls; the
 * SDK (here the example) implements them over an engine.
 */
package com.iab.omid.library.startio.jsexecutor.jsengine.wrapper;

import androidx.core.util.Consumer;
import androidx.javascriptengine.JavaScriptConsoleCallback;
import androidx.javascriptengine.TerminationInfo;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public interface a {
    /** Evaluates script; the future gives its result as a String. May throw IllegalStateException. */
    ListenableFuture<String> a(String script);

    /** Registers a handler, run on executor, for when the engine terminates. */
    void a(Executor executor, Consumer<TerminationInfo> onTerminated);

    /** Removes the termination handler registered with the same object. */
    void a(Consumer<TerminationInfo> onTerminated);

    /** Registers a console callback, run on executor. */
    void a(Executor executor, JavaScriptConsoleCallback callback);

    /** Removes the console callback. */
    void a();

    /** Closes the engine. */
    void close();
}
