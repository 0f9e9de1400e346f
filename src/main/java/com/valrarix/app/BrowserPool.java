/*
 * Keeps the in-app browser's tab list, its persisted settings, history, bookmarks and favicon
 * files, and pools the WebViews behind the tabs. Tabs live in a static list with a current index
 * and are saved as JSON in one private preferences file, which restore() reads back once per
 * process. Each tab's WebView is created lazily by ensureWeb(), which prefers a prebuilt spare
 * that warm() builds on the main thread and schedules again after each use. attach() and detach()
 * move a WebView between Activities by swapping the base of its MutableContextWrapper, while
 * discard() destroys it but keeps the Tab entry.
 */
package com.valrarix.app;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tab list and pooled WebViews for the in-app browser.
 *
 * Cookies and web storage are shared across all tabs.
 */
final class BrowserPool {

    static final String DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
    private static final String PREFS = "vk_browser";
    /**
     * Hard cap on the tab list, enforced both when restoring and in open(), which closes an older
     * tab to make room.
     */
    static final int MAX_TABS = 8;

    static SharedPreferences prefs(Context c) {
        // Always goes through the application context, so every caller reads and writes the same
        // preferences file whatever Context it passes.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Ad/tracker blocking toggle (persisted, default on). */
    static boolean adblock(Context c) { return prefs(c).getBoolean("adblock", true); }
    static void setAdblock(Context c, boolean on) { prefs(c).edit().putBoolean("adblock", on).apply(); }

    /**
     * Data saver: true when the setting is on (default) and the active
     * network is metered.
     */
    static boolean saveData(Context c) {
        // A disabled setting short-circuits before the system service is touched; any failure
        // while querying connectivity counts as not saving data.
        if (!prefs(c).getBoolean("dataSaver", true)) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null && cm.isActiveNetworkMetered();
        } catch (Exception e) { return false; }
    }

    static String engine(Context c) { return prefs(c).getString("engine", "google"); }
    static void setEngine(Context c, String e) { prefs(c).edit().putString("engine", e).apply(); }

    static String searchUrl(Context c, String q) {
        // Uri.encode percent-encodes the whole query, so spaces and '&' cannot break the query
        // parameter; any stored engine value that matches no case falls back to the default
        // branch.
        String e = Uri.encode(q);
        switch (engine(c)) {
            case "bing": return "https://www.bing.com/search?q=" + e;
            case "duckduckgo": return "https://duckduckgo.com/?q=" + e;
            default: return "https://www.google.com/search?q=" + e;
        }
    }

    static String homeUrl(Context c) {
        switch (engine(c)) {
            case "bing": return "https://www.bing.com/";
            case "duckduckgo": return "https://duckduckgo.com/";
            default: return "https://www.google.com/";
        }
    }

    /** Address bar input → URL: pass URLs through, turn hostnames into https, else search. */
    static String toUrl(Context c, String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return homeUrl(c);
        if (s.matches("(?i)^https?://\\S+$")) return s;
        if (!s.contains(" ") && s.matches("(?i)^[\\w-]+(\\.[\\w-]+)+(:\\d+)?(/\\S*)?$")) return "https://" + s;
        return searchUrl(c, s);
    }

    /** Platform name for a URL's host, or "" when it is not a known one. */
    static String platformOf(String url) {
        // Hosts are compared by suffix, so subdomains such as "m.<site>" map to the same platform;
        // Uri.parse failures and URLs without a host both give "".
        String host = null;
        try { host = Uri.parse(url).getHost(); } catch (Exception ignored) { }
        if (host == null) return "";
        String h = host.toLowerCase();
        if (h.endsWith("tiktok.com")) return "tiktok";
        if (h.endsWith("instagram.com")) return "instagram";
        if (h.endsWith("facebook.com") || h.equals("fb.watch")) return "facebook";
        if (h.endsWith("youtube.com") || h.equals("youtu.be")) return "youtube";
        if (h.equals("x.com") || h.endsWith(".x.com") || h.endsWith("twitter.com")) return "x";
        if (h.contains("pinterest.") || h.equals("pin.it")) return "pinterest";
        if (h.endsWith("rumble.com")) return "rumble";
        return "";
    }

    /** Exposed to pages as window.ValrarixBridge. */
    static final class Bridge {
        /**
         * JavascriptInterface methods run on a WebView background thread, so each call is posted
         * to the main handler before it touches the Activity, and it is dropped when no Activity
         * is current.
         */
        @android.webkit.JavascriptInterface
        public void download(String url) {
            main.post(() -> {
                BrowserActivity a = BrowserActivity.current.get();
                if (a != null) a.requestDownload(url, null);
            });
        }
        @android.webkit.JavascriptInterface
        public void scroll(int dir) {
            main.post(() -> {
                BrowserActivity a = BrowserActivity.current.get();
                if (a != null) a.onPageScroll(dir);
            });
        }
    }

    // ── User agent ─────────────────────────────────────────────────────────
    static String defaultUa;

    /** The WebView's own UA with the "; wv" token stripped. */
    static String mobileUa(WebSettings s) {
        // Result depends on the WebView's built-in string; create() stores the first result in
        // defaultUa and applies that same value to every later WebView.
        return s.getUserAgentString().replace("; wv", "");
    }

    // ── Ad blocking ────────────────────────────────────────────────────────
    /** Ad / tracker hosts (exact or subdomain). */
    private static final String[] AD_HOSTS = {
            // Google
            "doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.com",
            "pagead2.googlesyndication.com", "googletagservices.com",
            // Programmatic
            "adnxs.com", "adsrvr.org", "taboola.com", "outbrain.com",
            // Popunder / affiliate networks
            "popads.net", "popcash.net", "propellerads.com", "propellerclick.com", "onclickads.net",
            "onclkds.com", "adsterra.com", "adsterratools.com", "exoclick.com", "exosrv.com",
            "juicyads.com", "trafficjunky.net", "trafficjunky.com", "mgid.com", "revcontent.com",
            "criteo.com", "criteo.net", "amazon-adsystem.com",
            // Trackers / exchanges
            "moatads.com", "zedo.com", "yieldmo.com", "pubmatic.com", "rubiconproject.com",
            "openx.net", "casalemedia.com", "smartadserver.com", "adform.net", "bidswitch.net",
            "33across.com", "sharethrough.com", "teads.tv",
            // Popunder/redirect
            "hilltopads.net", "a-ads.com", "clickadu.com", "admaven.com", "ad-maven.com", "richads.com",
            "popunder.net", "adcash.com", "galaksion.com", "monetag.com", "adskeeper.com", "adskeeper.co.uk",
            "lijit.com", "sovrn.com", "contextweb.com", "indexww.com", "adroll.com", "quantserve.com",
            "scorecardresearch.com",
            // Mobile / in-app
            "adcolony.com", "unityads.unity3d.com", "applovin.com", "applvn.com", "inmobi.com",
            // Native / misc
            "media.net", "zemanta.com", "yllix.com", "adspyglass.com", "pushame.com", "pushnest.com",
            "realsrv.com", "tsyndicate.com", "trafficstars.com", "plugrush.com", "bebi.com",
            "adxpansion.com", "ero-advertising.com", "clickaine.com", "dolohen.com",
            // Ad links
            "adf.ly", "shorte.st", "ouo.io", "clksite.com", "acint.net", "popmyads.com",
            "ads.yahoo.com", "advertising.com", "serving-sys.com", "2mdn.net", "imasdk.googleapis.com"
    };
    /**
     * HashSet copy of AD_HOSTS filled once in the static block, giving constant-time lookups in
     * isAd().
     */
    private static final java.util.Set<String> AD_SET = new java.util.HashSet<>();
    static {
        for (String h : AD_HOSTS) AD_SET.add(h);
    }

    /**
     * Matching strips one leading label per pass until the remainder is in the set. Example:
     * "x.pagead2.doubleclick.net" fails, then "pagead2.doubleclick.net" matches and returns true.
     * The loop stops with false once only one dot is left, so a bare suffix like "co.uk" is never
     * tested on its own. The exclusion check runs first and wins over any set entry.
     */
    static boolean isAd(String url) {
        if (url == null) return false;
        String host = url.toLowerCase();
        // StartApp hosts are never treated as ads here.
        if (host.contains("startapp") || host.endsWith("start.io")
                || host.contains("startappservice") || host.contains("startappexchange")) return false;
        while (!AD_SET.contains(host)) {
            int dot = host.indexOf('.');
            if (dot < 0) return false;
            int next = dot + 1;
            if (host.indexOf('.', next) < 0) return false; // don't cut past the registrable domain
            host = host.substring(next);
        }
        return true;
    }

    // ── Direct media sniffing (download button) ────────────────────────────
    static boolean isMedia(String url) {
        if (url == null) return false;
        String u = url.toLowerCase();
        int q = u.indexOf('?');
        String path = q > 0 ? u.substring(0, q) : u;
        return (path.matches(".*\\.(mp4|m4v|webm|mov|mp3|m4a|aac|ogg|wav)$"))
                && !u.contains("/ads/") && !u.contains("preroll");
    }

    // ── Sign-in / OAuth URLs ───────────────────────────────────────────────
    static boolean isAuthUrl(String url) {
        // Two tests: a known identity-provider host at any subdomain depth, or a path segment
        // naming an auth step such as "/login" or "/oauth2/"; the segment must be followed by '/',
        // '?', '#', '.' or the end, so "/login" matches but "/loginhelp" does not.
        if (url == null) return false;
        String u = url.toLowerCase();
        // Known identity-provider hosts.
        if (u.matches("https?://([a-z0-9-]+\\.)*(accounts\\.google\\.com|appleid\\.apple\\.com"
                + "|login\\.live\\.com|login\\.microsoftonline\\.com|accounts\\.snapchat\\.com"
                + "|kakao\\.com|line\\.me)(/.*)?")) return true;
        /* A path segment naming an auth flow. */
        return u.matches("https?://[^?#]*/(oauth2?|dialog/oauth|v[0-9.]+/dialog|login|log_in|signin|sign_in"
                + "|signup|auth|authorize|sso|consent|connect|checkpoint|i/flow|passport)([/?#.].*)?");
    }

    // ── Document-start script for TikTok pages (raw resource) ──────────────
    private static String ttJs;

    static String ttScript(Context c) {
        // The script is read at most once per process; on any read failure "" is cached instead,
        // so later calls do not retry and callers get an empty script.
        if (ttJs != null) return ttJs;
        try (java.io.InputStream in = c.getResources().openRawResource(R.raw.valrarix_tt)) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            ttJs = b.toString("UTF-8");
        } catch (Exception e) {
            ttJs = "";
        }
        return ttJs;
    }

    // ── Shared main-thread handler ─────────────────────────────────────────
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Application context bound by warm() and restore(); ensureWeb() builds new WebViews on it,
     * saveTabs() returns early while it is null, and detach() rebases onto it.
     */
    private static Context app;
    private static WebView spare;

    // ── Background prewarm ──────────────────────────────────────────────────
    // Restores the tab list and builds one spare WebView on the main thread,
    // so the next tab that needs a WebView can take it.
    static void warm(Context c) {
        // The app context is captured synchronously so other methods can use it even before the
        // posted work runs; WebView construction itself is posted because WebViews must be created
        // on the main thread. A failure leaves no spare, and ensureWeb() then builds one directly.
        app = c.getApplicationContext();
        main.post(() -> {
            try {
                restore(c);
                if (spare == null) spare = create(spareCtx = new MutableContextWrapper(app));
            } catch (Exception e) {
                spare = null;
            }
        });
    }

    /** Only prewarms; the URL and referer are not used. */
    static void preload(Context c, String url, String referer) {
        // Kept with the same signature as a loader, but only warm() runs.
        warm(c);
    }

    // ── Tab management ─────────────────────────────────────────────────────
    static final class Tab {
        /**
         * Assigned from seq, which is not persisted, so ids are unique only within one process and
         * restored tabs get fresh ones.
         */
        long id;
        String url = "";          // last known URL (restored from prefs)
        String title = "";
        String platform = "";    // see platformOf(), "" when unknown
        boolean desktop = false;
        /** Live WebView when the tab has been visited this session. */
        WebView web;
        /** Its context wrapper (base swapped per Activity). */
        MutableContextWrapper ctx;
        /** Blocked-count for the badge. */
        int blocked = 0;
        /** Last detected direct media URL (enables the download button). */
        String media = null;
    }

    final static java.util.List<Tab> tabs = new java.util.ArrayList<>();
    /**
     * Index into tabs, or -1 when there is no current tab; currentTab() returns null for any
     * out-of-range value.
     */
    static int current = -1;
    private static boolean restored = false;
    private static long seq = 1;

    static Tab currentTab() {
        return (current >= 0 && current < tabs.size()) ? tabs.get(current) : null;
    }

    static int count(Context c) { restore(c); return tabs.size(); }

    private static void ensureWeb(Tab t) {
        // Taking the spare moves both the WebView and its wrapper to the tab and clears the pool,
        // so one WebView is never shared by two tabs.
        if (t.web != null) return;
        if (spare != null) {
            t.web = spare; t.ctx = spareCtx; spare = null; spareCtx = null;
        } else {
            t.ctx = new MutableContextWrapper(app);
            t.web = create(t.ctx);
        }
        // Scheduled rather than run now so building the next spare does not compete with the page
        // that is just starting to load.
        main.postDelayed(() -> warm(app), 1500); // keep one spare warm
    }

    /** Restore persisted tabs once, and bind the app context so tab-WebViews
     * can be created on demand from any Activity. */
    static synchronized void restore(Context c) {
        // The flag is set before parsing, so corrupt JSON is not retried and the process continues
        // with whatever tabs were already added.
        if (restored) return;
        restored = true;
        app = c.getApplicationContext();
        try {
            org.json.JSONArray arr = new org.json.JSONArray(prefs(app).getString("tabs", "[]"));
            // Entries with an empty URL are skipped, and reading stops at MAX_TABS even if the
            // stored array is longer.
            for (int i = 0; i < arr.length() && tabs.size() < MAX_TABS; i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                Tab t = new Tab();
                t.id = seq++;
                t.url = o.optString("url");
                t.title = o.optString("title");
                t.platform = platformOf(t.url);
                if (!t.url.isEmpty()) tabs.add(t);
            }
            // Clamps the saved index to the restored list: a saved 5 with 3 tabs becomes 2, and
            // with no tabs it becomes -1.
            current = Math.min(prefs(app).getInt("current", 0), tabs.size() - 1);
        } catch (Exception e) { /* corrupt prefs: start fresh */ }
    }

    /** Persist current URLs, titles and the current index. */
    static synchronized void saveTabs() {
        // Nothing is written before an app context is bound, so an empty list never overwrites
        // saved tabs before they are restored.
        if (app == null) return;
        org.json.JSONArray arr = new org.json.JSONArray();
        for (Tab t : tabs) {
            try {
                // A live WebView's URL is preferred over t.url, which only holds the start or
                // restored URL; a tab whose JSON cannot be built is left out.
                arr.put(new org.json.JSONObject()
                        .put("url", t.web != null && t.web.getUrl() != null ? t.web.getUrl() : t.url)
                        .put("title", t.title));
            } catch (Exception ignored) { }
        }
        prefs(app).edit().putString("tabs", arr.toString()).putInt("current", current).apply();
    }

    static Tab open(Context c, String startUrl) {
        restore(c);
        // At the cap the oldest tab is dropped, or the second one when the first is current, so
        // the tab being viewed is not closed.
        if (tabs.size() >= MAX_TABS) close(current == 0 ? 1 : 0);
        Tab t = new Tab();
        t.id = seq++;
        t.url = startUrl;
        t.platform = platformOf(startUrl);
        tabs.add(t);
        current = tabs.size() - 1;
        saveTabs();
        return t;
    }

    /** Unless openNew is set, a root URL switches to an existing tab on the
     * same host; otherwise a new tab is opened. */
    static Tab openOrSwitch(Context c, String url, boolean openNew) {
        restore(c);
        if (!openNew) {
            String h = hostKey(url);
            for (int i = 0; i < tabs.size(); i++) {
                Tab x = tabs.get(i);
                String xu = (x.web != null && x.web.getUrl() != null) ? x.web.getUrl() : x.url;
                if (h != null && h.equals(hostKey(xu)) && isRootish(url)) {
                    current = i; saveTabs(); return x;
                }
            }
        }
        return open(c, url);
    }

    /** True when the URL's path is missing, empty or "/". */
    private static boolean isRootish(String url) {
        try {
            String p = Uri.parse(url).getPath();
            return p == null || p.length() <= 1;
        } catch (Exception e) { return false; }
    }

    static String hostKey(String url) {
        try {
            String h = Uri.parse(url).getHost();
            if (h == null) return null;
            h = h.toLowerCase().replaceFirst("^(www|m|mobile)\\.", "");
            return h.equals("twitter.com") ? "x.com" : h;
        } catch (Exception e) { return null; }
    }

    /** Attach a tab's live WebView into the given Activity's context. */
    static WebView attach(Context c, Tab t) {
        // The wrapper's base becomes the Activity, so the WebView uses that Activity's context
        // while shown; removing it from a previous parent first avoids adding a view that already
        // has a parent. Autoplay is allowed only while attached.
        ensureWeb(t);
        t.ctx.setBaseContext(c);
        if (t.web.getParent() instanceof ViewGroup) ((ViewGroup) t.web.getParent()).removeView(t.web);
        t.web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        t.web.onResume();
        return t.web;
    }

    /** Pause media, detach the tab's WebView from its container, pause it and
     * rebase its context onto the application. */
    static void detach(Tab t) {
        // Media elements are paused by script first, because onPause() alone may leave audio
        // playing. Resetting the wrapper's base to the app context keeps the detached WebView from
        // holding the Activity.
        if (t == null || t.web == null) return;
        try { t.web.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(v){try{v.pause()}catch(e){}})", null); } catch (Exception ignored) { }
        if (t.web.getParent() instanceof ViewGroup) ((ViewGroup) t.web.getParent()).removeView(t.web);
        t.web.getSettings().setMediaPlaybackRequiresUserGesture(true);
        t.web.onPause();
        if (app != null && t.ctx != null) t.ctx.setBaseContext(app);
    }

    /** Detach all tab WebViews and reset their clients, keeping the tab
     * list/URLs; a WebView that fails this is discarded. */
    static void releaseAll() {
        // Tab entries and URLs are kept; a WebView whose detach or client reset throws is
        // destroyed so a later attach() rebuilds it.
        for (Tab t : tabs) {
            // Replace the clients so no callback reaches the old handlers.
            try { if (t.web != null) { detach(t); t.web.setWebViewClient(new WebViewClient()); t.web.setWebChromeClient(new WebChromeClient()); } } catch (Exception e) { discard(t); }
        }
        // Flushes cookies to storage before the tab list is saved.
        android.webkit.CookieManager.getInstance().flush();
        saveTabs();
    }

    static void close(int i) {
        if (i < 0 || i >= tabs.size()) return;
        // Index adjustment example: tabs [A,B,C] with current 2; closing 0 shifts current to 1;
        // closing 2 instead makes current exceed the new size and clamps it to 1; closing the last
        // tab leaves -1.
        discard(tabs.remove(i));
        if (current >= tabs.size()) current = tabs.size() - 1;
        else if (i < current) current--;
        saveTabs();
    }

    static void closeAll() {
        // Iterates over a copy while discarding each tab's WebView, then clears the list and
        // writes an empty list with index -1.
        for (Tab t : new java.util.ArrayList<>(tabs)) discard(t);
        tabs.clear(); current = -1; saveTabs();
    }

    /** Stop + destroy a tab's WebView (audio off). The Tab row stays. */
    static void discard(Tab t) {
        if (t == null) return;
        // The field is cleared before destruction, so a second discard on the same tab returns
        // early and ensureWeb() will build a fresh WebView.
        WebView w = t.web; t.web = null;
        if (w == null) return;
        try { if (w.getParent() instanceof ViewGroup) ((ViewGroup) w.getParent()).removeView(w); } catch (Exception ignored) { }
        try { w.destroy(); } catch (Exception ignored) { }
    }

    // ── History: the last 30 visited sites (newest first) ──────────────────
    static void visit(Context c, String url, String title) {
        // Non-http URLs and search result pages of the three supported engines are not recorded.
        if (url == null || !url.startsWith("http")
                || url.contains("google.com/search") || url.contains("bing.com/search")
                || url.contains("duckduckgo.com/?q")) return; // never log SERPs
        try {
            org.json.JSONArray a = new org.json.JSONArray(prefs(c).getString("history", "[]"));
            org.json.JSONArray next = new org.json.JSONArray();
            String host = hostKey(url);
            // The new entry goes first. Example: history [b.com, a.com, c.com] and a visit to
            // a.com gives [a.com(new), b.com, c.com]; the copy stops once 30 rows are held. When
            // hostKey() returns null no row is dropped as a duplicate.
            next.put(new org.json.JSONObject().put("url", url).put("title", title == null ? "" : title)
                    .put("host", host).put("at", System.currentTimeMillis()));
            // One row per site: drop the previous entry for this host, keep 30.
            for (int i = 0; i < a.length() && next.length() < 30; i++) {
                org.json.JSONObject o = a.getJSONObject(i);
                if (host == null || !host.equals(o.optString("host"))) next.put(o);
            }
            prefs(c).edit().putString("history", next.toString()).apply();
        } catch (Exception ignored) { }
    }

    // ── Bookmarks (newest first, at most 40) ───────────────────────────────
    static boolean isBookmarked(Context c, String url) {
        try {
            org.json.JSONArray a = new org.json.JSONArray(prefs(c).getString("bookmarks", "[]"));
            // Exact string comparison on the whole URL, so URLs that differ only by a trailing
            // slash or a query count as different bookmarks.
            for (int i = 0; i < a.length(); i++) if (url != null && url.equals(a.getJSONObject(i).optString("url"))) return true;
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Removes every bookmark with this exact URL; if none existed, the new one is prepended and
     * the list is cut to 40 entries. Returns true when the URL ends up bookmarked and false when
     * it was removed or anything failed.
     */
    static boolean toggleBookmark(Context c, String url, String title) {
        try {
            org.json.JSONArray a = new org.json.JSONArray(prefs(c).getString("bookmarks", "[]"));
            org.json.JSONArray next = new org.json.JSONArray(); boolean removed = false;
            for (int i = 0; i < a.length(); i++) {
                org.json.JSONObject o = a.getJSONObject(i);
                if (url.equals(o.optString("url"))) removed = true; else next.put(o);
            }
            if (!removed) {
                org.json.JSONArray out = new org.json.JSONArray();
                out.put(new org.json.JSONObject().put("url", url).put("title", title == null ? "" : title)
                        .put("host", hostKey(url)).put("at", System.currentTimeMillis()));
                for (int i = 0; i < next.length() && out.length() < 40; i++) out.put(next.get(i));
                next = out;
            }
            prefs(c).edit().putString("bookmarks", next.toString()).apply();
            return !removed;
        } catch (Exception e) { return false; }
    }

    // ── Favicons (per-host 64x64 PNG cache in files/favicons) ──────────────
    static void saveIcon(Context c, String url, android.graphics.Bitmap bmp) {
        // One file per host key named "<host>.png", so a later icon from any page of the same site
        // overwrites the earlier one; every icon is scaled to 64x64 first.
        String host = hostKey(url);
        if (host == null || bmp == null) return;
        try {
            java.io.File dir = new java.io.File(c.getFilesDir(), "favicons");
            dir.mkdirs();
            android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bmp, 64, 64, true);
            try (java.io.FileOutputStream os = new java.io.FileOutputStream(new java.io.File(dir, host + ".png"))) {
                scaled.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
            }
        } catch (Exception ignored) { }
    }

    static String iconPath(Context c, String host) {
        if (host == null) return "";
        // Returns "" rather than null for a null host or a missing file, so callers can store the
        // value straight into JSON.
        java.io.File f = new java.io.File(new java.io.File(c.getFilesDir(), "favicons"), host + ".png");
        return f.exists() ? f.getAbsolutePath() : "";
    }

    // ── Browser data: tabs, history, bookmarks and settings as one object ──
    static org.json.JSONObject data(Context c) {
        // Tabs are built from live state, while history and bookmarks are re-read from preferences
        // and given an icon path on the fly; the icon field is not written back. On a parse error
        // the object holds whatever keys were added before the failure.
        restore(c);
        org.json.JSONObject out = new org.json.JSONObject();
        try {
            org.json.JSONArray t = new org.json.JSONArray();
            for (int i = 0; i < tabs.size(); i++) {
                Tab x = tabs.get(i);
                String u = x.web != null && x.web.getUrl() != null ? x.web.getUrl() : x.url;
                t.put(new org.json.JSONObject().put("index", i).put("url", u).put("title", x.title)
                        .put("host", hostKey(u)).put("icon", iconPath(c, hostKey(u))).put("current", i == current));
            }
            out.put("tabs", t);
            org.json.JSONArray h = new org.json.JSONArray(prefs(c).getString("history", "[]"));
            for (int i = 0; i < h.length(); i++) h.getJSONObject(i).put("icon", iconPath(c, h.getJSONObject(i).optString("host")));
            out.put("history", h);
            org.json.JSONArray b = new org.json.JSONArray(prefs(c).getString("bookmarks", "[]"));
            for (int i = 0; i < b.length(); i++) b.getJSONObject(i).put("icon", iconPath(c, b.getJSONObject(i).optString("host")));
            out.put("bookmarks", b);
            out.put("adblock", adblock(c));
            out.put("engine", engine(c));
        } catch (Exception ignored) { }
        return out;
    }

    /**
     * The key names the stored list, for example "history" or "bookmarks"; every entry whose URL
     * equals the given one is removed and the rest keep their order.
     */
    static void removeEntry(Context c, String key, String url) {
        try {
            org.json.JSONArray a = new org.json.JSONArray(prefs(c).getString(key, "[]"));
            org.json.JSONArray n = new org.json.JSONArray();
            for (int i = 0; i < a.length(); i++) if (!url.equals(a.getJSONObject(i).optString("url"))) n.put(a.get(i));
            prefs(c).edit().putString(key, n.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Besides the saved list, each live WebView's back and forward list is cleared; tabs without a
     * WebView have none to clear.
     */
    static void clearHistory(Context c) {
        prefs(c).edit().remove("history").apply();
        for (Tab t : tabs) if (t.web != null) t.web.clearHistory();
    }

    static void clearCookies() {
        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        // Passing null means no callback on completion; flush() writes the removal to storage
        // straight away.
        cm.removeAllCookies(null); cm.flush();
        try { android.webkit.WebStorage.getInstance().deleteAllData(); } catch (Exception ignored) { }
    }

    /**
     * clearCache(true) clears the cache shared by all WebViews in the process, so any one WebView
     * is enough; with none available a temporary one is made and destroyed. The work is posted
     * because WebViews must be used on the main thread.
     */
    static void clearCache() {
        main.post(() -> {
            try {
                WebView any = null;
                for (Tab t : tabs) if (t.web != null) { any = t.web; break; }
                if (any == null) any = spare;
                if (any == null && app != null) { WebView w = new WebView(app); w.clearCache(true); w.destroy(); }
                if (any != null) any.clearCache(true);
            } catch (Exception ignored) { }
        });
    }

    // ── WebView construction ─────────────────────────────────────────────────
    private static MutableContextWrapper spareCtx;

    /**
     * Every pooled WebView is built here with the same settings, user agent, JavaScript bridge and
     * client objects, whether it becomes the spare or goes straight to a tab.
     */
    private static WebView create(MutableContextWrapper hostCtx) {
        WebView w = new WebView(hostCtx);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Media needs a user gesture until the tab is attached (attach() lifts it).
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Multiple windows are supported while script-opened windows are blocked, so a new window
        // comes only from a user action.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setSaveFormData(false);
        // No http content inside https pages.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The first WebView fixes the user agent for all later ones; each tab's desktop flag is
        // kept separately in Tab.
        if (defaultUa == null) defaultUa = mobileUa(s);
        s.setUserAgentString(defaultUa);
        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(w, true);
        // Pages reach this bridge as window.ValrarixBridge; every loaded page, whatever its
        // origin, can call it.
        w.addJavascriptInterface(new Bridge(), "ValrarixBridge");
        // TikTok pages get the document-start script where supported.
        try {
            // Origin patterns restrict the document-start script to one site and its subdomains
            // over https; Throwable is caught so a missing or failing feature leaves the WebView
            // usable without the script.
            if (androidx.webkit.WebViewFeature.isFeatureSupported(androidx.webkit.WebViewFeature.DOCUMENT_START_SCRIPT)) {
                java.util.Set<String> hosts = new java.util.HashSet<>();
                hosts.add("https://*.tiktok.com"); hosts.add("https://tiktok.com");
                androidx.webkit.WebViewCompat.addDocumentStartJavaScript(w, ttScript(hostCtx), hosts);
            }
        } catch (Throwable ignored) { }
        // Default clients are installed so the WebView works before an Activity sets its own;
        // releaseAll() puts the same defaults back.
        w.setWebViewClient(new WebViewClient());
        w.setWebChromeClient(new WebChromeClient());
        return w;
    }
}
