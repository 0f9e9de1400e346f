/*
 * Lets the user choose a time window in an audio or video file and saves only that slice,
 * reporting the outcome through the static pending callback. onCreate reads the intent extras and
 * gets the duration from MediaMetadataRetriever, giving up if it is zero. It then builds the
 * screen and starts a 100 ms loop that keeps the preview inside the window. RangeView's touch
 * handling moves startMs and endMs, and save() converts them to microseconds and hands them to
 * MediaTools on a worker thread. Every exit goes through finishOk or finishWith, whose finished
 * flag lets the callback fire at most once, so pending must be set before the activity starts.
 */
package com.valrarix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Trim editor + ringtone cutter. Full screen, its own status bar, a dark timeline
 * with two draggable handles, a playhead and a Save button. Uses the platform
 * MediaMetadataRetriever for the duration and hands the trim off to MediaTools.
 */
public class TrimActivity extends Activity {

    /** Callbacks so the caller learns the result, a failure or a cancel. */
    interface Done {
        void ok(MediaTools.Result r, String name);
        void fail(String msg);
        void cancel();
    }
    /**
     * Set by the caller before launch; finishOk, finishWith or onDestroy takes it and clears it to
     * null, so a later instance never calls a stale callback.
     */
    static Done pending;

    private static final int MINT = 0xFF3DDC97;
    /**
     * Ringtone window length: the first window is min(duration, 30 s), and dragging keeps that
     * span fixed.
     */
    private static final long RING_MS = 30_000L;

    private String uri, mime, kind, fileName, folder, root;
    private boolean gallery, ringtone;
    private long durMs = 0;

    private TextView timesTv, statusTv, saveBtn;
    private RangeView range;
    private VideoView video;
    /**
     * busy blocks close, back, touches and a second Save while a trim runs; finished makes the
     * finish methods run their body only once.
     */
    private boolean busy = false, finished = false;
    private final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
    private final Runnable loop = new Runnable() {
        public void run() {
            try {
                // Once playback passes endMs it pauses and rewinds to startMs, so the preview
                // never plays outside the window; exceptions are swallowed and the runnable always
                // reschedules itself until onDestroy removes it.
                if (video.isPlaying() && video.getCurrentPosition() >= range.endMs) {
                    video.pause(); video.seekTo((int) range.startMs);
                }
                range.playhead = video.getCurrentPosition(); range.invalidate();
            } catch (Exception ignored) {}
            h.postDelayed(this, 100);
        }
    };

    private int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(0xFF0B0C10);
        getWindow().setNavigationBarColor(0xFF0B0C10);

        Intent i = getIntent();
        uri = i.getStringExtra("uri");
        mime = i.getStringExtra("mime");
        kind = i.getStringExtra("kind");
        fileName = i.getStringExtra("fileName");
        folder = i.getStringExtra("folder");
        root = i.getStringExtra("root");
        gallery = i.getBooleanExtra("gallery", true);
        ringtone = "ringtone".equals(i.getStringExtra("mode"));
        boolean isAudio = "audio".equals(kind) || (mime != null && mime.startsWith("audio"));

        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("/")) r.setDataSource(uri); else r.setDataSource(this, Uri.parse(uri));
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            durMs = d == null ? 0 : Long.parseLong(d);
        } catch (Exception ignored) {
        } finally { try { r.release(); } catch (Exception ignored) {} }
        // Any failure above leaves durMs at 0, so an unreadable source, a missing duration or a
        // bad number all end here as a failure. Returning before the layout exists also keeps
        // RangeView from ever dividing by a zero duration.
        if (durMs <= 0) { Toast.makeText(this, "Couldn't read this file", Toast.LENGTH_LONG).show(); finishWith(null, "Couldn't read this file"); return; }

        // ── layout ──
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B0C10); root.setFitsSystemWindows(true);

        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), dp(6), dp(12), dp(6));
        TextView close = new TextView(this); close.setText("✕"); close.setTextColor(Color.WHITE);
        close.setTextSize(18); close.setGravity(Gravity.CENTER);
        close.setContentDescription("Close");
        // Close is ignored during a trim so the worker thread's result is not lost.
        close.setOnClickListener(x -> { if (busy) return; finishWith(null, null); });
        top.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = new TextView(this); title.setText(ringtone ? "Cut ringtone (30s)" : "Trim video");
        title.setTextColor(Color.WHITE); title.setTextSize(17); title.setTypeface(Typeface.DEFAULT_BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        saveBtn = new TextView(this); saveBtn.setText("Save"); saveBtn.setTextColor(0xFF06150E);
        saveBtn.setTextSize(15); saveBtn.setTypeface(Typeface.DEFAULT_BOLD);
        saveBtn.setGravity(Gravity.CENTER); saveBtn.setPadding(dp(18), 0, dp(18), 0);
        GradientDrawable mint = new GradientDrawable(); mint.setCornerRadius(dp(999)); mint.setColor(MINT);
        saveBtn.setBackground(mint);
        saveBtn.setOnClickListener(x -> save());
        top.addView(saveBtn, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)));
        root.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        FrameLayout stage = new FrameLayout(this);
        video = new VideoView(this);
        stage.addView(video, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        if (isAudio) {
            TextView note = new TextView(this); note.setText("♫"); note.setTextColor(Color.WHITE); note.setTextSize(72);
            stage.addView(note, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        }
        // A tap on the stage toggles playback, but playing always restarts from startMs rather
        // than resuming.
        stage.setOnClickListener(x -> { if (video.isPlaying()) video.pause(); else playFromStart(); });
        root.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        timesTv = new TextView(this); timesTv.setTextColor(0xFFDDDDDD); timesTv.setTextSize(14);
        timesTv.setGravity(Gravity.CENTER); timesTv.setPadding(0, dp(12), 0, dp(6));
        root.addView(timesTv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        range = new RangeView(this);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(MATCH_PARENT, dp(64));
        rl.setMargins(dp(20), 0, dp(20), 0);
        root.addView(range, rl);

        statusTv = new TextView(this); statusTv.setTextColor(0xFFAAAAAA); statusTv.setTextSize(13);
        statusTv.setGravity(Gravity.CENTER); statusTv.setPadding(0, dp(10), 0, dp(20));
        statusTv.setText(ringtone ? "Drag the violet window to pick 30 seconds" : "Drag the handles to choose the part you want");
        root.addView(statusTv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);

        // range
        if (ringtone) { range.startMs = 0; range.endMs = Math.min(durMs, RING_MS); }
        else { range.startMs = 0; range.endMs = durMs; }
        updateTimes();

        // Looping is off because the loop runnable does the rewind to startMs itself.
        video.setOnPreparedListener(mp -> { mp.setLooping(false); video.seekTo((int) range.startMs); video.start(); });
        if (uri.startsWith("/")) video.setVideoPath(uri); else video.setVideoURI(Uri.parse(uri));
        h.post(loop);
    }

    private void playFromStart() { video.seekTo((int) range.startMs); video.start(); }

    private static String fmt(long ms) {
        // Minutes, zero-padded seconds and tenths: 75,432 ms gives s=75, m=1, ss=15, tenths=4, printed
        // as "1:15.4".
        long s = ms / 1000, m = s / 60, ss = s % 60; long tenths = (ms % 1000) / 100;
        return String.format(Locale.US, "%d:%02d.%d", m, ss, tenths);
    }

    private void updateTimes() {
        timesTv.setText(fmt(range.startMs) + "  –  " + fmt(range.endMs) + "    (" + fmt(range.endMs - range.startMs) + ")");
    }

    private void save() {
        if (busy) return;
        // The same one-second minimum that the drag clamps in RangeView keep.
        if (range.endMs - range.startMs < 1000) { Toast.makeText(this, "Choose at least 1 second", Toast.LENGTH_SHORT).show(); return; }
        busy = true; video.pause(); saveBtn.setAlpha(0.5f);
        // Milliseconds become microseconds for MediaTools, so 2,500 ms is passed as 2,500,000; the
        // full duration is scaled the same way for cutMp3.
        final long s = range.startMs * 1000, e = range.endMs * 1000;
        boolean isAudio = "audio".equals(kind) || (mime != null && mime.startsWith("audio"));
        boolean isMp3 = mime != null && (mime.contains("mpeg") || mime.contains("mp3"));
        final String name;
        // With no name given, it is built from the mode and format: an MP3 ringtone becomes
        // Vidknox_Ringtone.mp3, other audio gets .m4a and everything else gets .mp4.
        if (fileName == null || fileName.isEmpty())
            name = "Vidknox_" + (ringtone ? "Ringtone" : "Trimmed") + (isMp3 ? ".mp3" : (isAudio ? ".m4a" : ".mp4"));
        else name = fileName;
        final String label = ringtone ? "Cutting... " : "Trimming... ";
        statusTv.setTextColor(Color.WHITE); statusTv.setText(label + "0%");
        // The trim runs off the main thread; every UI change and callback is posted back through h
        // to the main looper.
        new Thread(() -> {
            File tmp = null;
            try {
                // The source is first copied to a temp file, and the finally block deletes it
                // whether the trim succeeds or throws.
                tmp = MediaTools.toTemp(this, uri, isMp3 ? "mp3" : "mp4");
                MediaTools.Progress pr = pct -> h.post(() -> statusTv.setText(label + pct + "%"));
                File out;
                String outMime;
                if (isMp3) {
                    out = MediaTools.cutMp3(this, tmp, s, e, durMs * 1000, pr);
                    outMime = "audio/mpeg";
                } else {
                    out = MediaTools.trim(this, tmp, s, e, isAudio, pr);
                    outMime = isAudio ? "audio/mp4" : "video/mp4";
                }
                MediaTools.Result r = MediaTools.save(this, out, name,
                    outMime, isAudio, folder == null ? "Vidknox" : folder, root, gallery);
                h.post(() -> { statusTv.setText(ringtone ? "Ringtone saved" : "Trimmed video saved"); finishOk(r, name); });
            } catch (Exception ex) {
                // A null exception message falls back to a generic text; the message is shown and
                // then passed to the fail callback.
                final String fail = ex.getMessage() == null ? "Couldn't trim this file" : ex.getMessage();
                h.post(() -> { busy = false; saveBtn.setAlpha(1f); statusTv.setText(fail); finishWith(null, fail); });
            } finally { if (tmp != null) tmp.delete(); }
        }).start();
    }

    private void finishOk(MediaTools.Result r, String name) {
        // finished makes this method and finishWith idempotent, so only the first success, failure
        // or cancel reaches the callback.
        if (finished) return; finished = true;
        Done cb = pending; pending = null;
        if (cb != null) cb.ok(r, name);
        finish();
    }
    private void finishWith(MediaTools.Result r, String fail) {
        if (finished) return; finished = true;
        Done cb = pending; pending = null;
        // A null fail string means the user left without saving, which is reported as cancel.
        if (cb != null) { if (fail != null) cb.fail(fail); else cb.cancel(); }
        finish();
    }

    @Override public void onBackPressed() { if (busy) return; finishWith(null, null); }
    /**
     * If the activity is destroyed without an explicit finish and no trim is running, the caller
     * is told it was cancelled. During a trim the callback stays in pending so the worker's later
     * post can still deliver the result.
     */
    @Override protected void onDestroy() { h.removeCallbacks(loop); if (!finished && !busy) { Done cb = pending; pending = null; if (cb != null) cb.cancel(); } super.onDestroy(); }

    /** A timeline with two draggable handles (one draggable window for ringtones). */
    private class RangeView extends View {
        long startMs, endMs, playhead;
        private int drag = 0; // 1 = start handle, 2 = end handle, 3 = whole window
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The finger position and window edges captured at ACTION_DOWN; each move applies its
         * delta to this snapshot rather than to the last move, so rounding does not add up.
         */
        private float grabX; private long grabA, grabB;
        RangeView(android.content.Context c) { super(c); }

        /**
         * timeToX maps a time onto the track between 8 dp insets: with 300 px of track and durMs
         * 60,000, 15,000 ms lands 75 px past the inset. xToTime does the reverse and clamps the result
         * to 0..durMs.
         */
        private float timeToX(long ms) { return getPaddingLeft() + (getWidth() - dp(16)) * ((float) ms / durMs) + dp(8); }
        private long xToTime(float x) { return (long) Math.max(0, Math.min(durMs, ((x - dp(8)) / (getWidth() - dp(16))) * durMs)); }

        @Override protected void onDraw(Canvas c) {
            float top = dp(10), bot = getHeight() - dp(10);
            p.setColor(0xFF262936);
            c.drawRoundRect(new RectF(dp(8), top, getWidth() - dp(8), bot), dp(8), dp(8), p);
            float a = timeToX(startMs), b = timeToX(endMs);
            p.setColor(0x555B4BDB); // translucent violet window
            c.drawRect(a, top, b, bot, p);
            p.setColor(MINT); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(3));
            c.drawRoundRect(new RectF(a, top, b, bot), dp(6), dp(6), p);
            // handles
            p.setStyle(Paint.Style.FILL);
            // Handles are drawn only in trim mode; in ringtone mode the window is moved as a
            // whole.
            if (!ringtone) {
                float hw = dp(8);
                c.drawRoundRect(new RectF(a - hw, top - dp(4), a + hw, bot + dp(4)), dp(5), dp(5), p);
                c.drawRoundRect(new RectF(b - hw, top - dp(4), b + hw, bot + dp(4)), dp(5), dp(5), p);
                p.setColor(Color.WHITE);
                c.drawRect(a - dp(1), top + dp(14), a + dp(1), bot - dp(14), p);
                c.drawRect(b - dp(1), top + dp(14), b + dp(1), bot - dp(14), p);
            }
            // playhead
            p.setColor(Color.WHITE);
            float ph = timeToX(playhead);
            c.drawRect(ph - dp(1), top - dp(6), ph + dp(1), bot + dp(6), p);
        }

        @Override public boolean onTouchEvent(MotionEvent ev) {
            // Returning false ignores all touches while a save is running.
            if (busy) return false;
            float x = ev.getX();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops parent views from taking over the gesture partway through a drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    grabX = x; grabA = startMs; grabB = endMs;
                    if (ringtone) { drag = 3; }
                    else {
                        float da = Math.abs(x - timeToX(startMs)), db = Math.abs(x - timeToX(endMs));
                        // A handle within 36 dp of the finger wins, with ties going to start. A
                        // touch farther away but inside the window drags the whole window; one
                        // outside it takes the nearer handle. For example, with edges at 100 and
                        // 400 px and 36 dp being 108 px, a touch at 250 is 150 px from both, so it
                        // drags the window.
                        if (Math.min(da, db) < dp(36)) drag = da <= db ? 1 : 2;
                        else if (x > timeToX(startMs) && x < timeToX(endMs)) drag = 3;
                        else drag = da <= db ? 1 : 2;
                    }
                    video.pause(); return true;
                case MotionEvent.ACTION_MOVE: {
                    long t = xToTime(x), d0 = xToTime(grabX);
                    long delta = t - d0;
                    // Start is held in 0..endMs-1000 and end in startMs+1000..durMs, which keeps
                    // at least one second. A whole-window drag keeps the span and caps start so
                    // the end stays within the file: a 30,000 ms span in a 45,000 ms file lets
                    // start reach at most 15,000.
                    if (drag == 1) { startMs = Math.max(0, Math.min(grabA + delta, endMs - 1000)); }
                    else if (drag == 2) { endMs = Math.min(durMs, Math.max(grabB + delta, startMs + 1000)); }
                    else { long span = grabB - grabA; startMs = Math.max(0, Math.min(grabA + delta, durMs - span)); endMs = startMs + span; }
                    // The preview seeks to the edge being moved, the end when dragging handle 2
                    // and otherwise the start.
                    try { video.seekTo((int) (drag == 2 ? endMs : startMs)); } catch (Exception ignored) {}
                    playhead = drag == 2 ? endMs : startMs;
                    updateTimes(); invalidate(); return true;
                }
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                    // Releasing the finger restarts playback from the start of the window.
                    drag = 0; playFromStart(); return true;
            }
            return super.onTouchEvent(ev);
        }
    }
}
