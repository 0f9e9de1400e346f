/*
 * Keeps the process in the foreground and shows progress while any tracked download job still has
 * work. track() stores a job, a uid mapped to one or more download ids, in the shared static map
 * and starts the service; onStartCommand enters the foreground once and starts a one-second tick
 * that calls update(). update() totals bytes for each job from the Fetcher for ids it owns and
 * from the system DownloadManager otherwise, drops finished jobs, smooths speed and posts one
 * notification per remaining job. When nothing is left, the tick leaves the foreground and stops
 * the service, and notification actions return as "vk." intents handled by control().
 */
package com.valrarix.app;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Foreground service that keeps the process alive while downloads are
 * active. It posts one foreground notification for the first active job
 * plus one per further job that asked for a notification, refreshed about
 * once a second from the job registry, the Fetcher and the system
 * DownloadManager.
 */
public class DownloadService extends Service {
    /**
     * Shared by static callers and the main-thread tick, so every access synchronizes on the map;
     * insertion order decides which job gets the foreground notification id ID_PROGRESS.
     */
    static final Map<String, Job> jobs = new LinkedHashMap<>();
    /**
     * The tick and all notification work run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DownloadManager downloadManager;
    /**
     * Set once startForeground succeeds, so repeated start commands do not post a second tick
     * chain; cleared by stopForegroundCompat.
     */
    private boolean foreground = false;
    /** foreground id is reserved; extra per-job ids tracked for cleanup */
    private final Set<Integer> posted = new HashSet<>();

    static final class Job {
        String uid;
        /**
         * Mixes Fetcher task ids and DownloadManager row ids; control and update route each id by
         * Fetcher.isOwn.
         */
        long[] ids;
        String title;
        String label;
        /**
         * When false the job still counts as active but gets no notification unless it is first in
         * the map.
         */
        boolean notify;
        // speed (EMA) + progress memory
        long lastBytes = -1;
        long lastAt = 0;
        /**
         * Smoothed bytes per second.
         */
        double speed = 0;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!update()) {
                // Nothing left to show — drop the foreground state.
                stopForegroundCompat();
                stopSelf();
                return;
            }
            // Reschedules every second; control() removes and reposts the tick to run it at once.
            handler.postDelayed(this, 1000);
        }
    };

    /** Registers / refreshes a job and (re)starts the loop. */
    static void track(Context ctx, String uid, long[] ids, String title, String label, boolean notify) {
        // For an existing uid the fields are overwritten but the same Job keeps its lastBytes,
        // lastAt and speed, so smoothing continues across refreshes.
        synchronized (jobs) {
            Job j = jobs.get(uid);
            if (j == null) { j = new Job(); jobs.put(uid, j); }
            j.uid = uid;
            j.ids = ids;
            j.title = title;
            j.label = label;
            j.notify = notify;
        }
        kick(ctx);
    }

    /**
     * Start failures are swallowed; the job stays in the map and appears when the service next
     * runs.
     */
    static void kick(Context ctx) {
        try {
            Intent i = new Intent(ctx, DownloadService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignored) {}
    }

    /**
     * Does not cancel notifications itself; the next update cancels any id it no longer posts.
     */
    static void untrack(String uid) {
        synchronized (jobs) { jobs.remove(uid); }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Initialised before the first tick queries the Fetcher.
        Fetcher.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!foreground) {
            // Enter the foreground with a neutral notification first;
            // the update loop replaces it within a second.
            Notification n = Notify.progress(this, null, "Vidknox · Downloading", "Starting…", null, 0, true, false);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(Notify.ID_PROGRESS, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                else startForeground(Notify.ID_PROGRESS, n);
                foreground = true;
            } catch (Exception e) {
                // Foreground start refused: stop instead of running unprotected.
                stopSelf();
                return START_NOT_STICKY;
            }
            // The first update runs right away, replacing the neutral notification.
            handler.post(tick);
        }
        // pause/resume/cancel arrive here from notification action intents:
        // intent.action = "vk.<action>", extra "uid" = job uid.
        if (intent != null && intent.getAction() != null
                && intent.getAction().startsWith("vk.")) {
            // Strips the three-character prefix, e.g. "vk.pause" becomes "pause".
            control(intent.getAction().substring(3), intent.getStringExtra("uid"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Unknown uids are ignored. Pause and resume only reach Fetcher tasks; DownloadManager rows
     * can only be removed.
     */
    private void control(String action, String uid) {
        Job j;
        synchronized (jobs) { j = jobs.get(uid); }
        if (j == null) return;
        for (long id : j.ids) {
            if (Fetcher.isOwn(id)) {
                if ("pause".equals(action)) Fetcher.pause(id);
                else if ("resume".equals(action)) Fetcher.resume(id);
                else if ("cancel".equals(action)) Fetcher.remove(id, true);
            } else if ("cancel".equals(action)) {
                // Rows not owned by the Fetcher live in the system DownloadManager.
                try { downloadManager.remove(id); } catch (Exception ignored) {}
            }
        }
        // Cancel drops the job and its per-job notification at once; if it held ID_PROGRESS, the next
        // update gives that id to the next job.
        if ("cancel".equals(action)) {
            untrack(uid);
            try { NotificationManagerCompat.from(this).cancel(Notify.progressId(uid)); }
            catch (Exception ignored) {}
        }
        // Let the page react too.
        ValrarixDownloaderPlugin plugin = ValrarixDownloaderPlugin.instance;
        // The event is sent for every action, including pause and resume.
        if (plugin != null) {
            JSObject ev = new JSObject();
            ev.put("action", action);
            ev.put("uid", uid);
            plugin.emit("downloadControl", ev);
        }
        // Removing before posting keeps a single tick chain and refreshes the notifications now
        // instead of up to a second later.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /** Posts/updates every job notification. Returns false when nothing is
     *  active (no job has a running, pending or paused task). */
    private boolean update() {
        List<Row> active = new ArrayList<>();
        synchronized (jobs) {
            Iterator<Job> it = jobs.values().iterator();
            while (it.hasNext()) {
                Job j = it.next();
                long cur = 0, total = 0;
                int live = 0;
                // inProgress: some task is still running, pending or paused;
                // allTotalsKnown: every size is known, so an aggregate
                // percent can be shown (otherwise indeterminate).
                boolean inProgress = false;
                // Starts true and is cleared by any running or pending task. One paused task plus
                // one finished task still counts as in progress and shows "Paused".
                boolean paused = true;
                String waitReason = null;
                boolean allTotalsKnown = true;
                for (long id : j.ids) {
                    if (Fetcher.isOwn(id)) {
                        Fetcher.Task t = Fetcher.get(id);
                        // A task the Fetcher no longer knows is neither live nor counted.
                        if (t == null) continue;
                        live++;
                        cur += t.bytes;
                        // A successful task with an unknown size does not make the total
                        // indeterminate, though its bytes still add to cur.
                        if (t.total > 0) total += t.total;
                        else if (!"success".equals(t.status)) allTotalsKnown = false;
                        // The job is "paused" only when no task is running
                        // or pending.
                        if ("running".equals(t.status) || "pending".equals(t.status)) {
                            paused = false;
                            // When several tasks are pending, the last non-empty reason is shown.
                            if ("pending".equals(t.status) && !t.reason.isEmpty()) {
                                waitReason = t.reason;
                            }
                            inProgress = true;
                        } else if ("paused".equals(t.status)) {
                            inProgress = true;
                        }
                    } else {
                        // Row handled by the system DownloadManager.
                        try (Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
                            if (c != null && c.moveToFirst()) {
                                live++;
                                int st = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                                // A negative byte count is clamped to 0.
                                cur += Math.max(0, c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                                long rowTotal = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                if (rowTotal > 0) total += rowTotal;
                                else allTotalsKnown = false;
                                // Any row the system still holds counts as live and not paused.
                                if (st == DownloadManager.STATUS_RUNNING || st == DownloadManager.STATUS_PENDING || st == DownloadManager.STATUS_PAUSED) {
                                    paused = false;
                                    inProgress = true;
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }
                // A job with no live ids, or with only finished or failed tasks, leaves the
                // registry here.
                if (live == 0 || !inProgress) { it.remove(); continue; }
                if (!allTotalsKnown) total = 0; // indeterminate aggregate
                // speed (EMA, 1 s tick) + aggregate percent
                long now = System.currentTimeMillis();
                if (paused) {
                    // Paused jobs report no speed.
                    j.speed = 0;
                } else if (j.lastBytes >= 0 && now > j.lastAt) {
                    // Example: 5,000,000 more bytes over 1000 ms gives an instant 5,000,000 B/s;
                    // with a previous 4,000,000 the new speed is 4.4 million. A drop in bytes is
                    // clamped to 0.
                    double inst = Math.max(0, (cur - j.lastBytes) * 1000.0 / (now - j.lastAt));
                    j.speed = j.speed <= 0 ? inst : j.speed * 0.6 + inst * 0.4;
                }
                // Recorded even while paused, so after resume the first interval runs from the
                // last tick.
                j.lastBytes = cur;
                j.lastAt = now;
                Row r = new Row();
                r.job = j; r.cur = cur; r.total = total; r.paused = paused; r.wait = waitReason;
                // Never claim a percent against a partial denominator.
                r.pct = total > 0 ? (int) Math.min(100, cur * 100 / total) : 0;
                active.add(r);
            }
        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        if (active.isEmpty()) {
            // Nothing running: clear every notification we own.
            for (int pid : posted) {
                // ID_PROGRESS is skipped because the tick removes it with stopForeground right after.
                if (pid != Notify.ID_PROGRESS) nm.cancel(pid);
            }
            posted.clear();
            return false;
        }

        // Only the "detailed" style adds sizes, speed and time left.
        String style = Notify.style(this);
        Set<Integer> next = new HashSet<>();
        boolean first = true;
        for (Row r : active) {
            // The first active job in map order takes ID_PROGRESS, so the foreground notification always
            // shows a real job; the rest use a per-uid id.
            int nid = first ? Notify.ID_PROGRESS : Notify.progressId(r.job.uid);
            first = false;
            // A silent job is not added to next, so any earlier notification for it is cancelled
            // below.
            if (!r.job.notify && nid != Notify.ID_PROGRESS) continue; // render this one silently
            StringBuilder line = new StringBuilder();
            // Text priority: Paused, then the pending wait reason, then the label or "Video".
            if (r.paused) line.append("Paused");
            else if (r.wait != null) line.append(r.wait);
            else line.append(r.job.label == null || r.job.label.isEmpty() ? "Video" : r.job.label);
            if (r.total > 0) line.append(" · ").append(r.pct).append("%");
            if ("detailed".equals(style)) {
                if (r.total > 0) line.append(" · ").append(mb(r.cur)).append(" / ").append(mb(r.total));
                else line.append(" · ").append(mb(r.cur));
                if (!r.paused && r.job.speed > 0) line.append(" · ").append(rate(r.job.speed));
                // Time left is shown only above 1000 B/s. Example: 600 MiB left at 2 MiB/s gives
                // 300 s, shown as "5m 0s".
                if (!r.paused && r.total > 0 && r.job.speed > 1000)
                    line.append(" · ").append(eta((long) ((r.total - r.cur) / r.job.speed))).append(" left");
            }
            String titleText = r.job.title != null && !r.job.title.isEmpty() ? r.job.title : "Vidknox · Downloading";
            // The group text counts every active job, silent ones included.
            String group = active.size() > 1 ? (active.size() + " downloads") : null;
            Notification n = Notify.progress(this, r.job.uid, titleText, line.toString(), group,
                    r.pct, r.total <= 0, r.paused);
            try {
                nm.notify(nid, n);
            } catch (SecurityException ignored) {
                // Notification permission revoked: the foreground
                // notification still keeps the process alive.
            }
            next.add(nid);
        }
        // Cancels ids posted last tick but not this one: finished, untracked, silenced or
        // renumbered jobs.
        for (int pid : posted) {
            if (!next.contains(pid)) nm.cancel(pid);
        }
        posted.clear();
        posted.addAll(next);
        return true;
    }

    private static final class Row { Job job; long cur; long total; int pct; boolean paused; String wait; }

    /**
     * Binary units, e.g. 1,572,864 gives "1.5 MB"; under 1 MiB it shows whole KB.
     */
    static String mb(long b) {
        if (b < 1024 * 1024) return String.format(Locale.US, "%.0f KB", b / 1024.0);
        if (b < 1024 * 1024 * 1024) return String.format(Locale.US, "%.1f MB", b / 1048576.0);
        return String.format(Locale.US, "%.2f GB", b / 1073741824.0);
    }

    /**
     * Same binary thresholds as mb, e.g. 1,572,864 B/s gives "1.5 MB/s".
     */
    static String rate(double bps) {
        if (bps < 1024 * 1024) return String.format(Locale.US, "%.0f KB/s", bps / 1024.0);
        return String.format(Locale.US, "%.1f MB/s", bps / 1048576.0);
    }

    /**
     * Example: 3725 gives "1h 2m"; seconds are dropped at an hour or more.
     */
    static String eta(long s) {
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m " + (s % 60) + "s";
        return (s / 3600) + "h " + ((s % 3600) / 60) + "m";
    }

    private void stopForegroundCompat() {
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
        // Cleared so the next start command enters the foreground again and restarts the tick.
        foreground = false;
    }

    @Override public void onDestroy() {
        // Stops a pending tick from running on a destroyed service; the static job map outlives
        // it.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    /**
     * Start-only service; binding returns null.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
