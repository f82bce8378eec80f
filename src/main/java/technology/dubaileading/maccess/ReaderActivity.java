/*
 * Records one attendance event for the employee whose PIN arrives as the PIN extra. Each event
 * flips that employee's stored entry state, so scans alternate between entry and exit.
 */
package technology.dubaileading.maccess;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.sql.Timestamp;

import technology.dubaileading.maccess.model.Access;
import technology.dubaileading.maccess.model.Employee;
import technology.dubaileading.maccess.utils.AttendHelper;
import technology.dubaileading.maccess.utils.DataBaseHelper;

/**
 * Records an entry or exit for the employee with the given PIN and shows who it was.
 */
public class ReaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        TextView empname = findViewById(R.id.empname);
        TextView accessmsg = findViewById(R.id.accessmsg);
        DataBaseHelper db = DataBaseHelper.getInstance(getApplicationContext());

        String compid = db.get_compid_employee_pin(getIntent().getStringExtra("PIN"));
        // An unknown PIN only shows a message. Nothing is written and the screen stays open.
        if (compid == null) {
            accessmsg.setText("Invalid PIN");
            return;
        }
        Employee employee = db.check_last_access(compid);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String projectid = sharedPreferences.getString("PROJECTID", null);

        Access access = new Access();
        access.empid = compid;
        // The new record is the opposite of the last stored state. A last entry of 1 gives 0,
        // shown as Exit, and any other value gives 1, Entry.
        access.entry = employee.entry == 1 ? 0 : 1;
        access.time = new Timestamp(System.currentTimeMillis());
        // Without a MODE extra the record counts as PIN mode, 1.
        access.mode = getIntent().getIntExtra("MODE", AttendHelper.PIN);
        // PROJECTID is stored as a string. When it is absent, project 0 is recorded.
        access.project_id = projectid != null ? Integer.parseInt(projectid) : 0;
        db.add_access(access);
        // The employee row is updated to the same entry value, so the next scan through
        // check_last_access toggles back.
        db.set_employee_entry(compid, access.entry);

        empname.setText(employee.name);
        accessmsg.setText(access.entry == 1 ? "Entry" : "Exit");
    }
}
