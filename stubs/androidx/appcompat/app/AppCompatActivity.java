/* Stand-in for androidx.appcompat's AppCompatActivity: a platform Activity whose support action bar is the platform one. */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }
}
