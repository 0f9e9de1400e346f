/*
 * OMID JS executor example, plain Java: plays the SDK's part for JsEngineExecutor with a Rhino engine
 * (console levels as in androidx: log 1, debug 2, info 4, error 8, warn 16; a returned Promise settles
 * the evaluation's future; a get-only Proxy, as Rhino 1.7.15 has none), an in-memory resource loader
 * and ScheduledExecutorService timers. It prints each evaluation result as it goes back through
 * ResultCallback, and console messages as the SDK logger stand-in prints them.
 */
package com.valrarix.app;

import androidx.core.util.Consumer;
import androidx.javascriptengine.JavaScriptConsoleCallback;
import androidx.javascriptengine.TerminationInfo;
import com.google.common.util.concurrent.*;
import com.iab.omid.library.startio.jsexecutor.jsengine.JsEngineExecutor;
import com.iab.omid.library.startio.jsexecutor.jsengine.c;
import com.iab.omid.library.startio.jsexecutor.jsengine.d;
import com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.a;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.*;
import org.mozilla.javascript.*;

public class OmidExample {
    /**
     * The two url bodies the loader below serves; any other url fails.
     */
    static final Map<String, String> RESOURCES = Map.of(
            "https://res.test/ping", "pong",
            "https://res.test/verify.js", "console.info('verification script, injectionId ' + omidVerificationProperties.injectionId);");

    /** The engine: Rhino in ES6 mode, with a console object and a get-only Proxy. */
    static class RhinoEngine implements a {
        /**
         * One scope is shared by every evaluation, so globals defined by one script stay visible
         * to later ones.
         */
        private final Scriptable scope;
        private Executor consoleExecutor;
        /**
         * Set together with consoleExecutor; while this is null, console messages are dropped.
         */
        private JavaScriptConsoleCallback console;

        RhinoEngine() {
            // Context.enter binds a context to this thread, and try-with-resources exits it.
            try (Context cx = enter()) {
                scope = cx.initStandardObjects();
                // __console takes a level and a joined message, and hands a ConsoleMessage to the
                // callback on the stored executor.
                ScriptableObject.putProperty(scope, "__console", new LambdaFunction(scope, 2, (cx2, sc, th, args) -> {
                    var message = new JavaScriptConsoleCallback.ConsoleMessage(((Number) args[0]).intValue(), Context.toString(args[1]));
                    if (console != null) consoleExecutor.execute(() -> console.onConsoleMessage(message));
                    return Undefined.instance;
                }));
                ScriptableObject.putProperty(scope, "__proxy", new LambdaFunction(scope, 2, (cx2, sc, th, args) -> {
                    // Each property read on the proxy asks the handler's get function, passing
                    // target, name and the proxy as receiver; has checks the target directly.
                    Scriptable target = (Scriptable) args[0], handler = (Scriptable) args[1];
                    ScriptableObject proxy = new ScriptableObject() {
                        public String getClassName() { return "Object"; }
                        public Object get(String name, Scriptable start) {
                            return ((Function) handler.get("get", handler)).call(Context.getCurrentContext(), scope, handler, new Object[]{target, name, this});
                        }
                        public boolean has(String name, Scriptable start) { return ScriptableObject.hasProperty(target, name); }
                    };
                    proxy.setPrototype(ScriptableObject.getObjectPrototype(scope));
                    return proxy;
                }));
                // Each console method joins its arguments with spaces, so console.log('a', 1)
                // sends level 1 with "a 1"; Proxy and Reflect.get wrap __proxy and plain property
                // reads.
                cx.evaluateString(scope, "var console = {}; [['log', 1], ['debug', 2], ['info', 4], ['error', 8], ['warn', 16]]"
                        + ".forEach(function(l) { console[l[0]] = function() { __console(l[1], [].join.call(arguments, ' ')); }; });\n"
                        + "var Proxy = function(target, handler) { return __proxy(target, handler); };\n"
                        + "var Reflect = { get: function(target, prop) { return target[prop]; } };", "setup", 1, null);
            }
        }

        static Context enter() {
            // ES6 language level; optimization level -1 runs scripts in Rhino's interpreter
            // instead of compiling them to classes.
            Context cx = Context.enter(); cx.setLanguageVersion(Context.VERSION_ES6); cx.setOptimizationLevel(-1); return cx;
        }

        @Override public ListenableFuture<String> a(String script) {
            SettableFuture<String> future = SettableFuture.create();
            // The printed label: scripts over 40 chars are cut to 40 with newlines turned into
            // spaces plus "...", while "noSuchFunction()" stays whole.
            String name = script.length() > 40 ? script.substring(0, 40).replace('\n', ' ') + "..." : script;
            // Runnable::run makes the listener run on whichever thread completes the future.
            future.addListener(() -> { // prints before ResultCallback hands the outcome to JsEngineExecutor
                try { System.out.println("[engine] " + name + " -> " + Futures.getDone(future)); }
                catch (Exception e) { System.out.println("[engine] " + name + " failed: " + e.getCause().getMessage()); }
            }, Runnable::run);
            try (Context cx = enter()) {
                Object result = cx.evaluateString(scope, script, "script", 1, null);
                if (result instanceof NativePromise) { // resolves now or during a later evaluation
                    // Attaches resolve and reject handlers through the promise's own then; each
                    // settles the future with its argument as text.
                    Function then = (Function) ScriptableObject.getProperty((Scriptable) result, "then");
                    then.call(cx, scope, (Scriptable) result, new Object[]{
                            new LambdaFunction(scope, 1, (c2, s, t, args) -> future.set(Context.toString(args[0]))),
                            new LambdaFunction(scope, 1, (c2, s, t, args) -> future.setException(new RuntimeException(Context.toString(args[0]))))});
                } else future.set(Context.toString(result));
                // Runs queued promise jobs now, so a promise that has already settled completes
                // the future before this method returns.
                cx.processMicrotasks();
            } catch (RhinoException e) { future.setException(e); }
            return future;
        }

        @Override public void a(Executor executor, Consumer<TerminationInfo> onTerminated) { } // Rhino does not terminate by itself
        @Override public void a(Consumer<TerminationInfo> onTerminated) { }
        /**
         * Stores the callback and its executor for __console.
         */
        @Override public void a(Executor executor, JavaScriptConsoleCallback callback) { consoleExecutor = executor; console = callback; }
        /**
         * Only the callback is cleared, which stops messages; the executor stays.
         */
        @Override public void a() { console = null; }
        @Override public void close() { System.out.println("[engine] closed"); }
    }

    public static void main(String[] args) throws Exception {
        // A single thread runs the timers and the loader's answers alike, so their callbacks never
        // overlap.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // Live timers by id, so a clear can find and cancel them.
        Map<Integer, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();
        d timerService = new d() {
            public void a(int id, long delay, boolean repeat, Runnable callback) {
                // scheduleAtFixedRate rejects a zero period, so a repeating delay of 0 runs every
                // 1 ms; the 30 ms interval fires at 30, 60 and 90 ms.
                timers.put(id, repeat ? scheduler.scheduleAtFixedRate(callback, delay, Math.max(delay, 1), TimeUnit.MILLISECONDS)
                        : scheduler.schedule(callback, delay, TimeUnit.MILLISECONDS));
            }
            // cancel(false) lets a callback that is already running finish; unknown ids are
            // ignored.
            public void a(int id) { ScheduledFuture<?> f = timers.remove(id); if (f != null) f.cancel(false); }
            // shutdownNow stops the scheduler, which also drops loader answers still waiting.
            public void a() { scheduler.shutdownNow(); }
        };
        c loader = new c() { // serves RESOURCES from another thread, as a network fetch would answer
            // c delegates to a, so both entry points serve RESOURCES the same way.
            public void c(String url, Consumer<String> ok, Consumer<Throwable> fail) { a(url, ok, fail); }
            public void a(String url, Consumer<String> ok, Consumer<Throwable> fail) {
                // After 10 ms, a known url gets its body, and any other url, such as missing.js,
                // fails with FileNotFoundException.
                scheduler.schedule(() -> { if (RESOURCES.containsKey(url)) ok.accept(RESOURCES.get(url));
                    else fail.accept(new FileNotFoundException(url)); }, 10, TimeUnit.MILLISECONDS);
            }
            public void a() { }
        };
        var features = new com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.c() {
            // Each call builds a fresh RhinoEngine with its own scope.
            public a a() { return new RhinoEngine(); }
            public boolean a(String feature) { return true; } // console messaging and promise return
        };
        JsEngineExecutor executor = new JsEngineExecutor(features, loader, timerService);
        // The script's last expression, 6 * 7, is its completion value, so evaluating it yields
        // "42".
        executor.a("console.log('hello from', 'Rhino');\n"
                + "omidNative.setTimeout(function() { console.info('timeout fired'); }, 100);\n"
                + "var n = 0, iv = omidNative.setInterval(function() { console.warn('tick ' + (++n)); if (n == 3) omidNative.clearInterval(iv); }, 30);\n"
                + "omidNative.sendUrl('https://res.test/ping', function(c) { console.log('sendUrl ok: ' + c); }, function() { console.error('sendUrl failed'); });\n"
                + "omidNative.downloadJavaScriptResource('https://res.test/missing.js', function(c) { console.log('got ' + c); },\n"
                + "  function() { console.error('download of missing.js failed'); });\n"
                + "omidJsAttestationListener.postMessage(JSON.stringify({method: 'attest', data: {nonce: 'n-1'}}));\n"
                + "6 * 7");
        // Calling an undefined function throws a ReferenceError, which RhinoEngine turns into a
        // failed future.
        executor.a("noSuchFunction()");
        executor.a("https://res.test/verify.js", "inj-1");
        // 500 ms covers the 100 ms timeout, the three 30 ms ticks and the 10 ms resource answers.
        Thread.sleep(500);
        executor.a();
        // The scheduler's thread is not a daemon, so the JVM stays up until the scheduler is shut
        // down; this waits up to a second for that.
        scheduler.awaitTermination(1, TimeUnit.SECONDS);
    }
}
