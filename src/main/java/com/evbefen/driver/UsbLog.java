package com.evbefen.driver;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug log of the SDK, off until enableLog() is called. Lines go to the file iddk_log.txt in the
 * temporary directory (java.io.tmpdir, the app's cache directory on Android), each prefixed with
 * the number of the layer that wrote it: 1 driver, 2 firmware, 4 API.
 */
public class UsbLog {
    private static final String TAG = "Iddk";
    /**
     * The path is fixed when the class loads, so changing java.io.tmpdir later does not move the
     * log.
     */
    private static final File LOG_FILE = new File(System.getProperty("java.io.tmpdir"), "iddk_log.txt");

    public static boolean enableLog = false;

    public static void enableLog() {
        enableLog = true;
    }

    public static void disableLog() {
        enableLog = false;
    }

    public static synchronized void clearFile() {
        // The result of delete() is ignored, so clearing a log that does not exist does nothing.
        LOG_FILE.delete();
    }

    public static synchronized void writeToFile(String message, int layer) {
        if (!enableLog)
            return;

        // The file is opened in append mode and closed for every line. Together with the lock,
        // this keeps lines from two threads from interleaving.
        try (FileWriter writer = new FileWriter(LOG_FILE, true)) {
            writer.write(layer + ": " + message + "\n");
        } catch (IOException e) {
            // Write failures only reach logcat. The caller never learns of them.
            Log.w(TAG, "Cannot write " + LOG_FILE, e);
        }
    }

    public static void writeToLogCat(String message) {
        if (enableLog)
            Log.d(TAG, message);
    }
}
