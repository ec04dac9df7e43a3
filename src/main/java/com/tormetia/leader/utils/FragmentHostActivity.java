/*
 * Hosts a single fragment whose class is passed in the start intent, and creates it only when no
 * fragment is already in the container. It reports the fragment's class name as the current screen
 * on each resume. Back presses go to the fragment first when it implements HostableFragment.
 */
package com.tormetia.leader.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.ui.BaseActivity;
import com.tormetia.leader.ui.TabBaseFragment;

public class FragmentHostActivity extends BaseActivity {

    private static final String FRAGMENT_CLASS = "fragmentClass";

    private Fragment fragment = null;

    public interface HostableFragment {
        /**
         * Return true to consume the back press; false lets the activity handle it.
         */
        boolean onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        // The Class object travels as a Serializable extra, as stored by getStartIntent.
        Class<?> clazz = (Class<?>) getIntent().getSerializableExtra(FRAGMENT_CLASS);
        // A recreated activity gets its fragment back from the saved state.
        fragment = getSupportFragmentManager().findFragmentById(R.id.head_container);
        if (fragment == null) {
            try {
                // newInstance needs a public no-argument constructor on the fragment class.
                fragment = (Fragment) clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                Analytics.logException(this, e);
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.head_container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screens are named by the fragment class's simple name.
        Analytics.setCurrentScreen(this, fragment.getClass().getSimpleName());
        if (fragment instanceof TabBaseFragment) {
            ((TabBaseFragment)fragment).onTabVisibilityChanged(true);
        }
    }

    @Override
    public void onBackPressed() {
        // The activity's default back handling runs unless the fragment is a HostableFragment and
        // returns true.
        if (!(fragment instanceof HostableFragment && ((HostableFragment) fragment).onBackPressed())) {
            super.onBackPressed();
        }
    }

    /**
     * Build the intent here so the extra key and type match what onCreate reads.
     */
    public static Intent getStartIntent(Context context, Class<?> fragmentClass) {
        Intent intent = new Intent(context, FragmentHostActivity.class);
        intent.putExtra(FragmentHostActivity.FRAGMENT_CLASS, fragmentClass);
        return intent;
    }
}
