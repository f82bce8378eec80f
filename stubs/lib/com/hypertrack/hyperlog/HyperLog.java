/*
 * Stand-in for the HyperLog library (no registry serves it): the device log is a text file in
 * the app's files folder, hyperlog/device-logs.txt. Only the members the app calls.
 */
package com.hypertrack.hyperlog;

import android.content.Context;

import java.io.File;

public class HyperLog {
    private static File logFile;

    /**
     * The device log file, or null when there are no logs.
     */
    public static File getDeviceLogsInFile(Context context) {
        logFile = new File(new File(context.getFilesDir(), "hyperlog"), "device-logs.txt");
        return logFile.length() > 0 ? logFile : null;
    }

    public static void deleteLogs() {
        // Unlike HyperLog, deletes nothing until getDeviceLogsInFile has run.
        if (logFile != null) {
            logFile.delete();
        }
    }
}
