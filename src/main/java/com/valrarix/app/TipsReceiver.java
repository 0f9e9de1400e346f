/*
 * A broadcast receiver that re-arms a single alarm on boot or app update and, on its own alarm
 * action, runs a pass on a worker thread. The pass reads followed accounts from its own
 * preferences file and fetches each one's latest post over HTTP. When the top post id differs from
 * the stored one, it notifies through Notify.follow; if no follow notice went out, it may post a
 * rotating tip. goAsync keeps the broadcast alive until the thread finishes, and every pass
 * re-arms the next alarm, even after an exception.
 */
package com.valrarix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background daily job: checks followed accounts for new posts and, if
 * nothing was posted, may send a tip.
 *
 *   - one alarm at a time, at noon or in the evening, with a few minutes of jitter
 *   - checks at most 15 followed accounts per run
 *   - runs only between 08:00 and 22:00
 */
public class TipsReceiver extends BroadcastReceiver {

    static final String ACTION = "com.valrarix.app.DAILY";
    static final String PREFS = "valrarix_native";

    /**
     * Each row is title, body, and the app action passed to the tip's tap intent.
     */
    private static final String[][] TIPS = {
        {"Save TikToks without watermark", "Open TikTok > Share > Vidknox. The video saves in HD, no watermark.", "home"},
        {"Turn any video into MP3", "Paste a link and pick Audio MP3 to keep just the sound.", "home"},
        {"Make a ringtone in 10 seconds", "Saved > tap \u22ef on a song > Make a ringtone. Vidknox saves a 30-second MP3.", "downloads"},
        {"Hide private videos", "In Saved, open a file's menu > Add to Vault. Locked with your PIN.", "downloads"},
        {"Browse and save", "Open any app in Discover, play a video and tap the Download button.", "discover"},
        {"Watch while you chat", "Play a saved video and press Home. It keeps playing in a small window.", "downloads"},
        {"Copy a link, we do the rest", "Copy any video link and open Vidknox. It's ready to download.", "home"},
    };

    /** Arms the next alarm: today at noon or 19:00, else tomorrow at noon,
     *  5-24 minutes past the hour. */
    static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        Calendar at = (Calendar) c.clone();
        // Math.random()*20 truncates to 0..19, so the minute is 5..24. Example: at 14:30 the alarm
        // is 19:05–19:24 today; at 20:00 it is 12:05–12:24 tomorrow.
        at.set(Calendar.MINUTE, 5 + (int)(Math.random() * 20));
        at.set(Calendar.SECOND, 0);
        if (hour < 12) at.set(Calendar.HOUR_OF_DAY, 12);
        else if (hour < 19) at.set(Calendar.HOUR_OF_DAY, 19);
        else { at.add(Calendar.DAY_OF_YEAR, 1); at.set(Calendar.HOUR_OF_DAY, 12); }

        Intent i = new Intent(ctx, TipsReceiver.class).setAction(ACTION);
        // A fixed request code and action identify the same PendingIntent on every call, so
        // setting it replaces the earlier alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 77, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // An RTC alarm doesn't wake the device; it fires once the device is awake after the
            // time.
            am.set(AlarmManager.RTC, at.getTimeInMillis(), pi);
        } catch (Exception ignored) {}
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String a = intent.getAction();
        // Alarms don't survive a reboot, so boot and app-update broadcasts only re-arm the alarm.
        if (Intent.ACTION_BOOT_COMPLETED.equals(a) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            schedule(ctx);
            return;
        }
        if (!ACTION.equals(a)) return;

        // The work runs off the main thread. finish() is called after rescheduling, even when run
        // throws.
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                run(ctx.getApplicationContext());
            } catch (Exception ignored) {}
            schedule(ctx.getApplicationContext());
            pr.finish();
        }).start();
    }

    private void run(Context ctx) throws Exception {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Outside 08:00–21:59 nothing is checked or sent, but the caller still re-arms the alarm.
        if (h >= 22 || h < 8) return; // leave people sleeping alone
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // The Locale.US date keys the per-author sent markers and the daily tip counter.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        JSONArray follows = new JSONArray(sp.getString("follows", "[]"));
        JSONObject sent = new JSONObject(sp.getString("followSent", "{}"));
        boolean posted = false;

        // Bounded: never more than 15 lookups in one pass.
        for (int i = 0; i < follows.length() && i < 15; i++) {
            JSONObject f = follows.getJSONObject(i);
            String author = f.optString("author");
            // An author already notified today is skipped, so each author gets at most one follow
            // notice per day.
            if (author.isEmpty() || today.equals(sent.optString(author))) continue;
            // The last id saved by a previous pass takes precedence over the one stored in the
            // follow entry.
            String lastId = sp.getString("last_" + author, f.optString("lastId", ""));
            try {
                // The posts host is the "postsBase" setting, so a run can point it at its own server.
                String r = get(sp.getString("postsBase", "https://www.tikwm.com") + "/api/user/posts?unique_id="
                        + URLEncoder.encode(author, "UTF-8") + "&count=3");
                // A response without "data" throws here, and the catch below skips that account.
                JSONArray vids = new JSONObject(r).optJSONObject("data").optJSONArray("videos");
                if (vids == null || vids.length() == 0) continue;
                JSONObject v = vids.getJSONObject(0);
                String id = v.optString("video_id");
                if (id.isEmpty()) continue;
                // The newest id is saved even on first sighting, setting the baseline for later
                // comparisons.
                sp.edit().putString("last_" + author, id).apply();
                // First sighting is a baseline, not a "new" post. Tell them now
                // and you notify forever for whatever was already online.
                if (!lastId.isEmpty() && !id.equals(lastId)) {
                    Notify.follow(ctx, author, "https://www.tiktok.com/@" + author + "/video/" + id);
                    sent.put(author, today);
                    posted = true;
                }
            } catch (Exception ignored) {}
            // Waits 800 ms between lookups. The continue paths above skip this wait.
            Thread.sleep(800);
        }
        // Each author keeps only their latest sent date, so the map never holds more than one
        // entry per author.
        sp.edit().putString("followSent", sent.toString()).apply();

        // A tip only when no follow notice went out and tips are on,
        // at most two a day.
        if (posted || !sp.getBoolean("tips", false)) return;
        int count = sp.getInt("tips_" + today, 0);
        if (count >= 2) return;
        // The modulo keeps the index valid when the stored value runs past the end. With seven
        // tips, index 6 stores 7, and the next pass reads 7 % 7 = 0.
        int idx = sp.getInt("tipIdx", 0) % TIPS.length;
        Notify.tip(ctx, TIPS[idx][0], TIPS[idx][1], TIPS[idx][2]);
        sp.edit().putInt("tips_" + today, count + 1).putInt("tipIdx", idx + 1).apply();
    }

    private static String get(String u) throws Exception {
        // Uses 8-second connect and read timeouts and sends a browser user agent. An error status
        // makes getInputStream throw, which the caller's catch absorbs.
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/131.0 Mobile Safari/537.36");
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
