/*
 * Uploads the device logs collected by HyperLog to a remote endpoint on a worker thread. On
 * Android O and later, onHandleIntent first runs the service in the foreground, then
 * base64-encodes the log file into a LogDebug object and posts it as JSON. The outcome arrives
 * through serviceListener: a response deletes the local logs, an error keeps them, and both stop
 * the service. Without a network connection or a log file, the service stops without uploading.
 */
package technology.dubaileading.maccess;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.hypertrack.hyperlog.HyperLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import technology.dubaileading.maccess.model.LogDebug;
import technology.dubaileading.maccess.utils.AttendHelper;
import technology.dubaileading.maccess.utils.JsonUtils;
import technology.dubaileading.maccess.utils.ServiceListener;
import technology.dubaileading.maccess.utils.ServiceUtils;

public class LoggingService extends IntentService {

    /**
     * Serves as the notification channel id for the foreground notification.
     */
    public static final String NOTIFICATION_CHANNEL_ID_SERVICE = "com.maccessandroid.LoggingService";


    public LoggingService() {
        super("LoggingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // NotificationChannel exists only from API 26, hence the version check. Below that, the
        // service runs without a foreground notification.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O)
            startMyOwnForeground();

        pushLogsToServer();
    }

    private void pushLogsToServer() {
        AttendHelper attendHelper = new AttendHelper(getApplicationContext());

        if(attendHelper.isNetworkAvailable()){
            File file = HyperLog.getDeviceLogsInFile(this);
            if(file == null)
                stop_service();
            else {
                String fileBase64 = encodeFileToBase64Binary(file);
                LogDebug debug = new LogDebug();
                debug.setFile(fileBase64);
                // The request reports back through serviceListener, which stops the service in
                // either outcome.
                ServiceUtils.funcJsonObjectRequestPOST1("https://api.logs.example/api/uploadLog", serviceListener, JsonUtils.getJsonString(debug), null);
            }
        }
        else
            stop_service();
    }

    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = NOTIFICATION_CHANNEL_ID_SERVICE;
        String channelName = "My Background Service";
        // IMPORTANCE_NONE, together with PRIORITY_MIN below, keeps the required foreground
        // notification low-key.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("pushing log file")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // 3 is this service's notification id.
        startForeground(3,
                notification);
    }

    private ServiceListener serviceListener = new ServiceListener() {

        @Override
        public void onServiceResponse(String response) {
            // Logs are deleted only after the server answers, so after an error they remain for
            // the next upload.
            HyperLog.deleteLogs();
            stop_service();
        }

        @Override
        public void onServiceError(String msg) {
            stop_service();
        }
    };

    private String encodeFileToBase64Binary(File file){
        // The length is cast to int, and the whole file is held in memory at once.
        int size = (int) file.length();
        byte[] bytes = new byte[size];

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        // NO_WRAP leaves out line breaks, giving one unbroken string for the JSON field.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private void stop_service(){
        stopSelf();
    }
}
