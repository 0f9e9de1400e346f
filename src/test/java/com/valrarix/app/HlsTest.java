/*
 * Exercises the HLS download path of Fetcher against a local server built from the files map. Each
 * test writes playlists and segment bytes into the map and serves them with Srv.files. It then
 * enqueues a download through hls and checks the finished task and the output file. restart from
 * FetcherTest supplies a fresh Context before each test and runs again afterwards, so tasks from
 * one test do not carry into the next. The three tests cover variant choice with URL resolution,
 * AES-128 decryption, and the failure reasons.
 */
package com.valrarix.app;

import static com.valrarix.app.FetcherTest.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class HlsTest {
    /**
     * A new folder for each test holds the output files, so names such as movie.mp4 can repeat
     * across tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Context ctx;
    /**
     * Keys are request paths such as /v/hi/s0.ts, the same paths the tests build URLs from with
     * s.url.
     */
    final Map<String, byte[]> files = new HashMap<>();

    @Before public void setUp() throws Exception { ctx = restart(); }
    @After public void tearDown() throws Exception { restart(); }

    void put(String path, String text) { files.put(path, text.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Passes null for the extra argument, the target file and fixed flags. done then blocks until
     * the task ends, so every assertion sees a final status, bytes and total.
     */
    Fetcher.Task hls(Srv s, String path, File out) throws Exception {
        return done(Fetcher.enqueue(ctx, s.url(path), null, out, false, true, 0));
    }

    /**
     * Joins the parts in argument order; the tests use it to build the exact bytes expected in the
     * output file.
     */
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }

    /**
     * PKCS5 padding rounds the ciphertext up to a multiple of 16, so a 1000-byte plaintext becomes
     * 1008 bytes; the download must strip that padding to match the plain bytes.
     */
    static byte[] aes(byte[] key, byte[] iv, byte[] plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(plain);
    }

    @Test public void masterPicksHighestBandwidthAndJoinsInitAndRelativeSegments() throws Exception {
        // Three variants: one at 800000 and two tied at 2500000. Only hi, the first of the tied
        // pair, may be fetched. The quoted CODECS value contains a comma, and a blank line sits
        // between hi's tag and its URI.
        put("/v/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlo/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,CODECS=\"avc1,mp4a\"\n\nhi/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000\neq/index.m3u8\n");
        // CRLF line endings, plus three URI forms resolved against /v/hi/: a plain name gives
        // /v/hi/s0.ts, ../shared/s1.ts gives /v/shared/s1.ts, and /abs/s2.ts stays at the server
        // root.
        put("/v/hi/index.m3u8", "#EXTM3U\r\n#EXT-X-MAP:URI=\"init.mp4\"\r\n#EXTINF:4,\r\ns0.ts\r\n"
                + "#EXTINF:4,\r\n../shared/s1.ts\r\n#EXTINF:4,\r\n/abs/s2.ts\r\n#EXT-X-ENDLIST\r\n");
        // Uneven sizes, down to 5 bytes, with different fill seeds, so any dropped, repeated or
        // reordered byte shows up in the array comparison.
        byte[] init = bytes(300, 1), s0 = bytes(70_000, 2), s1 = bytes(5, 3), s2 = bytes(90_001, 4);
        files.put("/v/hi/init.mp4", init);
        files.put("/v/hi/s0.ts", s0);
        files.put("/v/shared/s1.ts", s1);
        files.put("/abs/s2.ts", s2);
        try (Srv s = Srv.files(files)) {
            File out = new File(tmp.getRoot(), "movie.mp4");
            Fetcher.Task t = hls(s, "/v/master.m3u8", out);
            assertEquals(t.reason, "success", t.status);
            // The init segment from EXT-X-MAP comes first, followed by the media segments in
            // playlist order.
            byte[] want = cat(init, s0, s1, s2);
            assertArrayEquals(want, read(out));
            assertEquals(want.length, t.total);
            assertEquals(want.length, t.bytes);
            // The working directory Hls.dirFor gives for this output must no longer exist after a
            // successful join.
            assertFalse(Hls.dirFor(out).exists());
            // s.log records each requested path; nothing may have been fetched from the lower or
            // the second tied variant.
            for (String l : s.log) assertFalse(l, l.startsWith("/v/lo/") || l.startsWith("/v/eq/"));
        }
    }

    @Test public void aes128SegmentsAreDecryptedWithGivenOrSequenceIv() throws Exception {
        byte[] k1 = bytes(16, 5), k2 = bytes(16, 6), iv = bytes(16, 7);
        byte[] a = bytes(40_000, 8), b = bytes(1_000, 9), c = bytes(333, 10);
        // When a key line carries no IV, HLS uses the segment's media sequence number as a 16-byte
        // big-endian IV. The sequence starts at 258, so a is 258 and b is the next one.
        byte[] seqIv = new byte[16];
        seqIv[14] = 1; seqIv[15] = 3; // b is sequence 259 = 0x0103
        StringBuilder hex = new StringBuilder();
        for (byte x : iv) hex.append(String.format("%02X", x));
        // The key changes per segment. k1 resolves relative to /e/, k2 is an absolute path, and
        // METHOD=NONE switches decryption off for c, which is stored unencrypted.
        put("/e/p.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:258\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k1.bin\",IV=0x" + hex + "\n#EXTINF:4,\na.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"/keys/k2.bin\"\n#EXTINF:4,\nb.ts\n"
                + "#EXT-X-KEY:METHOD=NONE\n#EXTINF:4,\nc.ts\n");
        files.put("/e/k1.bin", k1);
        files.put("/keys/k2.bin", k2);
        files.put("/e/a.ts", aes(k1, iv, a));
        files.put("/e/b.ts", aes(k2, seqIv, b));
        files.put("/e/c.ts", c);
        try (Srv s = Srv.files(files)) {
            File out = new File(tmp.getRoot(), "enc.ts");
            Fetcher.Task t = hls(s, "/e/p.m3u8", out);
            assertEquals(t.reason, "success", t.status);
            // The output must be the plaintexts joined: padding removed from a and b, and c passed
            // through as it was.
            assertArrayEquals(cat(a, b, c), read(out));
        }
    }

    @Test public void badPlaylistsDrmAndMissingSegmentsFailTheTask() throws Exception {
        put("/notm3u.m3u8", "<html>nope</html>");
        // The master has a STREAM-INF tag but no URI line after it, so it yields no variant to
        // choose.
        put("/empty-master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n#EXT-X-ENDLIST\n");
        // SAMPLE-AES must be reported as protected content rather than attempted.
        put("/drm.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://x\"\n#EXTINF:4,\na.ts\n");
        // ok.ts exists but missing.ts does not, so one failed segment fails the whole task.
        put("/miss.m3u8", "#EXTM3U\n#EXTINF:4,\nok.ts\n#EXTINF:4,\nmissing.ts\n");
        files.put("/ok.ts", bytes(100, 11));
        String[][] cases = {{"/notm3u.m3u8", "Not a video playlist"}, {"/empty-master.m3u8", "Not a video playlist"},
                {"/drm.m3u8", "This video is protected (DRM)"}, {"/miss.m3u8", "File not found"},
                {"/nothere.m3u8", "File not found"}};
        try (Srv s = Srv.files(files)) {
            for (String[] c : cases) {
                // The output name comes from the path, e.g. /miss.m3u8 becomes miss.m3u8.ts in the
                // temporary folder.
                Fetcher.Task t = hls(s, c[0], new File(tmp.getRoot(), c[0].substring(1) + ".ts"));
                assertEquals(c[0], "failed", t.status);
                assertEquals(c[0], c[1], t.reason);
            }
        }
    }
}
