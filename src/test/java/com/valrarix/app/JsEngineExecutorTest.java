/*
 * Checks JsEngineExecutor using a Rhino engine from OmidExample, an in-memory loader and a timer
 * service that only records. setUp redirects standard output into out, so the executor's log lines
 * and script console output are read back with printed. calls collects timer and loader activity
 * in order, and timers keeps each scheduled callback so a test can fire it by hand. start wires
 * these together, with the console flag as the answer to every feature query. Results arrive
 * asynchronously, so await polls for about five seconds before asserting.
 */
package com.valrarix.app;

import static org.junit.Assert.*;

import androidx.core.util.Consumer;
import androidx.javascriptengine.TerminationInfo;

import com.iab.omid.library.startio.jsexecutor.jsengine.JsEngineExecutor;
import com.iab.omid.library.startio.jsexecutor.jsengine.c;
import com.iab.omid.library.startio.jsexecutor.jsengine.d;
import com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.a;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.util.List;
import java.util.Map;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class JsEngineExecutorTest {
    final PrintStream stdout = System.out;
    final ByteArrayOutputStream out = new ByteArrayOutputStream(); // the SDK logger stand-in prints here
    /**
     * A concurrent list, because records can arrive from executor threads while the test is
     * reading.
     */
    final List<String> calls = new CopyOnWriteArrayList<>(); // timer and loader calls
    /**
     * Keyed by timer id, so a test fires a given timer with timers.get(id).run().
     */
    final Map<Integer, Runnable> timers = new ConcurrentHashMap<>();
    /**
     * Map.of is immutable. The second script prints its injectionId and the type of omidNative as
     * the script sees it.
     */
    final Map<String, String> files = Map.of("https://r.test/q", "He said \"hi\" 100%",
            "https://r.test/v.js", "console.info('id ' + omidVerificationProperties.injectionId + ' ' + typeof omidNative);");

    /** Rhino, as the example runs it, recording registration and close. */
    static class Engine extends OmidExample.RhinoEngine {
        /**
         * Both fields are volatile because the executor writes them on its own thread while the
         * test polls them.
         */
        volatile Consumer<TerminationInfo> onTerminated;
        volatile boolean closed;
        @Override public void a(Executor e, Consumer<TerminationInfo> h) { onTerminated = h; }
        /**
         * The handler is cleared only when the same one is passed back; the release test expects
         * null afterwards.
         */
        @Override public void a(Consumer<TerminationInfo> h) { if (h == onTerminated) onTerminated = null; }
        @Override public void close() { closed = true; }
    }

    final d timerService = new d() { // records and keeps the timers; the test fires them
        // Records id, delay and the repeat flag, and keeps the callback without running it.
        public void a(int id, long delay, boolean repeat, Runnable cb) { calls.add("timer " + id + " " + delay + " " + repeat); timers.put(id, cb); }
        // Cancelling only logs. The callback stays in timers, so the test can run a cancelled
        // interval and show that nothing happens.
        public void a(int id) { calls.add("cancel " + id); }
        public void a() { calls.add("timers released"); }
    };
    final c loader = new c() {
        public void c(String url, Consumer<String> ok, Consumer<Throwable> fail) { a(url, ok, fail); }
        public void a(String url, Consumer<String> ok, Consumer<Throwable> fail) {
            // A missing URL fails with a FileNotFoundException whose message is the URL, which
            // then appears at the end of the logged error.
            if (files.containsKey(url)) ok.accept(files.get(url)); else fail.accept(new FileNotFoundException(url));
        }
        public void a() { calls.add("loader released"); }
    };

    JsEngineExecutor start(Engine e, boolean console) {
        return new JsEngineExecutor(new com.iab.omid.library.startio.jsexecutor.jsengine.wrapper.c() {
            public a a() { return e; }
            // The same answer is returned whatever feature string is asked.
            public boolean a(String feature) { return console; }
        }, loader, timerService);
    }

    @Before public void setUp() { System.setOut(new PrintStream(out, true)); }
    @After public void tearDown() { System.setOut(stdout); }

    static void await(BooleanSupplier p) throws InterruptedException {
        // 500 rounds of 10 ms cap the wait at about five seconds. The final assert reports a
        // timeout as a failure.
        for (int i = 0; i < 500 && !p.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(p.getAsBoolean());
    }

    boolean printed(String s) { return out.toString().contains(s); }

    @Test public void scriptRequestsReachTimersLoaderAndAttestationAndAnswersReturn() throws Exception {
        // One script reaches every request path: a timeout, an interval cancelled at once, a
        // successful and a failing sendUrl, and three attestation messages (bad JSON, an unknown
        // method, and attest).
        start(new Engine(), true).a("console.warn('w');\n"
                + "omidNative.setTimeout(function() { console.info('fired'); }, 100);\n"
                + "var iv = omidNative.setInterval(function() { console.info('tick'); }, 30); omidNative.clearInterval(iv);\n"
                + "omidNative.sendUrl('https://r.test/q', function(c) { console.log('got ' + c); }, function() {});\n"
                + "omidNative.sendUrl('https://r.test/none', function() {}, function() { console.error('no none'); });\n"
                + "omidJsAttestationListener.postMessage('not json');\n"
                + "omidJsAttestationListener.postMessage(JSON.stringify({method: 'bogus'}));\n"
                + "omidJsAttestationListener.postMessage(JSON.stringify({method: 'attest', data: {nonce: 'n-1'}}));");
        // Waits for the attestation answer and for the failing sendUrl's error callback before
        // checking anything else.
        await(() -> printed("[attestation] {\"nonce\":\"n-1\"}") && printed("[log b] no none"));
        // Timer ids are handed out from 1 in call order: the timeout is one-shot at 100 ms, and
        // the interval repeats at 30 ms until it is cancelled.
        assertEquals(List.of("timer 1 100 false", "timer 2 30 true", "cancel 2"), calls);
        // In the expected strings, warn prints as d, log as a and info as c, and the error
        // callback earlier printed as b.
        for (String s : new String[]{"[log d] w", "[log a] got He said \"hi\" 100%", // console levels pick the logger method
                "[log a] JsEngineExecutor: handleMessage error: ", "[log a] JsEngineExecutor: unsupported method: bogus"})
            assertTrue(s, printed(s));
        timers.get(2).run(); // cancelled in JS: nothing runs
        timers.get(1).run();
        timers.get(1).run(); // a timeout runs once
        await(() -> printed("[log c] fired"));
        // The pause gives a wrongly repeated timeout time to print a second time before the count
        // is taken.
        Thread.sleep(200);
        // Splitting with limit -1 yields one more piece than there are matches, so the count must
        // be exactly one.
        assertEquals(1, out.toString().split("\\[log c\\] fired", -1).length - 1);
        assertFalse(printed("[log c] tick"));
    }

    @Test public void injectedScriptsSeeTheirIdAndFailuresAreLogged() throws Exception {
        JsEngineExecutor x = start(new Engine(), true);
        // Calling an undefined function must produce the evaluate failure log line.
        x.a("noSuchFunction()");
        x.a("https://r.test/v.js", "inj-1");
        x.a("https://r.test/missing.js", "inj-2");
        // The injected script sees its injection id inj-1, and omidNative as an object.
        await(() -> printed("[log c] id inj-1 object"));
        assertTrue(printed("[log a] JsEngineExecutor: evaluate failure: "));
        assertTrue(printed("[log c] JsEngineExecutor: failed to inject JS resource from: https://r.test/missing.js, error: https://r.test/missing.js"));
    }

    @Test public void releaseHappensOnceClosesTheEngineAndDropsLaterWork() throws Exception {
        Engine e = new Engine();
        JsEngineExecutor x = start(e, true);
        x.a("omidNative.setTimeout(function() { console.info('late'); }, 5)");
        await(() -> timers.containsKey(1));
        // Calling release twice must release only once: calls ends up with a single pair of
        // released entries.
        x.a();
        x.a();
        await(() -> e.closed);
        // Release must also unregister the termination handler from the engine.
        assertNull(e.onTerminated);
        assertEquals(List.of("timer 1 5 false", "timers released", "loader released"), calls);
        // Firing a saved timer and evaluating new code after release must both print nothing.
        timers.get(1).run();
        x.a("console.info('after')");
        Thread.sleep(200);
        assertFalse(printed("[log c] late") || printed("[log c] after"));

        // Without console messaging nothing is logged from JS; a terminated engine releases the executor.
        Engine t = new Engine();
        // A new executor numbers its timers from 1 again, while calls keeps the entries from the
        // first part.
        x = start(t, false);
        x.a("console.info('quiet'); omidNative.setTimeout(function() {}, 7)");
        await(() -> calls.contains("timer 1 7 false"));
        assertFalse(printed("[log c] quiet"));
        // Reporting termination through the registered handler must close the engine and release
        // timers a second time in calls.
        t.onTerminated.accept(new TerminationInfo("oom"));
        await(() -> t.closed);
        assertTrue(printed("[log b] JsEngineExecutor: Executor failure: TerminationInfo: oom; releasing executor"));
        assertEquals(2, calls.stream().filter("timers released"::equals).count());
    }
}
