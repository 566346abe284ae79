package za.co.quavalia.plugins.system_integration;

import android.content.Context;
import android.os.Build;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Allows for the saving of log entries to file
 */
public class LoggingManager {

    /**
     * Holds the first instance built; later getInstance calls return it and ignore their own
     * context.
     */
    private static LoggingManager instance = null;
    OutputStreamWriter writer = null;
    private final Context ctx;
    private String currentLogFilePath = "";

    /**
     * @param ctx The context of the current application
     */
    public LoggingManager(Context ctx) {
        // The context must be stored before getCurrentLogFilePath runs, since that call reads the
        // external files directory from it.
        this.ctx = ctx;

        //Setup the appropriate saving streams
        try {
            // The path is still empty here, so this builds a new timestamped name. Each instance
            // therefore writes to its own file, and the stream truncates rather than appends.
            currentLogFilePath = getCurrentLogFilePath();
            writer = new OutputStreamWriter(new FileOutputStream(currentLogFilePath));
        } catch (Exception e) {
            // On failure writer stays null and writeLogEntry only prints to System.out. If the
            // path was never stored, later calls to getCurrentLogFilePath build a new timestamped
            // path each time.
            System.out.println("Could not open log output stream.");
        }
    }

    /**
     * Creates the instance for the LoggingManager
     *
     * @param ctx The context of the current application
     * @return The instance
     */
    public static LoggingManager getInstance(Context ctx) {
        if (instance != null)
            return instance;

        instance = new LoggingManager(ctx);
        return instance;
    }

    /**
     * Gets the path to the current log file. If there is no current log file, a new path in the
     * correct directory is built and returned
     *
     * @return The path to the log file
     */
    public String getCurrentLogFilePath() {
        // An empty path means no file has been set up yet. The name built here uses the current
        // time, so two calls a second apart give different paths.
        if (currentLogFilePath.isEmpty()) {
            //Build a new log file path
            String now = this.getISOTime();
            String externalDir = this.ctx.getExternalFilesDir(null).getAbsolutePath();
            return String.format("%s/LOGS_%s.txt", externalDir, now);
        }
        return currentLogFilePath;
    }

    /**
     * Gets the current time in ISO8601
     *
     * @return The current time in ISO 8601
     */
    private String getISOTime() {
        String now;

        // java.time needs API 26. Older devices use SimpleDateFormat, which adds a numeric offset
        // such as +0200. ISO_DATE_TIME on a LocalDateTime has no offset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime timeNow = LocalDateTime.now();
            now = timeNow.format(DateTimeFormatter.ISO_DATE_TIME);
        } else {
            Date timeNow = new Date();
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); //Format: 2021-06-28T23:23:24.000+0200
            now = ft.format(timeNow);
        }

        return now;
    }

    /**
     * Writes the log line to output
     *
     * @param level  The level of the message
     * @param domain The domain for the message
     * @param msg    The message that need to be logged
     */
    public void writeLogEntry(String level, String domain, String msg) {
        String now = this.getISOTime();
        String outputString = String.format("%s %s [%s]: %s\n", now, level, domain, msg);
        // outputString already ends in a newline, so the console shows a blank line after each
        // entry.
        System.out.println(outputString);

        try {
            //Write to the disk cache
            if (this.writer != null) {
                this.writer.append(outputString);
                // Flushing after each entry puts it on disk even if the process is killed before
                // the writer is closed.
                this.writer.flush();
            }
        } catch (IOException e) {
            //Errors can be ignored. We are already writing all log statements to System.out.
        }
    }
}
