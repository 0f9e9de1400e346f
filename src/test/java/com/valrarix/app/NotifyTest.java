/*
 * Exercises Notify's channel management, styles and tap intents against Robolectric's notification
 * manager. channels lists the current channel ids in sorted order. only asserts that exactly one
 * notification is posted and returns it. on finds the first notification on a given channel, and
 * text reads its body. The two booleans given to setPrefs appear in channel ids as s and v digits,
 * e.g. true, false gives s1v0, so changing a toggle means a new channel and the old one must be
 * deleted.
 */
package com.valrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final ShadowNotificationManager snm = shadowOf(nm);

    Set<String> channels() {
        Set<String> s = new TreeSet<>();
        for (NotificationChannel c : nm.getNotificationChannels()) s.add(c.getId());
        return s;
    }

    Notification only() {
        assertEquals(1, snm.size());
        return snm.getAllNotifications().get(0);
    }

    Notification on(String channel) {
        return snm.getAllNotifications().stream().filter(n -> n.getChannelId().equals(channel)).findFirst().get();
    }

    static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    @Test public void eachTypeKeepsOnlyTheChannelMatchingItsTogglesAndLegacyChannelsGo() {
        // The old-prefix channels and an outdated failed variant exist beforehand, and all of them
        // must be gone afterwards.
        for (String id : new String[]{"nabbo_done", "valrarix_tips", "vk_failed_s1v1"})
            nm.createNotificationChannel(new NotificationChannel(id, id, NotificationManager.IMPORTANCE_LOW));
        Notify.setPrefs(app, "failed", true, false);
        // Untouched types keep their defaults (done at s1v1, progress at s0v0) while failed moves
        // to s1v0. Only tips has no toggle suffix.
        assertEquals(Set.of("vk_done_s1v1", "vk_failed_s1v0", "vk_progress_s0v0", "vk_tips"), channels());
        Notify.setPrefs(app, "done", false, false);
        assertEquals(Set.of("vk_done_s0v0", "vk_failed_s1v0", "vk_progress_s0v0", "vk_tips"), channels());
        // The replaced done channel is deleted rather than left beside the new one.
        assertTrue(snm.isChannelDeleted("vk_done_s1v1"));
        // done/failed alert only while sound or vibration is on
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("vk_done_s0v0").getImportance());
        // s1v0 still alerts at default importance because one toggle is on.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("vk_failed_s1v0").getImportance());
        assertNull(nm.getNotificationChannel("vk_done_s0v0").getSound());
    }

    @Test public void minimalStyleSilencesDoneAndTheFailedToggleHidesFailures() {
        // Minimal style with the false flag posts nothing for a failure.
        Notify.setStyle(app, "minimal", false);
        Notify.failed(app, "u1", "site.com", "timeout");
        assertEquals(0, snm.size());
        // A null detail gives the default saved text.
        Notify.done(app, "u1", null);
        Notification n = only();
        assertEquals("vk_done_s0v0", n.getChannelId());
        assertEquals("Saved by Vidknox", text(n));

        Notify.setStyle(app, "detailed", true);
        Notify.failed(app, "u1", "site.com", "timeout");
        n = only(); // a failure takes the job's saved notice slot
        assertEquals("vk_failed_s1v1", n.getChannelId());
        // The failure text joins site and reason with an em dash, then adds a middle dot and the
        // retry hint.
        assertEquals("site.com \u2014 timeout \u00b7 Tap to retry", text(n));
        // A different uid gives a separate notice, and its detail becomes the text.
        Notify.done(app, "u2", "clip.mp4");
        assertEquals("clip.mp4", text(on("vk_done_s1v1")));
    }

    @Test public void tapsOpenMainActivityWithActionUidAndUrl() {
        Notify.done(app, "u1", "clip");
        Intent i = shadowOf(only().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // Exactly these two flags, so the tap reuses an open MainActivity instead of stacking a
        // new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, i.getFlags());
        // A missing extra reads as null and prints as "null", so the expected string also shows
        // that no URL is sent.
        assertEquals("play u1 null", i.getStringExtra("valrarixAction") + " " + i.getStringExtra("valrarixUid")
                + " " + i.getStringExtra("valrarixUrl"));
        Notify.failed(app, "u1", null, null);
        i = shadowOf(only().contentIntent).getSavedIntent();
        assertEquals("retry u1", i.getStringExtra("valrarixAction") + " " + i.getStringExtra("valrarixUid"));
        // A follow notice goes on the tips channel with action open, the post URL and no uid.
        Notify.follow(app, "ann", "https://t.test/v/1");
        i = shadowOf(on(Notify.CH_TIPS).contentIntent).getSavedIntent();
        assertEquals("open null https://t.test/v/1", i.getStringExtra("valrarixAction") + " " + i.getStringExtra("valrarixUid")
                + " " + i.getStringExtra("valrarixUrl"));
    }
}
