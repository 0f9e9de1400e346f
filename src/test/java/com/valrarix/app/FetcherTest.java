/*
 * Robolectric tests for Fetcher, which probes a URL with a one-byte range request and splits large
 * ranged files into segments fetched in chunks. It also keeps task state so paused work survives a
 * restart. The file holds helpers used by the other tests as well: Srv, a local HTTP server that
 * logs each request as path plus Range header and can answer partial ranges or stop mid-body.
 * restart simulates a new process that is online on Wi-Fi, and until and done poll a task until a
 * condition holds. Stalled handlers wait on the gate latch, which tearDown opens before
 * restarting.
 */
package com.valrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class FetcherTest {
    /**
     * X is the byte count after which stalled or dropped replies stop sending.
     */
    static final int MB = 1 << 20, X = 100_000;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Context ctx;
    final CountDownLatch gate = new CountDownLatch(1); // stalled replies wait on it

    // ---- helpers shared with the other tests ----
    interface H { void handle(HttpExchange x, String range) throws Exception; }

    /** Server on 127.0.0.1, port 0; logs "path range" per request. */
    static final class Srv implements AutoCloseable {
        final HttpServer s;
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        Srv(H h) throws IOException {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool lets a stalled handler block without holding up other requests.
            s.setExecutor(Executors.newCachedThreadPool());
            s.createContext("/", x -> {
                String r = x.getRequestHeaders().getFirst("Range");
                log.add(x.getRequestURI().getPath() + " " + r);
                // Handler errors are dropped and the exchange always closes, so the reply ends
                // once the handler returns.
                try { h.handle(x, r); } catch (Exception ignored) {} finally { x.close(); }
            });
            s.start();
        }
        /**
         * Serves fixed bodies by path; unknown paths get a 404 with no body.
         */
        static Srv files(Map<String, byte[]> m) throws IOException {
            return new Srv((x, r) -> {
                byte[] b = m.get(x.getRequestURI().getPath());
                if (b == null) x.sendResponseHeaders(404, -1); else send(x, b, r);
            });
        }
        String url(String p) { return "http://127.0.0.1:" + s.getAddress().getPort() + p; }
        /** Honours "bytes=a-[b]" with 206 and Content-Range ".../total"; sends at most limit bytes. */
        static void send(HttpExchange x, byte[] d, String range, long limit, long total) throws IOException {
            int a = 0, b = d.length - 1;
            if (range != null) {
                // Drops the "bytes=" prefix; the -1 limit keeps an empty end, so an open range
                // like "5-" runs to the last byte.
                String[] p = range.substring(6).split("-", -1);
                a = Integer.parseInt(p[0]);
                if (!p[1].isEmpty()) b = Math.min(b, Integer.parseInt(p[1]));
                // total may differ from the body length, letting a test report a file size that
                // changes between requests.
                x.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + total);
            }
            // Content-Length is the full range but only limit bytes are written, so the client
            // sees the body end early: range 0- of 1 MiB with limit X announces 1048576 and sends
            // 100000.
            x.sendResponseHeaders(range != null ? 206 : 200, b - a + 1);
            x.getResponseBody().write(d, a, (int) Math.min(b - a + 1, limit));
        }
        static void send(HttpExchange x, byte[] d, String range) throws IOException { send(x, d, range, d.length, d.length); }
        @Override public void close() { s.stop(0); }
    }

    /**
     * Seeded random bytes, so content is the same for a seed and differs between seeds.
     */
    static byte[] bytes(int n, int seed) { byte[] b = new byte[n]; new Random(seed).nextBytes(b); return b; }
    static byte[] read(File f) throws IOException { return Files.readAllBytes(f.toPath()); }

    /** A fresh process, online on Wi-Fi: stops and forgets all tasks, clears Fetcher.app, inits again. */
    @SuppressWarnings("unchecked") static Context restart() throws Exception {
        synchronized (Fetcher.class) {
            Field tf = Fetcher.class.getDeclaredField("tasks"), af = Fetcher.class.getDeclaredField("app");
            tf.setAccessible(true);
            af.setAccessible(true);
            Map<?, Fetcher.Task> m = (Map<?, Fetcher.Task>) tf.get(null);
            // Every known task is marked cancelled and its thread interrupted before the map is
            // cleared, so no old run keeps going after the reset.
            for (Fetcher.Task t : m.values()) { t.cancelled = true; if (t.thread != null) t.thread.interrupt(); }
            m.clear();
            // Clearing app lets the init below run as on a first start and load saved tasks.
            af.set(null, null);
        }
        Context c = RuntimeEnvironment.getApplication(); // Fetcher.online() needs a network
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        Fetcher.init(c);
        return c;
    }

    static Fetcher.Task until(long id, Predicate<Fetcher.Task> p) throws InterruptedException {
        // Polls every 10 ms for up to 30 seconds; a task that isn't there yet counts as not
        // matching.
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(10)) {
            Fetcher.Task t = Fetcher.get(id);
            if (t != null && p.test(t)) return t;
            // The failure message carries the last status and reason seen.
            if (System.currentTimeMillis() > end) fail("timeout: " + (t == null ? null : t.status + " " + t.reason));
        }
    }

    static Fetcher.Task done(long id) throws InterruptedException {
        return until(id, t -> "success".equals(t.status) || "failed".equals(t.status));
    }

    @Before public void setUp() throws Exception { ctx = restart(); }
    @After public void tearDown() throws Exception { gate.countDown(); restart(); }

    Fetcher.Task get(Srv s, String p) throws Exception {
        // The output file is named after the path without its slash.
        return done(Fetcher.enqueue(ctx, s.url(p), null, new File(tmp.getRoot(), p.substring(1)), false));
    }

    @Test public void onlyRangedFilesOver2MiBAreSplitIntoChunkedSegments() throws Exception {
        byte[] big = bytes(5 * MB + 7, 1), edge = bytes(2 * MB, 2);
        // /p answers the probe with 206 but segment requests with 200, so it falls back to one stream.
        try (Srv s = new Srv((x, r) -> { String p = x.getRequestURI().getPath();
            // /edge is exactly 2 MiB, so it isn't split; /p drops the Range from segment requests
            // so they answer 200.
            Srv.send(x, p.equals("/edge") ? edge : big, p.equals("/p") && !"bytes=0-0".equals(r) ? null : r); })) {
            File out = new File(tmp.getRoot(), "big");
            // The last argument sets the chunk size to 1 MiB, the step the expected request log
            // below is built from.
            Fetcher.Task t = done(Fetcher.enqueue(ctx, s.url("/big"), null, out, false, false, MB));
            assertArrayEquals(big, read(out));
            // The file splits into two segments at half its length, and the second runs from there
            // to the last byte.
            int per = big.length / 2;
            assertArrayEquals(new long[]{per, big.length - 1, big.length}, t.segs[1]);
            Set<String> want = new HashSet<>(List.of("/big bytes=0-0"));
            // Every chunk request each segment should make, one per MiB and clipped to the
            // segment's end; the log must hold exactly these plus the probe.
            for (long[] g : t.segs)
                for (long a = g[0]; a <= g[1]; a += MB) want.add("/big bytes=" + a + "-" + Math.min(g[1], a + MB - 1));
            assertEquals(want, new HashSet<>(s.log));
            for (String p : new String[]{"/edge", "/p"}) {
                s.log.clear();
                // Neither file is segmented, and its final request carries no Range header.
                assertNull(p, get(s, p).segs);
                assertArrayEquals(p, p.equals("/p") ? big : edge, read(new File(tmp.getRoot(), p.substring(1))));
                assertEquals(p, p + " null", s.log.get(s.log.size() - 1));
            }
        }
    }

    @Test public void pausedSegmentsSurviveRestartAndResumeFromTheirOffsets() throws Exception {
        byte[] d = bytes(5 * MB, 4);
        boolean[] stall = {true};
        try (Srv s = new Srv((x, r) -> {
            boolean hold = stall[0] && !"bytes=0-0".equals(r); // the probe's reply ends, its connection stays usable
            Srv.send(x, d, r, hold ? X : d.length, d.length);
            // Holds the reply open so each segment stays at X bytes until the gate opens.
            if (hold) gate.await();
        })) {
            long id = Fetcher.enqueue(ctx, s.url("/f"), null, new File(tmp.getRoot(), "f"), false);
            // Both segments are stalled at X, so 2X in all.
            until(id, t -> t.bytes == 2 * X);
            Fetcher.pause(id);
            // Later replies are sent in full, and opening the gate lets the held ones end so the
            // paused threads exit.
            stall[0] = false;
            gate.countDown();
            until(id, t -> t.thread == null);
            restart(); // process death: the paused task is reloaded, not restarted
            // After the restart, the task is still paused with its 2X bytes recorded.
            assertEquals("paused", Fetcher.get(id).status);
            assertEquals(2 * X, Fetcher.get(id).bytes);
            s.log.clear();
            Fetcher.resume(id);
            assertEquals("success", done(id).status);
            assertArrayEquals(d, read(new File(tmp.getRoot(), "f")));
            int per = d.length / 2;
            // Each segment resumes from its start plus X: the first from X to per-1, the second
            // from per+X to the end.
            assertEquals(Set.of("/f bytes=" + X + "-" + (per - 1), "/f bytes=" + (per + X) + "-" + (d.length - 1)), new HashSet<>(s.log));
        }
    }

    @Test public void resumingWhileThePausedStreamIsStillBlockedStartsNoSecondOne() throws Exception {
        byte[] d = bytes(MB, 7);
        try (Srv s = new Srv((x, r) -> {
            // A 1 MiB body isn't split, so its single stream has no Range header and is the one
            // that stalls.
            Srv.send(x, d, r, r == null ? X : d.length, d.length);
            if (r == null) gate.await(); // the first stream stalls after X bytes
        })) {
            long id = Fetcher.enqueue(ctx, s.url("/f"), null, new File(tmp.getRoot(), "f"), false);
            until(id, t -> t.bytes == X);
            Fetcher.pause(id);
            Fetcher.resume(id);
            Thread.sleep(500);
            // Only the probe and the first stream: resume found the old run still alive and
            // started nothing new.
            assertEquals(List.of("/f bytes=0-0", "/f null"), s.log);
            gate.countDown(); // the old run wakes and goes on from the file length
            assertEquals("success", done(id).status);
            assertArrayEquals(d, read(new File(tmp.getRoot(), "f")));
            // The woken run asks for an open range from X, the length already in the file.
            assertEquals(List.of("/f bytes=0-0", "/f null", "/f bytes=" + X + "-"), s.log);
        }
    }

    @Test public void droppedStreamsResumeWhileHttpErrorsAndAChangedFileFail() throws Exception {
        byte[] d = bytes(MB, 5), big = bytes(3 * MB, 6);
        Set<String> seen = Collections.synchronizedSet(new HashSet<>());
        try (Srv s = new Srv((x, r) -> {
            String p = x.getRequestURI().getPath();
            // The probe sees one total and later requests see another, so the task fails as
            // changed.
            if (p.equals("/changed")) Srv.send(x, big, r, big.length, "bytes=0-0".equals(r) ? big.length : big.length + 1);
            else if (p.matches("/\\d+") && (!p.equals("/503") || seen.add(p))) x.sendResponseHeaders(Integer.parseInt(p.substring(1)), -1);
            else Srv.send(x, d, r, r == null && seen.add(p) ? X : d.length, d.length); // first stream drops after X
        })) {
            String[][] fails = {{"/404", "File not found"}, {"/403", "Link expired"}, {"/401", "Private post"},
                    {"/400", "Server refused the download"}, {"/changed", "File changed on the server"}};
            // Each HTTP status maps to its own reason, with other 4xx codes such as 400 reported
            // as refused.
            for (String[] f : fails) { Fetcher.Task t = get(s, f[0]); assertEquals("failed " + f[1], t.status + " " + t.reason); }
            for (String p : new String[]{"/one", "/503"}) { // a drop resumes from the file length; 5xx is retried
                assertEquals(p, "success", get(s, p).status);
                assertArrayEquals(d, read(new File(tmp.getRoot(), p.substring(1))));
            }
            // Shows the dropped /one stream went on with a range from X rather than starting over.
            assertTrue(s.log.contains("/one bytes=" + X + "-"));
        }
    }
}
