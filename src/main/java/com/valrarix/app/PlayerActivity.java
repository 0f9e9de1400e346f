/*
 * Plays a list of video or audio items in a full-screen player whose views are all built in code,
 * with touch gestures, a lock mode, picture-in-picture and hand-off of audio tracks to a
 * background service. readIntent fills the item list from a JSON playlist extra or a single URI,
 * build() creates the views and gesture handling, and load() points the VideoView at the chosen
 * item; its prepared listener captures the MediaPlayer that applySpeed and setLoop later adjust.
 * The fields index, resumeAt, wasPlaying and handedOff carry the position and play state across
 * onPause, onResume, saved instance state and the audio service. One main-thread Handler drives
 * the progress tick and the delayed hiding of the controls and the unlock button.
 */
package com.valrarix.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Rational;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class PlayerActivity extends Activity {

    /**
     * One playlist entry. uri is either an absolute file path (starting with "/") or a URI string,
     * and every added item has a non-empty uri; title and mime may be null when the item came from
     * the single-URI path, and a mime starting with "audio" shows the note and allows the service
     * hand-off.
     */
    static final class Item {
        String uri, title, mime;
    }

    /*  Playback speeds offered by the speed button. Index 2 (1 ×) is normal.  */
    private static final float[] SPEEDS = { 0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f };

    /**
     * Action of the broadcasts fired by the picture-in-picture buttons; pipIntent aims them at
     * this package and the receiver registered in onCreate filters on the same string.
     */
    private static final String ACTION_PIP = "com.valrarix.app.PIP";
    /**
     * Fallback accent colour, used when no "accent" preference is stored.
     */
    private static final int MINT = 0xFF3DDC97;

    /**
     * Rebuilt wholesale by onNewIntent; index is kept inside it by the clamps in readIntent and
     * onCreate and by the bounds check in load.
     */
    private final ArrayList<Item> list = new ArrayList<>();
    /**
     * resumeAt is a position in milliseconds to seek to at the next prepare or resume, 0 meaning
     * no pending seek; speedIx indexes SPEEDS and starts at 2, the 1x entry.
     */
    private int index = 0, resumeAt = 0, speedIx = 2;
    /**
     * wasPlaying tells onResume and the prepared listener whether to start, and is set again for
     * each new item; handedOff is true while an audio track is with the service, which stops
     * onPause from pausing again and makes onResume treat the track as still playing.
     */
    private boolean inPip = false, locked = false, loop = false, wasPlaying = true,
            dragging = false, handedOff = false;
    private int accent = MINT;

    private VideoView video;
    /**
     * Null until the first prepare; applySpeed and setLoop skip it until then, and the prepared
     * listener applies loop and speed itself.
     */
    private MediaPlayer player;
    private View controls, unlockBtn;
    private TextView caption, hint, speedBtn, timeNow, timeEnd, note;
    private ImageView playBtn, fullBtn, loopBtn, lockBtn;
    private SeekBar seek; private AudioManager audio; private BroadcastReceiver pipReceiver;
    /**
     * All delayed work goes through this one handler, so onDestroy can drop the tick and both
     * timers with a single removeCallbacksAndMessages(null).
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    /**
     * Hides only while the video plays and the seek bar is not being dragged, so a paused video or
     * an active drag keeps the controls up.
     */
    private final Runnable autoHide = () -> { if (!dragging && video != null && video.isPlaying()) showControls(false); };
    /**
     * Checks locked when it runs, so a fade posted before unlocking does nothing once the screen
     * is unlocked.
     */
    private final Runnable fadeUnlock = () -> { if (locked) unlockBtn.animate().alpha(0f).setDuration(250).start(); };
    /*  Keeps the seek bar (and the timers) moving while the video plays.  */
    private final Runnable progressTick = new Runnable() { public void run() {
        // Progress is in thousandths of the duration: position 45,000 of 120,000 ms gives
        // 45,000,000 / 120,000 = 375. The long multiply matters because pos * 1000 overflows an
        // int past about 2,147,483 ms, roughly 35.8 minutes.
        try { int dur = video.getDuration();
            // Skipped while the user drags so the tick does not pull the thumb back under the
            // finger; a duration of 0 or less (not prepared yet) leaves the bar and times alone.
            if (dur > 0 && !dragging) { int pos = video.getCurrentPosition();
                seek.setProgress((int)((long)pos * 1000 / dur)); timeNow.setText(fmt(pos)); timeEnd.setText(fmt(dur)); } }
        catch (Exception ignored) {}
        // Reposts itself every 250 ms whether or not anything was read, so once started in build()
        // the tick runs until onDestroy clears the handler.
        h.postDelayed(this, 250); } };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); /* never sleep mid-movie */
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // Must be read before build(), because the seek bar tint, the note colour and the button
        // colours are fixed when the views are made.
        accent = getSharedPreferences(Notify.PREFS, MODE_PRIVATE).getInt("accent", MINT);
        // The stored picture size is clamped into 0..2, so an out-of-range value falls to the
        // nearest mode: 5 becomes 2 (Zoom) and -1 becomes 0 (Fit).
        scaleMode = Math.max(SCALE_FIT, Math.min(SCALE_ZOOM, getSharedPreferences(Notify.PREFS, MODE_PRIVATE).getInt("player_scale", SCALE_FIT)));
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Runs before the saved state is read, so a saved index overrides the intent's and is
        // clamped against the list the intent produced.
        readIntent(getIntent());
        // Saved index clamped into the list: index 7 with 3 items becomes 2, and an empty list
        // gives 0. A missing saved value keeps the intent's index.
        if (b != null) { index = Math.max(0, Math.min(b.getInt("index", index), Math.max(0, list.size() - 1)));
            // Speed clamped to 0..5 so SPEEDS[speedIx] can never go out of range; a missing value
            // means 1x.
            resumeAt = b.getInt("pos", 0); speedIx = Math.max(0, Math.min(SPEEDS.length - 1, b.getInt("speed", 2)));
            // A missing "playing" flag counts as playing, so a restored player restarts unless it
            // was saved paused.
            loop = b.getBoolean("loop", false); wasPlaying = b.getBoolean("playing", true); }
        // build() needs the filled list, since it reads list.size() to decide whether a Next
        // button exists; any failure while building closes the screen.
        try { build(); } catch (Exception e) { Toast.makeText(this, "Can't open the player", Toast.LENGTH_SHORT).show(); finish(); return; }
        // Nothing usable came from the intent (no playlist entry and no data, path or uri), so the
        // player closes instead of showing an empty screen.
        if (list.isEmpty()) { Toast.makeText(this, "This file was moved or deleted from your Gallery", Toast.LENGTH_LONG).show(); finish(); return; }
        /*  Picture-in-picture's own ▶/✕ row is whatever this receiver delivers.  */
        ContextCompat.registerReceiver(this, pipReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // The extra "a" picks the action: "toggle" plays or pauses, "close" finishes the
                // activity, and any other value is ignored.
                String a = i.getStringExtra("a");
                if ("toggle".equals(a)) toggle(); else if ("close".equals(a)) finish(); } },
            new IntentFilter(ACTION_PIP), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Placed after readIntent and before load so a matching service position lands in resumeAt
        // and is consumed by the prepared listener; it then replaces any position restored from
        // saved state.
        takeFromService();   /* resuming an audio track into the movie player? carry on from there */
        // Only the colour is set here: the player does not exist yet, the prepared listener
        // applies loop itself, and setLoop would also flash a hint.
        if (loop) loopBtn.setColorFilter(accent);
        load(index);
    }

    /**
     * Saves index, position, speed, loop and play state, which onCreate reads back with clamps.
     */
    @Override protected void onSaveInstanceState(Bundle o) {
        super.onSaveInstanceState(o); o.putInt("index", index);
        /*  getCurrentPosition() can throw in some states; that must not take the
            whole player down.  */
        int pos = resumeAt;
        // Falls back to resumeAt when the view reports 0 or throws, so a position recorded earlier
        // by onPause is not replaced by 0.
        try { if (video != null && video.getCurrentPosition() > 0) pos = video.getCurrentPosition(); } catch (Exception ignored) {}
        o.putInt("pos", pos); o.putInt("speed", speedIx); o.putBoolean("loop", loop);
        boolean play = wasPlaying;
        // Either source counts: once onPause has paused the view, only wasPlaying still records
        // that playback was running.
        try { if (video != null) play = video.isPlaying() || wasPlaying; } catch (Exception ignored) {}
        o.putBoolean("playing", play);
    }

    /** A new item or list arrived while we're alive — swap to the new list. */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        /*  Coming back from the audio screen keeps the current list as it is.  */
        if (i.getBooleanExtra("fromAudio", false)) return;
        ArrayList<Item> old = new ArrayList<>(list); int was = index;
        list.clear(); readIntent(i);
        if (!list.isEmpty()) { resumeAt = 0; wasPlaying = true; load(index); }
        /*  Nothing playable in it keeps the list and the item that is on.  */
        else { list.addAll(old); index = was; }
    }

    /**
     * Appends to list, so callers clear it first. A playlist is a JSON array of objects with uri,
     * title and mime; mime defaults to video/mp4, and entries with an empty uri are skipped.
     */
    private void readIntent(Intent i) {
        String json = i.getStringExtra("playlist");
        if (json != null && !json.isEmpty()) {
            try { JSONArray a = new JSONArray(json);
                for (int k = 0; k < a.length(); k++) { JSONObject o = a.getJSONObject(k);
                    Item it = new Item(); it.uri = o.optString("uri"); it.title = o.optString("title");
                    it.mime = o.optString("mime", "video/mp4"); if (!it.uri.isEmpty()) list.add(it); } }
            catch (Exception e) { /* bad list → fall through to single uri */ } }
        if (list.isEmpty()) {
            Item it = new Item();
            // The intent's data URI takes precedence over the "path" extra.
            if (i.getData() != null) it.uri = i.getData().toString(); else it.uri = i.getStringExtra("path");
            it.title = i.getStringExtra("title");
            it.mime = i.getStringExtra("mime");
            // No usable uri leaves the list empty, which onCreate answers by finishing.
            if (it.uri != null && !it.uri.isEmpty()) list.add(it);
        }
        // Clamped into the list: index 5 with 2 items becomes 1, a negative index becomes 0, and
        // an empty list gives 0.
        index = Math.max(0, Math.min(i.getIntExtra("index", 0), Math.max(0, list.size() - 1)));
    }

    /* ── UI construction ────────────────────────────────────────────────── */

    private int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    /**
     * The icon is centred at its own size, not scaled; sizeDp only sets a minimum, and callers
     * pass layout params of the same size.
     */
    private ImageView iconBtn(int icon, String desc, int sizeDp) {
        ImageView v = new ImageView(this);
        v.setImageResource(icon); v.setScaleType(ImageView.ScaleType.CENTER); v.setContentDescription(desc);
        /*  Round translucent backdrop, at least sizeDp across.  */
        GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x40000000); v.setBackground(bg);
        v.setMinimumWidth(dp(sizeDp)); v.setMinimumHeight(dp(sizeDp));
        return v;
    }

    private TextView label(float sp, boolean bold) {
        TextView t = new TextView(this); t.setTextColor(Color.WHITE); t.setTextSize(sp);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        // A shadow 1 px below with a 2 px blur at half-alpha black.
        t.setShadowLayer(2f, 0, 1f, 0x80000000);   /* readable over a bright frame */
        return t;
    }

    /**
     * Builds the whole view tree; it must run after readIntent and after accent and scaleMode are
     * loaded. Children are stacked video, note, touch layer, hint, controls group, unlock button,
     * so later ones draw on top.
     */
    private void build() {
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        /*  The video is measured at its true shape (ScaledVideo) and scaled to the
            screen by the chosen picture-size mode — FIT by default.  */
        video = new ScaledVideo(this);
        // ScaledVideo's onMeasure picks its true size and Gravity.CENTER centres it, so Zoom crops
        // equally on both sides.
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        /*  Shown instead of a picture for music files.  */
        note = label(72, false); note.setText("♫"); note.setGravity(Gravity.CENTER); note.setTextColor(accent);
        note.setVisibility(View.GONE);
        // The note is only as big as its glyph, centred over the video.
        root.addView(note, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        /*  A transparent layer underneath the controls catches every gesture, so
            the seek bar / buttons keep their own touches.  */
        final View touch = new View(this); root.addView(touch, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        /*  Brightness/volume/seek readout — sits on screen, never on a button.  */
        hint = label(15, true); hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(16), dp(8), dp(16), dp(8));
        // A 999 dp radius is far beyond the pill's height, which makes both ends fully round.
        GradientDrawable pill = new GradientDrawable(); pill.setCornerRadius(dp(999)); pill.setColor(0x99000000);
        // Starts invisible; every readout sets alpha to 1 and then fades it out again.
        hint.setBackground(pill); hint.setAlpha(0f);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hp.topMargin = dp(96); root.addView(hint, hp);

        /*  Everything hideable lives in this one group so lock mode simply turns
            it off.  Kept on top, and kept clear of the system bars.  */
        FrameLayout ui = new FrameLayout(this);
        // Pads the group by the system bar insets, so the top and bottom bars sit clear of the
        // bars when they reappear.
        ui.setFitsSystemWindows(true);
        // controls is the handle that showControls, setLocked and the picture-in-picture callback
        // use.
        controls = ui; root.addView(ui, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        /* ── top bar: close · title · speed · loop · lock · pip ── */
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(8), dp(8), dp(8), dp(8));
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x99000000, Color.TRANSPARENT}));

        ImageView close = iconBtn(R.drawable.ic_pl_close, "Close", 48);
        close.setOnClickListener(v -> finish());
        top.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));

        caption = label(15, true); caption.setMaxLines(1); caption.setEllipsize(TextUtils.TruncateAt.END);
        caption.setPadding(dp(8), 0, dp(8), 0);
        // Width 0 with weight 1 gives the title all space left by the fixed 48 dp buttons, ending
        // in an ellipsis when too long.
        top.addView(caption, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        /*  Text button with its own description for screen readers.  */
        speedBtn = label(14, true); speedBtn.setText("1x"); speedBtn.setGravity(Gravity.CENTER);
        speedBtn.setContentDescription("Playback speed"); speedBtn.setOnClickListener(v -> cycleSpeed());
        top.addView(speedBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));

        loopBtn = iconBtn(R.drawable.ic_pl_loop, "Loop", 48);
        loopBtn.setOnClickListener(v -> setLoop(!loop));
        top.addView(loopBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));

        lockBtn = iconBtn(R.drawable.ic_pl_lock, "Lock screen", 48);
        lockBtn.setOnClickListener(v -> setLocked(true));
        top.addView(lockBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));

        // The button exists only on API 26+ when the device reports the feature; enterPip still
        // checks the version itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            ImageView pip = iconBtn(R.drawable.ic_pl_pip, "Picture in picture", 48);
            pip.setOnClickListener(v -> enterPip());
            top.addView(pip, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        ui.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        /* ── centre transport: skip-back · play-pause · skip-forward ── */
        LinearLayout mid = new LinearLayout(this); mid.setOrientation(LinearLayout.HORIZONTAL);
        mid.setGravity(Gravity.CENTER);
        ImageView back = iconBtn(R.drawable.ic_pl_back10, "Back 10 seconds", 56);
        back.setOnClickListener(v -> skip(-10000));
        // Starts as the pause icon; setPlayIcon switches it once playback state is known.
        playBtn = iconBtn(R.drawable.ic_pl_pause, "Pause", 72);
        playBtn.setOnClickListener(v -> toggle());
        ImageView fwd = iconBtn(R.drawable.ic_pl_fwd10, "Forward 10 seconds", 56);
        fwd.setOnClickListener(v -> skip(10000));
        LinearLayout.LayoutParams sides = new LinearLayout.LayoutParams(dp(56), dp(56));
        LinearLayout.LayoutParams heroP = new LinearLayout.LayoutParams(dp(72), dp(72));
        heroP.setMargins(dp(28), 0, dp(28), 0);
        mid.addView(back, sides); mid.addView(playBtn, heroP); mid.addView(fwd, new LinearLayout.LayoutParams(dp(56), dp(56)));
        ui.addView(mid, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        /* ── bottom: time · slider · time, then picture-size · fullscreen · share · next ── */
        LinearLayout bot = new LinearLayout(this); bot.setOrientation(LinearLayout.VERTICAL);
        bot.setPadding(dp(12), dp(24), dp(12), dp(12));
        bot.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x99000000, Color.TRANSPARENT}));

        LinearLayout seekRow = new LinearLayout(this); seekRow.setOrientation(LinearLayout.HORIZONTAL);
        seekRow.setGravity(Gravity.CENTER_VERTICAL);
        timeNow = label(12, false); timeNow.setText("0:00"); timeEnd = label(12, false); timeEnd.setText("0:00");
        // A maximum of 1000 makes progress a per-mille fraction of the duration, the scale shared
        // by progressTick and the listener below.
        seek = new SeekBar(this); seek.setMax(1000);
        /*  Tint the bar and thumb with the accent colour.  */
        seek.setProgressTintList(ColorStateList.valueOf(accent));
        seek.setThumbTintList(ColorStateList.valueOf(accent));
        seek.setContentDescription("Seek");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean user) {
                // During a drag only the time label follows; the real seek waits for the finger to
                // lift. Progress 500 of a 90,000 ms video shows fmt(45,000) = "0:45".
                if (user) { int dur = video.getDuration(); if (dur > 0) timeNow.setText(fmt((int)(dur * (p / 1000f)))); } }
            // Setting dragging stops progressTick from moving the thumb and autoHide from hiding;
            // the pending hide is also cancelled.
            public void onStartTrackingTouch(SeekBar s) { dragging = true; h.removeCallbacks(autoHide); }
            public void onStopTrackingTouch(SeekBar s) { dragging = false;
                // Converts progress back to time: 250 of a 200,000 ms video seeks to 50,000 ms.
                // Then the hide countdown starts again.
                int dur = video.getDuration(); if (dur > 0) video.seekTo((int)(dur * (s.getProgress() / 1000f)));
                scheduleHide(); }
        });
        seekRow.addView(timeNow, new LinearLayout.LayoutParams(dp(48), WRAP_CONTENT));
        seekRow.addView(seek, new LinearLayout.LayoutParams(0, dp(48), 1));
        timeEnd.setGravity(Gravity.END); seekRow.addView(timeEnd, new LinearLayout.LayoutParams(dp(48), WRAP_CONTENT));
        bot.addView(seekRow);

        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);

        /*  Picture size: cycles Fit, Fill and Zoom.  */
        scaleBtn = label(13, true); scaleBtn.setGravity(Gravity.CENTER);
        scaleBtn.setPadding(dp(14), 0, dp(14), 0);
        GradientDrawable sp = new GradientDrawable(); sp.setCornerRadius(dp(999));
        sp.setColor(0x40000000); sp.setStroke(dp(1), 0x66FFFFFF); scaleBtn.setBackground(sp);
        scaleBtn.setOnClickListener(v -> cycleScale());
        actions.addView(scaleBtn, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)));

        fullBtn = iconBtn(R.drawable.ic_pl_fullscreen, "Full screen", 48);
        fullBtn.setOnClickListener(v -> rotate());
        LinearLayout.LayoutParams fpp = new LinearLayout.LayoutParams(dp(48), dp(48));
        fpp.setMarginStart(dp(8)); actions.addView(fullBtn, fpp);

        // Width 0 with weight 1 makes this spacer take the free room, pushing Share and Next to
        // the far end.
        actions.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        ImageView share = iconBtn(R.drawable.ic_pl_share, "Share", 48);
        share.setOnClickListener(v -> share());
        actions.addView(share, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Decided once from the list size at build time; onNewIntent does not rebuild the views.
        if (list.size() > 1) {
            ImageView nxt = iconBtn(R.drawable.ic_pl_next, "Next", 48);
            nxt.setOnClickListener(v -> next(1));
            LinearLayout.LayoutParams npp = new LinearLayout.LayoutParams(dp(48), dp(48));
            npp.setMarginStart(dp(8));
            actions.addView(nxt, npp);
        }
        bot.addView(actions);
        // Both return early while their button is null, so they are called here, once the buttons
        // exist.
        paintScale(); paintFull();
        ui.addView(bot, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        /* ── lock-screen lock: the ONE control left when locked ── */
        unlockBtn = iconBtn(R.drawable.ic_pl_unlock, "Unlock screen", 56);
        unlockBtn.setOnClickListener(v -> setLocked(false));
        unlockBtn.setVisibility(View.GONE);
        FrameLayout.LayoutParams up = new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        up.bottomMargin = dp(40); root.addView(unlockBtn, up);

        /* ── gestures ──
         *
         *  horizontal drag       → seek
         *  left half, vertical   → brightness
         *  right half, vertical  → volume
         *
         *  The axis is decided once per touch and kept until the finger lifts.
         */
        final float[] dragStart = new float[3];           /* [2] holds the starting level or position */
        final int[]   axis = {0};                         /* 0 undecided · 1 bright · 2 vol · 3 seek */
        // Target of a horizontal seek drag in ms; -1 means no seek is pending on finger-up.
        final int[]   dragTo = {-1};
        final GestureDetector det = new GestureDetector(this,
            new GestureDetector.SimpleOnGestureListener() {
                // Returning true keeps the detector receiving the rest of the gesture, and each
                // new touch starts with the axis undecided.
                @Override public boolean onDown(MotionEvent e) { axis[0] = 0; return true; }
                // A confirmed single tap fires only after the double-tap window passes, so a
                // double-tap skip never also toggles the controls.
                @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (locked) { flashUnlock(); return true; }   /* only the unlock control may appear */
                    // Alpha below one half counts as hidden, so a tap shows mostly faded controls
                    // and hides visible ones.
                    showControls(controls.getAlpha() < .5f); return true; }
                @Override public boolean onDoubleTap(MotionEvent e) {
                    if (locked) return true;   /* no accidental seeks when locked */
                    // Side is chosen by the tap position: on a 1080 px wide layer a tap at x 700
                    // is past 540, so it skips forward 10 s.
                    boolean right = e.getX() > touch.getWidth() / 2f; skip(right ? 10000 : -10000); return true; }

                @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // e1 can be null; returning false leaves such events unhandled.
                    if (locked || e1 == null) return false;
                    float dYr = e1.getY() - e2.getY();     /* up = positive        */
                    float dXr = e2.getX() - e1.getX();
                    // The seek axis is claimed once: at least 20 dp sideways and more than 1.4
                    // times the vertical travel. 60 px right with 30 px up passes, since 60 > 42.
                    // The start position is taken only at that moment.
                    if (axis[0] == 0 && Math.abs(dXr) >= dp(20) && Math.abs(dXr) > Math.abs(dYr) * 1.4f && video != null) {
                        axis[0] = 3; dragStart[2] = video.getCurrentPosition(); }
                    if (axis[0] == 3) {
                        int dur = video.getDuration();
                        /* whole screen width = 90 s                               */
                        int target = (int) Math.max(0f, Math.min(dur > 0 ? dur - 250 : Integer.MAX_VALUE,
                                dragStart[2] + Math.round(dXr / touch.getWidth() * 90000f)));
                        dragTo[0] = target;
                        // Whole seconds moved, rounded; the readout shows the sign and absolute
                        // value, such as "+45s" or "−12s".
                        int delta = Math.round((target - dragStart[2]) / 1000f);
                        hint.animate().cancel(); hint.setAlpha(1f);
                        hint.setText((delta >= 0 ? "+" : "−") + Math.abs(delta) + "s   "
                                + fmt(target) + (dur > 0 ? " / " + fmt(dur) : ""));
                        // During the drag only the readout changes; the touch listener below
                        // performs the seek when the finger lifts.
                        return true; }
                    if (axis[0] == 0) {
                        // Vertical needs 16 dp of travel and must beat the sideways travel;
                        // otherwise the axis stays undecided and later scroll events may still
                        // decide it.
                        if (Math.abs(dYr) < dp(16) || Math.abs(e2.getX() - e1.getX()) > Math.abs(dYr)) return false;
                        // The side is taken from where the finger went down, so crossing the
                        // middle mid-drag does not switch from brightness to volume.
                        boolean right = e1.getX() > touch.getWidth() / 2f;
                        axis[0] = right ? 2 : 1;
                        dragStart[2] = right ? volume() : brightness(); }
                    /* 70 % of the height covers the whole range                */
                    float level = dragStart[2] + dYr / (touch.getHeight() * 0.7f);
                    level = Math.max(0f, Math.min(1f, level));
                    if (axis[0] == 1) setBrightness(level); else setVolume(level);
                    return true; } });
        // Feeds every touch to the detector, then commits a horizontal seek when the finger lifts
        // or the touch is cancelled; brightness and volume are applied live and need no commit.
        touch.setOnTouchListener((v, ev) -> {
            boolean handled = det.onTouchEvent(ev);
            int act = ev.getActionMasked();
            if ((act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) && axis[0] == 3) {
                if (dragTo[0] >= 0 && video != null)
                    try { video.seekTo(dragTo[0]); } catch (Exception ignored) {}
                // Reset so the next touch starts clean and a stale target is never sought.
                dragTo[0] = -1; axis[0] = 0;
                hint.animate().alpha(0f).setStartDelay(500).setDuration(250).start();
            }
            return handled; });

        // progressTick starts here and reposts itself; scheduleHide starts the first countdown to
        // hide the controls.
        setContentView(root); immersive(); h.post(progressTick); scheduleHide();
    }

    /* ── controls visibility ────────────────────────────────────────────── */

    private void scheduleHide() { h.removeCallbacks(autoHide); h.postDelayed(autoHide, 3500); }

    /**
     * Cancels any running fade first so quick toggles do not fight. Showing makes the group
     * visible before fading in and restarts the hide timer; hiding makes it INVISIBLE only if
     * alpha really reached 0, so invisible controls stop taking touches.
     */
    private void showControls(boolean show) {
        controls.animate().cancel();
        if (show) { controls.setVisibility(View.VISIBLE); controls.animate().alpha(1f).setDuration(180).start(); scheduleHide(); }
        else controls.animate().alpha(0f).setDuration(180)
                .withEndAction(() -> { if (controls.getAlpha() == 0f) controls.setVisibility(View.INVISIBLE); }).start();
    }

    /*  Lock mode: hide everything, leave one button that stays a while.  */
    private void setLocked(boolean lock) {
        // Locking hides the controls and shows the unlock button; unlocking calls
        // showControls(true), which also restarts the hide timer.
        locked = lock; showControls(!lock); unlockBtn.setVisibility(lock ? View.VISIBLE : View.GONE);
        // The unlock button starts fully visible and fades after 2 s; the fade lowers only alpha,
        // so it stays VISIBLE and tappable.
        if (lock) { unlockBtn.setAlpha(1f); h.postDelayed(fadeUnlock, 2000); }
        showHint(lock ? "Screen locked" : "Unlocked");
    }
    /**
     * Restores the unlock button and restarts its 2 s countdown; removing the pending fade first
     * stops an older timer from cutting the new one short.
     */
    private void flashUnlock() { unlockBtn.animate().cancel(); unlockBtn.setAlpha(1f);
        h.removeCallbacks(fadeUnlock); h.postDelayed(fadeUnlock, 2000); }

    /**
     * Holds the text 700 ms and then fades over 250 ms; the cancel stops an earlier fade from
     * hiding the new text early.
     */
    private void showHint(String text) {
        hint.setText(text); hint.animate().cancel(); hint.setAlpha(1f);
        hint.animate().alpha(0f).setStartDelay(700).setDuration(250).start();
    }

    /* ── transport ──────────────────────────────────────────────────────── */

    private void skip(int ms) {
        // The upper bound stays 250 ms short of the end: at 55,000 ms of a 60,000 ms video,
        // +10,000 lands at min(59,750, 65,000) = 59,750. The hint always reads ±10s, matching the
        // only callers.
        try { int dur = video.getDuration(); if (dur > 0) dur -= 250; else dur = Integer.MAX_VALUE;
            int to = Math.max(0, Math.min(dur, video.getCurrentPosition() + ms));
            video.seekTo(to); showHint(ms > 0 ? "+10s" : "−10s"); } catch (Exception ignored) {}
    }

    private void cycleSpeed() {
        // Wraps around: from index 5 (2x) the next step is 0 (0.5x).
        speedIx = (speedIx + 1) % SPEEDS.length; applySpeed();
        showHint(speedText() + " speed"); scheduleHide();
    }
    private String speedText() { float f = SPEEDS[speedIx];
        // Whole speeds drop the decimal: 1f gives "1x" and 2f "2x", while 1.25f gives "1.25x".
        return (f == (int) f ? String.valueOf((int) f) : String.valueOf(f)) + "x"; }
    private void applySpeed() {
        speedBtn.setText(speedText());
        /*  Accent-coloured when off-normal, so the button explains itself at a
            glance.  */
        speedBtn.setTextColor(speedIx == 2 ? Color.WHITE : accent);
        // Only the captured player is changed; before the first prepare the prepared listener
        // calls this method itself.
        if (player != null) {
            try { boolean playing = player.isPlaying();
                PlaybackParams pp = player.getPlaybackParams(); pp.setSpeed(SPEEDS[speedIx]);
                player.setPlaybackParams(pp);
                /* setPlaybackParams() can start playback — keep a paused player paused */
                if (!playing) player.pause(); }
            catch (Exception ignored) {} }
    }

    /**
     * Stores the flag for later prepares and applies it to the current player; the button is
     * tinted with the accent while on.
     */
    private void setLoop(boolean on) { loop = on; loopBtn.setColorFilter(on ? accent : Color.WHITE);
        try { if (player != null) player.setLooping(on); } catch (Exception ignored) {}
        showHint(on ? "Loop on" : "Loop off"); }

    private void rotate() {
        /*  Turn to the other orientation, still following the sensor within it.  */
        boolean land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setRequestedOrientation(land ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                                     : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        immersive(); scheduleHide();
    }

    /* ── picture size ───────────────────────────────────────────────────
     *
     *  0 FIT  — whole frame on screen, black bars on the open sides (default)
     *  1 FILL — stretch to the screen, no bars, mild distortion
     *  2 ZOOM — fill the screen by cropping, no distortion
     */
    private static final int SCALE_FIT = 0, SCALE_FILL = 1, SCALE_ZOOM = 2;
    /**
     * SCALE_NAMES and SCALE_HINTS are indexed by the mode constants, so their order must match 0
     * Fit, 1 Fill, 2 Zoom.
     */
    private static final String[] SCALE_NAMES = { "Fit", "Fill", "Zoom" };
    private static final String[] SCALE_HINTS = { "Fit to screen", "Stretch to fill", "Zoom to fill" };
    private TextView scaleBtn;
    /**
     * Set from preferences in onCreate, clamped, before build reads it.
     */
    private int scaleMode = SCALE_FIT;

    /** Steps to the next picture size, remembers it and re-measures the video. */
    private void cycleScale() {
        // Wraps from Zoom (2) back to Fit (0).
        scaleMode = (scaleMode + 1) % SCALE_NAMES.length;
        // Saved under the same "player_scale" key that onCreate reads, so the choice survives
        // restarts.
        getSharedPreferences(Notify.PREFS, MODE_PRIVATE).edit().putInt("player_scale", scaleMode).apply();
        paintScale();
        // requestLayout makes ScaledVideo.onMeasure run again with the new mode.
        if (video != null) video.requestLayout();
        showHint(SCALE_HINTS[scaleMode]); scheduleHide();
    }
    private void paintScale() {
        if (scaleBtn == null) return;   /* called before the views exist */
        scaleBtn.setText(SCALE_NAMES[scaleMode]);
        scaleBtn.setContentDescription("Picture size: " + SCALE_HINTS[scaleMode]);
        /*  Accent-coloured whenever the picture is NOT at its default, so a
            changed view is never invisible on a black screen.  */
        scaleBtn.setTextColor(scaleMode == SCALE_FIT ? Color.WHITE : accent);
    }

    /** A VideoView that measures itself from the video's own size, scaled to the
        available space according to the picture-size mode. */
    private final class ScaledVideo extends VideoView {
        /**
         * The video's pixel size from the prepared player; 0 until known, in which case onMeasure
         * leaves sizing to VideoView.
         */
        int vw, vh;
        ScaledVideo(Context c) { super(c); }
        void setVideoSize(int w, int hh) {
            // An unchanged size returns early, so preparing another item of the same size causes
            // no extra layout pass.
            if (w == vw && hh == vh) return;
            vw = w; vh = hh; requestLayout(); }

        /**
         * Treats the offered space as the screen. A 1920x1080 video in 1080x2400 gives sx 0.5625
         * and sy 2.222; Fit takes the smaller, 1080x608, and Zoom the larger, 4267x2400, cropped
         * by the centred placement.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            int screenW = View.MeasureSpec.getSize(wSpec), screenH = View.MeasureSpec.getSize(hSpec);
            if (vw <= 0 || vh <= 0 || screenW <= 0 || screenH <= 0) {
                super.onMeasure(wSpec, hSpec); return; }
            // Fill takes exactly the offered space and ignores the video's shape.
            if (scaleMode == SCALE_FILL) { setMeasuredDimension(screenW, screenH); return; }
            float sx = (float) screenW / vw, sy = (float) screenH / vh;
            float s = (scaleMode == SCALE_ZOOM) ? Math.max(sx, sy) : Math.min(sx, sy);
            // Each side is at least 1 px, so a tiny scale never yields a zero size.
            setMeasuredDimension(Math.max(1, Math.round(vw * s)), Math.max(1, Math.round(vh * s))); }
    }
    /**
     * The icon offers leaving full screen when already in landscape; called from build and again
     * on every configuration change.
     */
    private void paintFull() { if (fullBtn == null) return;
        boolean land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        fullBtn.setImageResource(land ? R.drawable.ic_pl_fullscreen_exit : R.drawable.ic_pl_fullscreen);
        fullBtn.setContentDescription(land ? "Exit full screen" : "Full screen"); }

    /*  Rotation is handled in place: refresh the full-screen button, re-measure
        the video and restore immersive mode.  */
    @Override public void onConfigurationChanged(Configuration c) {
        // While in picture-in-picture the bars are left alone; immersive mode is restored only in
        // the full window.
        super.onConfigurationChanged(c); paintFull();
        if (video != null) video.requestLayout(); if (!inPip) immersive(); }

    /* ── full screen / immersive ────────────────────────────────────────── */

    private void immersive() {
        /*  Hide the status and navigation bars; a swipe brings them back briefly.  */
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
    /**
     * Focus returns after the share chooser, dialogs or a swipe on the bars, so the hidden-bar
     * flags are applied again.
     */
    @Override public void onWindowFocusChanged(boolean hf) { super.onWindowFocusChanged(hf); if (hf) immersive(); }

    /* ── volume + brightness, by drag ───────────────────────────────────── */

    private float brightness() { float v = getWindow().getAttributes().screenBrightness;
        if (v < 0) { try { v = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f; }
            catch (Exception e) { v = 0.5f; } }
        return v; }
    private void setBrightness(float v) { WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Floor of 0.02 keeps the screen from going fully dark; the readout still shows the
        // unclamped level, so 0 shows "Brightness 0%".
        lp.screenBrightness = Math.max(0.02f, v); getWindow().setAttributes(lp);
        hint.animate().cancel(); hint.setAlpha(1f);
        hint.setText("Brightness " + Math.round(v * 100) + "%");
        hint.animate().alpha(0f).setStartDelay(600).setDuration(250).start(); }

    private float volume() { int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume as a fraction of the music stream maximum: 7 of 15 gives about 0.467. A maximum
        // of 0 returns 0 instead of dividing by zero.
        return max <= 0 ? 0f : (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max; }
    private void setVolume(float v) { int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Rounded to a stream step: 0.5 of 15 is 7.5, which rounds to 8. Flags 0 show no system
        // volume panel; a failure is ignored and the readout still updates.
        try { audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * v), 0); } catch (Exception ignored) {}
        hint.animate().cancel(); hint.setAlpha(1f);
        hint.setText("Volume " + Math.round(v * 100) + "%");
        hint.animate().alpha(0f).setStartDelay(600).setDuration(250).start(); }

    private static String fmt(int ms) {
        // Whole seconds, never negative: 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05";
        // Locale.US keeps ASCII digits.
        int s = Math.max(0, ms / 1000); int hh = s / 3600, mm = s / 60 % 60, ss = s % 60;
        return hh > 0 ? String.format(Locale.US, "%d:%02d:%02d", hh, mm, ss)
                      : String.format(Locale.US, "%d:%02d", mm, ss);
    }

    /* ── playback of the current item ───────────────────────────────────── */

    private void load(int i) {
        // Indices outside the list are ignored, so the current item stays.
        if (i < 0 || i >= list.size()) return;
        index = i; Item it = list.get(i);
        boolean audio = it.mime != null && it.mime.startsWith("audio");
        /*  The VideoView is still underneath and will just have nothing to show.  */
        note.setVisibility(audio ? View.VISIBLE : View.GONE);
        // Shows the title plus a counter for lists longer than one, such as "Clip  ·  2/5"; a null
        // title leaves the caption empty, counter included.
        caption.setText(it.title != null ? it.title + (list.size() > 1 ? "  ·  " + (i + 1) + "/" + list.size() : "") : "");
        seek.setProgress(0);

        // Listeners are set again on every load, replacing the previous item's. The pending
        // resumeAt is applied once and cleared; start() waits for wasPlaying, so a player saved or
        // left paused stays paused; applySpeed runs after start() because it pauses any player it
        // finds not playing.
        video.setOnPreparedListener(mp -> {
            try { player = mp;
                if (video instanceof ScaledVideo)
                    ((ScaledVideo) video).setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                mp.setLooping(loop);
                if (resumeAt > 0) { video.seekTo(resumeAt); resumeAt = 0; }
                if (wasPlaying) video.start();
                applySpeed(); setPlayIcon(); updatePip();
            } catch (Exception ignored) {} });
        // Completion moves to the next item; on the last one playback stops with the controls
        // shown and the play icon updated.
        video.setOnCompletionListener(mp -> { if (index < list.size() - 1) next(1); else { setPlayIcon(); showControls(true); } });
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own; the list skips ahead or the player closes.
        video.setOnErrorListener((mp, what, extra) -> { Toast.makeText(this, "Can't play this file", Toast.LENGTH_SHORT).show();
            if (index < list.size() - 1) next(1); else finish(); return true; });
        try {
            // A leading "/" means a file path; anything else is parsed as a URI.
            if (it.uri.startsWith("/")) video.setVideoPath(it.uri); else video.setVideoURI(Uri.parse(it.uri));
        } catch (Exception e) { Toast.makeText(this, "Can't play this file", Toast.LENGTH_SHORT).show();
            if (index < list.size() - 1) next(1); else finish(); }
    }

    private void next(int d) {
        int n = index + d;
        // Past the end a toast appears and the current item keeps playing.
        if (n >= list.size()) { Toast.makeText(this, "That's the last file", Toast.LENGTH_SHORT).show(); return; }
        // resumeAt is cleared so the next item starts from its beginning.
        resumeAt = 0; wasPlaying = true; load(n);
    }

    private void setPlayIcon() {
        boolean playing = video != null && video.isPlaying();
        // The icon shows the action available: pause while playing, play otherwise.
        playBtn.setImageResource(playing ? R.drawable.ic_pl_pause : R.drawable.ic_pl_play);
        playBtn.setContentDescription(playing ? "Pause" : "Play");
    }
    private void toggle() {
        try { if (video.isPlaying()) video.pause(); else video.start();
            // The auto-hide runs only while playing, so pausing keeps the controls on screen;
            // updatePip then refreshes the picture-in-picture play/pause button.
            setPlayIcon(); if (video.isPlaying()) scheduleHide(); else { h.removeCallbacks(autoHide); }
            updatePip(); } catch (Exception ignored) {}
    }

    /**
     * Three cases: an absolute path is shared as a FileProvider content URI under this package's
     * ".fileprovider" authority, an address starting with "http" is shared as plain text, and
     * anything else is shared as its parsed URI.
     */
    private void share() {
        Item it = list.get(index);
        try {
            Uri u;
            if (it.uri.startsWith("/")) {
                File f = new File(it.uri);
                u = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            } else if (it.uri.startsWith("http")) {
                Intent s = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, it.uri);
                startActivity(Intent.createChooser(s, "Share"));
                return;
            } else u = Uri.parse(it.uri);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(it.mime != null ? it.mime : "video/mp4");
            send.putExtra(Intent.EXTRA_STREAM, u);
            // Lets the receiving app read the content URI it is handed.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "Share"));
        } catch (Exception e) { Toast.makeText(this, "Couldn't share this file", Toast.LENGTH_SHORT).show(); }
    }

    /* ── taking a track back from the audio service ─────────────────────
     *
     *  If the audio service is running, stop it; when it was playing the item
     *  shown here, carry on from the same position.
     */
    private void takeFromService() {
        AudioService s = AudioService.instance;
        if (s == null) return;
        // The service is stopped in every case; its position is adopted only below, when its uri
        // equals the current item's.
        String uri = s.currentUri(); int pos = s.stopAndGetPosition();
        // A match replaces resumeAt, overriding any position restored from saved state.
        if (uri != null && !list.isEmpty() && uri.equals(list.get(index).uri))
            resumeAt = pos;   /* continue the same item from there */
    }

    /*  Leaving the screen hands an audio track to the service so it keeps
     *  playing, then playback resumes here on the way back.  */
    private boolean isAudio() {
        if (list.isEmpty()) return false;
        Item it = list.get(index);
        // Same mime test load uses to show the note.
        return it.mime != null && it.mime.startsWith("audio");
    }

    private boolean handToService() {
        // Only audio items are handed over; video simply pauses in onPause.
        if (!isAudio() || video == null) return false;
        try {
            Item it = list.get(index);
            int pos = video.getCurrentPosition();
            if (!AudioService.start(this, it.uri, it.title, it.mime, pos, SPEEDS[speedIx], loop))
                return false;   /* the service could not take it — pause normally */
            // resumeAt keeps the hand-off point, and onResume later replaces it with the service's
            // own position when the uri matches.
            video.pause(); resumeAt = pos;   /* hand-off keeps going, so do NOT mark as paused */
            return true;
        } catch (Exception e) { return false; }
    }

    /* ── picture in picture ─────────────────────────────────────────────── */

    private PendingIntent pipIntent(String action, int req) {
        // Request codes 1 and 2 keep the two intents distinct; intents that differ only in extras
        // would otherwise match, and FLAG_UPDATE_CURRENT would overwrite the first action's extra.
        return PendingIntent.getBroadcast(this, req,
            new Intent(ACTION_PIP).setPackage(getPackageName()).putExtra("a", action),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Built fresh from the current play state, so the play/pause action and auto-enter always
     * match what the video is doing.
     */
    private PictureInPictureParams pipParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        boolean playing = video != null && video.isPlaying();
        ArrayList<RemoteAction> acts = new ArrayList<>();
        acts.add(new RemoteAction(Icon.createWithResource(this,
            playing ? R.drawable.ic_pl_pause : R.drawable.ic_pl_play),
            playing ? "Pause" : "Play", playing ? "Pause" : "Play", pipIntent("toggle", 1)));
        acts.add(new RemoteAction(Icon.createWithResource(this, R.drawable.ic_pl_close),
            "Close", "Close", pipIntent("close", 2)));

        /*  The window takes the video view's shape, clamped between 0.42:1 and
            2.39:1.  */
        int w = 9, h = 16;
        // The view's size sets the shape, with 9:16 as the fallback while it has none. A 1080x608
        // view gives 1.78 and is kept; anything above 2.39 becomes 239:100 and anything below 0.42
        // becomes 42:100.
        try { if (video.getWidth() > 0 && video.getHeight() > 0) { w = video.getWidth(); h = video.getHeight(); } }
        catch (Exception ignored) {}
        float ar = (float) w / h;
        if (ar < 0.42f) { w = 42; h = 100; } else if (ar > 2.39f) { w = 239; h = 100; }
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(w, h))
            .setActions(acts);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            /*  Audio (and anything paused) must NOT slide itself into a tiny
             *  window.  Seamless resize lets the window follow the picture.  */
            b.setAutoEnterEnabled(playing && !isAudio()).setSeamlessResizeEnabled(true);
        }
        return b.build();
    }

    /**
     * Pushes fresh params after each prepare and toggle, so the window's buttons and auto-enter
     * follow the play state.
     */
    private void updatePip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try { setPictureInPictureParams(pipParams()); } catch (Exception ignored) {}
    }

    private void enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // A refusal from the system shows a toast instead of crashing.
        try { enterPictureInPictureMode(pipParams()); }
        catch (Exception e) { Toast.makeText(this,
                "Picture-in-picture is turned off for Vidknox in Android settings", Toast.LENGTH_LONG).show(); }
    }

    /*  Android 12+ enters picture-in-picture by itself (auto-enter); older
        versions do it here.  */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Only a playing video enters picture-in-picture; audio is handed to the service in
        // onPause instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            && video != null && video.isPlaying() && !isAudio()) enterPip();
    }

    @Override public void onPictureInPictureModeChanged(boolean on, Configuration c) {
        super.onPictureInPictureModeChanged(on, c);
        // inPip is read by onConfigurationChanged and onStop. In the small window the controls are
        // removed outright rather than faded.
        inPip = on; controls.setVisibility(on ? View.GONE : View.VISIBLE);
        controls.setAlpha(on ? 0f : 1f);   /* a stale fade frame must not linger */
        if (!on) scheduleHide();
    }

    /* ── survive rotation, backgrounding, low memory ────────────────────── */

    @Override protected void onPause() {
        // Order matters: picture-in-picture keeps playing, a playing audio track goes to the
        // service, and only otherwise is the position recorded and the video paused.
        super.onPause();
        if (isInPictureInPictureMode()) return;   /* the window is on screen — keep going */
        boolean playing = false;
        try { playing = video != null && video.isPlaying(); } catch (Exception ignored) {}
        // Hand-off happens only when leaving for real: not while finishing, not during a rotation,
        // and not twice in a row.
        if (!handedOff && playing && isAudio() && !isFinishing() && !isChangingConfigurations()
            && handToService()) { handedOff = true; return; }
        if (video != null && !handedOff) {
            // Skipped after a hand-off, where the view is already paused; reading isPlaying()
            // again would record wasPlaying as false.
            wasPlaying = video.isPlaying(); resumeAt = video.getCurrentPosition(); video.pause();
        }
    }
    @Override protected void onStop() {                              /* closing the PiP window ends the player */
        super.onStop();
        if (inPip) finish();
    }

    /**
     * Takes back a service track first, which may change resumeAt; restores the play flag after a
     * hand-off; then seeks and restarts if needed. A resumeAt of 0 skips the seek and the restart.
     */
    @Override protected void onResume() {
        super.onResume();
        /*  Take back a track the audio service is still playing.  */
        if (AudioService.instance != null) takeFromService();
        if (handedOff) { wasPlaying = true; handedOff = false; }   /* it was STILL PLAYING — do not pause it */
        if (video != null && resumeAt > 0) {
            try { video.seekTo(resumeAt);
                if (wasPlaying) video.start();
                // Cleared so a later resume does not seek again, and the icon matches the restored
                // state.
                resumeAt = 0; setPlayIcon(); } catch (Exception ignored) {}
        }
        immersive();
    }

    @Override protected void onDestroy() {
        // Stops progressTick and any pending hide or fade, so nothing runs against a destroyed
        // activity.
        h.removeCallbacksAndMessages(null);
        // pipReceiver is still null when onCreate finished early, and any failure to unregister is
        // ignored.
        try { if (pipReceiver != null) unregisterReceiver(pipReceiver); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
