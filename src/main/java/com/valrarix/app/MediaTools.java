/*
 * Static helpers that copy, combine, cut and publish media files. A source is first copied into
 * the cache (toTemp); mux, trim and cutMp3 then write new cache files named by a millisecond
 * timestamp, and save or publish moves the finished file into app storage or the shared media
 * collections, deleting the temp file once it has been written. mux and trim copy compressed
 * samples from MediaExtractor into MediaMuxer without decoding. Progress callbacks fire only when
 * the integer percentage changes. scan blocks its caller for up to six seconds while waiting for
 * the media scanner.
 */
package com.valrarix.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class MediaTools {

  private MediaTools() {}

  /**
   * Holds the result of save: size is the temp file's byte length read before the move, and path
   * is absolute except on API 29+ gallery saves, where it is the relative folder path plus the
   * name.
   */
  public static final class Result {
    public String path; public Uri uri; public long size;
  }

  /**
   * Receives whole percentages from 0 to 100.
   */
  public interface Progress { void on(int percent); }

  /**
   * Copies until read returns 0 or -1 and flushes, but never closes either stream, so callers own
   * them through try-with-resources.
   */
  private static void copy(InputStream in, OutputStream out) throws Exception {
    byte[] b = new byte[256 * 1024]; int r;
    while ((r = in.read(b)) > 0) out.write(b, 0, r);
    out.flush();
  }

  /**
   * A source starting with "/" is read as a file path, and anything else is parsed as a content
   * Uri. Two calls in the same millisecond with the same extension write to the same cache file.
   */
  public static File toTemp(Context ctx, String source, String ext) throws Exception {
    File f = new File(ctx.getCacheDir(), "src_" + System.currentTimeMillis() + "." + ext);
    InputStream in = source.startsWith("/")
      ? new FileInputStream(source)
      : ctx.getContentResolver().openInputStream(Uri.parse(source));
    // ContentResolver.openInputStream can return null, so this turns null into a readable error.
    if (in == null) throw new Exception("Couldn't open this file");
    try (InputStream input = in; OutputStream out = new FileOutputStream(f)) { copy(input, out); }
    return f;
  }

  /**
   * Returns the index of the first track whose MIME type starts with the prefix, or -1 when none
   * matches.
   */
  private static int findTrack(MediaExtractor extractor, String prefix) {
    for (int i = 0; i < extractor.getTrackCount(); i++) {
      String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
      if (mime != null && mime.startsWith(prefix)) return i;
    }
    return -1;
  }

  /** Combines the video track of one file with the audio track of another without re-encoding. */
  public static File mux(Context ctx, String videoPath, String audioPath) throws Exception {
    // A null or empty video path switches to audio-only mode: audioPath must then contain an audio
    // track, and the output is .m4a.
    boolean audioOnly = videoPath == null || videoPath.isEmpty();
    boolean webm = false;
    // The container must be chosen before MediaMuxer is constructed, so a throwaway extractor
    // probes the video MIME type first. VP8 and VP9 types contain "vnd.on2.vp" and need WebM,
    // while everything else goes to MPEG-4.
    if (!audioOnly) {
      MediaExtractor probe = new MediaExtractor();
      try { probe.setDataSource(videoPath); int track = findTrack(probe, "video/");
            String mime = track < 0 ? "" : probe.getTrackFormat(track).getString(MediaFormat.KEY_MIME);
            webm = mime != null && mime.contains("vnd.on2.vp"); }
      finally { probe.release(); }
    }
    File out = new File(ctx.getCacheDir(),
      "mux_" + System.currentTimeMillis() + (audioOnly ? ".m4a" : webm ? ".webm" : ".mp4"));
    int fmt = webm ? MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
      : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4;
    MediaMuxer mx = new MediaMuxer(out.getAbsolutePath(), fmt);
    MediaExtractor v = null, a = null;
    int videoTrack = -1, audioTrack = -1;
    try {
      if (!audioOnly) {
        v = new MediaExtractor(); v.setDataSource(videoPath);
        int track = findTrack(v, "video/"); if (track < 0) throw new Exception("No video track");
        v.selectTrack(track); MediaFormat f = v.getTrackFormat(track);
        // The orientation hint only works before start(). A failure here is ignored, so the output
        // loses its rotation but muxing still goes on.
        if (f.containsKey(MediaFormat.KEY_ROTATION)) {
          try { mx.setOrientationHint(f.getInteger(MediaFormat.KEY_ROTATION)); } catch (Exception ignore) {}
        }
        videoTrack = mx.addTrack(f);
      }
      // audioPath is read in both modes. When a video has no audio track, the extractor is dropped
      // and the video is written alone.
      a = new MediaExtractor(); a.setDataSource(audioPath);
      int sound = findTrack(a, "audio/");
      if (sound >= 0) { a.selectTrack(sound); audioTrack = mx.addTrack(a.getTrackFormat(sound)); }
      else if (audioOnly) throw new Exception("This video has no sound track");
      else { a.release(); a = null; }
      mx.start();
      ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      // A stream that has no extractor counts as finished from the start, so the loop only drains
      // the sources that exist.
      boolean vDone = v == null, aDone = a == null;
      while (!vDone || !aDone) {
        MediaExtractor src; int track;
        // Interleaves the tracks by always writing the source whose next sample is earlier, and
        // video wins ties. For example, video at 33000 us and audio at 21000 us writes the audio
        // sample first.
        if (!vDone && (aDone || v.getSampleTime() <= a.getSampleTime())) {
          src = v; track = videoTrack;
        } else { src = a; track = audioTrack; }
        buffer.clear(); int size = src.readSampleData(buffer, 0);
        if (size < 0) { if (src == v) vDone = true; else aDone = true; continue; }
        info.offset = 0; info.size = size; info.presentationTimeUs = src.getSampleTime();
        // Only the key-frame flag is carried over, and every other sample flag is written as 0.
        info.flags = (src.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
          ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        mx.writeSampleData(track, buffer, info); src.advance();
      }
      // stop() finalises the container before release. On any exception the finally block still
      // frees the muxer and the extractors, but the partial output file is not deleted here.
      mx.stop(); return out;
    } finally {
      try { mx.release(); } catch (Exception ignore) {}
      if (v != null) v.release(); if (a != null) a.release();
    }
  }

  /**
   * Always adds to the shared collections and prefers Movies for video.
   */
  public static Result publish(Context ctx, File temp, String name, String mime, boolean audio, String dir)
      throws Exception {
    return save(ctx, temp, name, mime, audio, dir, Environment.DIRECTORY_MOVIES, true);
  }

  public static Result save(Context ctx, File temp, String name, String mime, boolean audio, String dir,
                     String preferredType, boolean addToGallery) throws Exception {
    Result result = new Result(); result.size = temp.length();
    // An empty temp file is rejected before any folder or media row is created.
    if (result.size <= 0) throw new Exception("The download was empty. Try again.");
    boolean image = mime != null && mime.startsWith("image/");
    String kind = audio ? Environment.DIRECTORY_MUSIC
      : image ? Environment.DIRECTORY_PICTURES
      : Environment.DIRECTORY_DCIM.equals(preferredType)
        ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_MOVIES;
    // The private path ignores preferredType and uses the app-specific external folder, falling
    // back to internal files/media. renameTo fails across filesystems, so the code copies and then
    // deletes the temp file. The FileProvider authority must match the one declared for this
    // package.
    if (!addToGallery) {
      String kind2 = audio ? Environment.DIRECTORY_MUSIC
        : image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
      File parent = ctx.getExternalFilesDir(kind2);
      if (parent == null) parent = new File(ctx.getFilesDir(), "media");
      File output = new File(parent, dir); output.mkdirs();
      File target = new File(output, name);
      if (!temp.renameTo(target)) {
        try (InputStream input = new FileInputStream(temp); OutputStream out = new FileOutputStream(target)) { copy(input, out); }
        temp.delete();
      }
      result.path = target.getAbsolutePath();
      result.uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", target);
      return result;
    }
    // On API 29+ a pending row is inserted with RELATIVE_PATH, the bytes are written, and
    // IS_PENDING is then cleared so other apps can see the finished item.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentResolver resolver = ctx.getContentResolver();
      Uri collection = audio ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        : image ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        : MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind + "/" + dir);
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri created = resolver.insert(collection, values);
      if (created == null) throw new Exception("Could not save to Gallery");
      try (InputStream input = new FileInputStream(temp);
           OutputStream out = resolver.openOutputStream(created)) { copy(input, out); }
      catch (Exception e) {
        // Drop the half-written pending entry
        try { resolver.delete(created, null, null); } catch (Exception ignore) {}
        // The failure is rethrown after the pending row is removed, and the temp file is kept.
        throw e;
      }
      values = new ContentValues(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      resolver.update(created, values, null, null);
      result.uri = created; result.path = kind + "/" + dir + "/" + name;
      temp.delete();
    } else {
      // Before API 29 the file is written directly into the public folder. The scanner Uri is used
      // when it arrives in time, and a file Uri is used otherwise.
      File publicDir = new File(Environment.getExternalStoragePublicDirectory(kind), dir);
      publicDir.mkdirs(); File target = new File(publicDir, name);
      try (InputStream input = new FileInputStream(temp); OutputStream out = new FileOutputStream(target)) { copy(input, out); }
      result.path = target.getAbsolutePath(); result.uri = scan(ctx, result.path, mime);
      if (result.uri == null) result.uri = Uri.fromFile(target);
      temp.delete();
    }
    return result;
  }

  /**
   * Always writes MPEG-4. With audio true only audio tracks are kept; otherwise audio and video
   * tracks are kept, and other tracks map to -1 and are skipped.
   */
  public static File trim(Context ctx, File source, long startUs, long endUs, boolean audio, Progress p) throws Exception {
    String ext = audio ? ".m4a" : ".mp4";
    File out = new File(ctx.getCacheDir(), "trim_" + System.currentTimeMillis() + ext);
    MediaExtractor extractor = new MediaExtractor(); MediaMuxer muxer = null;
    try {
      extractor.setDataSource(source.getAbsolutePath());
      muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      int[] trackMap = new int[extractor.getTrackCount()];
      boolean hasTrack = false;
      for (int i = 0; i < trackMap.length; i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mime = format.getString(MediaFormat.KEY_MIME);
        trackMap[i] = -1;
        if (mime == null || (audio && !mime.startsWith("audio/"))) continue;
        if (!mime.startsWith("audio/") && !mime.startsWith("video/")) continue;
        if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_ROTATION)) {
          try { muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION)); } catch (Exception ignore) {}
        }
        extractor.selectTrack(i); trackMap[i] = muxer.addTrack(format); hasTrack = true;
      }
      if (!hasTrack) throw new Exception("This file can't be trimmed");
      // The seek lands on the previous sync sample, so output can begin before startUs. Timestamps
      // are rebased to the first written sample: a start of 5,000,000 with a keyframe at 4,200,000
      // gives 0.8 s of extra lead-in starting at 0.
      muxer.start(); extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
      ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      long firstSample = -1; int last = -1;
      while (true) {
        int trackIndex = extractor.getSampleTrackIndex();
        if (trackIndex < 0) break;
        long time = extractor.getSampleTime();
        // The first sample past endUs on any track ends the whole copy, because samples arrive
        // interleaved.
        if (time > endUs) break;
        int track = trackMap[trackIndex];
        if (track < 0) { extractor.advance(); continue; }
        if (firstSample < 0) firstSample = time;
        buffer.clear(); int size = extractor.readSampleData(buffer, 0);
        if (size < 0) break;
        info.offset = 0; info.size = size;
        info.presentationTimeUs = Math.max(0, time - firstSample);
        info.flags = (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
          ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        muxer.writeSampleData(track, buffer, info);
        // For start 5 s, end 15 s and a sample at 10 s this gives 50. Earlier samples clamp to 0,
        // and 100 is sent only after the muxer stops successfully.
        int pct = (int) Math.min(99, Math.max(0, (time - startUs) * 100 / Math.max(1, endUs - startUs)));
        if (p != null && pct != last) { last = pct; p.on(pct); }
        extractor.advance();
      }
      muxer.stop();
    } finally {
      try { if (muxer != null) muxer.release(); } catch (Exception ignore) {} extractor.release();
    }
    if (p != null) p.on(100);
    return out;
  }

  public static File cutMp3(Context ctx, File source, long startMs, long endMs, long durationMs, Progress p)
      throws Exception {
    File out = new File(ctx.getCacheDir(), "cut_" + System.currentTimeMillis() + ".mp3");
    long length = source.length();
    // Maps time to bytes proportionally, which assumes a constant bitrate. For example, 4,800,000
    // bytes lasting 240,000 ms with a start of 60,000 ms gives startByte 1,200,000. A duration of
    // zero or less copies the whole file.
    long startByte = durationMs > 0 ? length * startMs / durationMs : 0;
    long endByte = durationMs > 0 ? Math.min(length, length * endMs / durationMs) : length;
    try (RandomAccessFile input = new RandomAccessFile(source, "r");
         OutputStream output = new FileOutputStream(out)) {
      input.seek(startByte); long position = startByte; int previous = -1;
      // Skip forward to the next MP3 frame sync word
      while (position < endByte) {
        int value = input.read(); if (value < 0) break;
        // An MP3 frame sync is 0xFF followed by a byte with its top three bits set. position steps
        // back one so the copy starts at the 0xFF byte. If no sync is found before endByte,
        // nothing is copied.
        if (previous == 0xff && (value & 0xe0) == 0xe0) { position--; break; }
        previous = value; position++;
      }
      input.seek(Math.max(startByte, position));
      byte[] data = new byte[128 * 1024]; long remaining = endByte - Math.max(startByte, position);
      // total is kept at least 1 so the percentage never divides by zero. 100 is reported only
      // when every planned byte was copied.
      long total = Math.max(1L, remaining); long copied = 0; int last = -1;
      while (remaining > 0) {
        int read = input.read(data, 0, (int) Math.min(data.length, remaining));
        if (read <= 0) break;
        output.write(data, 0, read); remaining -= read; copied += read;
        int pct = (int) (copied * 100 / total);
        if (p != null && pct != last) { last = pct; p.on(pct); }
      }
    }
    return out;
  }

  public static Uri scan(Context ctx, String path, String mime) {
    // The one-element array lets the callback lambda hand back its Uri. On a timeout or an
    // interrupt the method returns whatever is there, which can be null.
    final Uri[] result = new Uri[]{ null }; CountDownLatch latch = new CountDownLatch(1);
    MediaScannerConnection.scanFile(ctx, new String[]{path}, new String[]{mime},
      (p, uri) -> { result[0] = uri; latch.countDown(); });
    try { latch.await(6, TimeUnit.SECONDS); } catch (InterruptedException ignore) {}
    return result[0];
  }
}
