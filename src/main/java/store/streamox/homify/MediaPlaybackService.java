/*
 * Keeps a media notification and a MediaSession in step with playback state delivered by
 * ACTION_UPDATE intents. It forwards notification buttons, media-session callbacks and audio-focus
 * changes to MainActivity.dispatchMediaCommand. The cur* fields hold the last known track state
 * across intents, and both buildNotification and updateSessionState read them. Cover art is
 * downloaded on a background thread and applied on the main thread only if its URL is still
 * current. The service stays in the foreground while playing. When paused it drops foreground
 * status but leaves the notification posted.
 */
package store.streamox.homify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Not bound (onBind returns null); every interaction arrives as a start intent, a session callback
 * or an audio-focus callback.
 */
public class MediaPlaybackService extends Service {
    /**
     * Actions handled by onStartCommand; PLAY_PAUSE, NEXT and PREV come from the notification
     * buttons built in actionIntent.
     */
    public static final String ACTION_UPDATE = "store.streamox.homify.ACTION_UPDATE";
    public static final String ACTION_PLAY_PAUSE = "store.streamox.homify.ACTION_PLAY_PAUSE";
    public static final String ACTION_NEXT = "store.streamox.homify.ACTION_NEXT";
    public static final String ACTION_PREV = "store.streamox.homify.ACTION_PREV";
    public static final String ACTION_STOP = "store.streamox.homify.ACTION_STOP";

    /**
     * Extras read only for ACTION_UPDATE; a missing "playing" extra reads as false, and missing
     * duration or position read as 0.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTIST = "artist";
    public static final String EXTRA_ART_URL = "artUrl";
    public static final String EXTRA_PLAYING = "playing";
    public static final String EXTRA_DURATION = "durationMs";
    public static final String EXTRA_POSITION = "positionMs";

    private static final String CHANNEL_ID = "homify_playback";
    /**
     * The same id is used for startForeground and notify, so both replace one notification rather
     * than posting two.
     */
    private static final int NOTIF_ID = 101;

    /**
     * Static so callers can query state through isServiceRunning and isCurrentlyPlaying without an
     * instance; volatile because the artwork callback and outside callers read them.
     */
    private static volatile boolean sRunning = false;
    private static volatile boolean sPlaying = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NotificationManager notifManager;
    private MediaSession mediaSession;
    private AudioManager audioManager;
    private PowerManager.WakeLock wakeLock;

    // Current track state, kept across actions so the notification can be rebuilt
    // even when an intent carries no extras.
    private String curTitle = "Homify";
    private String curArtist = "Music";
    private String curArtUrl = "";
    /**
     * URL whose download was last started, not necessarily finished; fetchArtworkAsyncIfNeeded
     * compares against it to avoid fetching the same URL twice.
     */
    private String loadedArtUrl = "";
    /**
     * Downscaled 192x192 bitmap, shared by the notification large icon and the session album art.
     */
    private Bitmap cachedArt = null;
    /**
     * A duration of 0 means unknown and is left out of the session metadata.
     */
    private long curDurationMs = 0;
    private long curPositionMs = 0;

    // Auto-resume on audio-focus regain only if WE paused it.
    private boolean pausedByAudioFocus = false;

    public static boolean isCurrentlyPlaying() { return sPlaying; }
    public static boolean isServiceRunning() { return sRunning; }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = true;

        notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // Not reference counted, so repeated acquires from successive playing updates are
            // undone by a single release.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "homify:playback");
            wakeLock.setReferenceCounted(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notifManager != null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Homify Playback", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notifManager.createNotificationChannel(ch);
        }

        // Media-button and transport events go to MainActivity; -1 is passed where no position
        // applies, and seek passes the requested position in milliseconds.
        mediaSession = new MediaSession(this, "HomifyMediaSession");
        mediaSession.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
        );
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 10 differs from the 1 used in buildNotification, so the two activity
        // PendingIntents stay separate.
        mediaSession.setSessionActivity(PendingIntent.getActivity(
                this, 10, openIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { MainActivity.dispatchMediaCommand("play", -1); }
            @Override public void onPause() { MainActivity.dispatchMediaCommand("pause", -1); }
            @Override public void onSkipToNext() { MainActivity.dispatchMediaCommand("next", -1); }
            @Override public void onSkipToPrevious() { MainActivity.dispatchMediaCommand("prev", -1); }
            @Override public void onSeekTo(long pos) { MainActivity.dispatchMediaCommand("seek", pos); }
        });
        mediaSession.setActive(true);
    }

    /**
     * On Android 10+ the foreground service is started with the media-playback
     * service type; older versions use the 2-arg overload.
     */
    private void startMediaForeground(Notification notif) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, notif);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing is changed.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();

        if (ACTION_PLAY_PAUSE.equals(action)) {
            // Re-posts the notification from stored state before dispatching; the visible state
            // changes only when a later ACTION_UPDATE reports it.
            startMediaForeground(buildNotification());
            MainActivity.dispatchMediaCommand("toggle", -1);
            return START_NOT_STICKY;
        }
        if (ACTION_NEXT.equals(action)) {
            startMediaForeground(buildNotification());
            MainActivity.dispatchMediaCommand("next", -1);
            return START_NOT_STICKY;
        }
        if (ACTION_PREV.equals(action)) {
            startMediaForeground(buildNotification());
            MainActivity.dispatchMediaCommand("prev", -1);
            return START_NOT_STICKY;
        }
        // Unlike a pause, stopping removes the notification and ends the service, and onDestroy
        // then clears the session and focus.
        if (ACTION_STOP.equals(action)) {
            sPlaying = false;
            releaseWakeLock();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_UPDATE.equals(action)) {
            String t = intent.getStringExtra(EXTRA_TITLE);
            String a = intent.getStringExtra(EXTRA_ARTIST);
            String u = intent.getStringExtra(EXTRA_ART_URL);
            boolean playing = intent.getBooleanExtra(EXTRA_PLAYING, false);
            long dur = intent.getLongExtra(EXTRA_DURATION, 0);
            long pos = intent.getLongExtra(EXTRA_POSITION, 0);

            // An empty title or artist keeps the previous value, while a null art URL keeps the
            // old cover. An empty URL clears the cover just below.
            if (t != null && !t.isEmpty()) curTitle = t;
            if (a != null && !a.isEmpty()) curArtist = a;
            if (u != null) curArtUrl = u;
            // An empty art URL means the track has no cover, so the previous track's art is dropped
            // and its URL may be fetched again later.
            if (curArtUrl.isEmpty()) { cachedArt = null; loadedArtUrl = ""; }
            sPlaying = playing;
            // A duration of 0 keeps the previous one, but a position of 0 is accepted. An update
            // without a position extra therefore resets the position to 0.
            if (dur > 0) curDurationMs = dur;
            if (pos >= 0) curPositionMs = pos;

            Notification notif = buildNotification();

            // Always startForeground first; when paused, the foreground status is
            // dropped again below while the notification stays visible.
            startMediaForeground(notif);
            // Audio focus is requested on every playing update, with focusListener receiving the
            // changes; the wake lock is re-acquired each time.
            if (sPlaying) {
                acquireWakeLock();
                if (audioManager != null) {
                    audioManager.requestAudioFocus(focusListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                }
            } else {
                releaseWakeLock();
                // Demote from foreground but keep notification posted (DETACH = keep notification, drop service).
                stopForeground(STOP_FOREGROUND_DETACH);
                // Re-post the paused notification so it stays in the shade.
                if (notifManager != null) notifManager.notify(NOTIF_ID, notif);
            }
            // Runs after the new state is stored so the session shows the same title, position and
            // play state as the notification.
            updateSessionState();
            // Runs last so the notification appears at once with any cached art. It is rebuilt
            // when new art arrives.
            fetchArtworkAsyncIfNeeded();
        }
        return START_NOT_STICKY;
    }

    private void acquireWakeLock() {
        try {
            // Each acquire holds the lock for at most 10 minutes. Exceptions are swallowed so a
            // wake-lock failure doesn't abort the update.
            if (wakeLock != null) wakeLock.acquire(10 * 60 * 1000L); // 10 min safety cap
        } catch (Exception ignored) { }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) { }
    }

    private void fetchArtworkAsyncIfNeeded() {
        // Skips when there is no cover, or when this URL has already been started.
        if (curArtUrl == null || curArtUrl.isEmpty() || curArtUrl.equals(loadedArtUrl)) return;
        final String targetUrl = curArtUrl;
        // Marked before downloading, so a failed URL is not retried until curArtUrl changes to
        // another value or is cleared.
        loadedArtUrl = targetUrl;
        new Thread(new Runnable() {
            @Override public void run() {
                Bitmap result = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(targetUrl).openConnection();
                    conn.setConnectTimeout(4500);
                    conn.setReadTimeout(4500);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null for data it can't decode, which leaves result
                    // null.
                    Bitmap raw = BitmapFactory.decodeStream(is);
                    is.close();
                    if (raw != null) {
                        // Notification art only needs ~192px; downscale to save memory.
                        result = Bitmap.createScaledBitmap(raw, 192, 192, true);
                        // createScaledBitmap can return the same object when no scaling is needed,
                        // so only a distinct source bitmap is recycled.
                        if (result != raw) raw.recycle();
                    }
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
                final Bitmap ready = result;
                // Posted to the main thread so the cur* fields, session and notification are only
                // touched there. A null result is posted too and clears cachedArt if the URL is
                // still current.
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        // Drops the result if the track changed during the download, so a slow
                        // fetch can't put old art on a newer track.
                        if (!targetUrl.equals(curArtUrl)) return;
                        // sRunning turns false in onDestroy, so art that arrives after shutdown is
                        // ignored.
                        if (!sRunning) return;
                        cachedArt = ready;
                        updateSessionState();
                        Notification notif = buildNotification();
                        // While playing, the refresh goes through startForeground. While paused, a
                        // plain notify keeps the service detached from the foreground.
                        if (sPlaying) startMediaForeground(notif);
                        else if (notifManager != null) notifManager.notify(NOTIF_ID, notif);
                    }
                });
            }
        }).start();
    }

    private void updateSessionState() {
        if (mediaSession == null) return;
        MediaMetadata.Builder mb = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, curTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, curArtist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Homify");
        if (curDurationMs > 0) mb.putLong(MediaMetadata.METADATA_KEY_DURATION, curDurationMs);
        if (cachedArt != null && !cachedArt.isRecycled()) {
            mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cachedArt);
        }
        mediaSession.setMetadata(mb.build());

        // All transport actions are advertised in both states; the session callback decides what
        // each one does.
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_SEEK_TO;
        // Speed 0 while paused keeps controllers from advancing the shown position past
        // curPositionMs.
        PlaybackState state = new PlaybackState.Builder()
                .setActions(actions)
                .setState(sPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        curPositionMs,
                        sPlaying ? 1.0f : 0.0f)
                .build();
        mediaSession.setPlaybackState(state);
    }

    /**
     * Each button gets its own request code (2, 3, 4), so the PendingIntents, which differ only by
     * action, don't replace one another.
     */
    private PendingIntent actionIntent(String action, int reqCode) {
        Intent i = new Intent(this, MediaPlaybackService.class);
        i.setAction(action);
        return PendingIntent.getService(this, reqCode, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, 1, openIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            // Versions before Android 8 have no notification channels.
            b = new Notification.Builder(this);
        }

        b.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(curTitle)
                .setContentText(curArtist)
                .setContentIntent(openPi)
                .setOngoing(sPlaying)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        if (cachedArt != null && !cachedArt.isRecycled()) {
            b.setLargeIcon(cachedArt);
        }

        // Buttons are added in order Previous (0), Play/Pause (1), Next (2);
        // setShowActionsInCompactView refers to these indices.
        b.addAction(new Notification.Action.Builder(
                android.R.drawable.ic_media_previous, "Previous",
                actionIntent(ACTION_PREV, 2)).build());

        if (sPlaying) {
            b.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_media_pause, "Pause",
                    actionIntent(ACTION_PLAY_PAUSE, 3)).build());
        } else {
            b.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_media_play, "Play",
                    actionIntent(ACTION_PLAY_PAUSE, 3)).build());
        }

        b.addAction(new Notification.Action.Builder(
                android.R.drawable.ic_media_next, "Next",
                actionIntent(ACTION_NEXT, 4)).build());

        // MediaStyle ties the notification to the session token so system media controls use this
        // session.
        if (mediaSession != null) {
            b.setStyle(new Notification.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2));
        }
        return b.build();
    }

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override public void onAudioFocusChange(int focusChange) {
            // Permanent loss pauses and clears the flag, so a later gain never resumes playback.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pausedByAudioFocus = false;
                MainActivity.dispatchMediaCommand("pause", -1);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Transient losses, including ones that allow ducking, pause only when playing,
                // and they mark the pause so a later gain can undo it.
                if (sPlaying) {
                    pausedByAudioFocus = true;
                    MainActivity.dispatchMediaCommand("pause", -1);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resumes only a pause made by the transient branch, not one the user chose.
                if (pausedByAudioFocus) {
                    pausedByAudioFocus = false;
                    MainActivity.dispatchMediaCommand("play", -1);
                }
            }
        }
    };

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task ends playback state and the service, the same way ACTION_STOP
        // does.
        sPlaying = false;
        releaseWakeLock();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Cleared first so a pending artwork callback sees the service as gone.
        sRunning = false;
        sPlaying = false;
        releaseWakeLock();
        if (audioManager != null) {
            // Focus is given up and the session released inside try blocks, so one failure doesn't
            // skip the rest of teardown.
            try { audioManager.abandonAudioFocus(focusListener); } catch (Exception ignored) {}
        }
        if (mediaSession != null) {
            try { mediaSession.setActive(false); mediaSession.release(); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }
}
