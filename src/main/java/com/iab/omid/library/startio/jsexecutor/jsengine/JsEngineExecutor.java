/*
 * Runs JavaScript in an engine and serves the requests that script makes for timers, URL fetches,
 * script downloads and attestation. Every engine call and every result callback runs on one
 * single-thread executor, so engine work happens in submission order. A bootstrap script defines
 * omidNative, which turns JS requests into queued JSON messages. Java pulls these one at a time by
 * evaluating __waitNextMessage and dispatches each in handleMessage. It answers by evaluating
 * __onSuccess, __onFailure or __fireTimer with the request id. Release runs once: it stops the
 * helpers, closes the engine and shuts the executor down.
 */
package com.iab.omid.library.startio.jsexecutor.jsengine;

import androidx.core.util.Consumer;
import androidx.javascriptengine.JavaScriptConsoleCallback;
import androidx.javascriptengine.TerminationInfo;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.iab.omid.library.startio.attestation.e;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JsEngineExecutor implements com.iab.omid.library.startio.jsexecutor.a {

    private final c resourceLoader;
    private final d timers;
    private final com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.c features;

    /**
     * Assigned only inside the first executor task, and every later read also runs on that same
     * FIFO thread, so it is set before any evaluation or close uses it.
     */
    private com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.a engine;

    /**
     * Held in a field so the very same object is passed when registering in initialize and in
     * closeEngine; writing this::onTerminated at each site could produce two distinct objects.
     */
    private final Consumer<TerminationInfo> terminationHandler = this::onTerminated;

    // Single thread that serializes engine calls and runs their callbacks.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set once by a(). It is checked before any new evaluation is queued, so after release
     * scripts, timer fires and URL replies are dropped and the message loop stops.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    public JsEngineExecutor(
        com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.c features,
        c resourceLoader,
        d timers
    ) {
        this.timers = timers;
        this.resourceLoader = resourceLoader;
        this.features = features;

        // the engine is created on the executor thread
        executor.execute(() -> {
            engine = features.a();
            initialize(features, engine);
        });
    }

    /**
     * Arguments are appended with toString and are not quoted, so a string argument must already
     * be a JS literal. For example ("__onSuccess", 7, "\"ok\"") gives
     * omidNative.__onSuccess(7,"ok"), and no arguments give omidNative.__waitNextMessage().
     */
    private static String buildNativeCall(String method, Object... args) {
        StringBuilder sb = new StringBuilder("omidNative.").append(method).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(",");
            sb.append(args[i]);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Routes JS console messages to the SDK logger by their level.
     */
    private void onConsoleMessage(JavaScriptConsoleCallback.ConsoleMessage message) {
        // Three specific level values each pick their own logging method; every other level falls
        // through to d.a.
        switch (message.getLevel()) {
            case 4:
                com.iab.omid.library.startio.utils.d.c(message.getMessage());
                break;
            case 8:
                com.iab.omid.library.startio.utils.d.b(message.getMessage());
                break;
            case 16:
                com.iab.omid.library.startio.utils.d.d(message.getMessage());
                break;
            default:
                com.iab.omid.library.startio.utils.d.a(message.getMessage());
                break;
        }
    }

    private void onTerminated(TerminationInfo info) {
        // the isolate has terminated, so release the executor
        com.iab.omid.library.startio.utils.d.b("JsEngineExecutor: Executor failure: " + info + "; releasing executor");
        // a() is guarded by a compare-and-set, so a termination that arrives after an explicit
        // release returns without doing anything.
        a();
    }

    private void initialize(com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.c features,
            com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.a engine) {
        engine.a(executor, terminationHandler);
        // The console callback is attached only when the engine reports this feature; closeEngine
        // repeats the same check.
        if (features.a("JS_FEATURE_CONSOLE_MESSAGING")) {
            engine.a(executor, (JavaScriptConsoleCallback) this::onConsoleMessage);
        }
        // The bootstrap keeps three things: cbs maps a request id to its callbacks, q holds
        // outgoing messages, and pr holds a waiting resolver. enq hands a message straight to a
        // pending __waitNextMessage promise or else queues it. req numbers requests 1, 2, 3 and so
        // on, and stores the callbacks before sending. One-shot entries are deleted after they
        // run, while interval entries stay until cancelTimer. Attestation postMessage also
        // enqueues, so those messages share the same loop.
        evaluateScript(
                "this.omidNative = (function() {\n" +
                        "var cbs = {}, nextId = 1, q = [], pr = null;\n" +
                        "function enq(m) { if (pr) { pr(m); pr = null; } else { q.push(m); } }\n" +
                        "function req(m, cb, msg) {\n" +
                        "var id = msg.id = nextId++;\n" +
                        "if (cb) cbs[id] = cb;\n" +
                        "msg.method = m;\n" +
                        "enq(JSON.stringify(msg));\n" +
                        "return id;\n" +
                        "}\n" +
                        // Caller-side timer cancel. Removes the cb entry so a late
                        // native fire becomes a no-op in __fireTimer, then enqueues
                        // a cancel so the native timer stops.
                        "function cancelTimer(id) {\n" +
                        "delete cbs[id];\n" +
                        "enq(JSON.stringify({method: 'cancelTimer', id: id}));\n" +
                        "}\n" +
                        "globalThis.omidJsAttestationListener = { postMessage: enq };\n" +
                        "return {\n" +
                        "__onSuccess: function(id, content) {\n" +
                        "var c = cbs[id]; if (c && c.success) c.success(content); delete cbs[id];\n" +
                        "},\n" +
                        "__onFailure: function(id) {\n" +
                        "var c = cbs[id]; if (c && c.failure) c.failure(); delete cbs[id];\n" +
                        "},\n" +
                        "__fireTimer: function(id) {\n" +
                        "var t = cbs[id]; if (t) { t.fn(); if (!t.repeat) delete cbs[id]; }\n" +
                        "},\n" +
                        "__waitNextMessage: function() {\n" +
                        "return new Promise(function(res) {\n" +
                        "if (q.length > 0) res(q.shift()); else pr = res;\n" +
                        "});\n" +
                        "},\n" +
                        "setTimeout: function(fn, delay) {\n" +
                        "return req('setTimeout', {fn: fn, repeat: false}, {delay: (+delay || 0)});\n" +
                        "},\n" +
                        "setInterval: function(fn, delay) {\n" +
                        "return req('setInterval', {fn: fn, repeat: true}, {delay: (+delay || 0)});\n" +
                        "},\n" +
                        "clearTimeout: cancelTimer,\n" +
                        "clearInterval: cancelTimer,\n" +
                        "sendUrl: function(url, sCb, fCb) {\n" +
                        "req('sendUrl', {success: sCb, failure: fCb}, {url: url});\n" +
                        "},\n" +
                        "downloadJavaScriptResource: function(url, sCb, fCb) {\n" +
                        "req('downloadJS', {success: sCb, failure: fCb}, {url: url});\n" +
                        "}\n" +
                        "};\n" +
                        "})();");
        // Starts the pull loop; its __waitNextMessage evaluation is requested after the bootstrap
        // evaluation.
        receiveNextMessage();
    }

    private void evaluateWithCallbacks(
            String script,
            Consumer<String> successCB,
            Consumer<Throwable> errorCB) {
        // This is the single gate for new evaluations, so after release nothing more is sent to
        // the engine, including the next __waitNextMessage.
        if (released.get()) return;
        Futures.addCallback(
                evaluateToFuture(script),
                new ResultCallback(this, successCB, errorCB),
                executor
        );
    }

    public static boolean supportsPromiseReturn(com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.c features) {
        return features.a("JS_FEATURE_PROMISE_RETURN");
    }

    /**
     * Each message is handled before the next wait is issued, so at most one __waitNextMessage is
     * outstanding and messages are processed in enqueue order. A failure also re-arms the wait.
     * The loop ends only when evaluateWithCallbacks refuses work after release.
     */
    private void receiveNextMessage() {
        evaluateWithCallbacks(buildNativeCall("__waitNextMessage"),
                message -> {
                    handleMessage(message);
                    receiveNextMessage();
                },
                error -> receiveNextMessage());
    }

    private void evaluateScript(String scriptContent) {
        evaluateWithCallbacks(scriptContent, null,
                error -> com.iab.omid.library.startio.utils.d.a("JsEngineExecutor: evaluate failure: " + error));
    }

    private void notifyFailure(int id) {
        // Sent through a(String), so the reply is queued on the executor and dropped after
        // release.
        a(buildNativeCall("__onFailure", id));
    }

    private void notifySuccess(int id, String content) {
        // JSONObject.quote yields a JS string literal: content He said "hi" becomes "He said
        // \"hi\"", giving omidNative.__onSuccess(3,"He said \"hi\""). Null content is passed as JS
        // null.
        String jsContent = content != null ? JSONObject.quote(content) : "null";
        a(buildNativeCall("__onSuccess", id, jsContent));
    }

    private void handleMessage(String message) {
        try {
            // Messages are the JSON that enq produced, and optInt and optLong give 0 for a missing
            // id or delay. Bad JSON, or an attest message without a data object, throws and is
            // logged below. The pull loop continues because its caller re-arms after this returns.
            JSONObject json = new JSONObject(message);
            String method = json.optString("method");
            switch (method) {
                case "setTimeout": {
                    int id = json.optInt("id");
                    // The id, delay, repeat flag and a callback go to timers; the callback
                    // re-enters JS with the same id so __fireTimer finds the stored function.
                    timers.a(id, json.optLong("delay"),
                            /* repeat = */ false, () -> fireTimer(id));
                    break;
                }
                case "setInterval": {
                    int id = json.optInt("id");
                    timers.a(id, json.optLong("delay"),
                            /* repeat = */ true, () -> fireTimer(id));
                    break;
                }
                case "cancelTimer": {
                    int id = json.optInt("id");
                    timers.a(id);
                    break;
                }
                case "attest": {
                    // Only the data object is forwarded; attest messages carry no id and get no
                    // reply.
                    e.a(json.getJSONObject("data"));
                    break;
                }
                case "sendUrl": {
                    int id = json.optInt("id");
                    // The captured id routes the reply to the callbacks stored under it; a failure
                    // reaches JS as the id alone, with no error detail.
                    resourceLoader.c(json.optString("url"),
                            content -> notifySuccess(id, content),
                            error -> notifyFailure(id));
                    break;
                }
                case "downloadJS": {
                    int id = json.optInt("id");
                    resourceLoader.a(json.optString("url"),
                            content -> notifySuccess(id, content),
                            error -> notifyFailure(id));
                    break;
                }
                default:
                    com.iab.omid.library.startio.utils.d.a("JsEngineExecutor: unsupported method: " + method);
                    break;
            }
        } catch (Exception ex) {
            com.iab.omid.library.startio.utils.d.a("JsEngineExecutor: handleMessage error: " + ex.getMessage(), ex);
        }
    }

    private void closeEngine() {
        // Receives the same handler object given at registration; the no-argument call is made
        // only under the same feature check as the console registration.
        engine.a(terminationHandler);
        if (features.a("JS_FEATURE_CONSOLE_MESSAGING")) {
            engine.a();
        }
        engine.close();
    }

    private void fireTimer(int id) {
        // Queued through a(String), so a timer that fires after release does nothing.
        a(buildNativeCall("__fireTimer", id));
    }

    /**
     * Returns a future that resolves to a string
     */
    private ListenableFuture evaluateToFuture(String script) {
        // An IllegalStateException from the engine becomes a failed future, so callers see it
        // through the failure callback rather than as a thrown exception.
        try {
            return engine.a(script);
        } catch (IllegalStateException ex) {
            return Futures.immediateFailedFuture(ex);
        }
    }

    @Override
    public void a() {
        // compareAndSet lets exactly one caller through, even if termination and an explicit
        // release race.
        if (!released.compareAndSet(false, true)) return;
        // The timers and loader calls happen at once on the calling thread. Engine close is queued
        // behind tasks already submitted, and the executor is then shut down from its own thread.
        timers.a();
        resourceLoader.a();
        executor.execute(() -> {
            closeEngine();
            executor.shutdown();
        });
    }

    @Override
    public void a(String script) {
        if (released.get()) return;
        try {
            executor.execute(() -> evaluateScript(script));
        } catch (RejectedExecutionException ex) {
            // Executor was shut down between the top-of-method check and execute()
            com.iab.omid.library.startio.utils.d.a("JsEngineExecutor: executor was released before script could be evaluated");
        }
    }

    @Override
    public void a(String url, String injId) {
        // The downloaded script is wrapped so that inside it, this and globalThis are a proxy over
        // the real global. Reading omidVerificationProperties.injectionId returns injId; other
        // properties come from this.omidVerificationProperties or an empty object. With injId v1
        // the script sees "v1". The content is a format argument, so percent signs in it are not
        // parsed.
        resourceLoader.a(url,
                resourceContent -> a(String.format(
                        // Property resolution chain: injectionId → injected config →
                        // real globals.
                        "(function(injectionId) {\n" +
                                "var scopedProps = new Proxy(this.omidVerificationProperties || {}, {\n" +
                                "get: function(target, prop) {\n" +
                                "return prop === 'injectionId' ? injectionId : Reflect.get(target, prop);\n" +
                                "}\n" +
                                "});\n" +
                                "var scopedGlobal = new Proxy(this, {\n" +
                                "get: function(target, prop) {\n" +
                                "return prop === 'omidVerificationProperties' ? scopedProps : Reflect.get(target, prop);\n" +
                                "}\n" +
                                "});\n" +
                                "return (function(globalThis, omidVerificationProperties) {\n" +
                                "%1$s\n" +
                                "}).call(scopedGlobal, scopedGlobal, scopedProps);\n" +
                                "}).call(this, %2$s);",
                        resourceContent,
                        JSONObject.quote(injId)
                )),
                error -> com.iab.omid.library.startio.utils.d.c("JsEngineExecutor: failed to inject JS resource from: " + url
                        + ", error: " + error.getMessage()));
    }

}
