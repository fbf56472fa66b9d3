/*
 * Onboarding step that hosts two pages in a ViewPager: a registration form page, built with this
 * fragment as its RegistrationListener, and a support page whose argument is an integer parsed
 * from a managed text. A tab strip with one tab per page stays hidden until the form page reports
 * that registration has started. The skip button is hidden once the stored onboarding-finished
 * flag is set. hasPermission decides whether the step applies, using that flag and the stored
 * registrant id.
 */
package com.allevan.android.goevent.modules.base.onboarding.steps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.custom.ShedHelper;
import com.allevan.android.goevent.derivation.custom.ShedSupportHtmlFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.util.ArrayList;

public class ShedOnboardingPagerStepFragment extends OnBoardingStepFragment implements ShedOnboardingStepFragment.RegistrationListener {


    /**
     * Filled by onCreate and read by the pager adapter, which serves pages by position; tab
     * positions map onto this list in the same order.
     */
    final ArrayList<Fragment> fragments = new ArrayList<>();
    private boolean finished;
    private FragmentStatePagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private GOTextManager textManager;
    private TextView skipButton;

    public ShedOnboardingPagerStepFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textManager = GOTextManager.from(getContext());

        SharedPreferences preferences = getContext().getSharedPreferences("goevent", Context.MODE_PRIVATE);
        // Read once at creation; onCreateView uses it to decide whether the skip button shows.
        finished = preferences.getBoolean(GOUtils.getOnBoardingIsFinishedKey(), false);

        // Cleared first so that a repeated onCreate on this instance does not append a second pair
        // of pages.
        fragments.clear();
        fragments.add(new ShedOnboardingStepFragment(this));
        // Text 700032 must parse as an integer. Otherwise Integer.parseInt throws
        // NumberFormatException and creation fails.
        fragments.add(new ShedSupportHtmlFragment(Integer.parseInt(textManager.getString(700032))));

        // Init pager; its pages belong to this step and go with it
        pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager attaches the returned view.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.onboarding_shed_pager, container, false);

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // Kept hidden until registrationStarted makes it visible.
        tabLayout.setVisibility(View.GONE);

        // The two tabs are added in the same order as the pages, so tab position 0 is the form and
        // position 1 the support page.
        tabLayout.addTab(tabLayout.newTab()
                .setText(textManager.getString(700033)));
        tabLayout.addTab(tabLayout.newTab()
                .setText(textManager.getString(700034)));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // A swipe selects the tab of the page it shows.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.select();
                // Selecting a tab scrolls the pager to the matching page with animation and hides
                // any open keyboard.
                viewPager.setCurrentItem(tab.getPosition(), true);
                pagerAdapter.notifyDataSetChanged();
                hideKeyboard();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Build skip button
        skipButton = (TextView) view.findViewById(R.id.shed_skip_button);
        skipButton.setText(textManager.getString(106512));
        skipButton.setTextColor(GOColorManager.from(getContext()).getColorStateListWithPressedColor("onboarding_main_color"));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipButtonClicked();
            }
        });

        // When onboarding is finished, skip is hidden. Otherwise it is shown and forwards to the
        // base skip handler, which advances to the next step.
        if (finished) {
            skipButton.setVisibility(View.GONE);
        } else {
            skipButton.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public Boolean hasPermission(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("goevent", Context.MODE_PRIVATE);
        // Also refreshes the finished field as a side effect. The step applies only when
        // onboarding is not finished and a non-zero registrant id is stored: not finished with id
        // 42 gives true, finished with any id gives false, and id 0 gives false.
        finished = preferences.getBoolean(GOUtils.getOnBoardingIsFinishedKey(), false);
        return !finished && ShedHelper.from(context).getRegistrantId() != 0;
    }

    @Override
    public void registrationStarted() {
        // Before onCreateView the tab strip does not exist yet, so a call at that point is
        // ignored.
        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }


}
