/*
 * Runs the login screen that registers this device with the server, or logs it in again once
 * registered, and then opens the next screen. onCreate loads the saved "Token" and "DeviceID".
 * When a device id exists it hides the registration fields, and when both values exist it logs in
 * at once. process_login_url builds either a short re-login query or a registration query with
 * device details and a mode bit mask, and hands it to AsyncLogin. The callback runs on the UI
 * thread and either saves the returned token and device id or shows the error and clears the
 * stored token.
 */
package technology.dubaileading.maccess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.TimeZone;

import technology.dubaileading.maccess.model.Login;
import technology.dubaileading.maccess.utils.AttendHelper;

public class LoginActivity extends Activity {
    Button subbtn;
    /**
     * token and deviceid come from preferences and are null until a login has succeeded; a
     * non-null deviceid makes process_login_url send the short re-login query instead of
     * registering.
     */
    String token, deviceid, ipAddress;
    EditText user = null;
    EditText pwd = null;
    EditText dvcnm = null;
    EditText dvcloc = null;
    SharedPreferences sharedPreferences;
    TextView login_message;
    /**
     * Attendance mode choices, shown only while the device has no stored device id.
     */
    CheckBox pin, qr, nfc, iris;
    /**
     * Starts as an empty Login for the request and is replaced by the callback's result.
     */
    Login login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TextView textView=findViewById(R.id.myTitle);
        if (textView != null) {
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "font/Gotham-Bold.ttf");
        textView.setTypeface(myTypeface);
        }
        user = findViewById(R.id.usenm);
        pwd = findViewById(R.id.pwd);
        dvcnm = findViewById(R.id.dvcnm);
        dvcloc = findViewById(R.id.dvcloc);
        pin = findViewById(R.id.pinchk);
        qr = findViewById(R.id.qrchk);
        nfc = findViewById(R.id.nfchk);
        iris = findViewById(R.id.irischk);
        TextView atnmode = findViewById(R.id.atnmode);
        // PIN mode starts checked, so the mode check passes unless the user clears every box.
        pin.setChecked(true);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ipAddress = sharedPreferences.getString("IP", null);

        subbtn = findViewById(R.id.subbtn);
        login_message = findViewById(R.id.logintitle);

        token = sharedPreferences.getString("Token", null);
        deviceid = sharedPreferences.getString("DeviceID", null);
        // A stored device id means registration is done, and name, location and modes are only
        // sent when registering, so their fields are hidden.
        if (deviceid != null) {
            dvcnm.setVisibility(View.GONE);
            dvcloc.setVisibility(View.GONE);
            pin.setVisibility(View.GONE);
            qr.setVisibility(View.GONE);
            nfc.setVisibility(View.GONE);
            iris.setVisibility(View.GONE);
            atnmode.setVisibility(View.GONE);
        }
        // Both values saved means an earlier login succeeded, so login runs straight away with
        // empty username and password plus the stored token and device id.
        if (token != null && deviceid != null) {
            process_login_url("","");
        }

        subbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both fields only need to be non-empty; a single space passes this check.
                if ((user.getText().toString().length() > 0) && (pwd.getText().toString().length() > 0)) {
                    process_login_url(user.getText().toString(), pwd.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Invalid Username and Password", Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    /**
     * ok records whether the request may be sent. On the registration path a missing device name
     * or no checked mode leaves ok false and builder null, so no request starts. The network check
     * below still runs, and when offline it clears the token whatever ok is.
     */
    private void process_login_url(String username, String password) {

        SharedPreferences.Editor editor;
        Uri.Builder builder;
        Boolean ok=false;
        // Re-login sends only credentials, the stored device id and the stored token.
        if (deviceid != null) {
            builder = new Uri.Builder()
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("deviceid", deviceid)
                    .appendQueryParameter("token", token);
            ok=true;
        } else {
            // DEVICENAME is staged on this editor but only committed when validation passes, so a
            // rejected attempt saves nothing.
            editor = sharedPreferences.edit();

            if (dvcnm.getText().length() > 0) {
                editor.putString("DEVICENAME", dvcnm.getText().toString());
                ok=true;
            }else {
                ok=false;
                Toast.makeText(getApplicationContext(), "Please input valid Device Name", Toast.LENGTH_SHORT).show();
            }
            // Checked only after the name passed, so at most one toast is shown per tap.
            if(ok==true && !pin.isChecked() && !qr.isChecked() && !nfc.isChecked() && !iris.isChecked()){
                ok=false;
                Toast.makeText(getApplicationContext(), "Please select atleast one Attendance Mode", Toast.LENGTH_SHORT).show();
            }

            if(true==ok) {
                String devmodel = Build.MODEL + ":" + Build.MANUFACTURER;
                String osVersion = "Android " + Build.VERSION.RELEASE;
                editor.putBoolean("ISPIN", pin.isChecked());
                editor.putBoolean("ISQR", qr.isChecked());
                editor.putBoolean("ISNFC", nfc.isChecked());
                editor.putBoolean("ISIRIS", iris.isChecked());
                // ISFIRST is set on every registration that passes validation, before the server
                // has answered.
                editor.putBoolean("ISFIRST", true);
                editor.commit();
                // Read back after the commit, so this equals the device name text just saved.
                String dvname = sharedPreferences.getString("DEVICENAME", null);
                Boolean pinset = pin.isChecked();
                Boolean qrset = qr.isChecked();
                Boolean nfcset = nfc.isChecked();
                Boolean irisset = iris.isChecked();
                TimeZone tz = TimeZone.getDefault();

                String loc;
                // An empty location is sent as "NA".
                if(dvcloc.getText().length()>0){
                    loc=dvcloc.getText().toString();
                }else {
                    loc="NA";
                }
                // Bit mask of the enabled attendance modes: 1=PIN, 2=QR, 4=NFC, 8=IRIS
                int modeMask =( ((pinset?1:0)&0x1) | ((qrset?2:0)&0x2) | ((nfcset?4:0)&0x4) | ((irisset?8:0)&0x8));
                // For example, PIN and NFC checked give 1 | 4 = 5, sent as "5".
                String dvcmode=Integer.toString(modeMask);
                // Registration sends deviceid "0" because none is stored yet. It also sends the
                // model as MODEL:MANUFACTURER, the OS release, the default time zone id, the
                // location and the mode mask.
                builder = new Uri.Builder()
                        .appendQueryParameter("username", username)
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("deviceid", "0")
                        .appendQueryParameter("token", token)
                        .appendQueryParameter("dvcname", dvname)
                        .appendQueryParameter("dvcmodel", devmodel)
                        .appendQueryParameter("dvcos", osVersion)
                        .appendQueryParameter("timezone", tz.getID())
                        .appendQueryParameter("dvcloc", loc)
                        .appendQueryParameter("dvcloc", loc)
                        .appendQueryParameter("dvcset", dvcmode);
            } else {
                builder = null;
            }
        }
        AttendHelper attendHelper = new AttendHelper(getApplicationContext());
        // The network check comes before ok, so being offline always shows the message and clears
        // the token.
        Boolean net_available=attendHelper.isNetworkAvailable();
        if(net_available == true) {
            if(true==ok) {
                String query = builder.build().getEncodedQuery();
                String ipaddr = sharedPreferences.getString("IP", null);

                editor = sharedPreferences.edit();
                editor.putString("IP", ipaddr);
                editor.commit();
                // The endpoint is on the host saved under "IP", which SplashActivity writes.
                String url = "https://" + ipaddr + "/admin/users/xmllogin.xml";

                login = new Login();
                MyLoginParams myLoginParams = new MyLoginParams(url, query, login);
                // The result is handled inside runOnUiThread because it sets text, starts an
                // activity and calls finish.
                AsyncLogin asyncLogin = new AsyncLogin(new Callback() {
                    @Override
                    public void run(Object result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null result or a null msg falls to the generic server error
                                // branch below.
                                login = (Login) result;
                                if (login != null && login.msg != null) {
                                    // "S" is the success code; only then are the token and device
                                    // id saved.
                                    if (login.msg.equals("S")) {
                                        // A success reply without a device id leaves the user on
                                        // this screen with a toast.
                                        if (login.deviceid != null) {
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putString("Token", login.token);
                                            editor.putString("DeviceID", login.deviceid);
                                            editor.putBoolean("ISPROJECT", login.isproject);
                                            editor.commit();
                                            Intent intent = new Intent();
                                            // Devices with iris mode enabled go to the iris
                                            // settings screen; the rest go to the admin menu.
                                            if(true==sharedPreferences.getBoolean("ISIRIS", false)){
                                                intent.setClass(getApplicationContext(), IrisSettingActivity.class);
                                            }else{
                                                intent.setClass(getApplicationContext(), AdminMenuActivity.class);
                                            }

                                            // finish removes the login screen, so Back does not
                                            // return to it.
                                            startActivity(intent);
                                            LoginActivity.this.finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Device ID null", Toast.LENGTH_SHORT).show();
                                        }

                                    } else {

                                        // Each known error code maps to its own message, and any
                                        // other code gets the generic server error text.
                                        if (login.msg.equals("IP")) {
                                            login_message.setText("Login Failed, invalid parameter");
                                        } else if (login.msg.equals("IPW")) {
                                            login_message.setText("Login Failed, invalid password");
                                        } else if (login.msg.equals("IU")) {
                                            login_message.setText("Login Failed, invalid username");
                                        } else if (login.msg.equals("ID")) {
                                            login_message.setText("Login Failed, invalid device");
                                        } else if (login.msg.equals("TE")) {
                                            login_message.setText("Login Failed, Token Expired");
                                        } else if (login.msg.equals("F")) {
                                            login_message.setText("Login Failed, Server Error, try again");
                                        } else if (login.msg.equals("LO")) {
                                            login_message.setText("Login Failed, Device Limit is over, you can't add any more devices");
                                        } else if (login.msg.equals("IE")) {
                                            login_message.setText("Internet not available, Please connect to network/internet");
                                        } else {
                                            login_message.setText("Login Failed, Server Error, try again");
                                        }
                                        // Clearing the token on every failure stops onCreate from
                                        // auto-logging in next time, because that needs a non-null
                                        // token.
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("Token", null);
                                        editor.commit();
                                    }

                                } else {
                                    login_message.setText("Login Failed, Server Error, try again");
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("Token", null);
                                    editor.commit();
                                }
                            }
                        });
                    }
                }, this);
                // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
                // queuing on the default serial executor.
                asyncLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myLoginParams);
            }
        }else {
            // Offline: the message is shown and the token cleared, so the next launch will not
            // auto-login.
            login_message.setText("Internet not available, Please connect to network/internet");
            editor = sharedPreferences.edit();
            editor.putString("Token", null);
            editor.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
}
