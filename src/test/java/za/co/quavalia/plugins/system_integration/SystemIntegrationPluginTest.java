/*
 * Drives each SystemIntegration action through StartedApp.call and checks the returned message or
 * the Intent the action started. StartedApp.call hands raw JSON arguments to the plugin and
 * records what it sends back. Errors are read as the string message of the last result. Started
 * activities are taken one at a time from the activity's Robolectric shadow. File actions are
 * expected to turn paths in the app's external files directory into content URIs under PROVIDER.
 */
package za.co.quavalia.plugins.system_integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.quavalia.remoteclocking.MainActivity;
import za.co.quavalia.remoteclocking.StartedApp;

@RunWith(RobolectricTestRunner.class)
public class SystemIntegrationPluginTest {
    /**
     * Content URI prefix that the FileProvider gives files in the external files directory;
     * expected URIs append the file name, e.g. PROVIDER + "update.apk".
     */
    private static final String PROVIDER = "content://za.co.quavalia.remoteclocking.fileprovider/files/";

    private Intent nextStarted(StartedApp app) {
        // Removes the intent from the shadow's queue, so each call returns the next activity
        // started.
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void logAppendsLineOrRejectsTooFewArguments() throws Exception {
        StartedApp app = new StartedApp();

        // The arguments are level, domain and message, and the line is written as " LEVEL
        // [domain]: message".
        assertTrue(app.call("log", "[\"WARN\",\"web\",\"clocked in\"]").ok());
        assertTrue(app.logFile().contains(" WARN [web]: clocked in\n"));
        // Leaving out the message is an error; no shorter line is written.
        assertEquals("writeLogLine: failed to read required values from the function arguments.",
                app.call("log", "[\"WARN\",\"web\"]").last().getStrMessage());
    }

    @Test
    public void currentLogFilePathIsTheFileWithTheBanner() throws Exception {
        StartedApp app = new StartedApp();

        File log = new File(app.call("getCurrentLogFilePath", "[]").last().getStrMessage());

        assertEquals(app.activity.getExternalFilesDir(null), log.getParentFile());
        assertTrue(log.getName().matches("LOGS_.+\\.txt"));
        // The startup banner shows that this is the file MainActivity logged to.
        assertTrue(app.logFile().contains("Initializing Remote Clocking Client v1.8.4"));
    }

    @Test
    public void buildInfoComesFromTheManifest() throws Exception {
        // The version name and code are those in the app's manifest, returned as a JSON object.
        assertEquals("{\"version\":\"1.8.4\",\"versionCode\":21914}", new StartedApp().call("getBuildInfo", "[]").last().getMessage());
    }

    @Test
    public void appInfoScreenOpensThisAppsSettings() throws Exception {
        StartedApp app = new StartedApp();

        assertTrue(app.call("openAppInfoScreen", "[]").ok());

        Intent intent = nextStarted(app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The package: URI points the settings screen at this app.
        assertEquals(Uri.parse("package:za.co.quavalia.remoteclocking"), intent.getData());
    }

    @Test
    public void homeAppRequestStartsHomeChooserAndResetsComponent() throws Exception {
        StartedApp app = new StartedApp();

        assertTrue(app.call("requestHomeAppSet", "[]").ok());

        Intent intent = nextStarted(app);
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
        // The MainActivity component is expected to be left in its default enabled state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app.activity, MainActivity.class)));
    }

    @Test
    public void apkInstallStartsInstallerOrRejectsPath() throws Exception {
        StartedApp app = new StartedApp();
        File apk = new File(app.activity.getExternalFilesDir(null), "update.apk");
        // The file only has to exist; the test never writes or reads it.
        assertTrue(apk.createNewFile());

        assertTrue(app.call("requestApkInstall", "[\"" + apk + "\"]").ok());

        Intent intent = nextStarted(app);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals(Uri.parse(PROVIDER + "update.apk"), intent.getData());
        // NEW_TASK lets the installer start as its own task, and the read grant lets it open the
        // content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("The provided file path is empty", app.call("requestApkInstall", "[\"\"]").last().getStrMessage());
        // apk + ".txt" does not exist either, yet the extension message comes back, so the
        // extension is checked before existence.
        assertEquals("The provided file path does not point to an APK file",
                app.call("requestApkInstall", "[\"" + apk + ".txt\"]").last().getStrMessage());
        // A missing .apk path in the right directory gets past the extension check and fails on
        // existence.
        assertEquals("The provided file path does not point to an existing file",
                app.call("requestApkInstall", "[\"" + apk.getParent() + "/missing.apk\"]").last().getStrMessage());
    }

    @Test
    public void sendViaEmailOpensChooserWithAttachment() throws Exception {
        StartedApp app = new StartedApp();
        String args = "[\"hr@example.com\",\"Logs\",\"See attached\",\"%s\"]";
        // Before any mail app is registered, no activity handles the send, so the action fails
        // early.
        assertEquals("No email handlers installed", app.call("sendViaEmail", String.format(args, "LOGS.txt")).last().getStrMessage());
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        // Implicit intents only resolve to activities whose filter declares CATEGORY_DEFAULT.
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(mailApp, sends);

        // LOGS.txt is never created here, so the send succeeds on the name alone.
        assertTrue(app.call("sendViaEmail", String.format(args, "LOGS.txt")).ok());

        Intent chooser = nextStarted(app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/plain", email.getType());
        assertEquals("hr@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Uri.parse(PROVIDER + "LOGS.txt"), email.getParcelableExtra(Intent.EXTRA_STREAM));
        // A name that climbs out of the directory with ../ is rejected instead of being turned
        // into a URI.
        assertEquals("The provided file name does not point to a file in the app's external files directory",
                app.call("sendViaEmail", String.format(args, "../x.txt")).last().getStrMessage());
    }

    @Test
    public void unknownActionIsAnError() throws Exception {
        // clockIn is not one of the plugin's actions, so it gets this error.
        assertEquals("No such action defined.", new StartedApp().call("clockIn", "[]").last().getStrMessage());
    }
}
