package com.allevan.android.goevent.modules.base.onboarding;

/**
 * The onboarding host, told by a step when it is done.
 */
public interface OnboardingListener {

    void proceedToNextStep();
}
