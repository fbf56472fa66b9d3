/*
 * Runs a list of onboarding steps in order, one fragment at a time in the content container. Each
 * step calls proceedToNextStep through OnboardingListener when it is done. That call moves the
 * index forward and skips any step whose hasPermission already holds. Once the list runs out, the
 * finished flag is written to the goevent preferences and the activity closes.
 */
package com.allevan.android.goevent.modules.base.onboarding;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.onboarding.steps.OnBoardingStepFragment;
import com.allevan.android.goevent.modules.base.onboarding.steps.ShedOnboardingPagerStepFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: shows the onboarding steps one after the other, passing a step whose
 * hasPermission is true. After the last step onboarding is stored as finished and the activity
 * finishes.
 */
public class OnboardingActivity extends AppCompatActivity implements OnboardingListener {

    private List<OnBoardingStepFragment> steps;
    /**
     * Starts before the first step, so the first increment lands on index 0.
     */
    private int currentStep = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(GOColorManager.from(this).getColor("onboarding_alt_color")));
        steps = createSteps();
        proceedToNextStep();
    }

    /**
     * The steps, in order.
     */
    protected List<OnBoardingStepFragment> createSteps() {
        List<OnBoardingStepFragment> list = new ArrayList<>();
        list.add(new ShedOnboardingPagerStepFragment());
        return list;
    }

    @Override
    public void proceedToNextStep() {
        // The increment runs before the check, so each call leaves the current step. With the
        // single step here, a first call reaches index 0; if that step's hasPermission is true,
        // the index goes on to 1, which equals size, and onboarding finishes without showing
        // anything.
        do {
            currentStep++;
        } while (currentStep < steps.size() && steps.get(currentStep).hasPermission(this));

        if (currentStep < steps.size()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, steps.get(currentStep))
                    .commit();
        } else {
            // apply() saves in the background, so finish() does not wait for the write.
            getSharedPreferences("goevent", Context.MODE_PRIVATE).edit()
                    .putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true)
                    .apply();
            finish();
        }
    }
}
