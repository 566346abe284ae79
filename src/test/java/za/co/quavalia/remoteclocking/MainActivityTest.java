/*
 * Starts MainActivity as Android would, via StartedApp, and checks what startup leaves behind: the
 * log banner, the network callback, the loaded page and the registered plugin. It also covers a
 * start in the background, a failing start, the back button and logging from Java callers. Only
 * the failing-start test swaps in the FailingWebView shadow, through @Config.
 */
package za.co.quavalia.remoteclocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import za.co.quavalia.plugins.system_integration.LoggingManager;
import za.co.quavalia.plugins.system_integration.NetworkManager;
import za.co.quavalia.plugins.system_integration.SystemIntegrationPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Separator line that the startup banner is expected to contain.
     */
    private static final String RULE = "-------------------------------------------";

    @Test
    public void startLogsBannerWatchesNetworkAndLoadsLaunchPage() throws Exception {
        StartedApp app = new StartedApp();

        String log = app.logFile();
        // Entries written by MainActivity use its full class name as the domain.
        String banner = "INFO [" + MainActivity.class.getName() + "]: ";
        assertTrue(log, log.contains(banner + RULE + "\n"));
        assertTrue(log.contains(banner + "Initializing Remote Clocking Client v1.8.4\n"));
        NetworkManager networkManager = NetworkManager.getInstance(app.activity);
        // The NetworkManager instance itself is the callback registered with ConnectivityManager.
        assertTrue(shadowOf(app.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().contains(networkManager));
        // No transport is set in this test, so this is the state NetworkManager derives from
        // Robolectric's default network.
        assertEquals("cellular", networkManager.getCurrentNetworkState().transportType);
        assertEquals("https://localhost/index.html", shadowOf((WebView) app.webView().getView()).getLastLoadedUrl());
        // Throws if www/index.html is not packaged as an asset, so the loaded URL names a real
        // page.
        app.activity.getAssets().open("www/index.html").close();
        assertTrue(app.plugin() instanceof SystemIntegrationPlugin);
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void startInBackgroundMovesTaskToBack() {
        // The cdvStartInBackground extra makes the activity move its task to the back once it has
        // started.
        StartedApp app = new StartedApp(new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true));

        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    @Config(shadows = FailingWebView.class)
    public void startFailureIsLoggedAndRestartsActivity() throws Exception {
        StartedApp app = new StartedApp();

        assertTrue(app.logFile().contains("ERROR [" + MainActivity.class.getName() + "]: Activity startup failed: no WebView\n"));
        assertTrue(app.activity.isFinishing());
        // A finishing activity plus a started MainActivity intent means a failed startup restarts
        // the activity.
        assertEquals(MainActivity.class.getName(), shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A WebView that cannot load the page. */
    @Implements(WebView.class)
    public static class FailingWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            // Thrown while the activity loads its launch page; this message is what the ERROR line
            // is expected to carry.
            throw new IllegalStateException("no WebView");
        }
    }

    @Test
    public void backButtonDoesNothing() {
        StartedApp app = new StartedApp();

        app.activity.onBackPressed();

        // A default Activity back press would finish the activity; here it must stay alive.
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void javaCallersWriteToTheLogFile() throws Exception {
        StartedApp app = new StartedApp();

        ((SystemIntegrationPlugin) app.plugin()).log("WARN", "java", "from the plugin");
        // Logger writes through the same LoggingManager as the plugin's log action, at level
        // ERROR.
        new Logger("za.co.Caller", app.activity).error("from a logger");

        String log = app.logFile();
        assertTrue(log.contains(" WARN [java]: from the plugin\n"));
        assertTrue(log.contains(" ERROR [za.co.Caller]: from a logger\n"));
        // The action and LoggingManager report the same path, so both callers above wrote to the
        // file the page is told about.
        assertEquals(LoggingManager.getInstance(app.activity).getCurrentLogFilePath(), app.call("getCurrentLogFilePath", "[]").last().getStrMessage());
    }
}
