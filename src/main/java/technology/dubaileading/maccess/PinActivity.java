/*
 * Reads a four-character PIN from a PassCodeView and forwards it. When started with the IRISPIN
 * extra, it looks up the user id for that PIN in the local database. A match opens
 * IrisCaptureVerifyActivity with USERID; no match shows "Invalid PIN". Otherwise the PIN goes to
 * ReaderActivity with MODE set to AttendHelper.PIN. In every case the activity finishes after the
 * first complete PIN.
 */
package technology.dubaileading.maccess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import in.arjsna.passcodeview.PassCodeView;

import technology.dubaileading.maccess.utils.AttendHelper;
import technology.dubaileading.maccess.utils.DataBaseHelper;

public class PinActivity extends Activity{
    DataBaseHelper myDbHelper;
    /**
     * Copied from the IRISPIN intent extra, which defaults to false when absent.
     */
    boolean is_irispin=false;
    String pin=null;
    SharedPreferences sharedPreferences;
    Keyboard mKeyboard;
    TextView key1, key2, key3, key4;
    /**
     * Set on the first complete PIN so that further text changes before finish takes effect cannot
     * launch a second activity.
     */
    boolean isdetected=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        TextView textView=findViewById(R.id.myTitle);
        if (textView != null) {
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "font/Gotham-Bold.ttf");
        textView.setTypeface(myTypeface);
        }
        myDbHelper = DataBaseHelper.getInstance(getApplicationContext());
        is_irispin=getIntent().getBooleanExtra("IRISPIN", false);

        PassCodeView pinView = findViewById(R.id.pass_code_view);
        pinView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                Log.i("Passcode", "text");
                // Acts only when the text is exactly four characters and only once. Shorter input
                // just waits, and isdetected blocks repeats.
                if((4 == text.length()) && (false==isdetected)) {
                    isdetected=true;
                    pin = text;
                    Intent i = new Intent();
                    i.putExtra("PIN", pin);
                    i.putExtra("MODE", AttendHelper.PIN);
                    if (true == is_irispin) {
                        // A null id is treated as no matching employee for this PIN.
                        String userid = myDbHelper.get_compid_employee_pin(pin);
                        if (userid != null) {
                            i.putExtra("USERID", userid);
                            i.setClass(getApplicationContext(), IrisCaptureVerifyActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "Invalid PIN", Toast.LENGTH_SHORT).show();
                            // An invalid PIN closes the screen; since isdetected is already true,
                            // no second attempt could be handled here anyway.
                            finish();
                        }
                    }else{
                        i.setClass(getApplicationContext(), ReaderActivity.class);
                        startActivity(i);
                        finish();
                    }

                }

            }
        });

    }
}
