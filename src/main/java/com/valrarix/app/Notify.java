/*
 * Builds and posts the app's notifications and keeps Android channels in step with per-type sound
 * and vibration preferences stored in a shared preferences file. Each download type (progress,
 * done, failed) maps through channelId to one of four channel ids that encode its two toggles.
 * channels() deletes legacy-prefixed channels and the other three variants of each type, then
 * creates the active channel if it is absent. Every builder starts in base(), which calls
 * channels() and loads the theme, so the channel exists before anything is posted. Tap intents
 * come from open(), shade buttons from control(), and posting goes through notifyQuiet.
 */
package com.valrarix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * User-tunable notification channels. Three download channels (progress /
 * done / failed) with two toggles each (sound, vibration), plus a tips
 * channel. Channels are immutable in Android, so every sound x vibration
 * combination is its own channel and a settings change just picks a
 * different one.
 */
final class Notify {

    /**
     * Theme reads its palette from this same preferences file.
     */
    static final String PREFS = "nabbo_ui";
    static final String CH_TIPS = "vk_tips";
    static final int ID_PROGRESS = 4100;

    /**
     * TYPES, NAMES and DESCS are parallel arrays indexed together in channels(), so entry i of
     * each must describe the same channel and all three must keep the same length and order.
     */
    private static final String[] TYPES = {"progress", "done", "failed"};
    private static final String[] NAMES = {"Download progress", "Download complete", "Download failed"};
    private static final String[] DESCS = {
            "Live progress while Vidknox downloads",
            "Tells you when a file is saved to your phone",
            "Tells you when a download didn't work",
    };
    /**
     * Channel ids starting with these prefixes are deleted on every channels() call; current ids
     * start with "vk_", so they are not matched.
     */
    private static final String[] LEGACY_PREFIX = {"nabbo_", "valrarix_"};

    private Notify() {}

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // --- style + failed-alert ------------------------------------------

    /** "minimal" = no actions, completion silent; "detailed" = big text + pause/resume. */
    static String style(Context ctx) {
        // A stored value other than "minimal" or "detailed" gets neither big text nor
        // Pause/Resume, but progress() still adds Cancel because it only excludes "minimal".
        return sp(ctx).getString("n_style", "detailed");
    }

    static boolean failedAlert(Context ctx) {
        // Defaults to true, so failure notices post until the user turns them off.
        return sp(ctx).getBoolean("n_failed_on", true);
    }

    static void setStyle(Context ctx, String style, boolean failedOn) {
        // Channels are not rebuilt here, although "minimal" forces the done channel to s0v0; the
        // next base() call runs channels() and switches over.
        sp(ctx).edit().putString("n_style", style).putBoolean("n_failed_on", failedOn).apply();
    }

    // --- per-type preferences -------------------------------------------

    private static boolean pref(Context ctx, String type, String what) {
        // Progress defaults to no sound and no vibration, while done and failed default to both
        // on. A fresh install therefore uses vk_progress_s0v0, vk_done_s1v1 and vk_failed_s1v1.
        boolean def = !"progress".equals(type); // done/failed on by default
        // Minimal style: completion is silent. The progress notice and the
        // failure alert you still get.
        if ("done".equals(type) && "minimal".equals(style(ctx))) {
            return false;
        }
        return sp(ctx).getBoolean("n_" + type + "_" + what, def);
    }

    static void setPrefs(Context ctx, String type, boolean sound, boolean vibrate) {
        sp(ctx).edit()
                .putBoolean("n_" + type + "_sound", sound)
                .putBoolean("n_" + type + "_vibrate", vibrate)
                .apply();
        // SharedPreferences apply() updates memory at once, so channels() already sees the new
        // toggles, creates the matching channel and removes the old variant.
        channels(ctx);
    }

    static String channelId(Context ctx, String type) {
        // Example: failed with sound on and vibration off gives "vk_failed_s1v0". Only these four
        // suffixes exist per type, matching the variants list in channels().
        return "vk_" + type
                + "_s" + (pref(ctx, type, "sound") ? 1 : 0)
                + "v" + (pref(ctx, type, "vibrate") ? 1 : 0);
    }

    static void channels(Context ctx) {
        // Notification channels only exist from Android O, so nothing is created on earlier
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Drop legacy channels so they don't linger in Settings.
        try {
            for (NotificationChannel c : nm.getNotificationChannels()) {
                for (String pfx : LEGACY_PREFIX) {
                    if (c.getId().startsWith(pfx)) nm.deleteNotificationChannel(c.getId());
                }
            }
        } catch (Exception ignored) {}
        for (int i = 0; i < TYPES.length; i++) {
            String type = TYPES[i];
            String active = channelId(ctx, type);
            // A channel's sound/vibration can't change in place, and a
            // toggle flip points at a different id, so a previously-created
            // twin would survive as a duplicate entry in the system
            // settings UI. Retire every variant of this type except the
            // active one.
            String[] variants = {"s0v0", "s0v1", "s1v0", "s1v1"};
            for (String v : variants) {
                String stale = "vk_" + type + "_" + v;
                // The existence check skips ids that were never created, so only real leftovers
                // are deleted.
                if (!stale.equals(active) && nm.getNotificationChannel(stale) != null) {
                    nm.deleteNotificationChannel(stale);
                }
            }
            // An existing active channel is left untouched. Because the id encodes both toggles,
            // its sound and vibration already match.
            if (nm.getNotificationChannel(active) != null) continue;
            boolean sound = pref(ctx, type, "sound");
            boolean vibrate = pref(ctx, type, "vibrate");
            // Progress stays low; done/failed get DEFAULT importance when
            // sound or vibration is on, so it actually fires.
            int importance = "progress".equals(type)
                    ? NotificationManager.IMPORTANCE_LOW
                    : (sound || vibrate) ? NotificationManager.IMPORTANCE_DEFAULT
                                          : NotificationManager.IMPORTANCE_LOW;
            NotificationChannel ch = new NotificationChannel(active, NAMES[i], importance);
            ch.setDescription(DESCS[i]);
            if (sound) {
                ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            } else {
                // Null sound and attributes explicitly turn the channel's sound off instead of
                // leaving the default.
                ch.setSound(null, null);
            }
            ch.enableVibration(vibrate);
            if (!vibrate) ch.setVibrationPattern(new long[]{0});
            // Badges appear only for done and failed.
            ch.setShowBadge(!"progress".equals(type));
            nm.createNotificationChannel(ch);
        }
        // The tips channel is created once, silent and at low importance, and it is never deleted
        // or retuned here.
        if (nm.getNotificationChannel(CH_TIPS) == null) {
            NotificationChannel tips = new NotificationChannel(CH_TIPS, "Tips",
                    NotificationManager.IMPORTANCE_LOW);
            tips.setDescription("Occasional tips. Off unless you turn them on.");
            tips.setSound(null, null);
            nm.createNotificationChannel(tips);
        }
    }

    // --- intents ----------------------------------------------------------

    /** A notification tap that hands off to the app. */
    static PendingIntent open(Context ctx, int code, String action, String uid, String url) {
        // With CLEAR_TOP and SINGLE_TOP, a running MainActivity at the top of the task receives
        // the intent instead of a new instance being stacked. The extras tell it what to do.
        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("valrarixAction", action);
        if (uid != null) i.putExtra("valrarixUid", uid);
        if (url != null) i.putExtra("valrarixUrl", url);
        // PendingIntents with the same request code and target are the same slot, because extras
        // don't count toward equality. UPDATE_CURRENT then overwrites the extras, so callers pass
        // distinct codes, such as idFor(uid) for play and idFor(uid)+1 for retry.
        return PendingIntent.getActivity(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Service-directed action (pause/resume/cancel from the shade). */
    static PendingIntent control(Context ctx, int code, String action, String uid) {
        Intent i = new Intent(ctx, DownloadService.class);
        // Example: the action "pause" becomes the intent action "vk.pause"; the uid extra
        // identifies the job.
        i.setAction("vk." + action);
        i.putExtra("uid", uid);
        return PendingIntent.getService(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // --- builders -----------------------------------------------------------

    private static NotificationCompat.Builder base(Context ctx, String ch) {
        // channels() runs on every build, so each post lists and queries system channels.
        // Theme.load reads preferences only once, until Theme.invalidate().
        channels(ctx);
        Theme.load(ctx);
        return new NotificationCompat.Builder(ctx, ch)
                .setSmallIcon(R.drawable.ic_stat_valrarix)
                // Tint the small icon with the theme accent, without
                // colorizing the whole notification.
                .setColor(Theme.accent)
                .setColorized(false);
    }

    /** Stable per-job id. Derived from the uid so updating a job's
     *  notification reuses its slot instead of stacking a new one. */
    static int progressId(String uid) {
        // The mask keeps the low 10 bits of the hash and is never negative, so ids fall in
        // 4200..5223. A null uid gives 4200, and different uids can share a slot.
        return 4200 + ((uid != null ? uid.hashCode() : 0) & 0x3ff);
    }

    /** Live job notice. */
    static Notification progress(Context ctx, String uid, String title, String line1,
                                 String line2, int percent, boolean indeterminate, boolean paused) {
        // The style is read once so the big-text and button choices below agree.
        String style = style(ctx);
        // Percent is clamped to 0..100 (130 shows full, -5 empty). A paused notice stops spinning
        // and becomes dismissible, and setSilent with onlyAlertOnce keeps repeated updates quiet.
        NotificationCompat.Builder b = base(ctx, channelId(ctx, "progress"))
                .setContentTitle(title)
                .setContentText(line1)
                .setSubText(line2)
                .setProgress(100, Math.max(0, Math.min(100, percent)), indeterminate && !paused)
                .setOngoing(!paused)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentIntent(open(ctx, 11, "downloads", null, null))
                .setPriority(NotificationCompat.PRIORITY_LOW);
        if ("detailed".equals(style)) {
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(line1));
        }
        // Minimal gets no buttons, detailed gets Pause or Resume plus Cancel, and any other style
        // gets Cancel only. Request codes are offset from the job's progressId.
        if (uid != null && !"minimal".equals(style)) {
            int base = progressId(uid);
            if ("detailed".equals(style)) {
                // Pause and Resume share code base+3000 but differ in action, so they are separate
                // PendingIntents.
                if (paused) b.addAction(0, "Resume", control(ctx, base + 3000, "resume", uid));
                else b.addAction(0, "Pause", control(ctx, base + 3000, "pause", uid));
            }
            b.addAction(0, "Cancel", control(ctx, base + 2000, "cancel", uid));
        }
        return b.build();
    }

    private static void notifyQuiet(Context ctx, int id, Notification n) {
        try {
            // Any exception from posting is dropped, so callers never learn whether the notice
            // showed.
            NotificationManagerCompat.from(ctx).notify(id, n);
        } catch (Exception ignored) {}
    }

    private static int idFor(String uid) {
        // Fourteen low bits give ids 5000..21383. done and failed share this id for a uid, so a
        // failure replaces a saved notice and vice versa.
        return 5000 + ((uid != null ? uid.hashCode() : 0) & 0x3fff);
    }

    /** Saved. Tapping it opens the file for playback. */
    static void done(Context ctx, String uid, String detail) {
        // The tap opens the file through the "play" action and auto-cancels the notice. A null or
        // empty detail falls back to fixed text.
        notifyQuiet(ctx, idFor(uid), base(ctx, channelId(ctx, "done"))
                .setContentTitle("Saved \u00b7 Tap to play")
                .setContentText(detail == null || detail.isEmpty() ? "Saved by Vidknox" : detail)
                .setAutoCancel(true)
                .setContentIntent(open(ctx, idFor(uid), "play", uid, null))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build());
    }

    /** A failed download. Gated on its own toggle; stable slot so a retry's
     *  failure replaces the last instead of stacking. */
    static void failed(Context ctx, String uid, String host, String detail) {
        // When the toggle is off nothing runs, not even channel setup. The failed channel's own
        // toggles only set sound and vibration.
        if (!failedAlert(ctx)) return;
        // Example: detail "timeout" gives "timeout · Tap to retry"; without a detail the line is
        // just "Tap to retry". The host, or the app name, is prefixed below.
        String line = (detail != null && !detail.isEmpty()) ? detail + " \u00b7 Tap to retry" : "Tap to retry";
        notifyQuiet(ctx, idFor(uid), base(ctx, channelId(ctx, "failed"))
                .setContentTitle("Download failed")
                .setContentText((host != null && !host.isEmpty() ? host : "Vidknox") + " \u2014 " + line)
                .setAutoCancel(true)
                .setContentIntent(open(ctx, idFor(uid) + 1, "retry", uid, null))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build());
    }

    /** A followed account posted something new. Opens the video in the app. */
    static void follow(Context ctx, String author, String url) {
        // Each author gets a slot in 22000..23023, above the done/failed ids and the tip's, so a
        // newer post by the same author replaces the earlier notice.
        int id = 22000 + ((author != null ? author.hashCode() : 0) & 0x3ff);
        notifyQuiet(ctx, id, base(ctx, CH_TIPS)
                .setContentTitle("New video from @" + author)
                .setContentText("Tap to open it in Vidknox")
                .setAutoCancel(true)
                .setContentIntent(open(ctx, id, "open", null, url))
                .build());
    }

    /** A tip notification; tapping it runs the given app action. */
    static void tip(Context ctx, String title, String body, String action) {
        // Id and request code are both fixed at 21900, so each tip replaces the previous one and
        // its tap action.
        notifyQuiet(ctx, 21900, base(ctx, CH_TIPS)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(open(ctx, 21900, action, null, null))
                .build());
    }
}
