// Stand-in for the support library's ActionBarActivity, which no registry reachable here serves.
// MainActivity calls only android.app.Activity's members on it, so it adds nothing to Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty here, unlike the support class, which adds getSupportActionBar.
 */
public class ActionBarActivity extends Activity {
}
