/*
 * Connects a Cordova web view to native Android features. execute maps each action name sent from
 * JavaScript to a private handler, which reads positional arguments from the JSONArray and reports
 * back through the CallbackContext with success or error. Log lines go to the shared
 * LoggingManager, connectivity state comes from the NetworkManager singleton, and APK installs are
 * handed to PackageInstaller. initialize must run before execute, because it sets the context and
 * managers that every handler uses. Network listening keeps one JavaScript callback open, so later
 * state changes reach it repeatedly.
 */
package za.co.quavalia.plugins.system_integration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.quavalia.remoteclocking.Logger;
import za.co.quavalia.remoteclocking.MainActivity;

public class SystemIntegrationPlugin extends CordovaPlugin {
    private Context context;
    private LoggingManager loggingManager;
    private NetworkManager networkManager;
    private Logger logger;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Both managers come from getInstance, so initializing the plugin again reuses the same
        // log file writer and the same default-network registration instead of opening new ones.
        context = cordova.getContext();
        loggingManager = LoggingManager.getInstance(context);
        logger = new Logger(SystemIntegrationPlugin.class.getName(), context);
        networkManager = NetworkManager.getInstance(context);
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each known action returns true to Cordova at once; the handler reports its outcome
        // through callbackContext.
        switch (action) {
            case "openAppInfoScreen":
                openAppInfoScreen(callbackContext);
                return true;
            case "requestHomeAppSet":
                setHomeApp(callbackContext);
                return true;
            case "requestApkInstall":
                requestApkInstall(args, callbackContext);
                return true;
            case "log":
                writeLogLine(args, callbackContext);
                return true;
            case "getCurrentLogFilePath":
                getCurrentLogFilePath(callbackContext);
                return true;
            case "setApiBaseUrl":
                setApiBaseUrl(args, callbackContext);
                return true;
            case "listenForNetworkEvents":
                listenForNetworkEvents(args, callbackContext);
                return true;
            case "getCurrentNetworkState":
                getCurrentNetworkState(args, callbackContext);
                return true;
            case "recheckNetworkState":
                recheckNetworkState(args, callbackContext);
                return true;
            case "getBuildInfo":
                getBuildInfo(callbackContext);
                return true;
            case "sendViaEmail":
                sendViaEmail(args, callbackContext);
                return true;
            default:
                // An unknown action is reported as an error first, and then the base class's
                // return value is handed back to Cordova.
                callbackContext.error("No such action defined.");
                return super.execute(action, args, callbackContext);
        }
    }

    /**
     * Resolves with an object such as {"version":"1.2.0","versionCode":12}; a failed package
     * lookup is reported as an error with the exception message.
     */
    private void getBuildInfo(final CallbackContext callbackContext) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            int versionNumber = pInfo.versionCode;
            JSONObject obj = new JSONObject();
            obj.put("version", version);
            obj.put("versionCode", versionNumber);
            callbackContext.success(obj);
        } catch (Exception ex) {
            callbackContext.error(ex.getMessage());
        }
    }

    private void openAppInfoScreen(final CallbackContext callbackContext) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" scheme plus this app's package name selects this app's own details
            // page.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            callbackContext.success();
        } catch (Exception ex) {
            callbackContext.error(ex.getMessage());
        }
    }

    /**
     * The order matters: MainActivity is enabled so it can be offered as a home app, the home
     * chooser is launched, and then the component returns to the enabled state declared for it.
     */
    private void setHomeApp(final CallbackContext callbackContext) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, MainActivity.class);

            //Set the main activity as a valid home activity
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            //Request the intent to set the main activity as a candidate for home app selection
            Intent selector = new Intent(Intent.ACTION_MAIN);
            selector.addCategory(Intent.CATEGORY_HOME);
            selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(selector);

            //Reset the main activity to its default enabled state
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);

            //Everything could be executed
            callbackContext.success();
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            callbackContext.error(ex.getMessage());
        }
    }

    private void requestApkInstall(final JSONArray args, final CallbackContext callbackContext) {
        try {
            // Expects the APK path at index 0; PackageInstaller's checks (empty path, no "apk"
            // ending, missing file) reach JavaScript as the error message.
            String filePath = args.getString(0);
            PackageInstaller.requestInstallation(context, filePath);
            callbackContext.success();
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            callbackContext.error(ex.getMessage());
        }
    }

    /**
     * Expects level, domain and message at indexes 0 to 2; for example ["INFO","Auth","Signed in"]
     * becomes a timestamped line ending in "INFO [Auth]: Signed in". If any index is missing,
     * nothing is written.
     */
    private void writeLogLine(final JSONArray args, final CallbackContext callbackContext) {
        try {
            String level = args.getString(0);
            String domain = args.getString(1);
            String msg = args.getString(2);
            loggingManager.writeLogEntry(level, domain, msg);
            callbackContext.success();
        } catch (JSONException e) {
            String msg = "writeLogLine: failed to read required values from the function arguments.";
            callbackContext.error(msg);
            System.out.println(msg);
        }
    }

    private void getCurrentLogFilePath(final CallbackContext callbackContext) {
        // Returns the path that LoggingManager stored when it was created, so repeated calls give
        // the same file while the process lives.
        String path = loggingManager.getCurrentLogFilePath();
        callbackContext.success(path);
    }

    private void setApiBaseUrl(final JSONArray args, final CallbackContext callbackContext) {
        try {
            String url = args.getString(0);
            // Setting the URL triggers an immediate recheck, which may block on an HTTP test (up
            // to 2 s to connect plus 2 s to read). If a listener is registered, it receives the
            // new state before this call succeeds.
            networkManager.setApiBaseUrl(url);
            callbackContext.success();
        } catch (Exception e) {
            logger.error(e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * A missing first argument, or "none" in any letter case, registers the listener; any other
     * value, for example "stop", only clears it. Only one callback is held, so a new registration
     * replaces the old one.
     */
    private void listenForNetworkEvents(final JSONArray args, final CallbackContext callbackContext) {
        String subActionStr = "none";
        try {
            subActionStr = args.getString(0);
        } catch (JSONException ignored) {
        }

        if (!subActionStr.equalsIgnoreCase("none")) {
            networkManager.clearCallback();
            callbackContext.success();
            return;
        }
        try {
            // Each state change is sent as [isConnected, transportType], for example
            // [true,"wifi"]. keepCallback lets the same JavaScript callback receive every later
            // update.
            networkManager.setCallback(state -> {
                try {
                    JSONArray data = new JSONArray();
                    data.put(0, state.isConnected);
                    data.put(1, state.transportType);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                } catch (JSONException e) {
                    logger.error(e.getMessage());
                    callbackContext.error(e.getMessage());
                }
            });

            //Return the successfull result
            String retStr = callbackContext.getCallbackId();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, retStr);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            logger.error(e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    private void getCurrentNetworkState(final JSONArray args, final CallbackContext callbackContext) {
        try {
            // Returns the last computed state without testing the network again; the array has the
            // same shape as the listener events.
            NetworkManager.NetworkState ns = networkManager.getCurrentNetworkState();

            JSONArray data = new JSONArray();
            data.put(0, ns.isConnected);
            data.put(1, ns.transportType);

            callbackContext.success(data);
        } catch (JSONException e) {
            logger.error(e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    private void recheckNetworkState(final JSONArray args, final CallbackContext callbackContext) {
        try {
            // The state is evaluated synchronously, so a registered listener gets the result
            // before this call reports success.
            networkManager.recheckNetworkState();
            callbackContext.success();
        } catch (Exception e) {
            logger.error(e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    private void sendViaEmail(final JSONArray args, final CallbackContext callbackContext) {
        try {
            //Parse input parameters
            String to = args.getString(0);
            String title = args.getString(1);
            String message = args.getString(2);
            String fileName = args.getString(3);

            //Create a pointer to the file that will be attached, in the app's external files directory.
            //The file is shared through a FileProvider URI so that the email app can read it.
            File externalDir = context.getExternalFilesDir(null);
            File attachment = new File(externalDir, fileName);
            String externalDirPath = externalDir.getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links. For example, "logs/a.txt" stays
            // inside the directory and passes, while "../x" resolves outside and fails. The
            // appended separator also rejects a sibling such as "files2" that shares the prefix,
            // and the directory itself.
            if (!attachment.getCanonicalPath().startsWith(externalDirPath + File.separator))
                throw new Exception("The provided file name does not point to a file in the app's external files directory");
            // The authority must match the FileProvider declared for the app; a file outside that
            // provider's configured paths makes this call throw.
            Uri attachmentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", attachment);

            //Build the appropriate email intent
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            // Without this read grant, the receiving email app could not open the content URI of
            // the attachment.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            //Return error if there are no email handlers installed
            if (emailIntent.resolveActivity(context.getPackageManager()) == null)
                throw new Exception("No email handlers installed");

            context.startActivity(Intent.createChooser(emailIntent, "Share via Email"));
            callbackContext.success();
        } catch (Exception e) {
            logger.error(e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Public entry point so native code can write to the same log file that JavaScript uses
     * through the "log" action.
     */
    public void log(String level, String domain, String message) {
        loggingManager.writeLogEntry(level, domain, message);
    }
}
