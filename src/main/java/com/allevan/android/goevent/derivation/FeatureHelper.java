package com.allevan.android.goevent.derivation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Builds the intents that open the app's screens.
 */
public class FeatureHelper {

    public static final String EXTRA_FRAGMENT_CLASS = "com.allevan.android.goevent.extra.FRAGMENT_CLASS";

    private FeatureHelper() {
    }

    /**
     * An intent for ModalFragmentActivity showing that fragment class; the arguments go along as
     * the intent's extras and become the fragment's arguments.
     */
    public static Intent createModalFragmentActivity(final Context context, final Class fragmentClass, final Bundle arguments) {
        final Intent intent = new Intent(context, ModalFragmentActivity.class);
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        if (fragmentClass != null) {
            intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
        }
        return intent;
    }

    /**
     * A fragment class with its arguments, for a host that shows it itself.
     */
    public static class FragmentIntent {
        public final Class fragmentClass;
        public final Bundle arguments;

        public FragmentIntent(final Class fragmentClass, final Bundle arguments) {
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
        }
    }
}
