/*
 * Admin menu with three buttons. The projects button shows only when the saved ISPROJECT flag is
 * true and opens the project list. Sync posts the device id and token to the portal's employee
 * endpoint through GetEmployee and reports the outcome in a toast. The log button starts
 * LoggingService. Host, device id and token all come from default shared preferences.
 */
package technology.dubaileading.maccess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * The admin menu: projects (in project mode), employee sync and log upload.
 */
public class AdminMenuActivity extends Activity {
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_menu);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Button projectsbtn = findViewById(R.id.projectsbtn);
        // GONE rather than INVISIBLE, so the hidden button takes no space; the flag is read once
        // in onCreate, so a change shows only when the screen is created again.
        projectsbtn.setVisibility(sharedPreferences.getBoolean("ISPROJECT", false) ? View.VISIBLE : View.GONE);
        projectsbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ProjectListActivity.class));
            }
        });
        findViewById(R.id.syncbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sync_employees();
            }
        });
        findViewById(R.id.logbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startService(new Intent(getApplicationContext(), LoggingService.class));
            }
        });
    }

    /**
     * Applies the portal's new, changed and removed employees of this device to the saved ones.
     */
    private void sync_employees() {
        String url = "https://" + sharedPreferences.getString("IP", null) + "/admin/Userxml/xmlgetemployees";
        // With no scheme or path set, the builder yields only the encoded query: device id "A 1"
        // and token "x&y" become deviceid=A%201&token=x%26y.
        String query = new Uri.Builder()
                .appendQueryParameter("deviceid", sharedPreferences.getString("DeviceID", null))
                .appendQueryParameter("token", sharedPreferences.getString("Token", null))
                .build().getEncodedQuery();
        GetEmployee getEmployee = new GetEmployee(new Callback() {
            @Override
            public void run(Object result) {
                EmployeeList emplist = (EmployeeList) result;
                // Only the message code S counts as success, and the toast then shows how many
                // employees the reply listed; a null result or any other code gives the failure
                // toast, with the code appended when there is one.
                if (emplist != null && "S".equals(emplist.msg)) {
                    Toast.makeText(getApplicationContext(), "Employees synced: " + emplist.editemp.size(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Sync failed" + (emplist != null ? ", " + emplist.msg : ""), Toast.LENGTH_SHORT).show();
                }
            }
        }, getApplicationContext());
        getEmployee.execute(new MyForceSyncParams(url, query, false));
    }
}
