package technology.dubaileading.maccess.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Status and mode constants shared with the portal, and the network check.
 */
public class AttendHelper {
    // Employee status (datachange) values.
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;
    public static final int NEW = 2;
    public static final int CHANGE = 4;
    // An NFC tag or iris template that the employee has yet to register.
    public static final int UNREG = 5;

    // Attendance modes: AUTO marks the exit the app inserts by itself.
    public static final int AUTO = 0;
    /**
     * ReaderActivity falls back to this mode when its intent has no MODE.
     */
    public static final int PIN = 1;

    private final Context context;

    public AttendHelper(Context context) {
        this.context = context;
    }

    /**
     * True only while an active network is connected. This does not show that the portal itself
     * can be reached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
