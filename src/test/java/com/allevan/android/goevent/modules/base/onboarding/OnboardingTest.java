/*
 * Runs OnboardingActivity under Robolectric against ShedServerStub, which records posted
 * registrants and can be made to answer with a forced status. The last step opens as a welcome
 * with Skip and a call-to-action button. The first press shows the tabs, the pager and the form,
 * and the next press submits. Helpers find the form's GCEditText fields in layout order (0
 * nickname, 1 email, 2 first name, 3 last name, 4 birth year), pick a year through its dialog, and
 * submit while holding OkHttp's dispatcher. Outcomes are read from the stored registrant id, the
 * onboarding-finished flag, the visible texts and the stub's records.
 */
package com.allevan.android.goevent.modules.base.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.InputType;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.custom.GCEditText;
import com.allevan.android.goevent.derivation.custom.ShedHelper;
import com.allevan.android.goevent.derivation.custom.ShedSupportHtmlFragment;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.onboarding.steps.MaxHeightScrollView;
import com.allevan.android.goevent.modules.base.onboarding.steps.OnBoardingStepFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonObject;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import stubs.host.Await;
import stubs.host.Screen;
import stubs.shed.ShedServerStub;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private ShedServerStub shed;
    private OnboardingActivity activity;
    /**
     * The tests read the stored registrant id and the onboarding-finished flag from this
     * preferences file, under GOUtils' keys.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("goevent", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        // ShedHelper keeps the first context it is given; each test has an application of its own.
        ReflectionHelpers.setStaticField(ShedHelper.class, "instance", null);
        // Each test gets a fresh stub, which tearDown stops.
        shed = ShedServerStub.start(ShedServerStub.PORT);
    }

    @After
    public void tearDown() {
        shed.stop();
        // OkHttp's clients share one pool; a kept-alive connection to this stopped server would
        // otherwise be reused by the next test.
        ConnectionPool.getDefault().evictAll();
    }

    private void start() {
        // setup() runs create, start and resume. Idling the main looper afterwards runs whatever
        // was posted during them.
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown() {
        return Screen.texts(activity.getWindow().getDecorView()).toString();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The input layout is walked depth-first, so the fields come back in layout order, and the
     * tests index them by that order.
     */
    private List<GCEditText> fields() {
        List<GCEditText> fields = new ArrayList<>();
        collect(view(R.id.shed_input_layout), fields);
        return fields;
    }

    private static void collect(View view, List<GCEditText> fields) {
        if (view instanceof GCEditText) {
            fields.add((GCEditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    private void chooseYear(int year) {
        // Field 4 is the birth year. Clicking it opens the year dialog, which is then the latest
        // dialog.
        fields().get(4).performClick();
        AlertDialog years = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item index is the year minus 1900, so 1996 is item 96; the list is taken to start at
        // 1900.
        shadowOf(years).clickOnItem(year - 1900);
        // Idling runs what the item click posted before the next check reads the button.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Submits the form while OkHttp's calls wait for the click to return: the form observes its
     * request only after enqueuing it, so an answer from this machine could otherwise come first.
     */
    private void submit() {
        // With a single thread, the blocking task submitted first holds back every OkHttp call
        // queued after it until the latch opens.
        ExecutorService calls = Executors.newSingleThreadExecutor();
        CountDownLatch clicked = new CountDownLatch(1);
        calls.execute(() -> {
            try {
                clicked.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // httpClient is ShedHelper's private OkHttpClient, reached by reflection. Giving it a
        // Dispatcher on this executor makes its enqueued calls run behind the blocker.
        OkHttpClient client = ReflectionHelpers.getField(ShedHelper.from(activity), "httpClient");
        client.setDispatcher(new Dispatcher(calls));
        view(R.id.shed_cta_button).performClick();
        // Opening the latch lets the blocker finish; the queued call then runs on the same thread.
        clicked.countDown();
        // The call is queued by now; the thread ends once it has run.
        calls.shutdown();
    }

    private void fillTheForm() {
        // The first press of the call-to-action button turns the welcome into the form, and the
        // same button later submits.
        view(R.id.shed_cta_button).performClick();
        List<GCEditText> fields = fields();
        fields.get(0).setText("ravens");
        fields.get(1).setText("ada@example.org");
        fields.get(2).setText("Ada");
        fields.get(3).setText("Lovelace");
        // Thirty years back keeps the age well above the 15-year minimum that the validation test
        // finds.
        chooseYear(Calendar.getInstance().get(Calendar.YEAR) - 30);
        ((CheckBox) view(R.id.check)).setChecked(true);
    }

    @Test
    public void theShedPageWelcomesWithTabsHiddenAndSkipShown() {
        start();
        assertEquals("[Skip, Join the Shed, Register with our partner Shed to get news and offers around the festival., Get started]", shown());
        assertEquals(View.GONE, view(R.id.tab_layout).getVisibility());
    }

    @Test
    public void submitStaysDisabledUntilEveryFieldIsValidInAnyOrder() {
        start();
        view(R.id.shed_cta_button).performClick();
        Button submit = view(R.id.shed_cta_button);
        assertEquals("Register", submit.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.tab_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.shed_input_layout).getVisibility());
        assertFalse(submit.isEnabled());

        List<GCEditText> fields = fields();
        ((CheckBox) view(R.id.check)).setChecked(true);
        fields.get(3).setText("Lovelace");
        fields.get(0).setText("raven");
        fields.get(1).setText("ada@example.org");
        fields.get(2).setText("Ada");
        // Worked example: "raven" (5 letters) keeps the button disabled, while "ravens" (6)
        // passes, so the nickname needs at least six characters.
        assertFalse("a name shorter than text 700040", submit.isEnabled());
        fields.get(0).setText("ravens");
        assertFalse("no year yet", submit.isEnabled());

        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Year minus 14 is rejected and year minus 15 accepted. Only the birth year is chosen, so
        // the check works on years alone.
        chooseYear(year - 14);
        assertFalse("younger than 15", submit.isEnabled());
        chooseYear(year - 15);
        assertTrue(submit.isEnabled());

        // "ada@", with nothing after the at sign, is not accepted as an email.
        fields.get(1).setText("ada@");
        assertFalse("not an address", submit.isEnabled());
        fields.get(1).setText("ada@example.org");
        ((CheckBox) view(R.id.check)).setChecked(false);
        assertFalse("terms not ticked", submit.isEnabled());
    }

    @Test
    public void theNameFieldIsTextAndHoldsAtMostItsLimitWhetherSetOrPasted() {
        start();
        view(R.id.shed_cta_button).performClick();
        GCEditText name = fields().get(0);
        // Masking with TYPE_MASK_CLASS compares only the input class and leaves flags out.
        assertEquals(InputType.TYPE_CLASS_TEXT, name.getInputType() & InputType.TYPE_MASK_CLASS);
        name.setText("ravens");
        // Worked example: "corvid" replaces "ravens" whole. "rav" plus the appended "enswood"
        // would make ten characters, but the field keeps "ravens", the first six, so six is also
        // the limit.
        name.setText("corvid");
        assertEquals("corvid", name.getValue());
        name.setText("rav");
        name.getText().append("enswood");
        assertEquals("ravens", name.getValue());
    }

    private Fragment step() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aFormWhoseViewIsMadeAgainChecksAndSendsItsNewFields() throws Exception {
        start();
        // The form is the step's first child fragment. Detaching and attaching it makes its view
        // again, so the fields found and submitted afterwards are the new views.
        Fragment form = step().getChildFragmentManager().getFragments().get(0);
        form.getFragmentManager().beginTransaction().detach(form).commitNow();
        form.getFragmentManager().beginTransaction().attach(form).commitNow();
        fillTheForm();
        assertTrue(view(R.id.shed_cta_button).isEnabled());
        submit();
        Await.until("the answer", () -> shown().contains("You're in!"));
        assertEquals("ravens", shed.registrants.get(0).get("nickname").getAsString());
    }

    @Test
    public void aRegistrantIdSentAsTextOrNullIsReadWithoutACrash() {
        String answer = "{\"Payload\":{\"Registrants\":[{\"registrant_id\":\"1001\"},{\"registrant_id\":null}]}}";
        // The answer gives the id as the string "1001" and holds a second registrant with a null
        // id. It is read as the number 1001 without an exception.
        assertEquals(1001, ShedHelper.from(RuntimeEnvironment.getApplication()).digForRegistrantId(answer));
    }

    @Test
    public void aRegistrationIsPostedAndItsIdStored() throws Exception {
        // The log is cleared so that the GOMetrics count below covers this test only.
        ShadowLog.clear();
        start();
        fillTheForm();
        submit();
        assertEquals(View.VISIBLE, view(R.id.shed_progress_bar).getVisibility());
        Await.until("the answer", () -> shown().contains("You're in!"));

        assertEquals("[Register, Support, Skip, You're in!, Your Shed registration is complete. Watch your inbox for news.]", shown());
        // 1001 comes from the stub's answer and is stored under GOUtils' registrant id key.
        assertEquals(1001, prefs.getInt(GOUtils.getShedRegistrantIdKey(), 0));
        JsonObject posted = shed.registrants.get(0);
        for (String[] field : Arrays.asList(new String[]{"nickname", "ravens"}, new String[]{"email", "ada@example.org"},
                new String[]{"first_name", "Ada"}, new String[]{"last_name", "Lovelace"}, new String[]{"location", "90210"},
                new String[]{"external_registration_id", ""}, new String[]{"source", "goevent_android"})) {
            assertEquals(field[0], field[1], posted.get(field[0]).getAsString());
        }
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 30), posted.get("birth_year").getAsString());
        assertEquals(2, ShadowLog.getLogsForTag("GOMetrics").size());
    }

    @Test
    public void anErrorStatusOrAnAnswerWithoutAnIdShowsTheErrorWithRetryAndSupport() throws Exception {
        start();
        fillTheForm();
        // forcedStatus makes the stub answer 500. After 200 is restored the form still shows the
        // error, because that answer carries no registrant id, so nothing is stored.
        shed.forcedStatus = 500;
        submit();
        Await.until("the error", () -> shown().contains("Something went wrong"));
        assertTrue(shown(), shown().endsWith("Something went wrong, Your registration could not be completed. Please try again or contact support., Contact support, Try again]"));

        // On the error screen the call-to-action button is "Try again", and it returns to the
        // form.
        view(R.id.shed_cta_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.shed_input_layout).getVisibility());
        shed.forcedStatus = 200;
        submit();
        Await.until("the error again", () -> shown().contains("Something went wrong"));
        assertEquals(0, prefs.getInt(GOUtils.getShedRegistrantIdKey(), 0));

        view(R.id.shed_cta_support_button).performClick();
        // Contact support opens the partner's support page with ACTION_VIEW.
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://support.partner.example/shed", support.getDataString());
    }

    @Test
    public void aStoredRegistrationPassesTheStepOrOpensOnSuccessOnceFinished() {
        // With an id already stored, the first start passes the step, finishes at once and sets
        // the finished flag. The second start then opens on the success page with Skip hidden.
        prefs.edit().putInt(GOUtils.getShedRegistrantIdKey(), 1234).commit();
        start();
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getBoolean(GOUtils.getOnBoardingIsFinishedKey(), false));

        start();
        assertFalse(activity.isFinishing());
        assertEquals("[You're in!, Your Shed registration is complete. Watch your inbox for news.]", shown());
        assertEquals(View.GONE, view(R.id.shed_skip_button).getVisibility());
    }

    @Test
    public void theSecondTabShowsTheSupportPageOnTheOnboardingColours() throws Exception {
        start();
        view(R.id.shed_cta_button).performClick();
        TabLayout tabs = view(R.id.tab_layout);
        // Selecting tab 1 moves the pager to page 1.
        tabs.getTabAt(1).select();
        ViewPager pager = view(R.id.pager);
        assertEquals(1, pager.getCurrentItem());

        // The pages belong to the step, not to the activity.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        // Page 1 is the support fragment, held by the step's child fragment manager.
        Fragment found = step().getChildFragmentManager().getFragments().get(1);
        // No loading view behind the transparent web view.
        assertEquals(View.GONE, found.getView().findViewById(R.id.stateful_view).getVisibility());
        String page = supportPage(found);
        // The support page uses the transparent background that htmlColor gives for "transparent",
        // and the onboarding text colour.
        assertTrue(page.contains("background-color:rgba(0, 0, 0, 0.0);"));
        assertTrue(page.contains("color:rgba(27, 42, 74, 1.0);"));

        // Made again as the framework does after a restart: the same page.
        Fragment restored = Fragment.instantiate(activity, ShedSupportHtmlFragment.class.getName(), found.getArguments());
        step().getChildFragmentManager().beginTransaction().add(restored, "restored").commitNow();
        supportPage(restored);

        // A swipe back to the form selects its tab.
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    /**
     * Polls because the page is loaded asynchronously, then checks for the support heading.
     */
    private static String supportPage(Fragment fragment) throws Exception {
        final WebView support = fragment.getView().findViewById(R.id.web_view);
        Await.until("the support page", () -> shadowOf(support).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(support).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h1>Shed support</h1>"));
        return page;
    }

    @Test
    public void skippingTheLastStepFinishesOnboarding() {
        start();
        view(R.id.shed_skip_button).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getBoolean(GOUtils.getOnBoardingIsFinishedKey(), false));
    }

    /**
     * Two plain steps replace the default list, so skip on the first step moves to the second, and
     * skip on the last finishes.
     */
    public static class BasicPagesActivity extends OnboardingActivity {
        @Override
        protected List<OnBoardingStepFragment> createSteps() {
            return Arrays.asList(new OnBoardingStepFragment(), new OnBoardingStepFragment());
        }
    }

    @Test
    public void theBasicPageShowsItsColoursSkipsAndCapsItsScrollView() {
        activity = Robolectric.buildActivity(BasicPagesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment first = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        assertEquals(0xFF1B2A4A, ((TextView) view(R.id.onboarding_title)).getCurrentTextColor());
        Button action = view(R.id.onboarding_cta_button);
        assertEquals(0xFFFFFFFF, action.getCurrentTextColor());
        MaxHeightScrollView scroll = view(R.id.onboarding_scrollview);
        View page = first.getView();
        // The expected max height is the page height minus the scroll view's top, its bottom
        // margin, the button height and the navigation bar height. For example, a 1000 px page
        // with the scroll view at y 100, a margin of 16, a 48 px button and no bar gives 836.
        int expected = page.getHeight() - (int) scroll.getY() - ((ViewGroup.MarginLayoutParams) scroll.getLayoutParams()).bottomMargin
                - action.getHeight() - com.allevan.android.goevent.gcframework.util.GCDecorViewHack.getNavigationBarHeight(activity);
        assertEquals(expected, ((Integer) ReflectionHelpers.getField(scroll, "maxHeight")).intValue());

        view(R.id.onboarding_skip_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // A different fragment in the content container shows that the second step has replaced
        // the first.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) != first);
        view(R.id.onboarding_skip_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
