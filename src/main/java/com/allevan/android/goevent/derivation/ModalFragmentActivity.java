/*
 * Hosts one fragment chosen at run time. The fragment's class name and arguments both come from
 * the starting intent, and without a class name the activity closes straight away. On a back press
 * the fragment in the content container is asked first, when it is a GOFragment.
 */
package com.allevan.android.goevent.derivation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.allevan.android.goevent.goframework.GOBackground;
import com.allevan.android.goevent.goframework.GOFragment;

/**
 * Shows the fragment that FeatureHelper's intent names, with the intent's extras as its
 * arguments. Back presses go to a GOFragment first.
 */
public class ModalFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GOBackground.setBackground(this);

        final String fragmentClass = getIntent().getStringExtra(FeatureHelper.EXTRA_FRAGMENT_CLASS);
        if (fragmentClass == null) {
            finish();
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, Fragment.instantiate(this, fragmentClass, getIntent().getExtras()))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Anything other than a GOFragment, or one that returns false, falls through to the
        // default back handling.
        if (!(fragment instanceof GOFragment) || !((GOFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
