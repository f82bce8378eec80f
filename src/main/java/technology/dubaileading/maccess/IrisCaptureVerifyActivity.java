package technology.dubaileading.maccess;

import android.app.Activity;

public class IrisCaptureVerifyActivity extends Activity {
}
