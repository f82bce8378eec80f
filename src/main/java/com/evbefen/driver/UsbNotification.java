/*
 * Posts one notification whose title is the given message, on a low-importance channel that is
 * created on every call. getInstance returns a new object bound to the given context each time.
 */
package com.evbefen.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Tells the user about the camera's USB connection through a system notification.
 */
public class UsbNotification {
    private static final String CHANNEL_ID = "com.evbefen.driver.USB";
    private static final int NOTIFICATION_ID = 1;

    private final Context mContext;

    private UsbNotification(Context context) {
        mContext = context;
    }

    public static UsbNotification getInstance(Context context) {
        return new UsbNotification(context);
    }

    public void createNotification(String message) {
        NotificationManager manager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an existing id does not add a second one, so repeating this on
        // each call is fine; NotificationChannel needs API level 26.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                "USB camera", NotificationManager.IMPORTANCE_LOW));
        // The fixed id makes each call replace the previous notification rather than add another.
        manager.notify(NOTIFICATION_ID, new Notification.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(message)
                .build());
    }
}
