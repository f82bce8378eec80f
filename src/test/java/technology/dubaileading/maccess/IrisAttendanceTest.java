/*
 * Runs the iris attendance flow with the IrisCamera shadow. PinActivity in iris mode opens
 * IrisCaptureVerifyActivity, which compares the eye placed before the camera with the employee's
 * stored template. setUp stores two employees, only one of them with a template, and attaches the
 * camera, so each test can choose the eye or detach the camera.
 */
package technology.dubaileading.maccess;

import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import camera.IrisCamera;
import technology.dubaileading.maccess.model.Employee;
import technology.dubaileading.maccess.utils.DataBaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A PIN in iris mode, then the employee's eye before the camera, records attendance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IrisCamera.class)
public class IrisAttendanceTest {
    private DataBaseHelper db;

    @Before
    public void setUp() throws Exception {
        db = AppTestSupport.freshDatabase();
        Employee asha = AppTestSupport.employee("E1", "Asha", "1234");
        // The template is stored as Base64 with NO_WRAP, which gives a single line of text.
        asha.iristemplate = Base64.encodeToString(IrisCamera.templateOf("asha"), Base64.NO_WRAP);
        db.add_employee(AppTestSupport.list(asha, AppTestSupport.employee("E2", "Ravi", "5555")));
        IrisCamera.attach();
    }

    /** Types the PIN in iris mode and waits for the iris screen to close; returns what it opened. */
    private static Intent verify(String pin, String message) throws InterruptedException {
        Intent iris = PinAttendanceTest.typePin(new Intent().putExtra("IRISPIN", true), pin);
        IrisCaptureVerifyActivity activity = Robolectric.buildActivity(IrisCaptureVerifyActivity.class, iris).setup().get();
        // Capture and matching finish asynchronously. The screen finishes whether or not the eye
        // matches, so its message is read only after that.
        AppTestSupport.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(message, ((TextView) activity.findViewById(R.id.irismsg)).getText().toString());
        return AppTestSupport.started(activity);
    }

    @Test
    public void matchingEyeRecordsAttendance() throws Exception {
        IrisCamera.placeEye("asha");
        // An empty message means a match, and the screen passes the PIN on to ReaderActivity.
        Intent reader = verify("1234", "");
        assertEquals("1234", reader.getStringExtra("PIN"));
        assertEquals("Asha Entry", PinAttendanceTest.shown(PinAttendanceTest.read(reader)));
        assertEquals(1, db.getAccessLogs().size());
    }

    @Test
    public void anotherEyeNoTemplateOrNoCameraRecordNothing() throws Exception {
        IrisCamera.placeEye("ravi");
        // Ravi's eye against Asha's template, Ravi with no template, and a missing camera each
        // leave their own message, open nothing and write no access log.
        assertNull(verify("1234", "Iris not matched"));
        assertNull(verify("5555", "No iris template for this employee"));
        IrisCamera.detach();
        assertNull(verify("1234", "Iris camera not found"));
        assertTrue(db.getAccessLogs().isEmpty());
    }
}
