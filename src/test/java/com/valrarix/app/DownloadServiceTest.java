/*
 * Robolectric tests for DownloadService, which turns tracked groups of Fetcher tasks into progress
 * notifications with pause, resume and cancel actions. Each test restarts Fetcher, clears the
 * shared jobs map and serves a 1 MiB body from a local Srv. Replies other than the probe and /ok
 * stall after 256 KiB until a permit is released, so a task can be held at exactly 25%. Commands
 * reach the service as intents whose action is "vk." plus the verb, with the job uid as an extra.
 * The main looper is idled after each command so notifications are posted before they are read.
 */
package com.valrarix.app;

import static com.valrarix.app.FetcherTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    static final int K256 = 256 * 1024;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Semaphore release = new Semaphore(0); // each permit lets one stalled reply drop
    final byte[] data = bytes(MB, 1);
    Application app;
    Srv srv;
    ShadowNotificationManager nm;

    @Before public void setUp() throws Exception {
        app = (Application) restart();
        // jobs is a static map shared by the service and the tests, so it is cleared under its own
        // lock.
        synchronized (DownloadService.jobs) { DownloadService.jobs.clear(); }
        nm = shadowOf(app.getSystemService(NotificationManager.class));
        // Probe answers 206 (1 MiB, so one stream); other bodies (not /ok) send 256 KiB more, then stall.
        srv = new Srv((x, r) -> {
            if ("bytes=0-0".equals(r) || x.getRequestURI().getPath().equals("/ok")) { Srv.send(x, data, r); return; }
            Srv.send(x, data, r, K256, data.length);
            // The handler thread blocks here, keeping the reply open so the task stays at 256 KiB.
            release.acquire();
        });
    }

    @After public void tearDown() throws Exception {
        // Frees every handler still blocked, with more permits than any test uses, before the
        // server stops.
        release.release(100);
        srv.close();
        restart();
    }

    long running(String name) throws Exception {
        // Waits until the first stalled reply has delivered its 256 KiB, so the task sits
        // mid-stream at 25%.
        long id = Fetcher.enqueue(app, srv.url("/" + name), null, new File(tmp.getRoot(), name), false);
        until(id, t -> t.bytes == K256);
        return id;
    }

    DownloadService command(DownloadService s, String action, String uid) {
        // With no service yet, one is built and started without an action; otherwise the action
        // intent goes to the existing instance.
        if (s == null) s = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        else s.onStartCommand(new Intent("vk." + action).putExtra("uid", uid), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    static List<String> actions(Notification n) {
        List<String> l = new ArrayList<>();
        for (Notification.Action a : n.actions) l.add(a.title.toString());
        return l;
    }

    @Test public void foregroundNotificationFollowsPauseResumeCancel() throws Exception {
        long id = running("a");
        DownloadService.track(app, "u1", new long[]{id}, "Clip", "MP4", true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());

        DownloadService s = command(null, null, null);
        assertEquals(Notify.ID_PROGRESS, shadowOf(s).getLastForegroundNotificationId());
        Notification n = nm.getNotification(Notify.ID_PROGRESS);
        assertEquals("Clip", n.extras.getString(Notification.EXTRA_TITLE));
        // 256 KiB of 1 MiB is 25%; small sizes show in KB and larger ones in MB with one decimal.
        assertEquals("MP4 · 25% · 256 KB / 1.0 MB", text(n));
        assertEquals(List.of("Pause", "Cancel"), actions(n));

        command(s, "pause", "u1");
        assertEquals("paused", Fetcher.get(id).status);
        n = nm.getNotification(Notify.ID_PROGRESS);
        assertEquals("Paused · 25% · 256 KB / 1.0 MB", text(n));
        assertEquals(List.of("Resume", "Cancel"), actions(n));
        // Lets the stalled reply end so the paused run's thread exits before the resume.
        release.release();
        until(id, t -> t.thread == null);

        command(s, "resume", "u1");
        // The resumed stream continues from 256 KiB and stalls again at 512 KiB.
        until(id, t -> t.bytes == 2 * K256 && "running".equals(t.status));
        command(s, "resume", "u1"); // already running: no second run, just a fresh tick
        // Exactly one range request from 256 KiB shows the second resume started no new run.
        assertEquals(1, srv.log.stream().filter(("/a bytes=" + K256 + "-")::equals).count());
        n = nm.getNotification(Notify.ID_PROGRESS);
        // Once running again, the text adds a speed and a time-left estimate.
        assertTrue(text(n), text(n).matches("MP4 · 50% · 512 KB / 1\\.0 MB · \\d+(\\.\\d)? (KB|MB)/s · .+ left"));
        assertEquals(List.of("Pause", "Cancel"), actions(n));

        command(s, "cancel", "u1");
        assertNull(Fetcher.get(id));
        assertFalse(DownloadService.jobs.containsKey("u1"));
        // Cancelling the only job removes its task, stops the service and clears its notification.
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(s).isForegroundStopped());
        assertNull(nm.getNotification(Notify.ID_PROGRESS));
    }

    @Test public void updateDropsFinishedJobsAndGivesOnlyFirstOrNotifyingJobsANotice() throws Exception {
        long paused = running("p");
        Fetcher.pause(paused);
        long ok = Fetcher.enqueue(app, srv.url("/ok"), null, new File(tmp.getRoot(), "ok"), false);
        // The /ok task runs to success before tracking, so a job whose tasks are all finished can
        // be dropped.
        assertEquals("success", done(ok).status);

        DownloadService.track(app, "done", new long[]{ok}, "D", null, true);
        // An id Fetcher doesn't know leaves that job nothing to follow, so it is dropped too.
        DownloadService.track(app, "gone", new long[]{ok + 1000}, "G", null, true);
        DownloadService.track(app, "p1", new long[]{paused}, "P1", null, false);
        DownloadService.track(app, "p2", new long[]{paused, ok}, "P2", null, true);
        DownloadService.track(app, "p3", new long[]{paused}, "P3", null, false);
        DownloadService s = command(null, null, null);

        // The finished and unknown jobs are gone, and the rest keep their insertion order.
        assertEquals(List.of("p1", "p2", "p3"), new ArrayList<>(DownloadService.jobs.keySet()));
        // The first remaining job takes the foreground notification id even though it asked not to
        // notify.
        assertEquals("P1", nm.getNotification(Notify.ID_PROGRESS).extras.getString(Notification.EXTRA_TITLE));
        Notification p2 = nm.getNotification(Notify.progressId("p2"));
        // 256 KiB paused plus 1 MiB finished out of 2 MiB is 1.25 MiB, or 62.5%, shown as 62% and
        // 1.3 MB.
        assertEquals("Paused · 62% · 1.3 MB / 2.0 MB", text(p2)); // a paused + a finished task
        assertEquals("3 downloads", String.valueOf(p2.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
        // p3 neither notifies nor comes first, so it gets no notice of its own, leaving two.
        assertNull(nm.getNotification(Notify.progressId("p3")));
        assertEquals(2, nm.size());

        DownloadService.untrack("p2");
        // Untracking takes effect through posted work, so the looper is run forward a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(nm.getNotification(Notify.progressId("p2")));
        DownloadService.untrack("p1");
        DownloadService.untrack("p3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no jobs left, the service stops itself.
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
