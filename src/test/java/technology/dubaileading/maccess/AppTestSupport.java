package technology.dubaileading.maccess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        Field instance = DataBaseHelper.class.getDeclaredField("sInastance");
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
        return new ArrayList<T>(Arrays.asList(items));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The activity the given one started last, or null. */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
