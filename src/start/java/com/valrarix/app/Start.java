/*
 * The start: boots the real app in Robolectric (VidknoxApp, then MainActivity, whose bridge
 * registers both plugins) and plays the part of the missing web page. It reads commands from
 * standard input and prints each resolve, reject and event:
 *   Plugin method {json}      calls that @PluginMethod through the bridge
 *   wait MS                   lets the app run for MS milliseconds
 *   media PATH                tells the media framework the file's duration (Robolectric reads none)
 *   pref FILE KEY VALUE       writes a string setting (e.g. valrarix_native postsBase http://127.0.0.1:8000)
 *   alarm                     fires the next alarm the app set
 *   notifications             lists the posted notifications
 *   tap N [K]                 sends notification N's tap intent, or its action K
 *   answer TEXT               the page answers TEXT to the browser's scripts from now on
 *   click TEXT                clicks the view showing that text (or description) on the top dialog or screen
 *   home                      leaves the app, as the Home key does
 *   screen FILE.png           saves the top screen as a PNG
 *   quit                      ends, once open calls are answered (or at end of input)
 * Activities and services the app starts are launched as the system would.
 */
package com.valrarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Start.PageWebView.class, Start.FileExtractor.class, Start.FileMuxer.class})
public class Start {
    public static void main(String[] args) {
        org.junit.runner.Result r = new JUnitCore().run(Request.method(Start.class, "run"));
        r.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private final Map<Class<?>, ActivityController<? extends Activity>> activities = new HashMap<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private Activity top;
    // Robolectric's WebView runs no script: the page's answer to the browser's scripts
    private static volatile String answer;

    /** A WebView whose page answers every script with the answer given, and tells its client of each load. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @RealObject WebView page;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient c = getWebViewClient();
                if (c == null) return;
                c.onPageStarted(page, url, null);
                c.doUpdateVisitedHistory(page, url, false);
                c.onPageFinished(page, url);
            });
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            String a = answer;
            if (callback != null && a != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(a));
        }
    }

    // ffprobe's codec name, Android's MIME type and Matroska's codec ID of the codecs these files hold
    static final String[][] CODECS = {{"h264", "video/avc", "V_MPEG4/ISO/AVC"}, {"hevc", "video/hevc", "V_MPEGH/ISO/HEVC"},
            {"vp8", "video/x-vnd.on2.vp8", "V_VP8"}, {"vp9", "video/x-vnd.on2.vp9", "V_VP9"},
            {"aac", "audio/mp4a-latm", "A_AAC"}, {"mp3", "audio/mpeg", "A_MPEG/L3"}, {"opus", "audio/opus", "A_OPUS"}};

    static String codec(String name, int from, int to) {
        for (String[] c : CODECS) if (c[from].equals(name)) return c[to];
        return null;
    }

    record Sample(int track, long time, boolean key, byte[] data) { }

    /** Audio and video tracks with their samples in file order. */
    static class Media {
        final List<MediaFormat> formats = new ArrayList<>();
        final List<Sample> samples = new ArrayList<>();

        Media() { }

        /** A file's tracks and packets as ffprobe reads them. */
        Media(String path) throws IOException, JSONException {
            Process pp = new ProcessBuilder("ffprobe", "-v", "error", "-show_streams", "-show_packets", "-show_data", "-of", "json", path).start();
            JSONObject probe = new JSONObject(new String(pp.getInputStream().readAllBytes()));
            Map<Integer, Integer> tracks = new HashMap<>();
            JSONArray ss = probe.getJSONArray("streams");
            for (int i = 0; i < ss.length(); i++) {
                JSONObject s = ss.getJSONObject(i);
                String mime = codec(s.optString("codec_name"), 0, 1);
                if (mime == null) continue;
                MediaFormat f = new MediaFormat();
                f.setString(MediaFormat.KEY_MIME, mime);
                if (s.has("width")) { f.setInteger(MediaFormat.KEY_WIDTH, s.getInt("width")); f.setInteger(MediaFormat.KEY_HEIGHT, s.getInt("height")); }
                if (s.has("sample_rate")) { f.setInteger(MediaFormat.KEY_SAMPLE_RATE, s.getInt("sample_rate")); f.setInteger(MediaFormat.KEY_CHANNEL_COUNT, s.getInt("channels")); }
                if (s.has("duration")) f.setLong(MediaFormat.KEY_DURATION, Math.round(s.getDouble("duration") * 1e6));
                if (s.has("extradata")) f.setByteBuffer("csd-0", ByteBuffer.wrap(hex(s.getString("extradata"))));
                tracks.put(s.getInt("index"), formats.size());
                formats.add(f);
            }
            JSONArray ps = probe.getJSONArray("packets");
            for (int i = 0; i < ps.length(); i++) {
                JSONObject p = ps.getJSONObject(i);
                Integer t = tracks.get(p.getInt("stream_index"));
                if (t != null) samples.add(new Sample(t, Math.round(p.optDouble("pts_time", p.optDouble("dts_time", 0)) * 1e6),
                        p.getString("flags").startsWith("K"), hex(p.getString("data"))));
            }
        }

        /** ffprobe's hex dump ("00000000: 0000 02ae ...  ascii") as bytes. */
        static byte[] hex(String dump) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (String l : dump.split("\n")) {
                String h = l.length() > 10 ? l.substring(10, Math.min(49, l.length())).replace(" ", "") : "";
                for (int i = 0; i + 1 < h.length(); i += 2) o.write(Integer.parseInt(h.substring(i, i + 2), 16));
            }
            return o.toByteArray();
        }

        /** The tracks and samples as Matroska, in milliseconds. */
        byte[] matroska() {
            ByteArrayOutputStream tracks = new ByteArrayOutputStream(), clusters = new ByteArrayOutputStream(), c = null;
            for (int t = 0; t < formats.size(); t++) {
                MediaFormat f = formats.get(t);
                String mime = f.getString(MediaFormat.KEY_MIME);
                boolean video = mime.startsWith("video/");
                ByteBuffer csd = f.containsKey("csd-0") ? f.getByteBuffer("csd-0").duplicate() : ByteBuffer.allocate(0);
                byte[] priv = new byte[csd.remaining()];
                csd.get(priv);
                tracks.writeBytes(el(0xAE, el(0xD7, t + 1), el(0x73C5, t + 1), el(0x83, video ? 1 : 2), el(0x86, codec(mime, 1, 2).getBytes()),
                        el(0x63A2, priv), video ? el(0xE0, el(0xB0, f.getInteger(MediaFormat.KEY_WIDTH)), el(0xBA, f.getInteger(MediaFormat.KEY_HEIGHT)))
                                : el(0xE1, el(0xB5, Double.doubleToLongBits(f.getInteger(MediaFormat.KEY_SAMPLE_RATE))),
                                        el(0x9F, f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)))));
            }
            long at = 0;
            for (Sample s : samples) {
                long ms = s.time / 1000;
                if (c == null || Math.abs(ms - at) > 30_000) {
                    if (c != null) clusters.writeBytes(el(0x1F43B675, el(0xE7, at), c.toByteArray()));
                    c = new ByteArrayOutputStream();
                    at = Math.max(0, ms);
                }
                c.writeBytes(el(0xA3, new byte[] {(byte) (0x80 | s.track + 1), (byte) (ms - at >> 8), (byte) (ms - at), (byte) (s.key ? 0x80 : 0)}, s.data));
            }
            if (c != null) clusters.writeBytes(el(0x1F43B675, el(0xE7, at), c.toByteArray()));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.writeBytes(el(0x1A45DFA3, el(0x4282, "matroska".getBytes())));
            o.writeBytes(el(0x18538067, el(0x1654AE6B, tracks.toByteArray()), clusters.toByteArray()));
            return o.toByteArray();
        }

        /** An EBML element: its ID, its size in eight bytes, its content. */
        static byte[] el(int id, byte[]... parts) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int s = 24; s >= 0; s -= 8) if (id >>> s != 0) o.write(id >>> s);
            long n = 0;
            for (byte[] p : parts) n += p.length;
            o.write(1);
            for (int s = 48; s >= 0; s -= 8) o.write((int) (n >>> s));
            for (byte[] p : parts) o.writeBytes(p);
            return o.toByteArray();
        }

        static byte[] el(int id, long v) {
            return el(id, ByteBuffer.allocate(8).putLong(v).array());
        }
    }

    /** A MediaExtractor over what ffprobe read: the selected tracks' samples in file order. */
    @Implements(MediaExtractor.class)
    public static class FileExtractor {
        private Media m = new Media();
        private final Set<Integer> selected = new HashSet<>();
        private int at;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            try {
                m = new Media(path);
            } catch (JSONException e) {
                throw new IOException("Failed to instantiate extractor.", e);
            }
        }

        @Implementation protected int getTrackCount() { return m.formats.size(); }
        @Implementation protected MediaFormat getTrackFormat(int i) { return m.formats.get(i); }
        @Implementation protected void selectTrack(int i) { selected.add(i); }

        /** The sample the extractor is at, or null at the end. */
        private Sample now() {
            for (int i = at; i < m.samples.size(); i++) if (selected.contains(m.samples.get(i).track)) { at = i; return m.samples.get(i); }
            at = m.samples.size();
            return null;
        }

        @Implementation protected int getSampleTrackIndex() { Sample s = now(); return s == null ? -1 : s.track; }
        @Implementation protected long getSampleTime() { Sample s = now(); return s == null ? -1 : s.time; }
        @Implementation protected int getSampleFlags() { Sample s = now(); return s != null && s.key ? MediaExtractor.SAMPLE_FLAG_SYNC : 0; }

        @Implementation
        protected int readSampleData(ByteBuffer b, int offset) {
            Sample s = now();
            if (s == null) return -1;
            b.clear().position(offset);
            b.put(s.data).limit(b.position()).position(offset);
            return s.data.length;
        }

        @Implementation
        protected boolean advance() {
            if (now() == null) return false;
            at++;
            return now() != null;
        }

        /** Each selected track from its last sync sample at or before timeUs; the earliest of those in the file. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            at = m.samples.size();
            for (int t : selected) {
                int from = -1;
                for (int i = 0; i < m.samples.size(); i++) {
                    Sample s = m.samples.get(i);
                    if (s.track == t && (from < 0 || s.key && s.time <= timeUs)) from = i;
                }
                if (from >= 0) at = Math.min(at, from);
            }
        }
    }

    /** A MediaMuxer that writes what it is given as Matroska, then has ffmpeg copy that into the container asked for. */
    @Implements(MediaMuxer.class)
    public static class FileMuxer {
        private final Media m = new Media();
        private String path;
        private int format;

        @Implementation
        protected void __constructor__(String path, int format) {
            this.path = path;
            this.format = format;
        }

        @Implementation protected int addTrack(MediaFormat f) { m.formats.add(f); return m.formats.size() - 1; }
        @Implementation protected void start() { }
        @Implementation protected void release() { }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer b, MediaCodec.BufferInfo info) {
            byte[] d = new byte[info.size];
            b.duplicate().position(info.offset).get(d);
            m.samples.add(new Sample(track, info.presentationTimeUs, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0, d));
        }

        @Implementation
        protected void stop() {
            File mkv = new File(path + ".mkv");
            try {
                Files.write(mkv.toPath(), m.matroska());
                String container = new String[] {"mp4", "webm", "3gp", "", "ogg"}[format];
                if (new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", mkv.getPath(), "-c", "copy", "-f", container, path)
                        .inheritIO().start().waitFor() != 0) throw new IllegalStateException("Failed to stop the muxer");
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            } finally {
                mkv.delete();
            }
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device is online on Wi-Fi, as this machine is
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activities.put(MainActivity.class, main);
        top = main.get();
        Bridge bridge = main.get().getBridge();
        bridge.addListener((p, e, d) -> System.out.println("event " + p + " " + e + " " + d));
        System.out.println("started " + app.getClass().getSimpleName() + ", " + top.getClass().getSimpleName()
                + ", plugins ValrarixDownloader and AdManager");

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) { }
            lines.add("\u0004");
        });
        reader.setDaemon(true);
        reader.start();

        AtomicInteger open = new AtomicInteger();
        long until = 0;
        boolean eof = false;
        while (!eof || open.get() > 0 && System.currentTimeMillis() < until) {
            String l = eof ? null : lines.poll(50, TimeUnit.MILLISECONDS);
            if (eof) Thread.sleep(50);
            tick(app);
            if (l == null || l.trim().isEmpty()) continue;
            if (l.equals("\u0004") || l.trim().equals("quit")) { eof = true; until = System.currentTimeMillis() + 120_000; continue; }
            String[] w = l.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "wait":
                        for (long end = System.currentTimeMillis() + Long.parseLong(w[1]); System.currentTimeMillis() < end; ) {
                            Thread.sleep(50);
                            tick(app);
                        }
                        break;
                    case "media":
                        // Robolectric's media framework reads no files: this tells it the file's duration (ffprobe)
                        Process pp = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                                "-of", "default=nw=1:nk=1", w[1]).start();
                        long ms = Math.round(Double.parseDouble(new String(pp.getInputStream().readAllBytes()).trim()) * 1000);
                        ShadowMediaMetadataRetriever.addMetadata(w[1], MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(w[1]), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
                        System.out.println("media " + w[1] + " " + ms + " ms");
                        break;
                    case "pref":
                        String[] kv = w[2].split("\\s+", 2);
                        app.getSharedPreferences(w[1], Context.MODE_PRIVATE).edit().putString(kv[0], kv[1]).commit();
                        System.out.println("pref " + w[1] + " " + kv[0] + " = " + kv[1]);
                        break;
                    case "alarm":
                        AlarmManager am = app.getSystemService(AlarmManager.class);
                        var next = shadowOf(am).getNextScheduledAlarm();
                        if (next == null) { System.out.println("no alarm"); break; }
                        next.operation.send();
                        System.out.println("alarm fired");
                        break;
                    case "notifications":
                        List<Notification> ns = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
                        for (int i = 0; i < ns.size(); i++) {
                            Notification n = ns.get(i);
                            StringBuilder acts = new StringBuilder();
                            if (n.actions != null) for (Notification.Action a : n.actions) acts.append(" [").append(a.title).append("]");
                            System.out.println("notification " + i + " " + n.getChannelId() + ": "
                                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + acts);
                        }
                        break;
                    case "tap":
                        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                                .getAllNotifications().get(Integer.parseInt(w[1]));
                        (w.length > 2 ? n.actions[Integer.parseInt(w[2])].actionIntent : n.contentIntent).send();
                        break;
                    case "screen":
                        View v = top.getWindow().getDecorView();
                        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
                        v.draw(new Canvas(b));
                        try (FileOutputStream out = new FileOutputStream(w[1])) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
                        System.out.println("saved " + top.getClass().getSimpleName() + " to " + w[1]);
                        break;
                    case "home":
                        // the user leaves the app: the top screen is paused and stopped
                        activities.get(top.getClass()).pause().stop();
                        System.out.println("left " + top.getClass().getSimpleName());
                        break;
                    case "answer":
                        answer = JSONObject.quote(l.trim().substring(7));
                        System.out.println("the page answers " + answer);
                        break;
                    case "click":
                        // a showing dialog (the browser's sheets) is above the screen
                        String text = l.trim().substring(6);
                        Dialog dl = ShadowDialog.getLatestDialog();
                        View t = dl != null && dl.isShowing() ? find(dl.getWindow().getDecorView(), text) : null;
                        if (t == null) t = find(top.getWindow().getDecorView(), text);
                        while (t != null && !t.isClickable() && t.getParent() instanceof View) t = (View) t.getParent();
                        System.out.println(t != null && t.performClick() ? "clicked" : "nothing to click");
                        break;
                    default:
                        String plugin = w[0], method = w[1];
                        JSObject data = w.length > 2 ? new JSObject(w[2]) : new JSObject();
                        open.incrementAndGet();
                        bridge.callPluginMethod(plugin, method, new PluginCall(method, data, (d, err) -> {
                            open.decrementAndGet();
                            System.out.println(err == null ? "resolve " + plugin + "." + method + " " + d
                                    : "reject " + plugin + "." + method + " " + err);
                        }));
                }
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            tick(app);
        }
    }

    /** The first shown view whose text or description is the given text. */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence c = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (c != null && text.contentEquals(c)) return v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Runs what is due on the main thread, then launches what the app started. */
    @SuppressWarnings("unchecked")
    private void tick(Application app) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            try {
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
                ActivityController<? extends Activity> ac = activities.get(c);
                if (ac != null && !ac.get().isFinishing()
                        && (i.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0) ac.newIntent(i);
                else activities.put(c, ac = Robolectric.buildActivity(c, i).setup());
                top = ac.get();
                System.out.println("screen " + c.getSimpleName() + " opened");
            } catch (Exception e) {
                System.out.println("cannot open " + i + ": " + e);
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                Service s = services.get(c);
                if (s == null) services.put(c, s = Robolectric.buildService(c, i).create().get());
                s.onStartCommand(i, 0, 1);
            } catch (Exception e) {
                System.out.println("cannot start " + i + ": " + e);
            }
        }
        // a screen that finished is paused, stopped and destroyed, as the system does
        for (ActivityController<? extends Activity> ac : activities.values()) {
            Stage st = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(ac.get());
            if (!ac.get().isFinishing() || st == Stage.DESTROYED) continue;
            if (st == Stage.RESUMED) ac.pause();
            if (st != Stage.STOPPED) ac.stop();
            ac.destroy();
        }
        if (top.isFinishing() || top.isDestroyed()) top = activities.get(MainActivity.class).get();
    }
}
