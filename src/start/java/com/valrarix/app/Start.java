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
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.PageWebView.class)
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

    /** A WebView whose page answers every script with the answer given. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            String a = answer;
            if (callback != null && a != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(a));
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
                if (ac != null && !ac.get().isFinishing() && (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) ac.newIntent(i);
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
        if (top.isFinishing() || top.isDestroyed()) top = activities.get(MainActivity.class).get();
    }
}
