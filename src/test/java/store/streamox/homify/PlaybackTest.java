/*
 * Checks the app's jobs under Robolectric by calling the page's Homify bridge directly, handing
 * each service start the activity queues to one MediaPlaybackService, and inspecting what reaches
 * the system. Before each test the media session manager's binder is wrapped in a recording proxy,
 * so the session's metadata, playback state and callbacks can be read back from sessionCalls.
 * Commands back to the page are checked as the last script the WebView evaluated, and cover art
 * comes from a local HTTP server whose requests are counted.
 */
package store.streamox.homify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs, run as Android joins MainActivity's page, MediaPlaybackService and the system. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The last call of each kind that the media session made to the system.
    private final Map<String, Object[]> sessionCalls = new HashMap<>();
    /**
     * Requests answered by the local art server across all paths, used to tell a real fetch from a
     * skipped one.
     */
    private final AtomicInteger artHits = new AtomicInteger();
    private ActivityController<MainActivity> activity;
    private WebView webView;
    private ShadowWebView page;
    /**
     * Built lazily by the first delivered intent, so a test that never pushes has no service.
     */
    private ServiceController<MediaPlaybackService> service;
    private HttpServer server;

    @Before
    public void launch() {
        MediaSessionManager sessions = app.getSystemService(MediaSessionManager.class);
        // Must happen before the activity and service are built, so the session the service
        // creates passes through the proxy.
        ReflectionHelpers.setField(sessions, "mService",
                recording(ReflectionHelpers.getField(sessions, "mService"), ISessionManager.class));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        webView = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        page = shadowOf(webView);
    }

    @After
    public void finish() {
        // Tests that destroy the activity or service themselves are skipped here, so nothing is
        // destroyed twice.
        if (!activity.get().isDestroyed()) activity.destroy();
        if (MediaPlaybackService.isServiceRunning()) service.destroy();
        if (server != null) server.stop(0);
    }

    @Test
    public void playingUpdateGoesForegroundWithSessionWakeLockAndFocus() {
        // The second argument is the art URL, empty here, and 5000 the position; push always sends
        // artist "Singer" and duration 180000, which the metadata checks below expect.
        push("Song", "", true, 5000);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Singer", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Previous Pause Next", buttons(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertEquals("Song", metadata().getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(180000, metadata().getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PLAYING, state().getState());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio()).getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void pausedUpdateKeepsNotificationPostedWithPlayAndPreviousTitle() {
        push("Song", "", true, 0);
        // An empty title on a paused update keeps the previous title; the notification stays
        // posted but is no longer ongoing and the service has left the foreground.
        push("", "", false, 0);
        Notification n = notification();
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Previous Play Next", buttons(n));
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(PlaybackState.STATE_PAUSED, state().getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void missingPositionResetsAndNegativeKeepsTheLast() {
        push("Song", "", true, 5000);
        // A negative position keeps the last one, 5000, while an update with no position extra at
        // all resets it to 0.
        push("Song", "", true, -1);
        assertEquals(5000, state().getPosition());
        deliver(new Intent(app, MediaPlaybackService.class).setAction(MediaPlaybackService.ACTION_UPDATE)
                .putExtra(MediaPlaybackService.EXTRA_PLAYING, true));
        assertEquals(0, state().getPosition());
    }

    @Test
    public void coverArtIsFetchedOnceAndShown() throws Exception {
        String url = serve("/art.png", 200);
        push("Song", url, true, 0);
        // Pushing the same URL again must not send another request, so the hit count stays at one.
        push("Song", url, true, 1000);
        waitUntil(() -> notification().getLargeIcon() != null);
        assertNotNull(metadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
        assertEquals(1, artHits.get());
    }

    @Test
    public void emptyOrFailedArtLeavesNoArt() throws Exception {
        String url = serve("/art.png", 200);
        push("Song", url, true, 0);
        waitUntil(() -> notification().getLargeIcon() != null);
        // An empty URL clears the art at once with no request; pushing the earlier URL again
        // fetches it anew for two hits, and a 404 makes a third that leaves no art while the new
        // title still shows.
        push("Song 2", "", true, 0);
        assertNull(notification().getLargeIcon());
        assertNull(metadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
        push("Song", url, true, 0);
        waitUntil(() -> notification().getLargeIcon() != null);
        assertEquals(2, artHits.get());
        push("Song 3", serve("/missing.png", 404), true, 0);
        // Waits for both the third request and the missing icon, so the assertions run after the
        // failed fetch has been handled.
        waitUntil(() -> artHits.get() == 3 && notification().getLargeIcon() == null);
        assertNull(notification().getLargeIcon());
        assertEquals("Song 3", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationButtonsSendTheirActionsToThePage() {
        push("Song", "", true, 0);
        String[] actions = {MediaPlaybackService.ACTION_PREV, MediaPlaybackService.ACTION_PLAY_PAUSE,
                MediaPlaybackService.ACTION_NEXT};
        String[] commands = {"prev", "toggle", "next"};
        for (int i = 0; i < 3; i++) {
            // The button's PendingIntent is not sent; its saved intent is delivered directly, and
            // the page must then get the matching command with position -1.
            Intent tap = shadowOf(notification().actions[i].actionIntent).getSavedIntent();
            assertEquals(actions[i], tap.getAction());
            deliver(tap);
            assertPageGot(commands[i], -1);
        }
    }

    @Test
    public void sessionControlsReachThePageWithPositionOnlyForSeek() throws Exception {
        push("Song", "", true, 0);
        // createSession's second argument is the callback through which controllers drive the
        // session; calling it acts as a headset would.
        ISessionCallback controls = (ISessionCallback) sessionCalls.get("createSession")[1];
        controls.onPlay("headset", 0, 0);
        idle();
        assertPageGot("play", -1);
        controls.onPause("headset", 0, 0);
        idle();
        assertPageGot("pause", -1);
        controls.onNext("headset", 0, 0);
        idle();
        assertPageGot("next", -1);
        controls.onPrevious("headset", 0, 0);
        idle();
        assertPageGot("prev", -1);
        // Only seek carries a position; the other commands arrive with -1.
        controls.onSeekTo("headset", 0, 0, 42000);
        idle();
        assertPageGot("seek", 42000);
    }

    @Test
    public void transientFocusLossPausesAndGainResumes() {
        push("Song", "", true, 0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertPageGot("pause", -1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPageGot("play", -1);
    }

    @Test
    public void focusLossWhilePausedOrForGoodResumesNothing() {
        push("Song", "", true, 0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().listener;
        // After a pause, a transient loss and regain must send the page nothing; after a permanent
        // AUDIOFOCUS_LOSS while playing, the later gain sends no play, so the last command stays
        // pause.
        push("Song", "", false, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNull(page.getLastEvaluatedJavascript());
        push("Song", "", true, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPageGot("pause", -1);
    }

    @Test
    public void finishingTheActivityStopsTheServiceAndReleasesFocusAndSession() {
        push("Song", "", true, 0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().listener;
        activity.get().finish();
        activity.pause().stop().destroy();
        // Delivers the stop request onDestroy queued because the activity was finishing.
        deliver(shadowOf(app).getNextStartedService());
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // The listener given with the focus request must be the one abandoned, and the session
        // must have been destroyed.
        assertEquals(focus, shadowOf(audio()).getLastAbandonedAudioFocusListener());
        assertTrue(sessionCalls.containsKey("destroySession"));
    }

    @Test
    public void swipingTheTaskAwayStopsTheService() {
        push("Song", "", true, 0);
        service.get().onTaskRemoved(null);
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void notificationAndSessionOpenMainActivity() {
        push("Song", "", true, 0);
        for (PendingIntent open : new PendingIntent[] {notification().contentIntent,
                (PendingIntent) sessionCalls.get("setLaunchPendingIntent")[0]}) {
            assertTrue(shadowOf(open).isActivityIntent());
            assertEquals(MainActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void mainActivityIsTheLauncherEntryAndLoadsThePlayer() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(app.getString(R.string.player_url), page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void stateQueriesFollowTheService() {
        push("Song", "", true, 0);
        assertTrue(MediaPlaybackService.isCurrentlyPlaying() && MediaPlaybackService.isServiceRunning());
        push("Song", "", false, 0);
        assertFalse(MediaPlaybackService.isCurrentlyPlaying());
        service.destroy();
        assertFalse(MediaPlaybackService.isServiceRunning());
    }

    @Test
    public void commandWithNoActivityOrNullIntentDoesNothing() {
        // With the activity destroyed, sCurrent is null, so dispatchMediaCommand returns before
        // evaluating anything.
        activity.destroy();
        MainActivity.dispatchMediaCommand("next", -1);
        assertNull(page.getLastEvaluatedJavascript());
        service = Robolectric.buildService(MediaPlaybackService.class).create();
        // A null start intent posts no notification and asks not to be restarted.
        assertEquals(android.app.Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 1));
        assertNull(notification());
    }

    /**
     * Calls the bridge as the page would, then delivers every start request it queued, in order.
     */
    private void push(String title, String artUrl, boolean playing, long positionMs) {
        ((MainActivity.PlaybackBridge) page.getJavascriptInterface("Homify"))
                .updatePlayback(title, "Singer", artUrl, playing, 180000, positionMs);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) deliver(started);
    }

    private void deliver(Intent intent) {
        if (service == null) service = Robolectric.buildService(MediaPlaybackService.class).create();
        // Every delivery here uses start id 1.
        service.get().onStartCommand(intent, 0, 1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to ten seconds, idling the main looper between checks; on
        // timeout it returns quietly and leaves the failure to the following assertions.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
    }

    private String serve(String path, int status) throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free loopback port; one server is shared by every
            // path a test serves.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        server.createContext(path, exchange -> {
            artHits.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(status, status == 200 ? png.length : -1);
            if (status == 200) exchange.getResponseBody().write(png);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Object recording(Object target, Class<?> type) {
        // Each call is forwarded to the real object first, so a call that throws is not recorded;
        // a later call of the same name replaces the earlier arguments.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object result = method.invoke(target, args);
            sessionCalls.put(method.getName(), args);
            // The session returned by createSession is wrapped the same way through its first
            // interface, so calls on the session itself are recorded too.
            return method.getName().equals("createSession") ? recording(result, result.getClass().getInterfaces()[0]) : result;
        });
    }

    private void assertPageGot(String command, long posMs) {
        // Matches the script dispatchMediaCommand builds, e.g. "window.onMediaCommand &&
        // window.onMediaCommand('seek', 42000)".
        assertEquals("window.onMediaCommand && window.onMediaCommand('" + command + "', " + posMs + ")",
                page.getLastEvaluatedJavascript());
    }

    private Notification notification() {
        // Looks up the service's notification under id 101; null while none is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
    }

    private AudioManager audio() {
        return app.getSystemService(AudioManager.class);
    }

    private MediaMetadata metadata() {
        // Throws a NullPointerException if the session has not set metadata yet.
        return (MediaMetadata) sessionCalls.get("setMetadata")[0];
    }

    private PlaybackState state() {
        return (PlaybackState) sessionCalls.get("setPlaybackState")[0];
    }

    private static String buttons(Notification n) {
        StringBuilder s = new StringBuilder();
        for (Notification.Action a : n.actions) s.append(s.length() == 0 ? "" : " ").append(a.title);
        return s.toString();
    }
}
