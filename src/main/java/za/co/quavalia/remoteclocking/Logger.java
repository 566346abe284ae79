package za.co.quavalia.remoteclocking;

import android.content.Context;

import za.co.quavalia.plugins.system_integration.LoggingManager;

/**
 * Writes the Java side's log entries, under the given name, to the same log file as the plugin's
 * "log" action
 */
public class Logger {
    private final String name;
    private final Context ctx;

    /**
     * @param name The domain that the entries are logged under
     * @param ctx  The context of the current application
     */
    public Logger(String name, Context ctx) {
        this.name = name;
        this.ctx = ctx;
    }

    public void info(String msg) {
        LoggingManager.getInstance(ctx).writeLogEntry("INFO", name, msg);
    }

    public void error(String msg) {
        LoggingManager.getInstance(ctx).writeLogEntry("ERROR", name, msg);
    }
}
