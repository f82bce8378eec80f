/*
 * Drives the admin screens under Robolectric against PortalServer: the iris mode settings, the
 * project list, employee sync and log upload. setUp starts and resets PortalServer and stores the
 * portal host in the default preferences, and tests that call the portal register the device first
 * to get a token. Background requests post their results back to the main looper, so results are
 * awaited with AppTestSupport.waitFor before anything is read. Preferences and the database carry
 * state from one step to the next within a test, so the order of steps in each test matters.
 */
package technology.dubaileading.maccess;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import portal.PortalServer;
import technology.dubaileading.maccess.utils.DataBaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Iris settings, the admin menu, projects, employee sync and log upload.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    /**
     * Runs before every test, so each test starts from the portal's reset data and finds the host
     * in the IP preference, as it would be after the splash screen.
     */
    @Before
    public void setUp() {
        AppTestSupport.portal();
    }

    /**
     * Names the activity or service class that an intent targets; a null intent throws here, so a
     * step that started nothing fails at this point.
     */
    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void irisSettingsSaveOneToOneOrOneToNAndAreSkippedOnceSet() {
        // With ISPIN set, the test expects the with-PIN box to stay hidden until the 1-to-1 radio
        // is checked, and the QR box to stay hidden even then.
        AppTestSupport.prefs().edit().putBoolean("ISPIN", true).commit();
        IrisSettingActivity settings = Robolectric.buildActivity(IrisSettingActivity.class).setup().get();
        CheckBox withPin = (CheckBox) settings.findViewById(R.id.iris11pin);
        assertEquals(View.GONE, withPin.getVisibility());
        ((RadioButton) settings.findViewById(R.id.iris11)).setChecked(true);
        assertEquals(View.VISIBLE, withPin.getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.iris11qr).getVisibility());
        // Submitting 1-to-1 with no sub-option ticked is refused with a toast and leaves the
        // screen open.
        settings.findViewById(R.id.subbtn).performClick();
        assertEquals("Please select any one IRIS 1 to 1 setting", ShadowToast.getTextOfLatestToast());
        // Once the PIN box is ticked, submit stores IRIS11PIN true and IRIS1N false and opens the
        // admin menu.
        withPin.setChecked(true);
        settings.findViewById(R.id.subbtn).performClick();
        assertEquals(AdminMenuActivity.class.getName(), className(AppTestSupport.started(settings)));
        assertTrue(AppTestSupport.prefs().getBoolean("IRIS11PIN", false));
        assertFalse(AppTestSupport.prefs().getBoolean("IRIS1N", true));

        // A second launch finds the settings already saved, so the screen finishes at once and
        // forwards to the admin menu.
        settings = Robolectric.buildActivity(IrisSettingActivity.class).setup().get();
        assertTrue(settings.isFinishing());
        assertEquals(AdminMenuActivity.class.getName(), className(AppTestSupport.started(settings)));

        // Clearing every preference, ISPIN included, and submitting without touching the form
        // saves 1-to-N.
        AppTestSupport.prefs().edit().clear().commit();
        settings = Robolectric.buildActivity(IrisSettingActivity.class).setup().get();
        settings.findViewById(R.id.subbtn).performClick();
        assertTrue(AppTestSupport.prefs().getBoolean("IRIS1N", false));
        assertFalse(AppTestSupport.prefs().getBoolean("IRIS11PIN", true));
    }

    @Test
    public void projectsComeFromThePortalAndATapStoresTheChoice() throws Exception {
        // The project list needs a token, so the test recreates the database and registers the
        // device first.
        AppTestSupport.freshDatabase();
        AppTestSupport.registerDevice();
        AdminMenuActivity menu = Robolectric.buildActivity(AdminMenuActivity.class).setup().get();
        menu.findViewById(R.id.projectsbtn).performClick();
        assertEquals(ProjectListActivity.class.getName(), className(AppTestSupport.started(menu)));

        ProjectListActivity projects = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        ListView list = (ListView) projects.findViewById(R.id.list);
        // The projects arrive on a background request, and the adapter is set only after the reply
        // is posted back, so the test waits for it.
        AppTestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second of the two projects; tapping it stores its name and id as
        // strings and closes the list.
        shadowOf(list).performItemClick(1);
        assertEquals("Site B", AppTestSupport.prefs().getString("PROJECTNAME", null));
        assertEquals("2", AppTestSupport.prefs().getString("PROJECTID", null));
        assertTrue(projects.isFinishing());

        // A refused fetch keeps and shows the saved projects.
        AppTestSupport.prefs().edit().putString("Token", "expired").commit();
        // An invalid token makes the portal refuse the fetch, and the list falls back to the two
        // projects saved by the earlier successful fetch.
        projects = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        ListView saved = (ListView) projects.findViewById(R.id.list);
        AppTestSupport.waitFor(() -> saved.getAdapter() != null);
        assertEquals(2, saved.getAdapter().getCount());
        assertEquals("TE, Showing Offline Saved Projects", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void employeeSyncStoresThePortalsEmployeesAndAppliesChanges() throws Exception {
        DataBaseHelper db = AppTestSupport.freshDatabase();
        AppTestSupport.registerDevice();
        // With ISPROJECT false the admin menu hides its projects button.
        AppTestSupport.prefs().edit().putBoolean("ISPROJECT", false).commit();
        AdminMenuActivity menu = Robolectric.buildActivity(AdminMenuActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.projectsbtn).getVisibility());

        // Each sync ends with its toast, once the employees are stored.
        int toasts = ShadowToast.shownToastCount();
        menu.findViewById(R.id.syncbtn).performClick();
        // The toast count is taken before the click, so the wait ends on this sync's toast and not
        // on an earlier one.
        AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // The portal's three employees are stored with their PINs and iris templates.
        assertEquals(3, db.get_employee_all().size());
        assertEquals("E001", db.get_compid_employee_pin("1111"));
        assertEquals("aXJpcy10ZW1wbGF0ZS1FMDAz", db.get_employee_compid("E003").iristemplate);
        assertEquals("Gate 1", AppTestSupport.prefs().getString("DEVICENAME", null));
        // A synced employee can be used at once: PIN 1111 goes through PinActivity and
        // ReaderActivity and is shown as an entry, which sets E001's entry flag to 1.
        assertEquals("Alice Smith Entry", PinAttendanceTest.shown(PinAttendanceTest.read(PinAttendanceTest.typePin(new Intent(), "1111"))));

        // Portal-side changes: E001 gets a new PIN and datachange 4, and E002 gets datachange 3.
        // The next sync has to apply them.
        PortalServer.setEmployee("E001", "pin", "1212");
        PortalServer.setEmployee("E001", "datachange", "4");
        PortalServer.setEmployee("E002", "datachange", "3");
        int shown = ShadowToast.shownToastCount();
        menu.findViewById(R.id.syncbtn).performClick();
        AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("E001", db.get_compid_employee_pin("1212"));
        assertNull(db.get_compid_employee_pin("1111"));
        // E001's entry state from the PIN read above survives the change, and E002's datachange of
        // 3 becomes its status.
        assertEquals(1, db.get_employee_compid("E001").entry);
        assertEquals(3, db.get_employee_compid("E002").status);
        // The toast counts every employee in the reply, three, not only the two that changed.
        assertEquals("Employees synced: 3", ShadowToast.getTextOfLatestToast());

        // With deleteusers the saved employees go first; only new or active ones come back.
        String query = "deviceid=1&token=" + AppTestSupport.prefs().getString("Token", null);
        // The result goes into a one-element array because a lambda can only capture effectively
        // final locals.
        boolean[] done = {false};
        // GetEmployee is run directly with the third MyForceSyncParams argument set to true, and
        // its callback only marks completion.
        new GetEmployee(result -> done[0] = true, menu).execute(new MyForceSyncParams("https://portal.example/admin/Userxml/xmlgetemployees", query, true));
        AppTestSupport.waitFor(() -> done[0]);
        // After the purge, only E003 is left out of the three employees, so E001's PIN 1212 no
        // longer resolves.
        assertNull(db.get_compid_employee_pin("1212"));
        assertEquals("E003", db.get_compid_employee_pin("3333"));
        assertEquals(1, db.get_employee_all().size());

        // An element with no text at all is empty too, and the fields after it are still read.
        String reply = "<response><message>S</message><editemp><empid>E004</empid><is_pin>1</is_pin>"
                + "<is_qr></is_qr><pin>4444</pin></editemp></response>";
        // process_xml is called on a reply built by hand. The empty is_qr element must not stop
        // the parser before it reaches pin.
        EmployeeList parsed = new GetEmployee(null, menu).process_xml(
                new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)), new EmployeeList());
        assertEquals("4444", parsed.editemp.get(0).pin);
    }

    @Test
    public void logUploadSendsTheDeviceLogAndDeletesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The log is written to files/hyperlog/device-logs.txt, where the test expects the service
        // to find it.
        File log = new File(new File(context.getFilesDir(), "hyperlog"), "device-logs.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "door opened".getBytes(StandardCharsets.UTF_8));

        AdminMenuActivity menu = Robolectric.buildActivity(AdminMenuActivity.class).setup().get();
        menu.findViewById(R.id.logbtn).performClick();
        // The log button only starts LoggingService; the test then runs onHandleIntent itself with
        // that same intent.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LoggingService.class.getName(), className(start));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored for the second run.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the service stops itself, keeps the file and uploads nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoggingService offline = Robolectric.setupService(LoggingService.class);
        offline.onHandleIntent(start);
        assertTrue(shadowOf(offline).isStoppedBySelf());
        assertTrue(log.exists());
        assertTrue(PortalServer.uploadedLogs().isEmpty());

        // Once back online, the file's contents are uploaded and the file is deleted before the
        // service stops.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        LoggingService service = Robolectric.setupService(LoggingService.class);
        service.onHandleIntent(start);
        assertEquals("door opened", PortalServer.uploadedLogs().get(0));
        assertFalse(log.exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
