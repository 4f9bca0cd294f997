/*
 * Drives the app under Robolectric from a command-line track list. It launches MainActivity
 * through the package's launch intent, takes the Homify bridge out of the page's WebView and calls
 * it once per track as the page would. Each start request the activity queues is handed by hand to
 * one MediaPlaybackService, and the notification is printed after every step. It then taps two
 * notification buttons, finishes the activity and reports whether the service and notification
 * outlived it.
 */
package store.streamox.homify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start example: launches MainActivity as the launcher would and plays the web page's part
 * with the tracks given as -Dtracks='Title|Artist|artUrl|durationMs;...'. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MediaPlaybackService> service;
    /**
     * Incremented before each onStartCommand, so the service sees start ids 1, 2, 3 and so on.
     */
    private int startId = 0;

    @Test
    public void run() throws Exception {
        String tracks = System.getProperty("tracks", "");
        if (tracks.isEmpty()) throw new IllegalArgumentException("give -Dtracks='Title|Artist|artUrl|durationMs;...'");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so the WebView and its
        // bridge exist before they are looked up.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        ShadowWebView page = shadowOf((WebView) content.getChildAt(0));
        System.out.println("launched " + launch.getComponent().getClassName() + ", page " + page.getLastLoadedUrl());
        MainActivity.PlaybackBridge bridge = (MainActivity.PlaybackBridge) page.getJavascriptInterface("Homify");

        for (String track : tracks.split(";")) {
            // Appending three bars and splitting with limit -1 always yields at least four fields,
            // empty where missing: "Song|Band" becomes "Song|Band|||", giving "Song", "Band", ""
            // and "", so there is no art and the duration is 0.
            String[] f = (track + "|||").split("\\|", -1);
            bridge.updatePlayback(f[0], f[1], f[2], true, f[3].isEmpty() ? 0 : Long.parseLong(f[3]), 0);
            deliverStartedServices();
            print("page pushed '" + f[0] + "'", !f[2].isEmpty());
        }
        // PlaybackTest expects the actions ordered previous, play/pause, next, so these taps are
        // the middle and last buttons.
        for (int button : new int[] {1, 2}) {
            Notification.Action action = notification().actions[button];
            // The PendingIntent is not sent; its saved intent goes straight to onStartCommand, and
            // the resulting command shows up as the page's last evaluated script.
            deliver(shadowOf(action.actionIntent).getSavedIntent());
            print("tapped " + action.title + ", page got: " + page.getLastEvaluatedJavascript(), false);
        }

        activity.get().finish();
        // Finishing first makes isFinishing() true in onDestroy, which is what queues the stop
        // request delivered next.
        activity.pause().stop().destroy();
        deliverStartedServices();
        // A self-stopped service stays with the controller until destroyed here, so
        // isServiceRunning reports the final state.
        if (shadowOf(service.get()).isStoppedBySelf()) service.destroy();
        System.out.println("activity finished, service running: " + MediaPlaybackService.isServiceRunning()
                + ", notification " + (notification() == null ? "gone" : "still posted"));
    }

    private void deliverStartedServices() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) deliver(i);
    }

    private void deliver(Intent intent) {
        if (service == null) service = Robolectric.buildService(MediaPlaybackService.class, intent).create();
        service.get().onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(101);
    }

    private void print(String step, boolean waitForArt) throws InterruptedException {
        // Waits up to ten seconds for cover art, idling the main looper every 50 ms; on timeout it
        // prints whatever is posted.
        long deadline = System.currentTimeMillis() + 10_000;
        while (waitForArt && notification().getLargeIcon() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification n = notification();
        StringBuilder buttons = new StringBuilder();
        for (Notification.Action a : n.actions) buttons.append(buttons.length() == 0 ? "" : "/").append(a.title);
        Icon art = n.getLargeIcon();
        System.out.println(step + "\n  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + buttons + "] ongoing="
                + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                + (art == null ? "" : " art=" + art.getBitmap().getWidth() + "x" + art.getBitmap().getHeight()));
    }
}
