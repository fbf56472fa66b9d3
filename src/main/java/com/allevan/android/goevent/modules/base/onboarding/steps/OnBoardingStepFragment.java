/*
 * Base fragment for one onboarding page. It inflates a themed layout with a title, body text, a
 * body container, a scrollable area, a main action button and a skip button, colors them from
 * GOColorManager, and wires both buttons to handlers that subclasses can override. Subclasses
 * shape the page by overriding the text and image getters, the click handlers and
 * bindFragmentContent, which runs last in onCreateView once every view has been found. The host
 * activity must implement OnboardingListener: onAttach stores it, and both the skip handler and
 * proceedToNextStep forward to it.
 */
package com.allevan.android.goevent.modules.base.onboarding.steps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCDecorViewHack;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.modules.base.onboarding.OnboardingListener;

public class OnBoardingStepFragment extends Fragment {

    private LinearLayout mBodyContainer;
    protected OnboardingListener onboardingListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // The inflater is cloned over a ContextThemeWrapper so every view in the page takes its
        // attributes from the onboarding style rather than the activity theme.
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.GoeventThemeOnboarding));
        View view = localInflater.inflate(R.layout.onboarding_basic_page, null);

        mBodyContainer = (LinearLayout) view.findViewById(R.id.onboarding_body_container);

        // Build data
        final int mainColor = GOColorManager.from(getContext()).getColor("onboarding_main_color");
        mTitleView = (TextView) view.findViewById(R.id.onboarding_title);
        mTitleView.setTextColor(mainColor);
        mBodyView = (TextView) view.findViewById(R.id.onboarding_body_text);
        mBodyView.setTextColor(mainColor);
        mActionButton = (Button) view.findViewById(R.id.onboarding_cta_button);
        // The base getter returns null, so unless a subclass overrides getActionButtonText the
        // button shows no text.
        mActionButton.setText(getActionButtonText());
        mActionButton.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_alt_color"));
        GCViewUtils.setBackground(mActionButton,
                GOColorManager.from(getContext()).getButtonRoundedBackgroundDrawableAutoPressed("onboarding_main_color",
                        R.dimen.onboarding_cta_button_corner_radius));
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButtonClicked();
            }
        });

        // Set button image
        String image = getActionButtonImage();
        // A null image name leaves the button without a compound drawable; otherwise the named
        // drawable is placed on the left and tinted with the alt color.
        if (image != null) {
            mActionButton.setCompoundDrawablesWithIntrinsicBounds(new AutoColorDrawableAutoPressed(getContext(), image, "onboarding_alt_color"), null, null, null);
        }

        // Build skip button
        TextView skipButton = (TextView) view.findViewById(R.id.onboarding_skip_button);
        skipButton.setTextColor(GOColorManager.from(getContext()).getColorStateListWithPressedColor("onboarding_main_color"));
        skipButton.setText(getSkipButtonText());
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipButtonClicked();
            }
        });

        // Scrollview height hack
        final MaxHeightScrollView scrollView = (MaxHeightScrollView) view.findViewById(R.id.onboarding_scrollview);
        // Heights are only known after layout, so the scroll view's cap is computed in a global
        // layout listener rather than here.
        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    scrollView.setVerticalScrollBarEnabled(true);
                    scrollView.setHorizontalScrollBarEnabled(false);

                    int scrollY = (int) scrollView.getY();
                    int buttonHeight = getActionButton().getHeight();
                    // The max height is what remains below the scroll view's top once its bottom
                    // margin, the action button and the navigation bar are taken away. For
                    // example, a 1920px page with the scroll view at 300, a 40px margin, a 120px
                    // button and a 144px bar gives 1920 − 300 − 40 − 120 − 144 = 1316.
                    int maxHeight = view.getHeight() - scrollY - ((ViewGroup.MarginLayoutParams) scrollView.getLayoutParams()).bottomMargin - buttonHeight - GCDecorViewHack.getNavigationBarHeight(getContext());

                    scrollView.setMaxHeight(maxHeight);

                    // The observer is fetched again because the one taken before the view was
                    // attached may no longer be alive. Removing the listener means the cap is
                    // computed once, on the first layout pass.
                    ViewTreeObserver localObserver = view.getViewTreeObserver();
                    if (localObserver.isAlive()) {
                        localObserver.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        // Bind data
        bindFragmentContent(this);

        return view;
    }

    private TextView mTitleView;
    private TextView mBodyView;
    private Button mActionButton;

    @Override
    public void onStart() {
        super.onStart();
        onFragmentStart();
    }

    /**
     * Empty hook, run from onStart each time the fragment starts.
     */
    public void onFragmentStart() {
        // Override to listen to effective fragment start.
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for hosts that do not implement OnboardingListener, and the exception
            // is rethrown with a message naming the activity. onAttach runs before onCreateView,
            // so the listener is set before any button can be clicked.
            onboardingListener = (OnboardingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement the Onboarding contract!");
        }
    }

    // inheriting classes should override the following methods

    public void bindFragmentContent(@NonNull OnBoardingStepFragment stepFragment) {
    }

    protected void proceedToNextStep() {
        onboardingListener.proceedToNextStep();
    }

    // Inheriting classes can add a check about whether or not the onboarding step has already been passed
    public Boolean hasPermission(Context context) {
        // The base step returns false for every context; subclasses override it with their own
        // check.
        return false;
    }

    // Handler for "skip" button
    public void onSkipButtonClicked() {
        // By default, skipping does the same as proceedToNextStep.
        onboardingListener.proceedToNextStep();
    }

    // Handler for action button
    public void onActionButtonClicked() {
    }

    // Returns text to display in the "skip" button
    public String getSkipButtonText() {
        return null;
    }

    // Returns text to display in the action button
    public String getActionButtonText() {
        return null;
    }

    // Returns a drawable name, to display in the action button
    public String getActionButtonImage() {
        return null;
    }

    /**
     * These view getters return null until onCreateView has run.
     */
    public TextView getTitleTextView() {
        return mTitleView;
    }

    public TextView getBodyTextView() {
        return mBodyView;
    }

    public LinearLayout getBodyContainerLayout() {
        return mBodyContainer;
    }

    public Button getActionButton() {
        return mActionButton;
    }

    public void hideKeyboard() {
        // Needs an attached context and a created view; the flag 0 hides the keyboard with no
        // extra conditions.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getRootView().getWindowToken(), 0);
    }

}
