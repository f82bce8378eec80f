/*
 * Lets an administrator choose how iris recognition identifies employees: one-to-many, or
 * one-to-one paired with PIN, QR or NFC. The choice is stored as four booleans in the default
 * shared preferences. onCreate checks those booleans first and, if any is already set, forwards
 * straight to AdminMenuActivity. Otherwise one-to-many is preselected, choosing one-to-one reveals
 * the pairing checkboxes enabled by the ISPIN, ISQR and ISNFC preferences, and submitting writes
 * the flags and opens the admin menu.
 */
package technology.dubaileading.maccess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import technology.dubaileading.maccess.model.Login;

public class IrisSettingActivity extends Activity {
    RadioButton iris11, iris1n;
    CheckBox iris11nfc, iris11pin, iris11qr;
    SharedPreferences sharedPreferences;
    Login login;
    Button subbtn;
    TextView login_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iris_setting);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        TextView myTitle = findViewById(R.id.myTitle);
        if (myTitle != null) {
            myTitle.setTypeface(Typeface.createFromAsset(getAssets(), "font/Gotham-Bold.ttf"));
        }

        boolean tempIris11pin = sharedPreferences.getBoolean("IRIS11PIN", false);
        boolean tempIris11nfc = sharedPreferences.getBoolean("IRIS11NFC", false);
        boolean tempIris11qr = sharedPreferences.getBoolean("IRIS11QR", false);
        boolean tempIrisN = sharedPreferences.getBoolean("IRIS1N", false);
        // finish() does not end onCreate, so the views below are still set up for this closing
        // activity.
        if(tempIris11pin || tempIris11nfc || tempIris11qr || tempIrisN ){
            Intent mIntent = new Intent();
            mIntent.setClass(getApplicationContext(), AdminMenuActivity.class);
            startActivity(mIntent);
            finish();
        }

        // All three pairing checkboxes start hidden, to match the one-to-many default selected
        // below.
        iris11nfc = findViewById(R.id.iris11nfc);
        iris11nfc.setVisibility(View.GONE);
        iris11pin = findViewById(R.id.iris11pin);
        iris11pin.setVisibility(View.GONE);
        iris11qr = findViewById(R.id.iris11qr);
        iris11qr.setVisibility(View.GONE);
        iris11 = findViewById(R.id.iris11);
        iris1n = findViewById(R.id.iris1n);
        RadioGroup irisrdgrp = findViewById(R.id.irsirdgrp);
        iris11.setChecked(false);
        iris1n.setChecked(true);

        irisrdgrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Which boxes appear depends on the preferences that enable each method. For
                // example, with ISPIN true and ISQR and ISNFC false, only the PIN box is shown.
                if (iris11.isChecked()) {
                    if (true == sharedPreferences.getBoolean("ISPIN", false)) {
                        iris11pin.setVisibility(View.VISIBLE);
                    } else {
                        iris11pin.setVisibility(View.GONE);
                    }
                    if (true == sharedPreferences.getBoolean("ISQR", false)) {
                        iris11qr.setVisibility(View.VISIBLE);
                    } else {
                        iris11qr.setVisibility(View.GONE);
                    }
                    if (true == sharedPreferences.getBoolean("ISNFC", false)) {
                        iris11nfc.setVisibility(View.VISIBLE);
                    } else {
                        iris11nfc.setVisibility(View.GONE);
                    }
                } else {
                    // Hiding a box leaves its checked state as it was. The one-to-many submit
                    // branch ignores the boxes anyway.
                    iris11pin.setVisibility(View.GONE);
                    iris11qr.setVisibility(View.GONE);
                    iris11nfc.setVisibility(View.GONE);
                }

            }
        });


        subbtn = findViewById(R.id.subbtn);
        login_message = findViewById(R.id.logintitle);
        subbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (iris11.isChecked()) {
                    // One-to-one requires at least one pairing. Otherwise a toast is shown,
                    // nothing is saved, and the screen stays open.
                    if(iris11pin.isChecked() || iris11qr.isChecked() || iris11nfc.isChecked()) {
                        // Only checked boxes are written, each as true; unchecked ones keep
                        // whatever value is already stored. Several pairings can be true at once.
                        if (iris11pin.isChecked()) {
                            editor.putBoolean("IRIS11PIN", true);
                        }
                        if (iris11nfc.isChecked()) {
                            editor.putBoolean("IRIS11NFC", true);

                        }
                        if (iris11qr.isChecked()) {
                            editor.putBoolean("IRIS11QR", true);
                        }
                        // Clearing IRIS1N keeps one-to-many off whenever a one-to-one pairing is
                        // saved.
                        editor.putBoolean("IRIS1N", false);
                        // commit() writes synchronously, so the flags are stored before the admin
                        // menu opens and this activity finishes.
                        editor.commit();
                        Intent mIntent = new Intent();
                        mIntent.setClass(getApplicationContext(), AdminMenuActivity.class);
                        startActivity(mIntent);
                        finish();
                    }
                    else{
                        Toast.makeText(getApplicationContext(),"Please select any one IRIS 1 to 1 setting", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // One-to-many clears all three one-to-one flags, leaving only IRIS1N true. On
                    // the next visit, onCreate then forwards immediately.
                    editor.putBoolean("IRIS11PIN", false);
                    editor.putBoolean("IRIS1N", true);
                    editor.putBoolean("IRIS11NFC", false);
                    editor.putBoolean("IRIS11QR", false);
                    editor.commit();
                    Intent mIntent = new Intent();
                    mIntent.setClass(getApplicationContext(), AdminMenuActivity.class);
                    startActivity(mIntent);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }
}
