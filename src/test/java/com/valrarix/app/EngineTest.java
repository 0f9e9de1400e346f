/*
 * Robolectric tests for Engine, which extracts media info for a page URL and turns raw error
 * output into short messages that start with a cause. The first test serves a small HTML page with
 * several video sources and an HLS master playlist from a local Srv. It then checks which formats
 * are kept, their headers, and a cache keyed by the URL without tracking parameters or fragment.
 * The second test feeds raw error texts to humanError and checks the text it returns for each
 * cause.
 */
package com.valrarix.app;

import static org.junit.Assert.*;

import com.valrarix.app.FetcherTest.Srv;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Test public void infoKeepsFirstEntrysHttpAndHlsFormatsAndCachesWithoutTrackingParams() throws Exception {
        // Three sources: RTMP, a plain mp4 and an HLS playlist; the second video element forms a
        // separate entry.
        String page = "<title>Two</title><video><source src=\"rtmp://127.0.0.1/live/x\"><source src=\"a.mp4\" type=\"video/mp4\">"
                + "<source src=\"b.m3u8\" type=\"application/x-mpegURL\"></video><video src=\"c.mp4\"></video>";
        Map<String, byte[]> files = Map.of("/two.html", page.getBytes(), "/a.mp4", new byte[9], "/c.mp4", new byte[9],
                "/b.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlo.m3u8\n".getBytes());
        Engine.init(RuntimeEnvironment.getApplication());
        try (Srv s = Srv.files(files)) {
            String url = s.url("/two.html?v=1&si=a");
            JSONObject j = Engine.info(url, null, 60_000);
            assertTrue(Engine.state().getBoolean("ready"));
            assertEquals(url, j.getString("webpage_url"));
            assertEquals("", j.getString("uploader"));
            assertFalse(j.getBoolean("is_live"));
            // yt-dlp answers a playlist; its first entry is kept, and its RTMP source dropped.
            JSONArray f = j.getJSONArray("formats");
            assertEquals(2, f.length());
            JSONObject mp4 = f.getJSONObject(0), hls = f.getJSONObject(1);
            assertEquals(s.url("/a.mp4") + " http mp4", mp4.getString("url") + " " + mp4.getString("proto") + " " + mp4.getString("ext"));
            assertEquals(s.url("/lo.m3u8") + " m3u8_native 640x360", hls.getString("url") + " " + hls.getString("proto")
                    + " " + hls.getInt("width") + "x" + hls.getInt("height"));
            // tbr is the variant bandwidth in kbit/s: 800000 / 1000 = 800.
            assertEquals(800.0, hls.getDouble("tbr"), 0);
            // Each format carries the page URL as its Referer; headersOf(null) gives an empty map.
            assertEquals(url, Engine.headersOf(mp4.getJSONObject("headers")).get("Referer"));
            assertTrue(Engine.headersOf(null).isEmpty());

            // The si parameter and the fragment are ignored when looking up the cache, so the same
            // object comes back.
            assertSame(j, Engine.cached(s.url("/two.html?v=1&si=b#t")));
            // A cached result is returned as is, so even a last argument of 1 doesn't make info
            // fail.
            assertSame(j, Engine.info(s.url("/two.html?v=1&utm_source=x"), null, 1));
            assertSame(j, Engine.cached(s.url("/two.html?v=1")));
            // Parameter order doesn't matter, but a changed v value misses the cache.
            assertSame(j, Engine.cached(s.url("/two.html?si=c&v=1")));
            assertNull(Engine.cached(s.url("/two.html?v=2")));
            try {
                Engine.info(s.url("/gone.html"), null, 60_000);
                fail();
            } catch (Exception e) {
                // A page the server answers with 404 surfaces as the removed cause with its
                // readable text.
                assertEquals("removed: This video was removed or isn't available.", e.getMessage());
            }
        }
    }

    @Test public void humanErrorSortsYtDlpMessagesByCause() {
        // Each pair is raw output and expected text: the last ERROR line is used even among
        // warnings and a traceback, null gets a generic text, and long messages are cut to 120
        // characters.
        String[][] cases = {
                {"Sign in to confirm you're not a bot", "busy: YouTube "},
                {"ERROR: [x] 1: This video is DRM protected", "drm: "},
                {"ERROR: [youtube] a: Private video. Sign in if you've been granted access", "private: "},
                {"ERROR: Unsupported URL: https://a.b/", "unsupported: "},
                {"ERROR: [youtube] a: Video unavailable", "removed: "},
                {"ERROR: [x] 1: Video not available in your country", "geo: "},
                {"ERROR: Unable to download webpage: timed out", "network: "},
                {"ERROR: [youtube] a: This live event will begin in 5 minutes", "live: "},
                {"WARNING: w\nERROR: [site] abc-1: Odd failure\nTraceback", "busy: Odd failure"},
                {null, "busy: Couldn't read this link"},
                {"ERROR: " + "x".repeat(130), "busy: " + "x".repeat(120)},
        };
        for (String[] c : cases) { // an expected text ending in a space is a prefix
            String got = Engine.humanError(c[0]);
            if (c[1].endsWith(" ")) assertTrue(c[0] + " -> " + got, got.startsWith(c[1])); else assertEquals(c[1], got);
        }
    }
}
