/*
 * Exercises LoginActivity against PortalServer: registering a new device, the field checks and
 * portal error codes, and later logins of a registered device by token or by credentials. Results
 * come back on the main looper, so message() waits for the title text and next() waits for the
 * activity to finish before reading what it started. The outcome lands in the default preferences,
 * which later steps of the same test rely on.
 */
package technology.dubaileading.maccess;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device registration and admin login against the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        AppTestSupport.portal();
    }

    /**
     * Waits until the title is no longer empty, because failures are reported there only after the
     * portal replies.
     */
    private static String message(LoginActivity login) throws InterruptedException {
        TextView title = (TextView) login.findViewById(R.id.logintitle);
        AppTestSupport.waitFor(() -> title.getText().length() > 0);
        return title.getText().toString();
    }

    /**
     * Returns null when the activity finished without starting anything.
     */
    private static String next(LoginActivity login) throws InterruptedException {
        AppTestSupport.waitFor(login::isFinishing);
        Intent next = AppTestSupport.started(login);
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void registrationStoresTheTokenAndOpensTheNextScreen() throws Exception {
        // Iris is ticked, so the test expects registration to lead to the iris settings screen.
        LoginActivity login = AppTestSupport.login("Gate 1", "admin", "secret", true);

        assertEquals(IrisSettingActivity.class.getName(), next(login));
        assertEquals("1", AppTestSupport.prefs().getString("DeviceID", null));
        assertTrue(AppTestSupport.prefs().getString("Token", null).length() > 0);
        assertTrue(AppTestSupport.prefs().getBoolean("ISPROJECT", false));
        assertTrue(AppTestSupport.prefs().getBoolean("ISIRIS", false));
        assertEquals("Gate 1", AppTestSupport.prefs().getString("DEVICENAME", null));
    }

    @Test
    public void registrationChecksItsFieldsAndTheServerCodes() throws Exception {
        // These three checks run synchronously, so each toast is read without waiting: an empty
        // username, then an empty device name, then no attendance mode ticked.
        AppTestSupport.login("Gate 1", "", "secret", false);
        assertEquals("Invalid Username and Password", ShadowToast.getTextOfLatestToast());
        AppTestSupport.login("", "admin", "secret", false);
        assertEquals("Please input valid Device Name", ShadowToast.getTextOfLatestToast());
        // Built by hand because AppTestSupport.login sets only the iris box and never unticks the
        // PIN box.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.pinchk)).setChecked(false);
        ((TextView) login.findViewById(R.id.dvcnm)).setText("Gate 1");
        ((TextView) login.findViewById(R.id.usenm)).setText("admin");
        ((TextView) login.findViewById(R.id.pwd)).setText("secret");
        login.findViewById(R.id.subbtn).performClick();
        assertEquals("Please select atleast one Attendance Mode", ShadowToast.getTextOfLatestToast());

        // Each portal error code is shown in the title, and none of them leaves a token stored.
        assertEquals("Login Failed, invalid password", message(AppTestSupport.login("Gate 1", "admin", "wrong", false)));
        assertEquals("Login Failed, invalid username", message(AppTestSupport.login("Gate 1", "nobody", "secret", false)));
        assertEquals("Login Failed, Device Limit is over, you can't add any more devices",
                message(AppTestSupport.login("Gate 1", "solo", "solo123", false)));
        assertNull(AppTestSupport.prefs().getString("Token", null));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the title reports the missing connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Internet not available, Please connect to network/internet",
                message(AppTestSupport.login("Gate 1", "admin", "secret", false)));
    }

    @Test
    public void registeredDeviceLogsInWithItsTokenOrCredentials() throws Exception {
        AppTestSupport.registerDevice();
        String firstToken = AppTestSupport.prefs().getString("Token", null);

        // A stored token logs in at once; a device without iris mode goes to the admin menu.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Opening the screen with a stored token logs in with no input and replaces the token with
        // a new one.
        assertEquals(AdminMenuActivity.class.getName(), next(login));
        String secondToken = AppTestSupport.prefs().getString("Token", null);
        assertTrue(!secondToken.equals(firstToken));

        // The earlier token has expired: the login fails and the token is cleared.
        AppTestSupport.prefs().edit().putString("Token", firstToken).commit();
        assertEquals("Login Failed, Token Expired", message(Robolectric.buildActivity(LoginActivity.class).setup().get()));
        assertNull(AppTestSupport.prefs().getString("Token", null));

        // Credentials still log the device in; another company's device id does not.
        assertEquals(AdminMenuActivity.class.getName(), next(AppTestSupport.login(null, "clerk", "clerk123", false)));
        // DeviceID 99 is refused even though the credentials are valid.
        AppTestSupport.prefs().edit().putString("DeviceID", "99").commit();
        assertEquals("Login Failed, invalid device", message(AppTestSupport.login(null, "admin", "secret", false)));
    }
}
