/*
 * Stand-in for androidx.fragment's FragmentActivity, which no registry reachable here serves: a
 * plain framework activity, whose fragment manager hosts the stand-in Fragment.
 */
package androidx.fragment.app;

import android.app.Activity;

/**
 * Has no getSupportFragmentManager, unlike androidx's FragmentActivity.
 */
public class FragmentActivity extends Activity {
}
