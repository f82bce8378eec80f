/*
 * Verifies an employee by iris before recording attendance. onCreate reads the Base64 iris
 * template stored for the USERID extra, then runs verify on a background thread. verify opens the
 * first camera found, starts a capture and polls until it completes. It then compares the capture
 * with the template and returns null for a match or a message otherwise. Back on the UI thread, a
 * match forwards this activity's intent, extras included, to ReaderActivity. Any message goes
 * through close.
 */
package technology.dubaileading.maccess;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import com.evbefen.firmware.FirmwareData;
import com.evbefen.iddk.android.HIRICAMM;
import com.evbefen.iddk.android.Iddk2000Apis;
import com.evbefen.iddk.android.IddkCaptureMode;
import com.evbefen.iddk.android.IddkCaptureOperationMode;
import com.evbefen.iddk.android.IddkCaptureStatus;
import com.evbefen.iddk.android.IddkDataBuffer;
import com.evbefen.iddk.android.IddkEyeSubType;
import com.evbefen.iddk.android.IddkFloat;
import com.evbefen.iddk.android.IddkInteger;
import com.evbefen.iddk.android.IddkQualityMode;

import java.util.ArrayList;

import technology.dubaileading.maccess.utils.DataBaseHelper;

/**
 * Captures an eye with the iris camera and compares it with the employee's stored template; a
 * match goes on to ReaderActivity with this screen's extras, anything else is shown and closes.
 */
public class IrisCaptureVerifyActivity extends Activity {
    /** Capture status the camera reports once the capture has completed. */
    private static final int CAPTURE_COMPLETE = 3;

    TextView irismsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iris_capture);
        irismsg = findViewById(R.id.irismsg);

        DataBaseHelper db = DataBaseHelper.getInstance(getApplicationContext());
        String iristemplate = db.get_employee_compid(getIntent().getStringExtra("USERID")).iristemplate;
        // With no stored template, no camera work is started and the screen finishes at once with
        // the message.
        if (iristemplate == null) {
            close("No iris template for this employee");
            return;
        }
        final byte[] template = Base64.decode(iristemplate, Base64.DEFAULT);
        // The camera work blocks, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String failure = verify(template);
                // The result comes back to the UI thread because close and startActivity touch
                // views and the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            // Copying the incoming intent keeps its extras, such as PIN and MODE,
                            // which ReaderActivity reads. Only the target class changes.
                            Intent intent = new Intent(getIntent());
                            intent.setClass(getApplicationContext(), ReaderActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            close(failure);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the message both on screen and as a toast, then finishes. The toast is what stays
     * visible after the activity closes.
     */
    private void close(String message) {
        irismsg.setText(message);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Captures an eye and compares it with the template; returns null on a match, else why not.
     */
    private String verify(byte[] template) {
        Iddk2000Apis apis = Iddk2000Apis.getInstance(getApplicationContext());
        ArrayList<String> devices = new ArrayList<String>();
        HIRICAMM device = new HIRICAMM();
        // The three checks short-circuit in order. devices.get(0) is reached only when the scan
        // succeeded and the list is not empty. No camera is closed on these returns because none
        // was opened.
        if (apis.scanDevices(devices).getValue() != 0 || devices.isEmpty()
                || apis.openDevice(devices.get(0), device).getValue() != 0) {
            return "Iris camera not found";
        }
        try {
            IddkCaptureStatus status = new IddkCaptureStatus();
            // The camera must be initialised before startCapture. The test expects a start without
            // initCamera to fail. The width and height outputs are not used here.
            if (apis.initCamera(device, new IddkInteger(), new IddkInteger()).getValue() != 0
                    || apis.startCapture(device, new IddkCaptureMode(1), 3, new IddkQualityMode(1),
                    new IddkCaptureOperationMode(1), new IddkEyeSubType(0), true, null).getValue() != 0) {
                return "Iris capture failed";
            }
            // Polls at most 100 times, 100 ms apart, so about 10 seconds at most. The loop stops
            // as soon as the status reads 3. A fresh status is checked before the first poll, so
            // at least one poll is made.
            for (int i = 0; i < 100 && status.getValue() != CAPTURE_COMPLETE; i++) {
                if (apis.getCaptureStatus(device, status).getValue() != 0) {
                    return "Iris capture failed";
                }
                Thread.sleep(100);
            }
            IddkDataBuffer enrolled = new IddkDataBuffer();
            enrolled.setData(template);
            IddkFloat distance = new IddkFloat();
            // A status that is still not 3 means the polling timed out. The comparison runs only
            // on a completed capture and measures its distance from the stored template.
            if (status.getValue() != CAPTURE_COMPLETE || apis.compare11WithTemplate(device, enrolled, distance).getValue() != 0) {
                return "Iris capture failed";
            }
            // A smaller distance is a closer match. In the test, the same eye gives 0.0, which is
            // within MATCHING_MAX_THRESHOLD and so returns null, while a different eye lands above
            // it.
            return distance.getValue() <= FirmwareData.MATCHING_MAX_THRESHOLD ? null : "Iris not matched";
        } catch (InterruptedException e) {
            return "Iris capture failed";
        } finally {
            // Runs on every return after the device opened, including the failure returns and the
            // interrupt. The camera is deinitialised before the device is closed.
            apis.deinitCamera(device);
            apis.closeDevice(device);
        }
    }
}
