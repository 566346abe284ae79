package za.co.quavalia.remoteclocking;

import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import za.co.quavalia.plugins.system_integration.LoggingManager;
import za.co.quavalia.plugins.system_integration.NetworkManager;

/**
 * MainActivity started as Android starts it, and the plugin that Cordova created from config.xml.
 */
public class StartedApp {
    public final MainActivity activity;

    public StartedApp(Intent intent) {
        // Robolectric keeps static fields between tests, while each test has a new files directory.
        ReflectionHelpers.setStaticField(LoggingManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NetworkManager.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public StartedApp() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public CordovaWebView webView() {
        return ReflectionHelpers.getField(activity, "appView");
    }

    public CordovaPlugin plugin() {
        return webView().getPluginManager().getPlugin("SystemIntegration");
    }

    public String logFile() throws IOException {
        return new String(Files.readAllBytes(Paths.get(LoggingManager.getInstance(activity).getCurrentLogFilePath())));
    }

    /** Runs an action as PluginManager.exec does, with the raw JSON arguments of cordova.exec. */
    public Call call(String action, String args) throws JSONException {
        Call call = new Call();
        plugin().execute(action, args, call);
        return call;
    }

    /** Records what the plugin sends back to the page. */
    public static class Call extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        Call() {
            super("SystemIntegration1", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            return results.get(results.size() - 1);
        }

        public boolean ok() {
            return last().getStatus() == PluginResult.Status.OK.ordinal();
        }
    }
}
