/*
 * Sends the TipsReceiver broadcast while a local server answers the posts requests, then checks
 * which followed authors get a notice. The server takes unique_id from the query, records it and
 * replies with a list whose first video_id comes from top, followed by a 0. The pass counts as
 * finished once a next alarm is scheduled; then requests, notifications and the saved baseline are
 * checked.
 */
package com.valrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.valrarix.app.FetcherTest.Srv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TipsReceiverTest {
    final TimeZone zone = TimeZone.getDefault();

    @After public void tearDown() { TimeZone.setDefault(zone); }

    @Test public void aFollowNoticeGoesOutOnlyForANewTopPost() throws Exception {
        // Passes run 08:00-22:00 local time: pick a zone where it is now noon.
        int off = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // For example, at 15 UTC off is -3 and the zone becomes GMT-03:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off < -12 ? off + 24 : off)));
        List<String> asked = new CopyOnWriteArrayList<>();
        Map<String, String> top = Map.of("ann", "2", "bob", "5", "cy", "9");
        try (Srv s = new Srv((x, r) -> {
            // Keeps only the unique_id value, e.g. a=1&unique_id=bob&b=2 gives bob.
            String who = x.getRequestURI().getQuery().replaceAll(".*unique_id=([^&]*).*", "$1");
            asked.add(who);
            byte[] b = ("{\"data\":{\"videos\":[{\"video_id\":\"" + top.get(who) + "\"},{\"video_id\":\"0\"}]}}").getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
        })) {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences sp = app.getSharedPreferences(TipsReceiver.PREFS, 0);
            sp.edit().putString("postsBase", s.url("")).putBoolean("tips", true).putString("follows",
                    "[{\"author\":\"ann\",\"lastId\":\"1\"},{\"author\":\"bob\",\"lastId\":\"5\"},{\"author\":\"cy\"}]").apply();
            app.sendBroadcast(new Intent(TipsReceiver.ACTION).setPackage(app.getPackageName()));
            ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
            // Each round idles the main looper so posted work runs, for up to 100 rounds of 100
            // ms.
            for (int i = 0; i < 100 && am.peekNextScheduledAlarm() == null; i++) { // the pass ends by re-arming
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertNotNull(am.peekNextScheduledAlarm());
            // Exactly one request per author, in follow order.
            assertEquals(List.of("ann", "bob", "cy"), asked);
            List<Notification> ns = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
            assertEquals(1, ns.size()); // ann's; no tip either, since a follow notice went out
            assertEquals("New video from @ann", ns.get(0).extras.getString(Notification.EXTRA_TITLE));
            // The tap URL is built from the author and that author's new top video id.
            assertEquals("https://www.tiktok.com/@ann/video/2",
                    shadowOf(ns.get(0).contentIntent).getSavedIntent().getStringExtra("valrarixUrl"));
            assertEquals("9", sp.getString("last_cy", "")); // a first sighting is only the baseline
        }
    }
}
