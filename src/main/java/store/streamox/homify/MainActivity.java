package store.streamox.homify;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Hosts the web player in a WebView. The page pushes its state through the "Homify" JavaScript
 * interface, which MediaPlaybackService mirrors; the service's commands come back to the page as
 * window.onMediaCommand(cmd, posMs) calls.
 */
public class MainActivity extends Activity {
    // The activity whose page receives media commands; null while none is alive.
    private static volatile MainActivity sCurrent = null;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PlaybackBridge(), "Homify");
        setContentView(webView);
        webView.loadUrl(getString(R.string.player_url));
        sCurrent = this;
    }

    /** The page's side: it calls Homify.updatePlayback(...) whenever its track or state changes. */
    public class PlaybackBridge {
        @JavascriptInterface
        public void updatePlayback(String title, String artist, String artUrl, boolean playing,
                                   long durationMs, long positionMs) {
            Intent i = new Intent(MainActivity.this, MediaPlaybackService.class);
            i.setAction(MediaPlaybackService.ACTION_UPDATE);
            i.putExtra(MediaPlaybackService.EXTRA_TITLE, title);
            i.putExtra(MediaPlaybackService.EXTRA_ARTIST, artist);
            i.putExtra(MediaPlaybackService.EXTRA_ART_URL, artUrl);
            i.putExtra(MediaPlaybackService.EXTRA_PLAYING, playing);
            i.putExtra(MediaPlaybackService.EXTRA_DURATION, durationMs);
            i.putExtra(MediaPlaybackService.EXTRA_POSITION, positionMs);
            // Every update goes foreground, so on Android 8+ the service is started as one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
            else startService(i);
        }
    }

    /** Hands a command from the notification, session or audio focus to the page, on the main thread. */
    public static void dispatchMediaCommand(final String cmd, final long posMs) {
        final MainActivity activity = sCurrent;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                activity.webView.evaluateJavascript("window.onMediaCommand && window.onMediaCommand('"
                        + cmd + "', " + posMs + ")", null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (sCurrent == this) sCurrent = null;
        // The notification does not outlive the player.
        if (isFinishing() && MediaPlaybackService.isServiceRunning()) {
            Intent stop = new Intent(this, MediaPlaybackService.class);
            stop.setAction(MediaPlaybackService.ACTION_STOP);
            startService(stop);
        }
        super.onDestroy();
    }
}
