/*
 * Registration form step driven by a small state machine: welcome, form, loading, then success or
 * error. From error the user can retry the form or open a support link. Every change of state goes
 * through updateState, which resets the visibility of all views and then shows, labels and wires
 * the buttons for the current state. Each view gets a form of four text fields, a year field fed
 * by a spinner, and a terms checkbox; the call-to-action is enabled only while every field is
 * valid and the terms are accepted. Submitting hands the fields to ShedHelper, stores a registrant
 * id on success, and posts the resulting state back to the main thread.
 */
package com.allevan.android.goevent.modules.base.onboarding.steps;

import android.content.ActivityNotFoundException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.custom.AbstractEditTextFactory;
import com.allevan.android.goevent.derivation.custom.ConcreteEditTextFactory;
import com.allevan.android.goevent.derivation.custom.GCEditText;
import com.allevan.android.goevent.derivation.custom.GCSpinner;
import com.allevan.android.goevent.derivation.custom.ShedForm;
import com.allevan.android.goevent.derivation.custom.ShedHelper;
import com.allevan.android.goevent.derivation.custom.YearEditText;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOIntentHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class ShedOnboardingStepFragment extends OnBoardingStepFragment implements GCEditText.ChangedTextListener {

    /**
     * Passed to the factory as the third argument for the year field; the cast on yearInput
     * requires the factory to return a YearEditText for this value.
     */
    public static final String year = "year";
    private View rootView;
    private LinearLayout inputLayout;
    private ProgressBar progressBar;
    private GOTextManager textManager;
    private TextView titleView;
    private TextView bodyView;
    private Button ctaButton;
    private Button supportButton;
    private GCEditText nameInput;
    private GCEditText emailInput;
    private YearEditText yearInput;
    private GCEditText detailsInput;
    private GCEditText extraInput;
    private ShedHelper shedHelper;
    /**
     * Starts false and follows the checkbox; isFormValid needs it true.
     */
    private boolean termsAccepted;

    /**
     * Builds every text field and the spinner in buildForm.
     */
    private AbstractEditTextFactory editTextFactory = new ConcreteEditTextFactory();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable final Bundle savedInstanceState) {

        // Get text manager
        textManager = GOTextManager.from(getContext());

        // Get helper
        shedHelper = ShedHelper.from(getContext());

        // Inflate root view
        rootView = inflater.inflate(R.layout.shed_feature_layout, container, false);

        View parentView;

        // Touches are watched on the container's parent when there is a container, and on the root
        // view otherwise.
        if (container != null) {
            parentView = (View) container.getParent();
        } else {
            parentView = rootView;
        }

        if (parentView != null) {
            parentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only in the form state does a touch drop focus from the fields and hide the
                    // keyboard. Returning false lets the touch go on to other handlers.
                    if (state == ScreenState.form) {
                        // If we are in form state we want to clean up the focus on the
                        // text fields
                        rootView.requestFocus();
                        rootView.clearAnimation();
                        rootView.clearFocus();
                        hideKeyboard();
                    }
                    return false;
                }
            });
        }

        setupViews(inflater);
        return rootView;
    }

    private void setupViews(LayoutInflater inflater) {
        // Order matters: styleViews finds the title, body and buttons and may switch to success,
        // buildForm finds the progress bar and input layout, and updateState needs all of them.
        styleViews();
        buildForm(inflater);
        updateState();
    }

    private void styleViews() {
        // Build data
        String actionButtonImage = getActionButtonImage();

        titleView = (TextView) rootView.findViewById(R.id.shed_onboarding_title);
        titleView.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_main_color"));
        bodyView = (TextView) rootView.findViewById(R.id.shed_body_text);
        bodyView.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_main_color"));

        // Build button
        supportButton = (Button) rootView.findViewById(R.id.shed_cta_support_button);
        supportButton.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_alt_color"));

        GCViewUtils.setBackground(supportButton,
                GOColorManager.from(getContext())
                        .getButtonRoundedBackgroundDrawableAutoPressed("onboarding_main_color",
                                R.dimen.onboarding_cta_button_corner_radius));

        // Set button image
        if (actionButtonImage != null) {
            supportButton.setCompoundDrawablesWithIntrinsicBounds(new AutoColorDrawableAutoPressed(getContext(), actionButtonImage, "onboarding_alt_color"), null, null, null);
        }

        ctaButton = (Button) rootView.findViewById(R.id.shed_cta_button);
        ctaButton.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_alt_color"));

        GCViewUtils.setBackground(ctaButton,
                GOColorManager.from(getContext())
                        .getButtonRoundedBackgroundDrawableAutoPressed("onboarding_main_color",
                                R.dimen.onboarding_cta_button_corner_radius));

        // Set button image
        if (actionButtonImage != null) {
            ctaButton.setCompoundDrawablesWithIntrinsicBounds(new AutoColorDrawableAutoPressed(getContext(), actionButtonImage, "onboarding_alt_color"), null, null, null);
        }
        // A stored non-zero registrant id, as set after a successful submit, makes the page open
        // on success instead of welcome.
        if (shedHelper.getRegistrantId() != 0) {
            state = ScreenState.success;
        }
    }

    private void buildForm(LayoutInflater inflater) {
        progressBar = (ProgressBar) rootView.findViewById(R.id.shed_progress_bar);

        // Form; the fields of an earlier view of this page are dropped with it
        inputLayout = (LinearLayout) rootView.findViewById(R.id.shed_input_layout);
        formFields.clear();

        // Build input
        nameInput = editTextFactory.createEditText(getContext(), this, "");
        // The limit comes from managed text 700040; if that text does not parse as an integer,
        // parseIntResource gives 6.
        nameInput.setCharacterLimit(parseIntResource(700040));

        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameInput.setKey(textManager.getString(700031));

        TextInputLayout nameParentLayout = (TextInputLayout) inflater.inflate(R.layout.shed_input_layout, (ViewGroup) rootView, false);
        nameParentLayout.setHint(textManager.getString(700030));
        nameParentLayout.addView(nameInput);

        inputLayout.addView(nameParentLayout);
        // formFields collects the fields in the order name, email, details, extra, year, and that
        // list feeds both validation and submission.
        formFields.add(nameInput);

        // Build email
        emailInput = editTextFactory.createEditText(getContext(), this, "");
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setKey(textManager.getString(700012));

        TextInputLayout emailParentLayout = (TextInputLayout) inflater.inflate(R.layout.shed_input_layout, (ViewGroup) rootView, false);
        emailParentLayout.setHint(textManager.getString(700011));
        emailParentLayout.addView(emailInput);

        inputLayout.addView(emailParentLayout);
        formFields.add(emailInput);

        // Build details field
        detailsInput = editTextFactory.createEditText(getContext(), this, "");
        detailsInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        detailsInput.setKey(textManager.getString(700014));

        TextInputLayout detailsParentLayout = (TextInputLayout) inflater.inflate(R.layout.shed_input_layout, (ViewGroup) rootView, false);
        detailsParentLayout.setHint(textManager.getString(700013));
        detailsParentLayout.addView(detailsInput);

        inputLayout.addView(detailsParentLayout);
        formFields.add(detailsInput);

        // Build extra field
        extraInput = editTextFactory.createEditText(getContext(), this, "");
        extraInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        extraInput.setKey(textManager.getString(700016));

        TextInputLayout extraParentLayout = (TextInputLayout) inflater.inflate(R.layout.shed_input_layout, (ViewGroup) rootView, false);
        extraParentLayout.setHint(textManager.getString(700015));
        extraParentLayout.addView(extraInput);

        inputLayout.addView(extraParentLayout);
        formFields.add(extraInput);

        // Build age dropdown
        ArrayList<String> years = new ArrayList<>();
        // The year list runs from 1900 through the current year inclusive, so a current year N
        // gives N − 1899 entries, with N last.
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        for (int i = 1900; i <= currentYear; i++) {
            years.add(Integer.toString(i));
        }

        final GCSpinner spinner = editTextFactory.createSpinner(getContext());
        spinner.setArrayAdapterWithList(getActivity(), years);

        final ArrayAdapter<String> adapter = spinner.getArrayAdapter();

        spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {

                // The null check covers a selection event that arrives before yearInput is created
                // further down; otherwise the chosen year is copied into the year field as text.
                if (position != adapter.getCount() && yearInput != null) {
                    yearInput.setText(adapter.getItem(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Preselects the last entry, which is the current year.
        spinner.setSelection(spinner.getCount() - 1);

        yearInput = (YearEditText) editTextFactory.createEditText(getContext(), this, year);
        yearInput.setKey(textManager.getString(700018));
        yearInput.setMininumAge(15);

        TextInputLayout yearParentLayout = (TextInputLayout) inflater.inflate(R.layout.shed_input_layout, (ViewGroup) rootView, false);
        yearParentLayout.setHint(textManager.getString(700017));
        yearParentLayout.addView(yearInput);

        inputLayout.addView(yearParentLayout);
        // TYPE_NULL keeps the soft keyboard from editing the field, so its value comes only from
        // the spinner.
        yearInput.setInputType(InputType.TYPE_NULL);
        
        // A click here, and any gain of focus below, hides the keyboard and opens the spinner's
        // dropdown instead.
        yearInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                spinner.performClick();
            }
        });        

        yearInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideKeyboard();
                    spinner.performClick();
                }
            }
        });
        formFields.add(yearInput);

        // Terms checkbox
        LinearLayout termsLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.checkbox_left_text, getBodyContainerLayout(), false);
        TextView checkText = (TextView) termsLayout.findViewById(R.id.check_text);
        checkText.setText(textManager.getString(700035));
        checkText.setTextColor(GOColorManager.from(getContext()).getColor("onboarding_main_color"));
        // getDimension returns pixels while setTextSize takes scaled pixels, so the value is
        // divided by density; for example, 24px at density 2 becomes 12.
        checkText.setTextSize(getResources().getDimension(R.dimen.text_small) / getResources().getDisplayMetrics().density);
        checkText.setTypeface(Typeface.DEFAULT_BOLD);

        // CheckBox - default is NOT Checked
        CheckBox checkBox = (CheckBox) termsLayout.findViewById(R.id.check);
        // Unchecked by default, so in the form state the button stays disabled until the terms are
        // accepted.
        checkBox.setChecked(false);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ShedOnboardingStepFragment.this.termsAccepted = isChecked;
                // Unlike textHasChanged, this updates the button in any state.
                ctaButton.setEnabled(isFormValid());
            }
        });

        inputLayout.addView(termsLayout);
    }

    // Tries to parse an int from the text manager, falling back to 6
    private int parseIntResource(int resource) {
        // Falls back to 6 when the text is not an integer. Integer.parseInt throws
        // NumberFormatException on null as well, so a null text also gives 6; "12" gives 12 and
        // "abc" gives 6.
        int result = 6;
        try {
            String resString = textManager.getString(resource);
            result = Integer.parseInt(resString);
        } catch (NumberFormatException e) {
            // Fail silently and return default
        }
        return result;
    }

    private enum ScreenState {
        welcome,
        form,
        success,
        error,
        loading
    }

    /**
     * Lives on the fragment instance, so it persists when the view is rebuilt; it starts at
     * welcome.
     */
    private ScreenState state = ScreenState.welcome;
    /**
     * Rebuilt by buildForm and shared by validation and submission.
     */
    private ArrayList<GCEditText> formFields = new ArrayList<>();
    private ShedForm form = new ShedForm();

    private void updateState() {

        // Baseline for every state: title, body and call-to-action shown; progress bar, form and
        // support button hidden. Each case then changes only what differs.
        titleView.setVisibility(View.VISIBLE);
        bodyView.setVisibility(View.VISIBLE);
        ctaButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        inputLayout.setVisibility(View.GONE);
        supportButton.setVisibility(View.GONE);

        switch (state) {
            case welcome:
                titleView.setText(textManager.getString(700001));
                bodyView.setText(textManager.getString(700002));
                ctaButton.setText(textManager.getString(700003));
                // Each state sets a fresh click listener, replacing the one left by the previous
                // state.
                ctaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showForm();
                    }
                });
                break;
            case form:
                titleView.setVisibility(View.GONE);
                bodyView.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                ctaButton.setText(textManager.getString(700028));
                ctaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitForm();
                    }
                });


                // Notified each time the form state is entered, including retries from error; the
                // listener is null when the no-argument constructor was used.
                if (registrationListener != null) {
                    registrationListener.registrationStarted();
                }

                break;
            case success:
                titleView.setText(textManager.getString(700004));
                bodyView.setText(textManager.getString(700005));
                // Success leaves no button, so this page offers no further action.
                ctaButton.setVisibility(View.GONE);
                break;
            case error:
                titleView.setText(textManager.getString(700006));
                bodyView.setText(textManager.getString(700010));
                // Error offers two buttons: support opens the URL from text 700009, and the
                // call-to-action retries by showing the form again.
                supportButton.setVisibility(View.VISIBLE);
                supportButton.setText(textManager.getString(700008));
                supportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSupportUrl();
                    }
                });
                ctaButton.setText(textManager.getString(700007));
                ctaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showForm();
                    }
                });
                break;
            case loading:
                // Loading shows only the progress bar while the request is pending.
                progressBar.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                bodyView.setVisibility(View.GONE);
                ctaButton.setVisibility(View.GONE);
                break;
        }
    }

    private void openSupportUrl() {
        try {
            // Only ActivityNotFoundException is caught, raised when no app can open the URL; it is
            // printed and the page stays as it is.
            getActivity().startActivity(GOIntentHelper.getUrlIntent(getContext(), textManager.getString(700009)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showForm() {
        state = ScreenState.form;
        updateState();
        // Called after the state change because textHasChanged updates the button only in the form
        // state.
        textHasChanged(); // Update the button's state
    }

    private void submitForm() {
        state = ScreenState.loading;
        // Loading hides the call-to-action, so it cannot be pressed again while the request runs.
        updateState();

        // The current field list becomes the form's content before the request is created.
        form.setForm(formFields);
        shedHelper.createRequest(form).addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                boolean status = shedHelper.getQueryStatus(data);
                String response = shedHelper.getQueryResponseBody(data);
                if (status) {
                    // Even a successful response counts as an error when no registrant id (0) can
                    // be found in it.
                    int registrantId = shedHelper.digForRegistrantId(response);
                    if (registrantId != 0) {
                        // On success the id is stored and metrics are sent before the state
                        // changes.
                        shedHelper.setRegistrantId(registrantId);
                        shedHelper.sendMetrics();
                        state = ScreenState.success;
                    } else {
                        state = ScreenState.error;
                    }
                } else {
                    state = ScreenState.error;
                }

                // The state is set inside the callback, but the views are updated through a
                // main-looper handler, so they are touched on the UI thread whichever thread
                // delivers the result.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateState();
                    }
                });
            }
        });
    }

    /**
     * Lets a parent, such as the pager step, react when the user reaches the form.
     */
    public interface RegistrationListener {

        void registrationStarted();

    }


    @Override
    public void textHasChanged() {
        if (state == ScreenState.form) {
            ctaButton.setEnabled(isFormValid());
        }
    }

    private boolean isFormValid() {
        // Returns false as soon as one field reports invalid or the terms box is unchecked, and
        // true only when all fields pass and the terms are accepted.
        for (GCEditText field : formFields) {
            if (!field.isValid() || !termsAccepted) {
                return false;
            }
        }
        return true;
    }

    private RegistrationListener registrationListener;

    /**
     * Leaves registrationListener null, so no parent is told when the form opens.
     */
    public ShedOnboardingStepFragment() {
    }

    /**
     * Used by the pager step, which passes itself.
     */
    public ShedOnboardingStepFragment(RegistrationListener listener) {
        registrationListener = listener;
    }
}
