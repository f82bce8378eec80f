/*
 * Shows the attendance home screen with two ways in. A PIN button appears only when the ISPIN
 * preference is true, and it opens PinActivity. An admin button opens LoginActivity.
 */
package technology.dubaileading.maccess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

/**
 * The attendance home: PIN attendance when the PIN mode is set, and the admin login.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Button pinbtn = findViewById(R.id.pinbtn);
        // ISPIN defaults to false. A device where it was never set therefore shows no PIN button,
        // and GONE also removes the button from the layout.
        pinbtn.setVisibility(sharedPreferences.getBoolean("ISPIN", false) ? View.VISIBLE : View.GONE);
        pinbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PinActivity.class);
                // The IRIS11PIN preference is passed on as the IRISPIN extra. When it is unset,
                // PinActivity receives false.
                intent.putExtra("IRISPIN", sharedPreferences.getBoolean("IRIS11PIN", false));
                startActivity(intent);
            }
        });
        findViewById(R.id.adminbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            }
        });
    }
}
