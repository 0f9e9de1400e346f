/*
 * Runs app features end to end through Start. play joins the script lines with newlines, appends
 * quit, feeds the result to System.in, captures System.out and calls Start.run. has then searches
 * that printed text for lines such as screen, resolve, reject and event. Real media files come
 * from the external ffmpeg tool through made, and the mux test reads its result with ffprobe, so
 * both must be runnable. Every test shares the shadows named in @Config. Standard streams and the
 * default time zone are kept in fields and restored in tearDown, because play and the alarm test
 * replace them.
 */
package com.valrarix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.valrarix.app.FetcherTest.Srv;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.*;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/** Each job as the page reaches it: a script played through the start command's own loop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Start.PageWebView.class, Start.FileExtractor.class, Start.FileMuxer.class})
public class JobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    // These fields are captured when the test instance is built, before any test swaps the streams
    // or zone, so tearDown restores the originals.
    final PrintStream stdout = System.out;
    final InputStream stdin = System.in;
    final TimeZone zone = TimeZone.getDefault();

    @After public void tearDown() { System.setOut(stdout); System.setIn(stdin); TimeZone.setDefault(zone); }

    /** Plays the script (one command a line) and returns what the start printed. */
    String play(String... script) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Appending quit makes every script end Start's loop the same way, so no test has to write
        // it.
        System.setIn(new ByteArrayInputStream((String.join("\n", script) + "\nquit\n").getBytes()));
        // Autoflush sends each printed line into the buffer as it happens, so out.toString sees
        // the whole run.
        System.setOut(new PrintStream(out, true));
        new Start().run();
        return out.toString();
    }

    static void has(String out, String... lines) {
        // Each line is checked only as a substring and in no particular order. A failure message
        // includes the whole output.
        for (String l : lines) assertTrue(l + " in\n" + out, out.contains(l));
    }

    /** A file made with ffmpeg from a lavfi source, such as a three-second tone. */
    File made(String name, String source) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // -v error keeps ffmpeg quiet, and a nonzero exit fails the test at once. If ffmpeg cannot
        // be started at all, start throws instead.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", source, f.getPath()).start().waitFor());
        return f;
    }

    @Test public void startOpensTheMainScreenWithBothPlugins() throws Exception {
        // An answer from both plugins shows that each is registered when the main screen starts.
        String o = play("AdManager status {}", "ValrarixDownloader count {}");
        has(o, "started VidknoxApp, MainActivity", "resolve AdManager.status {\"ready\":true", "resolve ValrarixDownloader.count {\"count\":");
    }

    @Test public void bannerShowsAndHidesWithItsEvent() throws Exception {
        String o = play("AdManager init {}", "AdManager showBanner {}", "wait 300", "AdManager hideBanner {}");
        // The banner event reports height 50 while shown and 0 once hidden.
        has(o, "event AdManager banner {\"visible\":true,\"height\":50}", "event AdManager banner {\"visible\":false,\"height\":0}");
    }

    @Test public void infoGivesFormatsOrAHumanError() throws Exception {
        // The server answers any path with 5000 zero bytes typed video/mp4. Port 9 on loopback is
        // expected to refuse, which produces the human network message.
        try (Srv s = new Srv((x, r) -> { x.getResponseHeaders().set("Content-Type", "video/mp4"); Srv.send(x, new byte[5000], r); })) {
            String o = play("ValrarixDownloader info {\"url\":\"" + s.url("/clip.mp4") + "\"}",
                    "ValrarixDownloader info {\"url\":\"http://127.0.0.1:9/clip.mp4\"}");
            has(o, "\"extractor\":\"Generic\"", "\"formats\":[{\"id\":\"mp4\"",
                    "reject ValrarixDownloader.info network: Couldn't reach the site.");
        }
    }

    @Test public void downloadsFinishAndTrackedOnesArePausedFromTheNotification() throws Exception {
        // The gate holds the /slow response after its first 1000 bytes, so that download is still
        // running when notifications are read. It is released after play returns so the server
        // handler can finish.
        CountDownLatch gate = new CountDownLatch(1);
        byte[] v = FetcherTest.bytes(300_000, 2);
        try (Srv s = new Srv((x, r) -> {
            // Every other path gets the full 300000 bytes in one response.
            if (!x.getRequestURI().getPath().equals("/slow")) { Srv.send(x, v, r); return; }
            x.sendResponseHeaders(200, v.length);
            x.getResponseBody().write(v, 0, 1000);
            gate.await();
        })) {
            // The script relies on the first two enqueued downloads getting ids 1000000000 and
            // 1000000001.
            String o = play("ValrarixDownloader enqueue {\"url\":\"" + s.url("/v.bin") + "\",\"path\":\"v.bin\"}", "wait 3000",
                    "ValrarixDownloader get {\"id\":1000000000}",
                    "ValrarixDownloader enqueue {\"url\":\"" + s.url("/slow") + "\",\"path\":\"s.bin\"}", "wait 500",
                    "ValrarixDownloader track {\"uid\":\"u1\",\"ids\":[1000000001],\"title\":\"Clip\",\"label\":\"720p\"}", "wait 300",
                    "notifications", "tap 0 0", "wait 300");
            gate.countDown();
            // The progress line follows from 1000 of 300000 bytes: 0%, 1000/1024 shown as 1 KB,
            // and 300000/1024 ≈ 292.97 shown as 293 KB.
            has(o, "event ValrarixDownloader downloadComplete", "\"bytes\":300000,\"total\":300000,\"status\":\"success\"",
                    ": Clip | 720p · 0% · 1 KB / 293 KB [Pause] [Cancel]", "event ValrarixDownloader downloadControl {\"action\":\"pause\",\"uid\":\"u1\"}");
            // The relative path v.bin lands in the application cache directory.
            assertArrayEquals(v, Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.bin").toPath()));
        }
    }

    @Test public void aDoneNoticeTapReachesThePage() throws Exception {
        // notifyDone's detail becomes the notification text, and tapping notice 0 sends
        // notificationTap with the play action and the same uid.
        String o = play("ValrarixDownloader notifyDone {\"uid\":\"u2\",\"detail\":\"clip.mp4 saved\"}", "notifications", "tap 0", "wait 300");
        has(o, "Saved · Tap to play | clip.mp4 saved", "event ValrarixDownloader notificationTap {\"action\":\"play\",\"uid\":\"u2\"}");
    }

    @Test public void muxJoinsVideoAndSoundSaveCopiesIntoTheGalleryAndToTempIntoTheCache() throws Exception {
        // f is 1234 zero bytes, enough for save and toTemp, and save reports that size. v and a
        // are two-second generated video and sine audio that mux can really join.
        File f = tmp.newFile("clip.mp4"), v = made("v.mp4", "testsrc=d=2:s=160x120"), a = made("a.m4a", "sine=d=2");
        Files.write(f.toPath(), new byte[1234]);
        // Each generated file is named with a media line before the call that uses it.
        String o = play("media " + v, "media " + a, "ValrarixDownloader mux {\"video\":\"" + v + "\",\"audio\":\"" + a + "\"}",
                "ValrarixDownloader save {\"path\":\"" + f + "\",\"name\":\"clip.mp4\",\"mime\":\"video/mp4\"}",
                "ValrarixDownloader toTemp {\"source\":\"" + f + "\",\"ext\":\"mp4\"}");
        // The mux path is taken from its resolve line. JSON escapes slashes as \/, which is undone
        // before ffprobe opens the file.
        java.util.regex.Matcher mux = java.util.regex.Pattern.compile("resolve ValrarixDownloader.mux \\{\"path\":\"(.+?)\"").matcher(o);
        assertTrue(o, mux.find());
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0",
                mux.group(1).replace("\\/", "/")).start();
        // The muxed file must hold exactly one video stream followed by one audio stream.
        assertEquals("video\naudio\n", new String(p.getInputStream().readAllBytes()));
        // save answers with a path relative to the gallery, while toTemp's path starts with the
        // cache directory, escaped the same way as JSON.
        has(o, "resolve ValrarixDownloader.save {\"path\":\"Movies\\/Vidknox\\/clip.mp4\"", "\"size\":1234}",
                "resolve ValrarixDownloader.toTemp {\"path\":\"" + RuntimeEnvironment.getApplication().getCacheDir().getPath().replace("/", "\\/"));
    }

    @Test public void ringtoneResolvesWhenTheTrimmerSaves() throws Exception {
        // Two three-second tones, mp3 and m4a, so the trimmer is used with two containers.
        File f = made("tone.mp3", "sine=d=3"), m = made("tone.m4a", "sine=d=3");
        String o = play("media " + f, "ValrarixDownloader ringtone {\"uri\":\"" + f + "\",\"mime\":\"audio/mpeg\",\"kind\":\"audio\",\"fileName\":\"cut.mp3\"}",
                "wait 1000", "click Save", "wait 3000",
                // an audio mime with no kind is trimmed as audio
                "media " + m, "ValrarixDownloader trim {\"uri\":\"" + m + "\",\"mime\":\"audio/mp4\"}", "wait 1000", "click Save", "wait 3000");
        // ringtone keeps the given fileName. trim without a fileName gets a fixed default name
        // under Music that keeps the .m4a extension.
        has(o, "screen TrimActivity opened", "resolve ValrarixDownloader.ringtone {\"path\":\"Music\\/Vidknox\\/cut.mp3\"", "\"name\":\"cut.mp3\"}",
                "resolve ValrarixDownloader.trim {\"path\":\"Music\\/Vidknox\\/Vidknox_Trimmed.m4a\"");
    }

    @Test public void audioGoesOnInTheServiceWhenThePlayerIsLeft() throws Exception {
        File f = made("tone.mp3", "sine=d=3");
        // After Pause is clicked and the player is left with home, the audio item is expected to
        // carry on in a service whose notification shows its title.
        String o = play("media " + f, "ValrarixDownloader play {\"playlist\":[{\"uri\":\"" + f + "\",\"title\":\"Tone\",\"mime\":\"audio/mpeg\"}]}",
                "wait 500", "click Pause", "home", "wait 300", "notifications");
        has(o, "screen PlayerActivity opened", "left PlayerActivity", "Tone | Playing in Vidknox [Pause] [Close]");
    }

    @Test public void thePlayerKeepsItsListOnAnEmptyIntentAndStaysPausedWhenRecreated() throws Exception {
        File f = made("v.mp4", "testsrc=d=3:s=160x120");
        // The second play has an empty body and must not replace the current list; Share
        // afterwards must print no error.
        String o = play("media " + f, "ValrarixDownloader play {\"playlist\":[{\"uri\":\"" + f + "\",\"title\":\"Clip\"}]}", "wait 500",
                "ValrarixDownloader play {}", "wait 300", "click Share");
        assertFalse(o, o.contains("error"));
        // A separate PlayerActivity is built directly from a path extra, outside the script, so
        // recreate can be driven by hand.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("path", f.getPath())).setup();
        VideoView v = prepared(c.get().getWindow().getDecorView());
        assertTrue(v.isPlaying());
        v.pause();
        c.recreate(); // a configuration change the player does not handle itself
        // After recreate the prepared callback fires again, and a player that was paused must not
        // start playing.
        assertFalse(prepared(c.get().getWindow().getDecorView()).isPlaying());
    }

    /** The screen's VideoView, once the system has prepared its media (Robolectric's never does). */
    static VideoView prepared(View v) {
        // Robolectric never calls onPrepared, so the listener is invoked by hand with a new
        // MediaPlayer. The search is depth first, returns the first VideoView found, and returns
        // null when the tree has none.
        if (v instanceof VideoView) { shadowOf((VideoView) v).getOnPreparedListener().onPrepared(new MediaPlayer()); return (VideoView) v; }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            VideoView f = prepared(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    @Test public void browserFindsMediaAndItsSheetAnswersChoose() throws Exception {
        // The answer line gives the page's media fields u, d, h and t for the detected clip.
        // Picking Audio, the second option, must resolve choose with index 1. browserData must
        // list the visited URL in its history.
        String o = play("ValrarixDownloader openBrowser {\"url\":\"http://127.0.0.1:9/v.mp4\"}", "wait 1500",
                "answer {\"u\":\"http://127.0.0.1:9/v.mp4\",\"d\":3,\"h\":120,\"t\":\"Clip\"}", "wait 1500", "click Download", "wait 300",
                "ValrarixDownloader choose {\"info\":{\"title\":\"Clip\",\"options\":[{\"label\":\"720p\"},{\"label\":\"Audio\"}]}}",
                "wait 300", "click Audio", "click Download Now", "ValrarixDownloader browserData {}", "click Shorts", "wait 300");
        has(o, "screen BrowserActivity opened", "event ValrarixDownloader browserDownload {\"url\":\"http:\\/\\/127.0.0.1:9\\/v.mp4\"",
                "\"title\":\"Clip\"", "resolve ValrarixDownloader.choose {\"index\":1}",
                "\"history\":[{\"url\":\"http:\\/\\/127.0.0.1:9\\/v.mp4\"", "event ValrarixDownloader browserClosed");
    }

    @Test public void savedColoursReachTheNativeTheme() throws Exception {
        // setTheme stores the colours; Theme.load then reads them, and #ff8800 must come back as
        // 0xFFFF8800 with full alpha.
        play("ValrarixDownloader setTheme {\"dark\":false,\"accent\":\"#ff8800\"}");
        Theme.load(RuntimeEnvironment.getApplication());
        assertFalse(Theme.dark);
        assertEquals(0xFFFF8800, Theme.accent);
    }

    @Test public void theTipsAlarmTellsOfAFollowedCreatorsNewPost() throws Exception {
        // Passes run 08:00-22:00 local time: pick a zone where it is now noon.
        int off = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // For example, at 07 UTC off is 5 and the zone becomes GMT+05:00, where it is noon.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off < -12 ? off + 24 : off)));
        byte[] posts = "{\"data\":{\"videos\":[{\"video_id\":\"2\"}]}}".getBytes();
        try (Srv s = new Srv((x, r) -> Srv.send(x, posts, r))) {
            // The pref line points postsBase at the local server. Its reply has video_id 2, newer
            // than ann's lastId 1, so the alarm pass posts a notice.
            String o = play("pref valrarix_native postsBase " + s.url(""),
                    "ValrarixDownloader setFollows {\"follows\":[{\"author\":\"ann\",\"lastId\":\"1\"}]}",
                    "ValrarixDownloader setTips {\"on\":true}", "alarm", "wait 4000", "notifications");
            has(o, "alarm fired", ": New video from @ann");
        }
    }
}
