package technology.dubaileading.maccess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

import technology.dubaileading.maccess.model.Employee;
import technology.dubaileading.maccess.utils.AttendHelper;
import technology.dubaileading.maccess.utils.DataBaseHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the app's tests: a fresh copy of the shipped database per test.
 */
class AppTestSupport {

    /** Forgets the helper of an earlier test (it keeps the first context it was given). */
    static DataBaseHelper newDatabaseHelper() throws Exception {
        // Relies on the static field being named sInstance; renaming it breaks every test that
        // uses the database.
        Field instance = DataBaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A helper over a fresh copy of the shipped database. */
    static DataBaseHelper freshDatabase() throws Exception {
        DataBaseHelper db = newDatabaseHelper();
        db.createDataBase();
        return db;
    }

    /**
     * An active, PIN-enabled employee; tests change its status or iris template afterwards.
     */
    static Employee employee(String compid, String name, String pin) {
        Employee employee = new Employee();
        employee.empcompid = compid;
        employee.name = name;
        employee.pin = pin;
        employee.is_pin = true;
        employee.status = AttendHelper.ACTIVE;
        return employee;
    }

    @SafeVarargs
    static <T> List<T> list(T... items) {
        // Copied into an ArrayList because Arrays.asList alone cannot grow or shrink.
        return new ArrayList<T>(Arrays.asList(items));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The activity the given one started last, or null. */
    static Intent started(Activity activity) {
        // Each call takes the next recorded start, so a second call returns the one after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the portal stand-in with its data file's state, as SplashActivity leaves the IP. */
    static void portal() {
        PortalServer.start();
        // Reset after start so data changed by an earlier test does not carry over.
        PortalServer.reset();
        prefs().edit().putString("IP", "portal.example").commit();
    }

    /** Runs the main looper until the condition holds (background requests post back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 200 rounds of 50 ms (about 10 s) without failing; the caller's asserts
        // then report it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs callbacks posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens LoginActivity, fills what is given (null leaves a field as it is) and submits.
     */
    static LoginActivity login(String devicename, String username, String password, boolean iris) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the device name can be left alone; pass "" to submit the other fields empty.
        if (devicename != null) {
            ((EditText) login.findViewById(R.id.dvcnm)).setText(devicename);
        }
        ((CheckBox) login.findViewById(R.id.irischk)).setChecked(iris);
        ((EditText) login.findViewById(R.id.usenm)).setText(username);
        ((EditText) login.findViewById(R.id.pwd)).setText(password);
        ((Button) login.findViewById(R.id.subbtn)).performClick();
        return login;
    }

    /** Registers this device with the portal stand-in (PIN mode) and waits for the token. */
    static void registerDevice() throws InterruptedException {
        // Iris is off, so the login that follows opens the admin menu rather than iris settings.
        login("Gate 1", "admin", "secret", false);
        // The token is written by a background request.
        waitFor(() -> prefs().getString("Token", null) != null);
    }
}
