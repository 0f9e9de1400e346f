/*
 * Exposes the app's native parts to the web layer as a Capacitor plugin. Each method reads its
 * arguments and hands them on to the existing static code (Engine, Fetcher, DownloadService,
 * Notify, MediaTools, BrowserPool, TipsReceiver) or starts its screen (TrimActivity,
 * PlayerActivity, BrowserActivity), resolving with what that code returns and rejecting with its
 * error. Blocking work runs on a background pool; view work runs on the main thread. load sets the
 * static instance other classes use to send events, and turns download completion and
 * notification taps into events.
 */
package com.valrarix.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ValrarixDownloader")
public class ValrarixDownloaderPlugin extends Plugin {

    /** The loaded plugin; BrowserActivity and DownloadService send events through it. */
    static volatile ValrarixDownloaderPlugin instance;

    /**
     * A cached pool starts new threads when none is idle, so one slow extraction or media job does
     * not hold up the others.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Posts onto the main thread for the BrowserPool calls below that run there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        // Set first, so other classes can send events as soon as the plugin has loaded.
        instance = this;
        Context c = getContext();
        Engine.init(c);
        Fetcher.init(c);
        Notify.channels(c);
        // Download completion from Fetcher reaches the page as a downloadComplete event with an
        // empty payload.
        Fetcher.onComplete = () -> emit("downloadComplete", new JSObject());
        // The launch intent may come from a notification tap, so it is checked here once.
        if (getActivity() != null) tapped(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Taps that arrive while the activity is already running come through here instead of
        // getIntent.
        tapped(intent);
    }

    /** Sends an event to the page's listeners. */
    public void emit(String event, JSObject data) {
        // Not retained, so a page that is not listening yet misses the event.
        notifyListeners(event, data);
    }

    /** Sends a browser event with the page url and its platform. */
    public void emitBrowser(String event, String url, String platform) {
        JSObject d = new JSObject();
        // Null fields become empty strings, so the page gets both keys every time.
        d.put("url", url == null ? "" : url);
        d.put("platform", platform == null ? "" : platform);
        notifyListeners(event, d);
    }

    // A notification tap (see Notify.open) becomes a retained event, since at launch the page
    // is not listening yet.
    private void tapped(Intent i) {
        // Intents without valrarixAction, such as a plain launch, are ignored.
        if (i == null || i.getStringExtra("valrarixAction") == null) return;
        JSObject d = new JSObject();
        d.put("action", i.getStringExtra("valrarixAction"));
        d.put("uid", i.getStringExtra("valrarixUid"));
        d.put("url", i.getStringExtra("valrarixUrl"));
        notifyListeners("notificationTap", d, true);
    }

    // ---- small helpers ----

    /** Resolves with a one-key object such as {id: 5}. */
    private void res(PluginCall call, String k, Object v) {
        JSObject o = new JSObject();
        // A null value is stored as JSONObject.NULL so the key still appears, as in {task: null},
        // instead of being left out.
        o.put(k, v == null ? JSONObject.NULL : v);
        call.resolve(o);
    }

    /** A JSONObject as a JSObject (empty when null). */
    private static JSObject js(JSONObject j) {
        // Copies the object through its JSON text; text that fails to parse gives an empty object.
        try { return j == null ? new JSObject() : new JSObject(j.toString()); }
        catch (Exception e) { return new JSObject(); }
    }

    /** An absolute path stays; a bare name goes in the cache dir. */
    private File file(String path) {
        // For example, "clip.mp4" becomes clip.mp4 in the cache dir, while "/sdcard/x.mp4" is used
        // as given.
        return path.startsWith("/") ? new File(path) : new File(getContext().getCacheDir(), path);
    }

    private static String msg(Exception e) {
        // Falls back to the exception's toString when it has no message, so a reject from bg
        // always carries text.
        return e.getMessage() == null ? String.valueOf(e) : e.getMessage();
    }

    private static JSObject result(MediaTools.Result r) {
        JSObject o = new JSObject();
        o.put("path", r.path);
        // A missing uri becomes an empty string.
        o.put("uri", r.uri == null ? "" : r.uri.toString());
        o.put("size", r.size);
        return o;
    }

    /** Blocking work off the UI thread; an exception rejects the call. */
    private interface Job { void run() throws Exception; }

    /**
     * The job resolves the call itself; bg only rejects, using msg for the text, when the job
     * throws.
     */
    private void bg(PluginCall call, Job j) {
        io.execute(() -> {
            try { j.run(); } catch (Exception e) { call.reject(msg(e), e); }
        });
    }

    private BrowserActivity browser() {
        // Null when no browser is registered or its reference holds nothing.
        return BrowserActivity.current == null ? null : BrowserActivity.current.get();
    }

    // ---- extraction ----

    @PluginMethod
    public void info(PluginCall call) {
        String url = call.getString("url", "");
        String cookies = call.getString("cookies");
        // Defaults to 90,000 ms, which is passed on to Engine.info.
        long timeout = call.getLong("timeout", 90_000L);
        io.execute(() -> {
            // Runs on the pool so the extraction can block; the result is copied into a JSObject.
            try { call.resolve(js(Engine.info(url, cookies, timeout))); }
            catch (Exception e) { call.reject(e.getMessage(), e); }
        });
    }

    @PluginMethod
    public void state(PluginCall call) {
        // Answered on the calling thread.
        call.resolve(js(Engine.state()));
    }

    @PluginMethod
    public void updateNow(PluginCall call) {
        Engine.updateNow();
        call.resolve();
    }

    @PluginMethod
    public void prefetch(PluginCall call) {
        Engine.prefetch(call.getString("url"));
        call.resolve();
    }

    @PluginMethod
    public void cached(PluginCall call) {
        JSONObject j = Engine.cached(call.getString("url", ""));
        // Resolves {info: null} when nothing is cached for the url.
        res(call, "info", j == null ? null : js(j));
    }

    // ---- downloads ----

    // hls and chunk pick Fetcher's HLS or chunked-range path; both off is a plain download.
    @PluginMethod
    public void enqueue(PluginCall call) {
        String url = call.getString("url", "");
        // Without a path, the file is named dl_ plus the current millis, in the cache dir. The
        // absolute path goes back with the id, so the page knows where the file lands.
        File out = file(call.getString("path", "dl_" + System.currentTimeMillis()));
        long id = Fetcher.enqueue(getContext(), url, call.getObject("headers"), out,
                call.getBoolean("wifiOnly", false), call.getBoolean("hls", false), call.getLong("chunk", 0L));
        JSObject o = new JSObject();
        o.put("id", id);
        o.put("path", out.getAbsolutePath());
        call.resolve(o);
    }

    @PluginMethod
    public void pause(PluginCall call) {
        // A missing id becomes 0 and is passed on as is; resume and remove do the same.
        Fetcher.pause(call.getLong("id", 0L));
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        Fetcher.resume(call.getLong("id", 0L));
        call.resolve();
    }

    @PluginMethod
    public void swapUrl(PluginCall call) {
        // Resolves {ok} with whatever Fetcher.swapUrl reports.
        boolean ok = Fetcher.swapUrl(call.getLong("id", 0L), call.getString("url"),
                call.getObject("headers"), call.getLong("chunk", 0L));
        res(call, "ok", ok);
    }

    @PluginMethod
    public void remove(PluginCall call) {
        // deleteFile defaults to true, so the file is removed unless the page passes false.
        Fetcher.remove(call.getLong("id", 0L), call.getBoolean("deleteFile", true));
        call.resolve();
    }

    // One task's saved form: status, reason, bytes, total, path...; null when unknown.
    @PluginMethod
    public void get(PluginCall call) {
        Fetcher.Task t = Fetcher.get(call.getLong("id", 0L));
        res(call, "task", t == null ? null : js(t.json()));
    }

    @PluginMethod
    public void anyActive(PluginCall call) {
        res(call, "active", Fetcher.anyActive());
    }

    // The system DownloadManager, for a file Fetcher does not take.
    @PluginMethod
    public void systemEnqueue(PluginCall call) {
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(call.getString("url", "")));
        // Engine.headersOf flattens the headers object, and each entry becomes a request header.
        for (Map.Entry<String, String> h : Engine.headersOf(call.getObject("headers")).entrySet())
            r.addRequestHeader(h.getKey(), h.getValue());
        // The default name is Vidknox_ plus the current millis, and the title defaults to that
        // name.
        String name = call.getString("fileName", "Vidknox_" + System.currentTimeMillis());
        r.setTitle(call.getString("title", name));
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saves to Downloads/<folder>/<name>, with the folder defaulting to Vidknox, for example
        // Downloads/Vidknox/clip.mp4.
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                call.getString("folder", "Vidknox") + "/" + name);
        // Wi-fi only is expressed as not allowed over metered networks.
        if (call.getBoolean("wifiOnly", false)) r.setAllowedOverMetered(false);
        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // Resolves with the DownloadManager id.
        res(call, "id", dm.enqueue(r));
    }

    @PluginMethod
    public void track(PluginCall call) {
        JSArray a = call.getArray("ids");
        // A missing ids array gives an empty array, and optLong turns a non-number entry into 0.
        long[] ids = new long[a == null ? 0 : a.length()];
        for (int i = 0; i < ids.length; i++) ids[i] = a.optLong(i);
        DownloadService.track(getContext(), call.getString("uid", ""), ids, call.getString("title", ""),
                call.getString("label", ""), call.getBoolean("notify", true));
        call.resolve();
    }

    @PluginMethod
    public void untrack(PluginCall call) {
        DownloadService.untrack(call.getString("uid", ""));
        call.resolve();
    }

    // ---- notifications ----

    @PluginMethod
    public void notifyStyle(PluginCall call) {
        // Defaults are style "detailed" and failedOn true.
        Notify.setStyle(getContext(), call.getString("style", "detailed"), call.getBoolean("failedOn", true));
        call.resolve();
    }

    @PluginMethod
    public void notifyPrefs(PluginCall call) {
        // Defaults are type "done" with sound and vibrate on.
        Notify.setPrefs(getContext(), call.getString("type", "done"),
                call.getBoolean("sound", true), call.getBoolean("vibrate", true));
        call.resolve();
    }

    @PluginMethod
    public void notifyDone(PluginCall call) {
        Notify.done(getContext(), call.getString("uid"), call.getString("detail"));
        call.resolve();
    }

    @PluginMethod
    public void notifyFailed(PluginCall call) {
        Notify.failed(getContext(), call.getString("uid"), call.getString("host"), call.getString("detail"));
        call.resolve();
    }

    // ---- media ----

    @PluginMethod
    public void mux(PluginCall call) {
        // Runs on the pool and resolves {path} with the muxed file's absolute path.
        bg(call, () -> res(call, "path",
                MediaTools.mux(getContext(), call.getString("video"), call.getString("audio")).getAbsolutePath()));
    }

    @PluginMethod
    public void save(PluginCall call) {
        // The path goes through file(), so a bare name is read from the cache dir. Defaults are
        // audio off, dir Vidknox, the Movies directory as type, and gallery on.
        bg(call, () -> call.resolve(result(MediaTools.save(getContext(), file(call.getString("path", "")),
                call.getString("name"), call.getString("mime"), call.getBoolean("audio", false),
                call.getString("dir", "Vidknox"), call.getString("type", Environment.DIRECTORY_MOVIES),
                call.getBoolean("gallery", true)))));
    }

    @PluginMethod
    public void publish(PluginCall call) {
        // Works like save, without the type and gallery arguments.
        bg(call, () -> call.resolve(result(MediaTools.publish(getContext(), file(call.getString("path", "")),
                call.getString("name"), call.getString("mime"), call.getBoolean("audio", false),
                call.getString("dir", "Vidknox")))));
    }

    @PluginMethod
    public void scan(PluginCall call) {
        bg(call, () -> {
            Uri u = MediaTools.scan(getContext(), call.getString("path"), call.getString("mime"));
            // Resolves {uri: null} when the scan returns no Uri.
            res(call, "uri", u == null ? null : u.toString());
        });
    }

    @PluginMethod
    public void toTemp(PluginCall call) {
        // Defaults are an empty source and the extension mp4.
        bg(call, () -> res(call, "path", MediaTools.toTemp(getContext(),
                call.getString("source", ""), call.getString("ext", "mp4")).getAbsolutePath()));
    }

    @PluginMethod
    public void trim(PluginCall call) {
        // trim and ringtone share one screen and differ only in the mode extra.
        startTrim(call, "trim");
    }

    @PluginMethod
    public void ringtone(PluginCall call) {
        startTrim(call, "ringtone");
    }

    // TrimActivity answers through its static pending callback, which must be set before it starts.
    private void startTrim(PluginCall call, String mode) {
        // Assigning replaces any earlier pending callback.
        TrimActivity.pending = new TrimActivity.Done() {
            // Resolves the media result with the chosen name added.
            public void ok(MediaTools.Result r, String name) { call.resolve(result(r).put("name", name)); }
            public void fail(String m) { call.reject(m); }
            // A cancel resolves {cancelled: true} rather than rejecting.
            public void cancel() { res(call, "cancelled", true); }
        };
        Intent i = new Intent(getContext(), TrimActivity.class).putExtra("mode", mode)
                .putExtra("uri", call.getString("uri")).putExtra("mime", call.getString("mime"))
                .putExtra("kind", call.getString("kind")).putExtra("fileName", call.getString("fileName"))
                .putExtra("folder", call.getString("folder")).putExtra("root", call.getString("root"))
                .putExtra("gallery", call.getBoolean("gallery", true));
        // The call stays open until TrimActivity answers through pending.
        getActivity().startActivity(i);
    }

    // ---- player ----

    // A playlist [{uri, title, mime}] or one path; an open player swaps to the new list.
    @PluginMethod
    public void play(PluginCall call) {
        JSArray list = call.getArray("playlist");
        // REORDER_TO_FRONT brings an existing player forward instead of stacking a new one.
        Intent i = new Intent(getContext(), PlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("path", call.getString("path")).putExtra("title", call.getString("title"))
                .putExtra("mime", call.getString("mime")).putExtra("index", call.getInt("index", 0));
        // The playlist travels as JSON text; index defaults to 0.
        if (list != null) i.putExtra("playlist", list.toString());
        getActivity().startActivity(i);
        // Resolves right after starting the screen, not when playback begins.
        call.resolve();
    }

    // ---- browser ----

    // An open browser gets the extras through onNewIntent.
    @PluginMethod
    public void openBrowser(PluginCall call) {
        // Uses the same flag as play, so an open browser is reused.
        Intent i = new Intent(getContext(), BrowserActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("url", call.getString("url"))
                .putExtra("newTab", call.getBoolean("newTab", false))
                .putExtra("showTabs", call.getBoolean("showTabs", false));
        getActivity().startActivity(i);
        call.resolve();
    }

    // Shows the quality sheet; resolves with the chosen index, -1 when dismissed.
    @PluginMethod
    public void choose(PluginCall call) {
        BrowserActivity b = browser();
        // Rejects with "no browser" when none is open.
        if (b == null) { call.reject("no browser"); return; }
        JSObject info = call.getObject("info");
        // Without an info object, the whole call data is passed as the info.
        b.choose(info == null ? call.getData() : info, idx -> res(call, "index", idx));
    }

    @PluginMethod
    public void show(PluginCall call) {
        BrowserActivity b = browser();
        if (b != null) b.show(call.getString("msg", ""), call.getBoolean("failed", false), call.getString("undoTab"));
        // Resolves {shown: false} when no browser is open, instead of rejecting.
        res(call, "shown", b != null);
    }

    // The card payload {cover, head, title, where} as an object or JSON text.
    @PluginMethod
    public void startedCard(PluginCall call) {
        BrowserActivity b = browser();
        JSObject card = call.getObject("card");
        // An object card is sent as its JSON text, a string card as given, and a missing card as
        // an empty string.
        String json = card != null ? card.toString() : call.getString("card", "");
        // The card is shown on the browser's UI thread.
        if (b != null) b.runOnUiThread(() -> b.startedCard(json));
        res(call, "shown", b != null);
    }

    @PluginMethod
    public void browserData(PluginCall call) {
        // Runs on the main thread and resolves there.
        main.post(() -> call.resolve(js(BrowserPool.data(getContext()))));
    }

    @PluginMethod
    public void removeEntry(PluginCall call) {
        // key defaults to history.
        BrowserPool.removeEntry(getContext(), call.getString("key", "history"), call.getString("url", ""));
        call.resolve();
    }

    @PluginMethod
    public void clearHistory(PluginCall call) {
        main.post(() -> { BrowserPool.clearHistory(getContext()); call.resolve(); });
    }

    @PluginMethod
    public void clearCookies(PluginCall call) {
        main.post(() -> { BrowserPool.clearCookies(); call.resolve(); });
    }

    @PluginMethod
    public void clearCache(PluginCall call) {
        // Runs on the calling thread, unlike the clear calls around it.
        BrowserPool.clearCache();
        call.resolve();
    }

    @PluginMethod
    public void closeAll(PluginCall call) {
        main.post(() -> { BrowserPool.closeAll(); call.resolve(); });
    }

    @PluginMethod
    public void count(PluginCall call) {
        // Counted on the main thread, then resolved as {count}.
        main.post(() -> res(call, "count", BrowserPool.count(getContext())));
    }

    @PluginMethod
    public void setAdblock(PluginCall call) {
        // on defaults to true.
        BrowserPool.setAdblock(getContext(), call.getBoolean("on", true));
        call.resolve();
    }

    @PluginMethod
    public void setEngine(PluginCall call) {
        // engine defaults to google.
        BrowserPool.setEngine(getContext(), call.getString("engine", "google"));
        call.resolve();
    }

    @PluginMethod
    public void preload(PluginCall call) {
        BrowserPool.preload(getContext(), call.getString("url"), call.getString("referer"));
        call.resolve();
    }

    // ---- theme ----

    // Colours as numbers or "#RRGGBB" text, under the keys Theme.load reads; a missing key is
    // removed so Theme falls back to its default.
    @PluginMethod
    public void setTheme(PluginCall call) {
        // Theme values go into Notify's preferences file.
        SharedPreferences.Editor e = getContext().getSharedPreferences(Notify.PREFS, Context.MODE_PRIVATE).edit();
        Boolean dark = call.getBoolean("dark");
        // A missing dark flag is removed rather than stored as false.
        if (dark != null) e.putBoolean("dark", dark); else e.remove("dark");
        for (String k : new String[] {"bg", "card", "text", "muted", "border", "accent", "onAccent", "radius"}) {
            Object v = call.getData().opt(k);
            // Numbers are stored as ints, and text goes through Color.parseColor, so "#FF0000"
            // becomes 0xFFFF0000 with full alpha; radius is read the same way.
            if (v instanceof Number) e.putInt(k, ((Number) v).intValue());
            else if (v instanceof String) e.putInt(k, Color.parseColor((String) v));
            else e.remove(k);
        }
        // commit writes synchronously, so Theme.invalidate runs after the new values are stored.
        e.commit();
        Theme.invalidate();
        call.resolve();
    }

    // ---- follows and tips ----

    // follows is [{author, lastId}], stored as JSON text for TipsReceiver.
    @PluginMethod
    public void setFollows(PluginCall call) {
        JSArray f = call.getArray("follows");
        getContext().getSharedPreferences(TipsReceiver.PREFS, Context.MODE_PRIVATE).edit()
                .putString("follows", f == null ? "[]" : f.toString()).apply();
        // TipsReceiver.schedule runs after every change to follows, and after every change to
        // tips.
        TipsReceiver.schedule(getContext());
        call.resolve();
    }

    @PluginMethod
    public void setTips(PluginCall call) {
        getContext().getSharedPreferences(TipsReceiver.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("tips", call.getBoolean("on", false)).apply();
        TipsReceiver.schedule(getContext());
        call.resolve();
    }
}
