/*
 * Runs file downloads on a background thread pool, keeping a map of Task records that is saved to
 * shared preferences as JSON so unfinished work restarts after the process is recreated. init must
 * run before anything else; it reloads tasks and restarts those left running or pending, and
 * enqueue calls it itself. Each task runs in run(), which waits for a network (or an unmetered one
 * when wifiOnly), calls transfer(), and sorts failures: Fatal ends the task, other exceptions are
 * retried with growing delays. transfer() chooses a segmented multi-thread download, a single
 * resumable stream or the Hls path, and all of them update bytes and total and call save as they
 * go.
 */
package com.valrarix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native background download engine.
 *
 * Tasks are queued, persisted (resume after process death), run segmented
 * parallel transfers when the server supports ranges, and wait for the
 * network (or Wi-Fi) before retrying.
 */
final class Fetcher {

    /**
     * Ids start here and only grow, so isOwn can tell ids issued by this engine from smaller ones.
     */
    static final long BASE_ID = 1_000_000_000L;

    /**
     * Mutable state of one download, shared between the API methods, which hold the class lock,
     * and the worker threads, which do not; progress and control fields are volatile so each side
     * sees the other's writes.
     */
    static final class Task {
        long id;
        String url;
        JSONObject headers;
        String path;
        boolean wifiOnly;
        /**
         * Written to JSON but never read back: init recomputes it from segs or from the file
         * length.
         */
        volatile long bytes;
        /**
         * Total size in bytes; 0 or less means unknown, which single treats as no length to check
         * against.
         */
        volatile long total;
        /** pending | running | paused | success | failed */
        volatile String status = "pending";
        volatile String reason = "";
        /**
         * Set only by pause and cleared by resume and swapUrl; worker loops poll it, and init does
         * not restart a task saved with it set.
         */
        volatile boolean userPaused;
        /**
         * Set by remove and cleared by start; workers poll it and stop without changing status.
         */
        volatile boolean cancelled;
        long createdAt;
        /** Segmented parallel download: long[]{start, end, bytesWritten}. */
        long[][] segs;
        /** Downloaded as an HLS stream by Hls. */
        boolean hls;
        /** Max bytes per Range request (0 = unlimited). */
        long chunk;
        /**
         * Pool thread now running this task, set and cleared inside start's runnable; pause and
         * remove interrupt it to break sleeps and joins. json() does not write it.
         */
        transient Thread thread;

        /**
         * Builds the saved form of the task; thread and cancelled are left out, null headers
         * become an empty object, and each segment becomes a three-number array. A JSON error
         * skips the remaining fields instead of failing the save.
         */
        JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("url", url);
                o.put("headers", headers != null ? headers : new JSONObject());
                o.put("path", path);
                o.put("wifiOnly", wifiOnly);
                o.put("bytes", bytes);
                o.put("total", total);
                o.put("status", status);
                o.put("reason", reason);
                o.put("userPaused", userPaused);
                o.put("createdAt", createdAt);
                o.put("hls", hls);
                o.put("chunk", chunk);
                if (segs != null) {
                    JSONArray sa = new JSONArray();
                    for (long[] s : segs) {
                        JSONArray r = new JSONArray();
                        r.put(s[0]);
                        r.put(s[1]);
                        r.put(s[2]);
                        sa.put(r);
                    }
                    o.put("segs", sa);
                }
            } catch (Exception ignored) {}
            return o;
        }
    }

    /** Thrown for failures that will not heal on their own. */
    static final class Fatal extends Exception {
        Fatal(String m) { super(m); }
    }

    static final class Fail extends Exception {
        final boolean fatal;

        Fail(String m, boolean fatal) {
            super(m);
            this.fatal = fatal;
        }
    }

    /**
     * Sent as User-Agent whenever the caller's headers supply none.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android 14; Pixel 8) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";

    /**
     * Shared preferences file holding the "tasks" JSON array and the "next" id counter.
     */
    private static final String PREFS = "vk_fetch";

    /**
     * Application context, set once by init; online, unmetered and save all dereference it, so
     * they need init to have run.
     */
    private static Context app;
    /**
     * Insertion-ordered, so saved tasks keep creation order; every access goes through a method
     * holding the Fetcher class lock.
     */
    private static final Map<Long, Task> tasks = new LinkedHashMap<>();
    /**
     * Unbounded cached pool: each started task gets its own thread, and multi adds one more thread
     * per unfinished segment.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Next id to hand out; saved with the task list so ids are not reused after a restart.
     */
    private static long nextId = BASE_ID;
    /**
     * Time of the last write, used by save to drop unforced writes that come within 2 seconds of
     * it.
     */
    private static long lastSave;

    /** Fired when a task finishes successfully. */
    static volatile Runnable onComplete;

    private Fetcher() {}

    // -------------------------------------------------------------- lifecycle

    /** Idempotent — safe to call from any entry point. */
    static synchronized void init(Context ctx) {
        // Later calls return here, so tasks are loaded and restarted only once per process.
        if (app != null) return;
        app = ctx.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Math.max keeps ids at or above BASE_ID even if the stored counter is missing or smaller.
        nextId = Math.max(BASE_ID, sp.getLong("next", BASE_ID));
        try {
            // A parse error, including an entry with no "id", abandons the rest of the list but
            // keeps tasks already put in the map.
            JSONArray arr = new JSONArray(sp.getString("tasks", "[]"));
            // Drop inactive entries older than a week.
            long cutoff = System.currentTimeMillis() - 7L * 24 * 3600 * 1000L;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Task t = new Task();
                t.id = o.getLong("id");
                t.url = o.optString("url");
                t.headers = o.optJSONObject("headers");
                t.path = o.optString("path");
                t.wifiOnly = o.optBoolean("wifiOnly");
                t.total = o.optLong("total");
                t.status = o.optString("status", "pending");
                t.reason = o.optString("reason", "");
                t.userPaused = o.optBoolean("userPaused");
                t.createdAt = o.optLong("createdAt");
                t.hls = o.optBoolean("hls");
                t.chunk = o.optLong("chunk");
                JSONArray sa = o.optJSONArray("segs");
                if (sa != null) {
                    t.segs = new long[sa.length()][];
                    for (int s = 0; s < sa.length(); s++) {
                        JSONArray r = sa.getJSONArray(s);
                        t.segs[s] = new long[]{r.getLong(0), r.getLong(1), r.getLong(2)};
                    }
                }
                // Derive saved bytes from the segment table or the file on disk.
                File f = new File(t.path);
                // A segmented task's progress is the sum of its segment offsets; a single-stream
                // task's progress is whatever the file already holds, which single later resumes
                // from.
                t.bytes = t.segs != null ? segBytes(t) : (f.exists() ? f.length() : 0);
                // Old entries are skipped only when finished, failed or paused; running and
                // pending ones are kept whatever their age.
                if (t.createdAt < cutoff
                        && !"running".equals(t.status) && !"pending".equals(t.status)) continue;
                tasks.put(t.id, t);
            }
        } catch (Exception ignored) {}
        // Tasks left running or pending by a killed process restart unless the user had paused
        // them; a paused task saved as running is relabelled paused.
        for (Task t : tasks.values()) {
            if (("running".equals(t.status) || "pending".equals(t.status)) && !t.userPaused) start(t);
            else if ("running".equals(t.status)) t.status = "paused";
        }
    }

    /**
     * Serialises every task into one JSON array and writes it asynchronously with apply(). Worker
     * loops call it with force false on every buffer, so those writes happen at most once per 2
     * seconds, while state changes pass true to write at once.
     */
    static synchronized void save(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastSave < 2000) return; // progress ticks are throttled
        lastSave = now;
        JSONArray arr = new JSONArray();
        for (Task t : tasks.values()) arr.put(t.json());
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("tasks", arr.toString()).putLong("next", nextId).apply();
    }

    // --------------------------------------------------------------- tasks API

    static synchronized long enqueue(Context ctx, String url, JSONObject headers, File outFile, boolean wifiOnly) {
        // Plain direct download: not HLS and no per-request chunk limit.
        return enqueue(ctx, url, headers, outFile, wifiOnly, false, 0);
    }

    /**
     * Creates and starts a task at once and returns its id. An existing file at outFile is deleted
     * first, so transfer sees zero bytes on disk and probes for range support rather than
     * resuming.
     */
    static synchronized long enqueue(Context ctx, String url, JSONObject headers, File outFile,
                                     boolean wifiOnly, boolean hls, long chunk) {
        init(ctx);
        Task t = new Task();
        t.hls = hls;
        t.chunk = chunk;
        // Taken under the class lock, so concurrent enqueues never share an id.
        t.id = nextId++;
        t.url = url;
        t.headers = headers;
        t.path = outFile.getAbsolutePath();
        t.wifiOnly = wifiOnly;
        t.createdAt = System.currentTimeMillis();
        File dir = outFile.getParentFile();
        if (dir != null) dir.mkdirs();
        if (outFile.exists()) outFile.delete();
        tasks.put(t.id, t);
        start(t);
        // Forced save so the new task and the advanced counter survive even if the process dies
        // right away.
        save(true);
        return t.id;
    }

    /**
     * Returns the live Task from the map, so callers see later progress changes.
     */
    static synchronized Task get(long id) {
        return tasks.get(id);
    }

    /**
     * Marks the task paused and interrupts its thread, which wakes run's sleep or multi's join;
     * the workers then see userPaused and return. Finished tasks are left untouched.
     */
    static synchronized void pause(long id) {
        Task t = tasks.get(id);
        if (t == null || "success".equals(t.status)) return;
        t.userPaused = true;
        t.status = "paused";
        t.reason = "Paused";
        if (t.thread != null) t.thread.interrupt();
        save(true);
    }

    static synchronized void resume(long id) {
        Task t = tasks.get(id);
        if (t == null || "success".equals(t.status)) return;
        t.userPaused = false;
        // A live running thread sees userPaused cleared and carries on, so no second run is
        // started.
        if ("running".equals(t.status) && t.thread != null && t.thread.isAlive()) return;
        t.status = "pending";
        t.reason = "";
        // So does a paused run still blocked in a read or a join, once that returns.
        if (t.thread != null && t.thread.isAlive()) { save(true); return; }
        start(t);
        save(true);
    }

    /** Replaces a task's URL (and optionally headers and chunk size),
     *  restarting the task if it isn't running. */
    static synchronized boolean swapUrl(long id, String url, JSONObject headers, long chunk) {
        Task t = tasks.get(id);
        if (t == null || url == null || url.isEmpty()) return false;
        if ("success".equals(t.status)) return true;
        t.url = url;
        if (headers != null) t.headers = headers;
        // A chunk of 0 or less keeps the current limit, so this call cannot turn chunking off.
        if (chunk > 0) t.chunk = chunk;
        if (t.thread != null && t.thread.isAlive()) { save(true); return true; }
        t.userPaused = false;
        t.status = "pending";
        t.reason = "";
        start(t);
        save(true);
        return true;
    }

    /**
     * Takes the task out of the map first so no later save writes it back, then flags and
     * interrupts its worker. Files of finished downloads are never deleted here.
     */
    static synchronized void remove(long id, boolean deleteFile) {
        Task t = tasks.remove(id);
        if (t == null) return;
        t.cancelled = true;
        if (t.thread != null) t.thread.interrupt();
        if (deleteFile && !"success".equals(t.status)) {
            new File(t.path).delete();
            Hls.clean(new File(t.path));
        }
        save(true);
    }

    /**
     * True while any task is running or pending, including one only waiting for a network.
     */
    static boolean anyActive() {
        synchronized (Fetcher.class) {
            for (Task t : tasks.values()) {
                if ("running".equals(t.status) || "pending".equals(t.status)) return true;
            }
        }
        return false;
    }

    /**
     * Hands the task to the pool with no check for a thread already running it; resume and swapUrl
     * make that check before calling.
     */
    private static void start(final Task t) {
        t.cancelled = false;
        pool.execute(() -> {
            // Recorded so pause and remove can interrupt this run.
            t.thread = Thread.currentThread();
            try {
                run(t);
            } finally {
                t.thread = null;
                // Clear any leftover interrupt so it can't leak onto the next
                // task run on this pooled thread.
                Thread.interrupted();
            }
        });
    }

    // ---------------------------------------------------------------- network

    static boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm.getActiveNetwork();
            NetworkCapabilities nc = n == null ? null : cm.getNetworkCapabilities(n);
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Used as the Wi-Fi test: any unmetered network passes, and errors also pass.
     */
    private static boolean unmetered() {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            return !cm.isActiveNetworkMetered();
        } catch (Exception e) {
            return true;
        }
    }

    // ------------------------------------------------------------- the engine

    private static void run(Task t) {
        // Counts failures while online; the eighth fails the task. Delays are 1500 ms times the
        // count, so 1.5, 3 … 10.5 s, about 42 s in all before giving up, and the 15 s cap is not
        // reached.
        int failures = 0;
        // Network and Wi-Fi waits poll every 2 or 3 seconds; an interrupt during any sleep ends
        // the run.
        while (!t.cancelled && !t.userPaused) {
            if (!online()) { waitState(t, "Waiting for network…"); if (!sleep(2000)) return; continue; }
            if (t.wifiOnly && !unmetered()) { waitState(t, "Waiting for Wi-Fi…"); if (!sleep(3000)) return; continue; }
            t.status = "running";
            t.reason = "";
            try {
                transfer(t);
                // transfer also returns normally after a pause or removal, so this keeps such a
                // return from counting as success.
                if (t.cancelled || t.userPaused) return;
                t.status = "success";
                t.reason = "";
                save(true);
                Runnable cb = onComplete;
                // Runs on this worker thread.
                if (cb != null) cb.run();
                return;
            } catch (Fatal f) {
                t.status = "failed";
                t.reason = f.getMessage();
                save(true);
                return;
            } catch (Exception e) {
                if (t.cancelled || t.userPaused) return;
                // An interrupt left by a pause that was since resumed is dropped, so the back-off
                // sleep below runs.
                Thread.interrupted();
                Log.w("VidknoxFetch", "attempt failed: " + e);
                // Failures while offline don't count toward the limit; the loop goes back to the
                // network wait.
                if (!online()) continue; // waiting-for-network branch above
                if (++failures >= 8) {
                    t.status = "failed";
                    t.reason = "Server stopped responding";
                    save(true);
                    return;
                }
                waitState(t, "Reconnecting…");
                if (!sleep(Math.min(15000, 1500 * failures))) return;
            }
        }
        // A removed task is not touched, since remove already dropped it from the map.
        if (t.userPaused && !t.cancelled) {
            t.status = "paused";
            t.reason = "Paused";
            save(true);
        }
    }

    /**
     * Shows the task as pending with a reason; anyActive still counts it as active.
     */
    private static void waitState(Task t, String reason) {
        t.status = "pending";
        t.reason = reason;
    }

    /**
     * Returns false when interrupted, which callers treat as a signal to end the run.
     */
    private static boolean sleep(long ms) {
        try { Thread.sleep(ms); return true; } catch (InterruptedException e) { return false; }
    }

    /** Bytes saved so far, summed over the segment table. */
    static long segBytes(Task t) {
        long sum = 0;
        if (t.segs != null) for (long[] s : t.segs) sum += s[2] - s[0];
        return sum;
    }

    // ------------------------------------------------------------ HTTP / I/O

    /** Referer of the site a known CDN host belongs to, or null for hosts
     *  where no Referer is added. */
    private static String defaultReferer(String host) {
        if (host == null) return null;
        String h = host.toLowerCase();
        if (h.contains("tiktok") || h.contains("byteoversea") || h.contains("ibyteimg") || h.contains("muscdn"))
            return "https://www.tiktok.com/";
        if (h.endsWith("fbcdn.net") || h.contains("facebook")) return "https://www.facebook.com/";
        if (h.endsWith("cdninstagram.com") || h.contains("instagram")) return "https://www.instagram.com/";
        if (h.endsWith("twimg.com")) return "https://x.com/";
        if (h.endsWith("pinimg.com")) return "https://www.pinterest.com/";
        if (h.contains("rumble")) return "https://rumble.com/";
        if (h.contains("dmcdn") || h.contains("dailymotion")) return "https://www.dailymotion.com/";
        if (h.contains("vimeocdn") || h.contains("akamaized")) return "https://vimeo.com/";
        return null;
    }

    /**
     * Copies the caller's non-empty headers onto the connection, then fills in User-Agent, Referer
     * and Cookie when absent. The last three headers always overwrite caller values.
     */
    static void applyHeaders(HttpURLConnection c, JSONObject h) {
        boolean hasUa = false, hasRef = false, hasCookie = false;
        if (h != null) {
            for (Iterator<String> it = h.keys(); it.hasNext(); ) {
                String k = it.next();
                String v = h.optString(k, "");
                if (v.isEmpty()) continue;
                // Range is set by open and single themselves, and identity encoding keeps
                // Content-Length and range offsets in raw file bytes.
                if ("accept-encoding".equalsIgnoreCase(k) || "range".equalsIgnoreCase(k)) continue;
                c.setRequestProperty(k, v);
                if ("user-agent".equalsIgnoreCase(k)) hasUa = true;
                if ("referer".equalsIgnoreCase(k)) hasRef = true;
                if ("cookie".equalsIgnoreCase(k)) hasCookie = true;
            }
        }
        if (!hasUa) c.setRequestProperty("User-Agent", UA);
        String host = c.getURL().getHost();
        // Identify as the site the CDN host belongs to.
        if (!hasRef) {
            String ref = defaultReferer(host);
            if (ref != null) c.setRequestProperty("Referer", ref);
        }
        // Carry the WebView's cookies for this host when none were handed down.
        if (!hasCookie) {
            try {
                String ck = CookieManager.getInstance()
                        .getCookie(c.getURL().getProtocol() + "://" + host + "/");
                if (ck != null && !ck.isEmpty()) c.setRequestProperty("Cookie", ck);
            } catch (Throwable ignored) {}
        }
        c.setRequestProperty("Accept", "*/*");
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("Connection", "keep-alive");
    }

    /** GET with manual redirect handling. Returns a connection ready to read
     *  (status already classified). Throws Fatal for unrecoverable statuses. */
    static HttpURLConnection open(String url, JSONObject headers, String range) throws Exception {
        String cur = url;
        // At most six requests; if every one redirects, the loop ends in Fatal "Link expired".
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
            // Redirects are followed by hand so the headers and Range are sent again to every hop.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            applyHeaders(c, headers);
            if (range != null) c.setRequestProperty("Range", range);
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new Fatal("Link expired");
                // Resolves a relative Location against the current URL.
                cur = new URL(new URL(cur), loc).toString();
                continue;
            }
            if (code == 401) { c.disconnect(); throw new Fatal("Private post"); }
            if (code == 403 || code == 410) { c.disconnect(); throw new Fatal("Link expired"); }
            if (code == 404) { c.disconnect(); throw new Fatal("File not found"); }
            // 5xx and 429 are thrown as IOException so run or multi retry them; other statuses,
            // including 200, 206 and 416, go back to the caller to judge.
            if (code >= 500 || code == 429) { c.disconnect(); throw new IOException("server " + code); }
            return c; // caller validates the status / reads
        }
        throw new Fatal("Link expired");
    }

    /**
     * Parses the number after the last slash of Content-Range; returns -1 when the header is
     * missing, has no slash, or ends in a non-number such as "*".
     */
    private static long totalFromRange(HttpURLConnection c) {
        String cr = c.getHeaderField("Content-Range"); // "bytes 0-0/123456"
        if (cr == null) return -1;
        int s = cr.lastIndexOf('/');
        if (s < 0) return -1;
        try { return Long.parseLong(cr.substring(s + 1).trim()); } catch (Exception e) { return -1; }
    }

    /**
     * HLS tasks go to Hls.run and tasks with a segment table resume in multi; the rest resume a
     * single stream or, with nothing on disk, probe first.
     */
    private static void transfer(Task t) throws Exception {
        if (t.hls) { Hls.run(t); return; }
        if (t.segs != null) { multi(t); return; }
        File out = new File(t.path);
        long existing = out.exists() ? out.length() : 0;

        // Fresh task: probe range support once, then go wide.
        if (existing == 0) {
            // A one-byte range request: a 206 reply shows range support and, through
            // Content-Range, the total size.
            HttpURLConnection p = open(t.url, t.headers, "bytes=0-0");
            int code = p.getResponseCode();
            long total = code == 206 ? totalFromRange(p) : -1;
            p.disconnect();
            // Only files over 2 MiB (2,097,152 bytes) are split.
            if (code == 206 && total > 2 * 1024 * 1024) {
                t.total = total;
                // One stream per 2 MiB, kept within 2 to 8. A 5 MiB file gives 2 streams; a 100
                // MiB file gives 50, capped to 8.
                int streams = (int) Math.max(2, Math.min(8, total / (2 * 1024 * 1024)));
                long per = total / streams;
                t.segs = new long[streams][];
                for (int i = 0; i < streams; i++) {
                    long s = i * per;
                    // The last segment takes the remainder: total 10,000,001 over 4 streams gives
                    // per 2,500,000 and a last segment of 7,500,000-10,000,000.
                    long e = (i == streams - 1) ? total - 1 : (i + 1) * per - 1;
                    // Third field starts at the segment start, meaning nothing written yet.
                    t.segs[i] = new long[]{s, e, s};
                }
                try (RandomAccessFile raf = new RandomAccessFile(out, "rw")) {
                    // Preallocates the full size so each segment thread can write at its own
                    // offset; failing to size the file is reported as full storage.
                    raf.setLength(total);
                } catch (IOException e) {
                    throw new Fatal("Storage full");
                }
                // Saving the table now makes a restart resume in segments instead of reading the
                // preallocated file length as progress.
                save(true);
                multi(t);
                return;
            }
            // No range support / small file: fall through to a single stream.
        }
        // Also reached when the file already holds bytes, resuming from its length.
        single(t);
    }

    // ---------------------------------------------- segmented parallel download

    private static void multi(final Task t) throws Exception {
        File out = new File(t.path);
        // First terminal error from any segment thread; later ones are dropped.
        final Exception[] firstError = new Exception[1];
        final Thread[] threads = new Thread[t.segs.length];
        // The task's pool thread, interrupted by a failing segment thread to break it out of join.
        final Thread caller = Thread.currentThread();

        for (int si = 0; si < t.segs.length; si++) {
            final long[] seg = t.segs[si];
            // A segment whose next offset has passed its end gets no thread.
            if (seg[2] > seg[1]) continue; // already done
            threads[si] = new Thread(() -> {
                int fails = 0;
                while (seg[2] <= seg[1] && !t.cancelled && !t.userPaused && firstError[0] == null) {
                    // Honour the per-task connection cap: fetch at most `chunk`
                    // bytes per Range request (loop reopens from seg[2]).
                    long reqEnd = seg[1];
                    // With chunk 1,000,000, next offset 5,000,000 and end 9,999,999, the request
                    // ends at 5,999,999; the next pass continues from wherever writing stopped.
                    if (t.chunk > 0) reqEnd = Math.min(seg[1], seg[2] + t.chunk - 1);
                    HttpURLConnection c = null;
                    try {
                        c = open(t.url, t.headers, "bytes=" + seg[2] + "-" + reqEnd);
                        int code = c.getResponseCode();
                        // A 200 means the server sent the whole file instead of a range; that
                        // message contains "parallel", which multi later checks to restart
                        // single-stream.
                        if (code != 206) {
                            throw new Fatal(code == 200
                                    ? "Server refused parallel download" : "Server refused the download");
                        }
                        long rangeTotal = totalFromRange(c); // validate, e.g. origin swapped the file mid-download
                        // An unknown total on either side skips this check.
                        if (rangeTotal > 0 && t.total > 0 && rangeTotal != t.total) {
                            throw new Fatal("File changed on the server");
                        }
                        try (InputStream in = c.getInputStream();
                             RandomAccessFile raf = new RandomAccessFile(out, "rw")) {
                            // Each request opens its own file handle and seeks to its own offset,
                            // so segments never share a file position.
                            raf.seek(seg[2]);
                            byte[] buf = new byte[256 * 1024];
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                if (t.cancelled || t.userPaused || firstError[0] != null) return;
                                // With 100 bytes left, a 256 KiB read writes only 100.
                                long room = seg[1] - seg[2] + 1; // clamp to segment (server may ignore Range)
                                if (n > room) n = (int) room;
                                try {
                                    raf.write(buf, 0, n);
                                } catch (IOException diskFull) {
                                    throw new Fatal("Storage full");
                                }
                                // t.bytes is incremented by every segment thread, so the lock on t
                                // keeps their increments from overwriting each other.
                                synchronized (seg) { seg[2] += n; }
                                synchronized (t) { t.bytes += n; }
                                save(false);
                                if (seg[2] > seg[1]) break;
                            }
                        }
                        // A request that ends without error resets the count, so only eight
                        // failures in a row end the segment.
                        fails = 0;
                    } catch (Fatal f) {
                        synchronized (firstError) { if (firstError[0] == null) firstError[0] = f; }
                        caller.interrupt();
                        return;
                    } catch (Exception net) {
                        if (t.cancelled || t.userPaused) return;
                        if (++fails >= 8) {
                            synchronized (firstError) { if (firstError[0] == null) firstError[0] = net; }
                            caller.interrupt();
                            return;
                        }
                        // Backs off 0.8 s times the failure count: 0.8, 1.6 … 5.6 s before the
                        // eighth failure ends the segment.
                        try { Thread.sleep(800L * fails); } catch (InterruptedException ie) { return; }
                    } finally {
                        if (c != null) c.disconnect();
                    }
                }
            });
            threads[si].start();
        }
        // Joins segments in order; an interrupt here comes from pause, remove or a failing
        // segment.
        for (int i = 0; i < threads.length; i++) {
            try { if (threads[i] != null) threads[i].join(); }
            catch (InterruptedException e) { // pause/cancel/failure wake us — tell the rest to stop
                for (Thread th : threads) if (th != null) th.interrupt();
                for (Thread th : threads) if (th != null) {
                    // Waits at most 3 s per thread before moving on.
                    try { th.join(3000); } catch (InterruptedException ignored) {}
                }
                break;
            }
        }
        // Records each segment's offset so a later run resumes from there.
        save(true);
        if (firstError[0] != null) {
            // Matches the message given for a 200 reply; the partial file and table are dropped
            // and the whole file is fetched again as one stream.
            if (firstError[0].getMessage() != null && firstError[0].getMessage().contains("parallel")) {
                // Server ignored the range request. Restart single-stream.
                t.segs = null;
                t.bytes = 0;
                out.delete();
                single(t);
                return;
            }
            if (firstError[0] instanceof Fatal) throw (Fatal) firstError[0];
            // A segment's eighth network error becomes an IOException, which run retries as a
            // transient failure.
            throw new IOException(firstError[0].getMessage());
        }
        if (t.cancelled || t.userPaused) return;
        t.bytes = segBytes(t);
        // Covers segment threads that stopped without filling their range and without recording an
        // error, such as one interrupted during its back-off sleep.
        if (t.bytes < t.total) throw new IOException("short read"); // retried by run()
    }

    // ------------------------------------------------- single-stream fallback

    private static void single(Task t) throws Exception {
        File out = new File(t.path);
        // The file length is the only progress record for single-stream tasks and is the resume
        // point.
        long existing = out.exists() ? out.length() : 0;
        String cur = t.url;
        HttpURLConnection c = null;
        // Manual redirect loop; the Range header is re-sent on every hop.
        for (int hop = 0; hop < 6; hop++) {
            c = (HttpURLConnection) new URL(cur).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            applyHeaders(c, t.headers);
            // Open-ended range from the current length, e.g. "bytes=1048576-" after 1 MiB.
            if (existing > 0) c.setRequestProperty("Range", "bytes=" + existing + "-");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new Fatal("Link expired");
                cur = new URL(new URL(cur), loc).toString();
                continue;
            }
            break;
        }
        if (c == null) throw new Fatal("Link expired");
        int code = c.getResponseCode();
        // A 416 on a resume means the file already holds everything, so the task counts as
        // complete.
        if (code == 416 && existing > 0) { c.disconnect(); t.bytes = existing; if (t.total <= 0) t.total = existing; return; }
        // A refused reply's connection is closed before its error is thrown.
        if (code != 200 && code != 206) c.disconnect();
        if (code == 401) throw new Fatal("Private post");
        if (code == 403 || code == 410) throw new Fatal("Link expired");
        if (code == 404) throw new Fatal("File not found");
        if (code >= 500) throw new IOException("server " + code);
        // Any other status, including 429, is treated as permanent here.
        if (code != 200 && code != 206) throw new Fatal("Server refused the download");

        // A 200 to a range request carries the whole file, so writing restarts at offset 0.
        boolean resumed = code == 206 && existing > 0;
        long base = resumed ? existing : 0;
        long clen = c.getContentLengthLong();
        // Total is the resume point plus the remaining length: 1,048,576 on disk plus
        // Content-Length 4,000,000 gives 5,048,576.
        if (clen > 0) t.total = base + clen;
        else if (code == 200) t.total = 0;
        t.bytes = base;
        try (InputStream in = c.getInputStream();
             RandomAccessFile raf = new RandomAccessFile(out, "rw")) {
            // Truncates when starting over so stale bytes past the new end cannot remain.
            if (!resumed) raf.setLength(0);
            raf.seek(base);
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                // The interrupt check lets pause and remove stop a read between buffers; any other
                // interrupt, such as a late one from a segment thread, is retried by run.
                if (t.cancelled || t.userPaused) return;
                if (Thread.currentThread().isInterrupted()) throw new IOException("interrupted");
                try {
                    raf.write(buf, 0, n);
                } catch (IOException diskFull) {
                    throw new Fatal("Storage full");
                }
                t.bytes += n;
                save(false);
            }
        } finally {
            c.disconnect();
        }
        if (t.cancelled || t.userPaused) return;
        // A short body with a known length is retried by run, which resumes from the file length.
        if (t.total > 0 && t.bytes < t.total) throw new IOException("short read");
        // With no known length, whatever arrived becomes the total.
        if (t.total <= 0) t.total = t.bytes;
        // An empty body is fatal rather than retried.
        if (t.bytes <= 0) throw new Fatal("The server sent an empty file");
    }

    /** True for ids minted by this engine. */
    static boolean isOwn(long id) {
        // Relies on nextId never going below BASE_ID.
        return id >= BASE_ID;
    }
}
