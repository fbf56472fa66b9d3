/*
 * Checks that GOBackground paints activities, fragments and plain views with the general
 * background colour, or with a named colour when the launching intent carries
 * EXTRA_BACKGROUND_CUSTOM_NAME. It also checks the endpoint constants in GOWebServiceUtils. The
 * custom case opens the modal activity through FeatureHelper with the name "text". The default
 * case uses a bare Activity that hosts PlainFragment.
 */
package com.allevan.android.goevent.goframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.derivation.ModalFragmentActivity;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.allevan.android.goevent.goframework.web.WebContentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GOBackgroundTest {

    /**
     * These are the ARGB values the test expects for the general background and for the colour
     * named "text". color() compares them against ColorDrawable backgrounds.
     */
    static final int GENERAL = 0xFFF4F5F7;
    static final int TEXT = 0xFF1B2A4A;

    /**
     * A framework Fragment, not a support one, whose view is a bare View with no background set.
     * It exercises setBackground(Fragment).
     */
    public static class PlainFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getActivity());
        }
    }

    /**
     * The value is cast, so a background that is missing or is not a ColorDrawable fails the test
     * with an exception rather than an assertion message.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void backgroundsTakeTheGeneralColourOrTheCustomOne() {
        Bundle custom = new Bundle();
        custom.putString(GOBackground.EXTRA_BACKGROUND_CUSTOM_NAME, "text");
        ModalFragmentActivity activity = Robolectric.buildActivity(ModalFragmentActivity.class,
                FeatureHelper.createModalFragmentActivity(RuntimeEnvironment.getApplication(), WebContentFragment.class, custom)).setup().get();
        assertEquals(TEXT, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());

        // The modal activity puts its fragment in android.R.id.content, so it is found there. The
        // custom name reaches the fragment too, so it also gets TEXT.
        android.support.v4.app.Fragment support = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        GOBackground.setBackgroundSupportFragment(support);
        assertEquals(TEXT, color(support.getView()));

        // A plain View takes the general colour even inside the activity that asked for a custom
        // one.
        View view = new View(activity);
        GOBackground.setBackground(view, activity);
        assertEquals(GENERAL, color(view));

        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        PlainFragment fragment = new PlainFragment();
        // commitNow creates the fragment's view before setBackground(fragment) reads it.
        plain.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        GOBackground.setBackground(fragment);
        assertEquals(GENERAL, color(fragment.getView()));
        GOBackground.setBackground(plain);
        assertEquals(GENERAL, ((ColorDrawable) plain.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void webServiceUrlsAreTheProductionOnes() {
        // These checks only compare the constants; no request is made.
        assertEquals("https://files.example/samplefestival/2018/latest/version", GOWebServiceUtils.OTA_PATH_FILE_VERSION);
        assertEquals("https://api2.example/alerts/android/register.php", GOWebServiceUtils.PUSH_API_REGISTER_PATH);
        assertTrue(GOWebServiceUtils.ALERT_PATH_GET_LIST.startsWith("https://cdn-api1.example/"));
    }
}
