/*
 * Checks PIN attendance: a PIN typed on PinActivity opens ReaderActivity with the PIN as an extra,
 * and ReaderActivity finds the employee, records an access row and shows the name with Entry or
 * Exit. typePin, read and shown are static so that IrisAttendanceTest and AdminTest can follow the
 * same path. Each employee's stored entry flag makes entry and exit alternate.
 */
package technology.dubaileading.maccess;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import technology.dubaileading.maccess.model.Access;
import technology.dubaileading.maccess.utils.AttendHelper;
import technology.dubaileading.maccess.utils.DataBaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A PIN typed on PinActivity records an entry, then an exit, through ReaderActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PinAttendanceTest {

    /** Types the PIN on a PinActivity and returns the screen it opened, or null. */
    static Intent typePin(Intent pinIntent, String pin) {
        // Setting the text is enough to submit; the test expects the activity to finish at once,
        // with no button pressed.
        PinActivity activity = Robolectric.buildActivity(PinActivity.class, pinIntent).setup().get();
        ((EditText) activity.findViewById(R.id.pass_code_view)).setText(pin);
        assertTrue(activity.isFinishing());
        return AppTestSupport.started(activity);
    }

    static ReaderActivity read(Intent readerIntent) {
        // Fails right away if the PIN screen opened anything other than the reader.
        assertEquals(ReaderActivity.class.getName(), readerIntent.getComponent().getClassName());
        return Robolectric.buildActivity(ReaderActivity.class, readerIntent).setup().get();
    }

    static String shown(ReaderActivity reader) {
        // Joins the name and the message with a space, so an unknown PIN, which has no name, reads
        // as " Invalid PIN".
        return ((TextView) reader.findViewById(R.id.empname)).getText() + " " + ((TextView) reader.findViewById(R.id.accessmsg)).getText();
    }

    @Test
    public void pinRecordsEntryThenExit() throws Exception {
        DataBaseHelper db = AppTestSupport.freshDatabase();
        db.add_employee(AppTestSupport.list(AppTestSupport.employee("E1", "Asha", "1234")));
        // PROJECTID is stored as the string "7" and must come back as the int 7 on the access row.
        AppTestSupport.prefs().edit().putString("PROJECTID", "7").commit();

        Intent reader = typePin(new Intent(), "1234");
        assertEquals("1234", reader.getStringExtra("PIN"));
        assertEquals("Asha Entry", shown(read(reader)));
        assertEquals("Asha Exit", shown(read(typePin(new Intent(), "1234"))));

        List<Access> logs = db.getAccessLogs();
        Access last = logs.get(logs.size() - 1);
        assertEquals(1, logs.get(0).entry);
        assertEquals(0, last.entry);
        assertEquals("E1", last.empid);
        assertEquals(AttendHelper.PIN, last.mode);
        assertEquals(7, last.project_id);
        // After an entry and then an exit, the employee's stored entry flag is back to 0.
        assertEquals(0, db.get_employee_compid("E1").entry);
    }

    @Test
    public void unknownPinIsRefused() throws Exception {
        DataBaseHelper db = AppTestSupport.freshDatabase();
        db.add_employee(AppTestSupport.list(AppTestSupport.employee("E1", "Asha", "1234")));

        assertEquals(" Invalid PIN", shown(read(typePin(new Intent(), "9999"))));
        assertTrue(db.getAccessLogs().isEmpty());

        // On the iris path the PIN is checked before anything opens.
        assertNull(typePin(new Intent().putExtra("IRISPIN", true), "9999"));
        assertEquals("Invalid PIN", ShadowToast.getTextOfLatestToast());
        Intent iris = typePin(new Intent().putExtra("IRISPIN", true), "1234");
        assertEquals(IrisCaptureVerifyActivity.class.getName(), iris.getComponent().getClassName());
        // A known PIN passes the employee id on as USERID and does not carry IRISPIN forward, so
        // the iris screen does the rest of the check.
        assertEquals("E1", iris.getStringExtra("USERID"));
        assertFalse(iris.hasExtra("IRISPIN"));
    }
}
