package com.valrarix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Embedded yt-dlp engine.
 *
 * Extraction runs in-process via youtubedl-android.
 *  - JSON is pruned right after extraction to only the fields the app uses.
 *  - Results are cached per URL, and concurrent requests for the same URL
 *    share one job.
 *  - A 3-thread pool allows concurrent prefetch and foreground extraction.
 */
final class Engine {

  private static final String TAG   = "VidknoxEngine";
  private static final String PREFS = "vk_engine";
  private static final long    TTL   = 20 * 60 * 1000L; // cache each URL 20 min

  private static Context app;
  // Small pool: 3 concurrent extractions so prefetch and foreground don't block.
  private static final ExecutorService pool = Executors.newFixedThreadPool(3);
  private static final Map<String, Entry> cache    = new ConcurrentHashMap<>();
  private static final Map<String, Future<JSONObject>> inflight = new ConcurrentHashMap<>();
  private static final CountDownLatch ready = new CountDownLatch(1);
  private static volatile boolean ok = false;
  private static volatile String error = "";

  private static final class Entry {
    JSONObject json; long at;
  }

  private Engine() {}

  /** Safe to call multiple times (guarded). */
  static synchronized void init(Context ctx) {
    if (app != null) return;
    app = ctx.getApplicationContext();
    pool.execute(() -> {
      try {
        YoutubeDL.getInstance().init(app);
        ok = true;
      } catch (Throwable e) {
        error = String.valueOf(e.getMessage());
        Log.e(TAG, "init failed", e);
      } finally {
        ready.countDown();
      }
      if (ok) maybeUpdate();
    });
  }

  static boolean isReady()  { return ok; }

  static JSONObject state() {
    JSONObject o = new JSONObject();
    try {
      o.put("ready", ok);
      o.put("error", error);
      String v = (app == null) ? null :
        YoutubeDL.getInstance().versionName(app);
      o.put("version", v == null ? "" : v);
    } catch (Exception ignored) {}
    return o;
  }

  /** Update yt-dlp at most once every 20 h, when a network is available. */
  private static void maybeUpdate() {
    SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long last = sp.getLong("updatedAt", 0);
    if (System.currentTimeMillis() - last < 20 * 60 * 60 * 1000L) return;
    try {
      ConnectivityManager cm = (ConnectivityManager)
          app.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null || cm.getActiveNetwork() == null) return;
      YoutubeDL.getInstance()
          .updateYoutubeDL(app, YoutubeDL.UpdateChannel._STABLE);
      sp.edit().putLong("updatedAt", System.currentTimeMillis()).apply();
    } catch (Throwable t) { Log.w(TAG, "update failed: " + t.getMessage()); }
  }

  /** Manual update that bypasses the 20 h gate. */
  static void updateNow() {
    if (app == null) return;
    SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    sp.edit().putLong("updatedAt", 0).apply();
    pool.execute(Engine::maybeUpdate);
  }

  /** Strip the fragment and tracking query params so equivalent URLs share a cache key. */
  private static String key(String url) {
    return url.replaceAll("[#].*$","")
              .replaceAll("([?&])(si|feature|pp|utm_[a-z]+)=[^&]*&?","$1")
              .replaceAll("[?&]$","");
  }

  /** Return a cached result without blocking, or null if not yet ready. */
  static JSONObject cached(String url) {
    Entry e = cache.get(key(url));
    if (e != null && System.currentTimeMillis() - e.at < TTL) return e.json;
    return null;
  }

  /** Fire-and-forget background prefetch so the extraction is warm before it is needed. */
  static void prefetch(String url) {
    if (url == null || !url.startsWith("http")) return;
    if (cached(url) != null) return; // already warm
    if (!ok) return; // engine not started yet; info extracts for itself once it is
    try { submit(url, null); } catch (Exception ignored) {}
  }

  /** Submit an extraction job, deduplicating concurrent requests for the same URL. */
  private static synchronized Future<JSONObject> submit(String url, String cookies) {
    String k = key(url);
    Future<JSONObject> existing = inflight.get(k);
    if (existing != null) return existing;
    // Entered in the map before it runs, so its own removal can't come first.
    FutureTask<JSONObject> f = new FutureTask<>(() -> {
      JSONObject j;
      try {
        j = read(url, cookies);
        Entry e = new Entry();
        e.json = j; e.at = System.currentTimeMillis();
        cache.put(k, e);
      } finally {
        inflight.remove(k);
      }
      return j;
    });
    inflight.put(k, f);
    pool.execute(f);
    return f;
  }

  /**
   * Extract media info for a URL, with in-process caching + request dedup.
   *
   * @param url         video URL
   * @param cookieHeader optional cookie header "k=v; …"
   * @param timeoutMs   max wait before returning a friendly timeout error
   */
  static JSONObject info(String url, String cookieHeader, long timeoutMs) throws Exception {
    JSONObject c = cached(url);
    if (c != null) return c;

    if (!ready.await(30, TimeUnit.SECONDS) || !ok)
      throw new Exception("The download engine is still starting. Try again in a moment.");

    try {
      Future<JSONObject> f = submit(url, cookieHeader);
      return f.get(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (ExecutionException ee) {
      Throwable cause = ee.getCause() != null ? ee.getCause() : ee;
      throw new Exception(cause.getMessage() == null ? "Could not read this link" : cause.getMessage());
    } catch (TimeoutException te) {
      throw new Exception("This site is taking too long. Try again.");
    }
  }

  /** Run yt-dlp -J and return the pruned JSON. Runs on the engine thread. */
  private static JSONObject read(String url, String cookieHeader) throws Exception {
    YoutubeDLRequest req = new YoutubeDLRequest(url);

    // Keep yt-dlp's own cache in our private cache dir.
    File cdir = new File(app.getCacheDir(), "yt-dlp");
    cdir.mkdirs();
    req.addOption("--cache-dir", cdir.getAbsolutePath());

    req.addOption("-J");
    req.addOption("--no-playlist");
    req.addOption("--no-warnings");
    req.addOption("--socket-timeout", "15");
    req.addOption("--extractor-retries", "2");

    if (cookieHeader != null && !cookieHeader.isEmpty()) {
      File jar = writeCookies(url, cookieHeader);
      if (jar != null) req.addOption("--cookies", jar.getAbsolutePath());
    }

    YoutubeDLResponse res;
    try {
      res = YoutubeDL.getInstance().execute(req, null, false, null);
    } catch (Exception e) {
      throw new Exception(humanError(String.valueOf(e.getMessage())));
    }

    JSONObject raw = new JSONObject(res.getOut());
    if ("playlist".equals(raw.optString("_type")) && raw.optJSONArray("entries") != null
        && raw.optJSONArray("entries").length() > 0)
      raw = raw.optJSONArray("entries").getJSONObject(0);

    return compact(raw);
  }

  private static File writeCookies(String url, String header) {
    try {
      String host = new URL(url).getHost().replaceFirst("^(www|m|mobile)\\.", "");
      StringBuilder sb = new StringBuilder("# Netscape HTTP Cookie File\n");
      long exp = System.currentTimeMillis() / 1000L + 3600;
      for (String pair : header.split(";\\s*")) {
        int i = pair.indexOf('=');
        if (i <= 0) continue;
        sb.append('.').append(host).append("\tTRUE\t/\tTRUE\t")
          .append(exp).append('\t').append(pair.substring(0, i).trim())
          .append('\t').append(pair.substring(i + 1).trim()).append('\n');
      }
      // One file per URL key: jobs for other URLs may be reading theirs at the same time.
      File f = new File(app.getCacheDir(), "vk_cookies_" + Integer.toHexString(key(url).hashCode()) + ".txt");
      try (FileOutputStream fos = new FileOutputStream(f)) {
        fos.write(sb.toString().getBytes("UTF-8"));
      }
      return f;
    } catch (Exception e) { return null; }
  }

  static String humanError(String s) {
    if (s == null) s = "";
    if (s.contains("Sign in to confirm") || s.contains("not a bot"))
      return "busy: YouTube asked to confirm you're not a bot. Open the video in the browser once, then try again.";
    if (s.contains("DRM") || s.contains("drm protected"))
      return "drm: The owner protected this video (DRM), so no app can save it.";
    if (s.contains("Private video") || s.contains("login") || s.contains("logged-in") ||
        s.contains("--cookies") || s.contains("Sign in to confirm your age") ||
        s.contains("registered users"))
      return "private: This video is private or needs a login.";
    if (s.contains("Unsupported URL"))
      return "unsupported: This page has no video we can read.";
    if (s.contains("Video unavailable") || s.contains("removed") ||
        s.contains("HTTP Error 404") || s.contains("does not exist"))
      return "removed: This video was removed or isn't available.";
    if (s.contains("geo") || s.contains("not available in your country"))
      return "geo: This video isn't available in your country.";
    if (s.contains("Unable to download") || s.contains("timed out") ||
        s.contains("Network") || s.contains("resolve"))
      return "network: Couldn't reach the site. Check your internet and try again.";
    if (s.contains("live event") || s.contains("is live"))
      return "live: Live streams can be saved after they end.";
    String c = s.replaceAll("(?s).*ERROR:\\s*", "").split("\n")[0]
                .replaceAll("\\[[^\\]]+\\]\\s*[\\w-]+:\\s*", "").trim();
    return "busy: " + (c.isEmpty() ? "Couldn't read this link" : c.length() > 120 ? c.substring(0,120) : c);
  }

  // ── Compaction ─────────────────────────────────────────────────────────────
  // Reduce the yt-dlp JSON to the top-level fields and the usable http/m3u8
  // formats.
  private static JSONObject compact(JSONObject r) throws Exception {
    JSONObject o = new JSONObject();
    o.put("id",         str(r,"id"));
    o.put("title",      str(r,"title"));
    o.put("uploader",   firstNonEmpty(str(r,"uploader"), str(r,"channel"), str(r,"uploader_id")));
    o.put("duration",   r.optDouble("duration", 0));
    o.put("thumbnail",  str(r,"thumbnail"));
    o.put("extractor",  str(r,"extractor_key", str(r,"extractor","")));
    o.put("webpage_url",str(r,"webpage_url"));
    o.put("is_live",    r.optBoolean("is_live", false));

    JSONObject topHdrs = r.optJSONObject("http_headers");
    JSONArray fa = r.optJSONArray("formats");
    if (fa == null || fa.length() == 0) {
      // No formats array: treat a top-level url as the single format.
      fa = new JSONArray();
      if (!str(r,"url").isEmpty()) fa.put(r);
    }

    JSONArray out = new JSONArray();
    for (int i = 0; i < fa.length(); i++) {
      JSONObject f = fa.optJSONObject(i);
      if (f == null) continue;

      String proto = str(f, "protocol", "https");
      String url   = str(f, "url");
      if (url.isEmpty()) continue;

      boolean stream = proto.startsWith("http") || proto.startsWith("m3u8");
      if (!stream) continue;                                     // skip RTMP, etc.
      if ("mhtml".equals(str(f,"ext"))) continue;               // storyboards
      if (f.optBoolean("has_drm", false)) continue;             // DRM content
      if (str(f,"format_note").contains("storyboard")) continue; // thumbnails

      JSONObject e = new JSONObject();
      e.put("id",      str(f,"format_id"));
      e.put("url",     url);
      e.put("ext",     str(f,"ext"));
      e.put("proto",   proto);
      e.put("vcodec",  str(f,"vcodec",""));
      e.put("acodec",  str(f,"acodec",""));
      e.put("height",  f.optInt("height", 0));
      e.put("width",   f.optInt("width",  0));
      e.put("fps",     f.optDouble("fps",  0));
      e.put("tbr",     f.optDouble("tbr",  0));
      e.put("abr",     f.optDouble("abr",  0));
      e.put("size",    f.has("filesize") && !f.isNull("filesize")
                         ? f.optLong("filesize")
                         : f.optLong("filesize_approx", 0));
      e.put("note",    str(f,"format_note"));
      e.put("lang",    str(f,"language",""));
      e.put("dynamic", f.optBoolean("has_drm", false));

      // Per-format headers override the top-level ones when present.
      JSONObject h = f.optJSONObject("http_headers");
      if (h == null) h = topHdrs;
      if (h != null) {
        JSONObject hh = new JSONObject();
        Iterator<String> keys = h.keys();
        while (keys.hasNext()) { String k = keys.next(); hh.put(k, str(h, k)); }
        e.put("headers", hh);
      }

      // Keep the HTTP chunk size when yt-dlp provides one.
      JSONObject dl = f.optJSONObject("downloader_options");
      if (dl != null) e.put("chunk", dl.optLong("http_chunk_size", 0));

      out.put(e);
    }
    o.put("formats", out);
    return o;
  }

  private static String str(JSONObject o, String k) {
    return (o == null || !o.has(k) || o.isNull(k)) ? "" : o.optString(k, "");
  }
  private static String str(JSONObject o, String k, String d) {
    return (o == null || !o.has(k) || o.isNull(k)) ? d : o.optString(k, d);
  }
  private static String firstNonEmpty(String... vs) {
    for (String v : vs) if (v != null && !v.isEmpty() && !"null".equals(v)) return v;
    return "";
  }

  static LinkedHashMap<String,String> headersOf(JSONObject headers) {
    LinkedHashMap<String,String> m = new LinkedHashMap<>();
    if (headers == null) return m;
    Iterator<String> it = headers.keys();
    while (it.hasNext()) { String name = it.next(); m.put(name, headers.optString(name)); }
    return m;
  }
}
