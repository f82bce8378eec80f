/*
 * Covers app start. SplashActivity copies the shipped database on the first run, writes the IP
 * preference and opens HomeActivity after a delay; on a later run it keeps the existing rows and
 * sets a flag for the access table update. HomeActivity is then checked for its PIN and admin
 * buttons. Time moves forward through the main looper's idleFor, so the splash delay is tested
 * without real waiting.
 */
package technology.dubaileading.maccess;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import technology.dubaileading.maccess.utils.DataBaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash prepares the database and opens the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Opens the app's database file read-only and looks in sqlite_master for a table named
     * employee.
     */
    private static boolean hasEmployeeTable() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("tacloudpro.s3db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'employee'", null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        db.close();
        return found;
    }

    @Test
    public void firstRunCopiesTheDatabaseAndOpensHomeAfterThreeSeconds() throws Exception {
        // newDatabaseHelper drops the cached instance without copying anything, so checkDataBase
        // reports that there is no database yet.
        DataBaseHelper db = AppTestSupport.newDatabaseHelper();
        assertFalse(db.checkDataBase());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        // At 2.9 s nothing has started yet; another 0.2 s, 3.1 s in total, passes the three-second
        // delay and HomeActivity opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, AppTestSupport.started(splash.get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent home = AppTestSupport.started(splash.get());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // The copy and the IP preference are written on background threads.
        AppTestSupport.waitFor(() -> hasEmployeeTable() && AppTestSupport.prefs().contains("IP"));
        assertTrue(hasEmployeeTable());
        assertEquals("portal.example", AppTestSupport.prefs().getString("IP", null));
    }

    @Test
    public void laterRunKeepsTheDatabaseAndUpdatesTheAccessTableOnce() throws Exception {
        DataBaseHelper db = AppTestSupport.freshDatabase();
        // A row added before the splash must survive it, which shows that the splash does not copy
        // over an existing database.
        db.add_employee(AppTestSupport.list(AppTestSupport.employee("E1", "Asha", "1234")));

        Robolectric.buildActivity(SplashActivity.class).setup();

        // DBUPDATED1 records that the access table update ran, so later launches can skip it.
        assertTrue(AppTestSupport.prefs().getBoolean("DBUPDATED1", false));
        assertEquals("E1", db.get_compid_employee_pin("1234"));
    }

    @Test
    public void homeOffersPinWhenSetAndAdminLogin() throws Exception {
        // With IRIS11PIN set, the PIN button opens PinActivity in iris mode.
        AppTestSupport.prefs().edit().putBoolean("ISPIN", true).putBoolean("IRIS11PIN", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // performClick returns true only when a click listener ran, so this also checks that the
        // button has one.
        assertTrue(home.findViewById(R.id.pinbtn).performClick());
        Intent pin = AppTestSupport.started(home);
        assertEquals(PinActivity.class.getName(), pin.getComponent().getClassName());
        assertTrue(pin.getBooleanExtra("IRISPIN", false));
        home.findViewById(R.id.adminbtn).performClick();
        assertEquals(LoginActivity.class.getName(), AppTestSupport.started(home).getComponent().getClassName());

        // With ISPIN off, a fresh HomeActivity hides its PIN button.
        AppTestSupport.prefs().edit().putBoolean("ISPIN", false).commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.pinbtn).getVisibility());
    }
}
