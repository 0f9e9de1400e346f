/*
 * Plays one audio track at a time in a foreground service. start() packs the track into intent
 * extras, and onStartCommand enters the foreground and builds a fresh MediaPlayer that prepares
 * asynchronously and plays once it is ready. play() and pause() are shared by the MediaSession
 * callbacks, the notification's toggle intent and audio focus loss, and each one republishes the
 * session state and rebuilds the notification. stopAll() is the single teardown path for
 * completion, errors, Close and failed starts: it releases the player, drops focus and the
 * foreground, and clears the static instance. The session lives from onCreate to onDestroy.
 */
package com.valrarix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

/**
 * Background audio: a foreground service that owns the MediaPlayer,
 * so playback continues when the user leaves the app or locks the
 * screen. Exposes a MediaSession so the notification / lock screen shows
 * transport controls and the current title, and lets callers read the
 * live position. One track at a time (start() replaces).
 */
public class AudioService extends Service {
    /**
     * Notification channel id; build() creates the channel on API 26+ only when it does not exist
     * yet.
     */
    private static final String CH = "vk_playback";
    /**
     * Every startForeground call reuses this id, so each rebuild replaces the same notification
     * instead of adding one.
     */
    private static final int ID = 4300;

    /**
     * Set in onCreate and cleared only while it still points at this object, so one service's
     * teardown never nulls a later instance.
     */
    static AudioService instance = null;

    /**
     * Null when idle; replaced on every start command and released by stopAll.
     */
    private MediaPlayer mp;
    private MediaSession session;
    private AudioManager am;
    /**
     * Built on the first focus request and then reused, so stopAll abandons the same request
     * object that was granted.
     */
    private AudioFocusRequest focus;
    private String uri;   // content uri or file path
    private String title;
    private String mime;

    /**
     * Returns false for a null or empty uri without starting anything; otherwise true when the
     * start call did not throw. True does not mean playback began, because preparation and focus
     * come later and can still end in stopAll. On API 26+ onStartCommand calls startForeground on
     * every path, which a foreground-service start requires.
     */
    static boolean start(Context ctx, String uri, String title, String mime, int pos, float speed, boolean loop) {
        if (uri == null || uri.isEmpty()) return false;
        Intent it = new Intent(ctx, AudioService.class)
                .putExtra("uri", uri).putExtra("title", title).putExtra("mime", mime)
                .putExtra("pos", pos).putExtra("speed", speed).putExtra("loop", loop);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(it);
            else ctx.startService(it);
            return true;
        } catch (Exception e) { return false; }
    }

    /** URI of the last started track. */
    String currentUri() { return uri; }

    /** Stops playback and returns the live position in ms (0 if idle). */
    int stopAndGetPosition() {
        // The position is read before stopAll releases the player; afterwards mp is null and the
        // result stays 0.
        int pos = 0;
        try { if (mp != null) pos = mp.getCurrentPosition(); } catch (Exception ignored) {}
        stopAll();
        return pos;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            // If the session cannot be created, no callback is set and onStartCommand treats the
            // null session as a bad start and stops.
            session = new MediaSession(this, "Vidknox");
        } catch (Exception e) { session = null; return; }
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { play(); }
            @Override public void onPause() { pause(); }
            @Override public void onStop() { stopAll(); }
            // The session gives milliseconds as a long, narrowed to int for MediaPlayer; state()
            // then republishes so the lock screen shows the new position.
            @Override public void onSeekTo(long p) {
                try { if (mp != null) mp.seekTo((int) p); } catch (Exception ignored) {}
                state();
            }
        });
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        // A null intent has no action and falls through to the bad-start branch below.
        String act = i == null ? null : i.getAction();
        // Notification buttons / delete intent.
        if ("toggle".equals(act)) {
            // A toggle with no player, for example from a notification left after completion,
            // tears down instead of keeping an empty foreground service.
            if (mp == null) { stopAll(); return START_NOT_STICKY; }
            try {
                if (mp.isPlaying()) pause(); else play();
            } catch (Exception e) { stopAll(); }
            return START_NOT_STICKY;
        }
        // Reached from both the Close button and the delete intent fired when the user swipes the
        // paused notification away.
        if ("close".equals(act)) { stopAll(); return START_NOT_STICKY; }

        // Start / replace playback.
        if (i == null
                || (i.getStringExtra("uri") == null) || session == null) {
            // Bad intent or no session: enter the foreground briefly so the
            // start contract is met, then stop.
            title = "Vidknox";
            goForeground(false);
            stopAll();
            return START_NOT_STICKY;
        }
        String newUri = i.getStringExtra("uri");
        this.uri = newUri;
        mime = i.getStringExtra("mime");
        String newTitle = i.getStringExtra("title");
        // A missing or empty title falls back to the fixed app label, so the notification and
        // metadata always have text.
        this.title = (newTitle == null || newTitle.isEmpty()) ? "Vidknox" : newTitle;
        // Position is in ms and speed defaults to 1; the prepared listener captures these finals.
        final int pos = i.getIntExtra("pos", 0);
        final float speed = i.getFloatExtra("speed", 1f);
        final boolean loop = i.getBooleanExtra("loop", false);
        // Enter the foreground before preparing the player.
        if (!goForeground(true)) { stopAll(); return START_NOT_STICKY; }
        try {
            // Replacing a track releases the old player before creating the new one, so two tracks
            // never play together.
            if (mp != null) { mp.release(); mp = null; }
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // Paths starting with "/" use the file-path overload; anything else is parsed as a Uri
            // and resolved with this service as the Context.
            if (newUri.startsWith("/")) mp.setDataSource(newUri);
            else mp.setDataSource(this, Uri.parse(newUri));
            mp.setLooping(loop);
            // Runs once preparation finishes: it seeks to the resume position, applies the speed
            // and then calls play(), which still has to win audio focus.
            mp.setOnPreparedListener(player -> {
                if (pos > 0) player.seekTo(pos);
                // Speed is only changed when it differs from 1; if that fails, playback continues
                // at normal speed.
                if (speed != 1f) {
                    try {
                        PlaybackParams pp = player.getPlaybackParams();
                        pp.setSpeed(speed);
                        player.setPlaybackParams(pp);
                    } catch (Exception ignored) {}
                }
                play();
            });
            // Finishing the track ends the whole service and removes its notification.
            mp.setOnCompletionListener(player -> stopAll());
            // Returning true marks the error as handled, so MediaPlayer does not also report
            // completion.
            mp.setOnErrorListener((player, what, extra) -> { stopAll(); return true; });
            // Returns at once; the notification posted above already shows the playing state while
            // preparation runs.
            mp.prepareAsync();
        } catch (Exception e) { stopAll(); }
        // START_NOT_STICKY: the system does not recreate the service with a null intent after the
        // process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Below API 26, or with no AudioManager, this returns true without a request, so play()
     * proceeds without focus.
     */
    private boolean requestFocus() {
        if (am == null) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focus == null) {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA).build())
                        .setOnAudioFocusChangeListener(c -> {
                            // Both permanent and transient loss pause playback; nothing resumes it
                            // on regain, so the user has to press play again.
                            if (c == AudioManager.AUDIOFOCUS_LOSS
                                    || c == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pause();
                        }).build();
            }
            // A delayed grant counts as refused here, and play() then does nothing.
            return am.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return true;
    }

    private void play() {
        if (mp == null) return;
        if (!requestFocus()) return;
        // A start failure, for example in an error state, tears the service down rather than
        // leaving a silent notification.
        try { mp.start(); } catch (Exception e) { stopAll(); return; }
        state();
        // Rebuilds the notification as ongoing with a Pause action.
        goForeground(true);
    }

    private void pause() {
        try { if (mp != null && mp.isPlaying()) mp.pause(); } catch (Exception ignored) {}
        state();
        // Stays in the foreground, but the notification becomes non-ongoing with a Play action, so
        // it can be swiped away, which sends close.
        goForeground(false);
    }

    private void state() {
        if (session == null) return;
        // With no player, or if the player throws, this publishes paused at position 0.
        boolean playing = false; long pos = 0;
        try {
            if (mp != null) { playing = mp.isPlaying(); pos = mp.getCurrentPosition(); }
        } catch (Exception ignored) {}
        // A speed of 1 while playing lets the session advance the position between updates; 0
        // freezes it while paused.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO
                        | PlaybackState.ACTION_STOP)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        pos, playing ? 1f : 0f).build());
        MediaMetadata.Builder md = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Vidknox");
        // Duration in ms from the player; skipped when the call throws.
        try { if (mp != null) md.putLong(MediaMetadata.METADATA_KEY_DURATION, mp.getDuration()); }
        catch (Exception ignored) {}
        try { session.setMetadata(md.build()); } catch (Exception ignored) {}
    }

    /**
     * Builds a start intent back to this service for a notification action; onStartCommand
     * switches on the action string. The request code keeps each PendingIntent distinct, and
     * FLAG_IMMUTABLE satisfies the mutability flag newer platforms require.
     */
    private PendingIntent self(String act, int code) {
        return PendingIntent.getService(this, code,
                new Intent(this, AudioService.class).setAction(act),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification build(boolean playing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The channel is only created when missing, at low importance and with no sound, so
            // user changes to it are kept.
            if (nm != null && nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(CH, "Background audio",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Play / pause controls while audio plays in the background");
                ch.setSound(null, null);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        // Tapping the notification opens the player with the current uri, title and mime; an
        // unknown mime is sent as audio/mpeg.
        Intent open = new Intent(this, PlayerActivity.class)
                .putExtra("fromAudio", true).putExtra("path", uri).putExtra("title", title)
                .putExtra("mime", mime == null ? "audio/mpeg" : mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent content = PendingIntent.getActivity(this, 4301, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel-aware constructor exists only from API 26.
        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CH)
                : new Notification.Builder(this);
        nb.setSmallIcon(R.drawable.ic_stat_valrarix)
                .setColor(Theme.accentOf(this))
                .setContentTitle(title)
                .setContentText(playing ? "Playing in Vidknox" : "Paused")
                .setContentIntent(content)
                .setDeleteIntent(self("close", 4304))
                .setOngoing(playing)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this,
                                playing ? R.drawable.ic_pl_pause : R.drawable.ic_pl_play),
                        playing ? "Pause" : "Play", self("toggle", 4302)).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_pl_close),
                        "Close", self("close", 4303)).build())
                .setCategory(Notification.CATEGORY_TRANSPORT);
        // MediaStyle ties the notification to the session; the compact view shows action 0
        // (play/pause) and action 1 (close).
        if (session != null) {
            nb.setStyle(new Notification.MediaStyle()
                    .setMediaSession(session.getSessionToken())
                    .setShowActionsInCompactView(0, 1));
        }
        return nb.build();
    }

    /** Enters (or stays in) the foreground and refreshes the notification.
     *  Returns false when that failed; the service has then already been
     *  asked to stop itself. */
    private boolean goForeground(boolean playing) {
        try {
            Notification n = build(playing);
            // From API 29 the media-playback type is passed with startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(ID, n);
            }
            return true;
        } catch (Exception e) {
            // Foreground start refused: stop instead of running unprotected.
            stopSelf();
            return false;
        }
    }

    /**
     * Every step is guarded and works with null fields, so it can run several times, for example
     * from a listener and then from Close.
     */
    private void stopAll() {
        try { if (mp != null) { mp.stop(); mp.release(); } } catch (Exception ignored) {}
        mp = null;
        // Focus is only ever requested on API 26+, so it is only abandoned there.
        try { if (am != null && focus != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) am.abandonAudioFocusRequest(focus); }
        catch (Exception ignored) {}
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
        // stopSelf leads to onDestroy, which releases the session.
        stopSelf();
        if (instance == this) instance = null;
    }

    @Override public void onDestroy() {
        // Releases a player that stopAll never reached, for example when the system destroys the
        // service directly.
        try { if (mp != null) mp.release(); } catch (Exception ignored) {}
        mp = null;
        try { if (session != null) session.release(); } catch (Exception ignored) {}
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Start-only service; binding returns null.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
