/* Stand-in for androidx.appcompat's AppCompatActivity: a plain Activity, as the app calls nothing of its own. */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
