/*
 * Downloads an HLS stream into one output file, keeping per-segment files in a sibling ".hls"
 * directory so an interrupted run can resume. run fetches the playlist, follows a master playlist
 * to its highest-bandwidth variant, and parses segments with their key state. It then downloads
 * the missing segments on six pool threads, decrypting AES-128 ones with keys cached per URL. The
 * workers share the task's byte counters and a single first-error slot. Once every segment file
 * exists, the files are joined after any init section and the directory is removed.
 */
package com.valrarix.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * HLS downloader: parse the playlist, fetch segments in parallel
 * (each segment done once), decrypt AES-128 segments, then stream-join
 * everything into one file.
 */
final class Hls {
  private Hls() {}

  /**
   * The segment directory sits beside the output, so "movie.mp4" gets "movie.mp4.hls"; run and
   * clean both derive it here, so they always agree.
   */
  static File dirFor(File out) { return new File(out.getParentFile(), out.getName() + ".hls"); }

  /**
   * Files are deleted before the directory because File.delete fails on a non-empty directory;
   * listFiles returns null when the directory does not exist.
   */
  static void clean(File out) {
    File d = dirFor(out);
    File[] fs = d.listFiles();
    if (fs != null) for (File f : fs) f.delete();
    d.delete();
  }

  // ---- helpers ----
  private static String text(String url, JSONObject h) throws Exception {
    HttpURLConnection c = Fetcher.open(url, h, null);
    try (InputStream is = c.getInputStream()) { return new String(readAll(is), "UTF-8"); }
    finally { c.disconnect(); }
  }
  private static byte[] readAll(InputStream is) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[64 * 1024]; int n;
    while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
    return b.toByteArray();
  }
  private static String abs(String base, String rel) throws Exception {
    return new URL(new URL(base), rel.trim()).toString();
  }
  /**
   * Matches NAME= followed by either a quoted value, returned without its quotes, or everything up
   * to the next comma; for URI="k.bin",IV=0x1 it gives k.bin for URI and 0x1 for IV, and null when
   * the name is absent. The name must not follow a letter, digit or dash, so BANDWIDTH is not read
   * out of AVERAGE-BANDWIDTH.
   */
  private static String attr(String line, String name) {
    Matcher m = Pattern.compile("(?<![\\w-])" + name + "=(\"[^\"]*\"|[^,]*)").matcher(line);
    if (!m.find()) return null;
    String v = m.group(1);
    return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
  }
  /**
   * The optional 0x prefix is dropped and the digits are left-padded with zeros to 32, so "0x1"
   * yields fifteen zero bytes followed by 0x01.
   */
  private static byte[] hex(String h) {
    h = h.replaceFirst("^0[xX]", "");
    while (h.length() < 32) h = "0" + h;
    byte[] r = new byte[16];
    for (int i = 0; i < 16; i++) r[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
    return r;
  }

  static void run(Fetcher.Task t) throws Exception {
    File out = new File(t.path);
    File d = dirFor(out); d.mkdirs();
    String plUrl = t.url;
    String pl = text(plUrl, t.headers);
    if (!pl.startsWith("#EXTM3U")) throw new Fetcher.Fatal("Not a video playlist");

    if (pl.contains("#EXT-X-STREAM-INF")) { // master -> pick highest bandwidth variant
      String[] lines = pl.split("\r?\n");
      long best = -1; String variant = null;
      for (int i = 0; i < lines.length; i++) {
        if (!lines[i].startsWith("#EXT-X-STREAM-INF")) continue;
        String bw = attr(lines[i], "BANDWIDTH");
        long b = bw == null ? 0 : Long.parseLong(bw.trim());
        // Skips blank and tag lines, so the variant is the first URI after its STREAM-INF tag.
        int j = i + 1; while (j < lines.length && (lines[j].isEmpty() || lines[j].startsWith("#"))) j++;
        // Only a URI that actually follows the tag counts. The strict comparison keeps the earlier
        // variant on equal bandwidth, and a missing BANDWIDTH counts as 0, which still beats the
        // starting -1.
        if (j < lines.length && b > best) { best = b; variant = lines[j]; }
      }
      if (variant == null) throw new Fetcher.Fatal("Not a video playlist");
      plUrl = abs(plUrl, variant);
      pl = text(plUrl, t.headers);
    }
    if (pl.contains("METHOD=SAMPLE-AES") || pl.contains("KEYFORMAT=\"com."))
      throw new Fetcher.Fatal("This video is protected (DRM)");

    // parse media playlist
    List<Seg> segs = new ArrayList<>();
    String init = null, curKeyUrl = null; byte[] curIv = null;
    long seq = 0;
    // Every segment takes the key URL and IV from the most recent EXT-X-KEY. Sequence numbers
    // count up from EXT-X-MEDIA-SEQUENCE (22 is the length of that prefix), or from 0 when the tag
    // is absent.
    for (String raw : pl.split("\r?\n")) {
      String line = raw.trim(); if (line.isEmpty()) continue;
      if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) seq = Long.parseLong(line.substring(22).trim());
      else if (line.startsWith("#EXT-X-MAP:")) {
        String u = attr(line, "URI"); if (u != null) init = abs(plUrl, u);
      } else if (line.startsWith("#EXT-X-KEY:")) {
        String m = attr(line, "METHOD");
        if (m == null || "NONE".equals(m)) { curKeyUrl = null; curIv = null; }
        else if ("AES-128".equals(m)) {
          curKeyUrl = abs(plUrl, attr(line, "URI"));
          String iv = attr(line, "IV");
          curIv = iv != null ? hex(iv) : null;
        } else throw new Fetcher.Fatal("This video is protected (DRM)");
      } else if (!line.startsWith("#")) {
        Seg s = new Seg();
        s.url = abs(plUrl, line); s.keyUrl = curKeyUrl; s.iv = curIv; s.seq = seq++;
        segs.add(s);
      }
    }
    if (segs.isEmpty()) throw new Fetcher.Fatal("Not a video playlist");

    // download segments in parallel into hls files
    Map<String, byte[]> keyCache = new ConcurrentHashMap<>();
    final int n = segs.size();
    AtomicInteger done = new AtomicInteger(0);
    long haveBytes = 0;
    // Segment files already on disk are counted as done; writeAtomic only renames complete data
    // into place, so a leftover segment file is whole.
    for (int i = 0; i < n; i++) {
      File sf = new File(d, i + ".ts");
      if (sf.exists()) { done.incrementAndGet(); haveBytes += sf.length(); }
    }
    t.bytes = haveBytes;
    // Estimates the total from the average finished segment, e.g. 3 files totalling 3,000,000
    // bytes out of 10 give 10,000,000.
    t.total = done.get() > 0 ? haveBytes / done.get() * n : 0;
    if (init != null) {
      File im = new File(d, "init.mp4");
      if (!im.exists()) {
        HttpURLConnection c = Fetcher.open(init, t.headers, null);
        byte[] initData;
        try (InputStream is = c.getInputStream()) { initData = readAll(is); } finally { c.disconnect(); }
        writeAtomic(im, initData);
      }
    }

    ExecutorService pool = Executors.newFixedThreadPool(6);
    List<Future<?>> futs = new ArrayList<>();
    Exception[] err = new Exception[1];
    final JSONObject headers = t.headers;
    for (int i = 0; i < n; i++) {
      final Seg s = segs.get(i); final File sf = new File(d, i + ".ts");
      if (sf.exists()) continue;
      futs.add(pool.submit(() -> {
        int tries = 0;
        // Each worker retries until it succeeds, the task is cancelled or paused, or another
        // worker has recorded an error; in those stop cases it returns without writing anything.
        while (!t.cancelled && !t.userPaused && err[0] == null) {
          try {
            byte[] data;
            HttpURLConnection c = Fetcher.open(s.url, headers, null);
            try (InputStream is = c.getInputStream()) { data = readAll(is); }
            finally { c.disconnect(); }
            if (s.keyUrl != null) {
              byte[] key = keyCache.get(s.keyUrl);
              if (key == null) {
                HttpURLConnection kc = Fetcher.open(s.keyUrl, headers, null);
                try (InputStream ks = kc.getInputStream()) { key = readAll(ks); }
                finally { kc.disconnect(); }
                keyCache.put(s.keyUrl, key);
              }
              byte[] iv = s.iv;
              // Without an explicit IV, the segment's sequence number is written big-endian into
              // the last 8 bytes, e.g. seq 258 puts 0x01 at index 14 and 0x02 at index 15.
              if (iv == null) { iv = new byte[16]; long x = s.seq; for (int k = 15; k >= 8; k--) { iv[k] = (byte) (x & 0xff); x >>= 8; } }
              Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
              ci.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
              data = ci.doFinal(data);
            }
            writeAtomic(sf, data);
            // Locking on the task keeps the byte count, the done count and the estimate consistent
            // across threads; the estimate never drops below the bytes already received.
            synchronized (t) {
              t.bytes += data.length;
              int dc = done.incrementAndGet();
              t.total = Math.max(t.bytes, t.bytes / dc * n);
            }
            return;
          } catch (Fetcher.Fatal fx) {
            // A Fatal error is kept only if no other error was recorded first, and it ends this
            // worker without a retry.
            synchronized (err) { if (err[0] == null) err[0] = fx; }
            return;
          } catch (Exception ex) {
            // Other failures are retried after waits of 700, 1400, 2100 and so on milliseconds;
            // the sixth failure is recorded as the error.
            if (++tries >= 6) {
              synchronized (err) { if (err[0] == null) err[0] = ex; }
              return;
            }
            try { Thread.sleep(700L * tries); } catch (InterruptedException e) { return; }
          }
        }
      }));
    }
    pool.shutdown();
    // Waiting on every future ensures all workers finish before the error check. An interrupted
    // wait stops the pool and returns, leaving the downloaded segments for a later run.
    try { for (Future<?> f : futs) f.get(); } catch (InterruptedException e) {
      pool.shutdownNow(); return; // keep .hls dir
    } catch (ExecutionException e) {
      if (err[0] == null) err[0] = new IOException(String.valueOf(e.getMessage()));
    }
    if (err[0] != null) throw err[0] instanceof Fetcher.Fatal ? err[0] : new IOException(err[0].getMessage());
    // A paused or cancelled run leaves the segment directory intact, so the next run skips the
    // finished files.
    if (t.cancelled || t.userPaused) return;

    // stream-join segments (+init) into the output file
    try (OutputStream os = new FileOutputStream(out, false /*truncate*/)) {
      byte[] buf = new byte[256 * 1024];
      File im = new File(d, "init.mp4");
      if (im.exists()) copy(im, os, buf);
      for (int i = 0; i < n; i++) copy(new File(d, i + ".ts"), os, buf);
    } catch (IOException ioe) {
      throw new Fetcher.Fatal("Storage full");
    }
    clean(out);
    // After joining, both counters report the real file size.
    t.bytes = out.length(); t.total = t.bytes;
  }

  private static void copy(File f, OutputStream os, byte[] buf) throws IOException {
    try (InputStream is = new FileInputStream(f)) {
      int n; while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
    }
  }
  /**
   * Writes to a ".part" sibling first and then renames it, so the final name appears only with
   * complete data. A failed write becomes a storage-full error, and a failed rename is a plain
   * IOException that the workers retry.
   */
  private static void writeAtomic(File f, byte[] data) throws Exception {
    File tmp = new File(f.getParentFile(), f.getName() + ".part");
    try (OutputStream os = new FileOutputStream(tmp)) { os.write(data); }
    catch (IOException e) { throw new Fetcher.Fatal("Storage full"); }
    if (!tmp.renameTo(f)) throw new IOException("rename");
  }

  private static final class Seg { String url; String keyUrl; byte[] iv; long seq; }
}
