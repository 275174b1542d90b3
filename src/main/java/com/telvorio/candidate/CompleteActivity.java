/*
 * Shows the end screen of an interview, in a sample or a normal form, and lets the candidate open
 * the exit page, open a survey link or go back to the start. The activity copies the interview's
 * exit URL, survey URL, interviewer, sample flag and brand logo and color into fields. It hands
 * them to CompleteFragment as arguments and then resets the shared state, so from then on both
 * classes carry their own copies through saved instance state. The fragment's buttons either open
 * a browser and finish the activity or move the state machine back to GETTING_STARTED.
 */
package com.telvorio.candidate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.Interview;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.services.ResumeNotificationService;

public class CompleteActivity extends BaseActivity
{
    /**
     * Action sent by the sample layout's return button; getNextState maps it to GETTING_STARTED.
     */
    public static final String ACTION_SAMPLE_DONE = "action_sample_done";

    // Logging.
    private static final String TAG = CompleteActivity.class.getSimpleName();

    /**
     * Each of these fields is a cache: the getters below overwrite it from the current interview
     * when one exists, and otherwise return the last value, which after a recreation comes from
     * the saved bundle in onCreate.
     */
    private String exitUri = null;
    private String surveyUri = null;
    private String interviewer = null;
    private boolean isSample = false;
    private String themeLogo;
    private Integer themeColor;

    protected String getExitUrl()
    {
        // The exit URL is built by Endpoints from the interview's host and code; with no interview
        // the cached value is returned unchanged.
        Interview interview = getState().getInterview();
        if( interview != null )
            exitUri = Endpoints.exitUrl(interview.host, getState().getInterview().code);
        return exitUri;
    }

    protected String getSurveyUrl()
    {
        // The survey URL is only overwritten when the interview has one, so a null npsSurveyUrl
        // keeps whatever was cached, which may itself be null.
        Interview interview = getState().getInterview();
        if( interview != null && interview.npsSurveyUrl != null )
            surveyUri = getState().getInterview().npsSurveyUrl;
        return surveyUri;
    }

    protected boolean getIsSample()
    {
        Interview interview = getState().getInterview();
        if( interview != null )
            isSample = getState().getInterview().isSample;
        return isSample;
    }

    protected String getThemeLogo()
    {
        Interview interview = getState().getInterview();
        // Logo and color come from the interview's brand; without a brand the previous values
        // stay.
        if( interview != null && interview.brand != null )
            themeLogo = interview.brand.localLogo;
        return themeLogo;
    }

    protected Integer getThemeColor()
    {
        Interview interview = getState().getInterview();
        if( interview != null && interview.brand != null )
            themeColor = interview.brand.primaryColor;
        return themeColor;
    }

    protected String getInterviewer()
    {
        Interview interview = getState().getInterview();
        if( interview != null )
            interviewer = interview.interviewer;
        return interviewer;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // check if we need to call onValidate
        boolean noSavedData = false;
        // A saved bundle holding the interviewer key marks a recreation that follows the state
        // reset at the end of this method, so onValidateActivity is not consulted in that case.
        if( savedInstanceState == null || !savedInstanceState.containsKey(SAVED_INTERVIEWER) )
        {
            noSavedData = true;
        }


        // super.onCreate runs on both branches; a failed validation returns before any layout is
        // set or the state is touched.
        if( noSavedData && !onValidateActivity() )
        {
            super.onCreate(savedInstanceState);
            return;
        }
        else
        {
            super.onCreate(savedInstanceState);
        }

        setContentView(R.layout.frag_frame);

        // grab persisted data, if any
        if( savedInstanceState != null )
        {
            exitUri = savedInstanceState.getString(SAVED_EXIT_URI);
            surveyUri = savedInstanceState.getString(SAVED_SURVEY_URI);
            interviewer = savedInstanceState.getString(SAVED_INTERVIEWER);
            isSample = savedInstanceState.getBoolean(SAVED_IS_SAMPLE);
            themeLogo = savedInstanceState.getString(SAVED_THEME_LOGO);
            // The color key is only written when non-null, so its absence restores null rather
            // than a default int of 0.
            themeColor = savedInstanceState.containsKey(SAVED_THEME_COLOR) ? savedInstanceState.getInt(SAVED_THEME_COLOR) : null;
        }

        this.setDisableNotifications(true);
        // Only on a fresh start is the fragment added and the completion logged; after a
        // recreation the FragmentManager restores the existing fragment, and the values come from
        // the bundle instead.
        if( savedInstanceState == null )
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // getInstance reads the activity's getters here, while the interview is still held by
            // the state.
            ft.replace(R.id.frag_root, CompleteFragment.getInstance(this));
            ft.commit();

            // The event's type property is Live or OnDemand according to the interview, which is
            // read here before the reset below.
            Analytics.logEvent(
                    new AnalyticsEvent("Interview Completed").addProperty("type",
                                                                          getState().getInterview()
                                                                                    .isLiveInterview() ? "Live" : "OnDemand"));
        }
        // hide the resume notification
        ResumeNotificationService.hideResumeInterviewNotification(this);

        // cache values before the state is reset
        getThemeLogo();
        getThemeColor();
        getInterviewer();
        // Everything after this point reads the cached fields or the fragment's own copies rather
        // than the state.
        getState().reset();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_EXIT_URI, exitUri);
        outState.putString(SAVED_SURVEY_URI, surveyUri);
        outState.putString(SAVED_INTERVIEWER, interviewer);
        outState.putBoolean(SAVED_IS_SAMPLE, isSample);
        outState.putString(SAVED_THEME_LOGO, themeLogo);
        // Skipping a null color lets onCreate tell a missing color apart from 0 with containsKey.
        if( themeColor != null )
            outState.putInt(SAVED_THEME_COLOR, themeColor);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; SAVED_INTERVIEWER also serves as the
     * marker of a restored instance.
     */
    private static final String SAVED_EXIT_URI = "exitUri";
    private static final String SAVED_SURVEY_URI = "surveyUri";
    private static final String SAVED_INTERVIEWER = "interviewer";
    private static final String SAVED_IS_SAMPLE = "isSample";
    private static final String SAVED_THEME_LOGO = "themeLogo";
    private static final String SAVED_THEME_COLOR = "themeColor";

    @Override
    protected StateMachineActivity.State getStateId()
    {
        return StateMachineActivity.State.COMPLETE;
    }

    @Override
    protected StateMachineActivity.State getNextState( String action )
    {
        // Both the sample return action and the back action lead to GETTING_STARTED; any other
        // action yields null.
        if( action.equals(ACTION_SAMPLE_DONE) )
        {
            return StateMachineActivity.State.GETTING_STARTED;
        }
        else if( action.equals("back") )
        {
            return StateMachineActivity.State.GETTING_STARTED;
        }
        return null;
    }

    // Fragment

    public static class CompleteFragment extends Fragment
    {
        /**
         * Keys used both for the arguments bundle built by getInstance and for the fragment's own
         * saved state.
         */
        private static final String STATE_SURVEY_URL = "surveyUrl";
        private static final String STATE_EXIT_URL = "exitUrl";
        private static final String STATE_INTERVIEWER = "interviewer";
        private static final String STATE_IS_SAMPLE = "isSample";
        private static final String STATE_THEME_LOGO = "logo";
        private static final String STATE_THEME_COLOR = "color";

        /**
         * Copies of the activity's values, filled in onCreateView and written back out in
         * onSaveInstanceState.
         */
        String surveyUrl;
        String exitUrl;
        String interviewer;
        boolean isSample;
        String themeLogo;
        Integer themeColor;

        /**
         * Builds the fragment with the activity's current values as arguments; the color is added
         * only when non-null, matching the containsKey check in onCreateView.
         */
        public static CompleteFragment getInstance( CompleteActivity activity )
        {
            CompleteFragment frag = new CompleteFragment();
            Bundle args = new Bundle();
            args.putString(STATE_SURVEY_URL, activity.getSurveyUrl());
            args.putString(STATE_EXIT_URL, activity.getExitUrl());
            args.putString(STATE_INTERVIEWER, activity.getInterviewer());
            args.putBoolean(STATE_IS_SAMPLE, activity.getIsSample());
            args.putString(STATE_THEME_LOGO, activity.getThemeLogo());
            if( activity.getThemeColor() != null )
                args.putInt(STATE_THEME_COLOR, activity.getThemeColor());
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onSaveInstanceState( Bundle outState )
        {
            super.onSaveInstanceState(outState);
            outState.putString(STATE_SURVEY_URL, surveyUrl);
            outState.putString(STATE_EXIT_URL, exitUrl);
            outState.putString(STATE_INTERVIEWER, interviewer);
            outState.putBoolean(STATE_IS_SAMPLE, isSample);
            outState.putString(STATE_THEME_LOGO, themeLogo);
            if( themeColor != null )
                outState.putInt(STATE_THEME_COLOR, themeColor);
        }

        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
        {
            // Arguments are read first and any saved state then overwrites them, so values saved
            // by the fragment win over the ones it was created with.
            if( getArguments() != null )
            {
                surveyUrl = getArguments().getString(STATE_SURVEY_URL);
                exitUrl = getArguments().getString(STATE_EXIT_URL);
                interviewer = getArguments().getString(STATE_INTERVIEWER);
                isSample = getArguments().getBoolean(STATE_IS_SAMPLE);
                themeLogo = getArguments().getString(STATE_THEME_LOGO);
                themeColor = getArguments().containsKey(STATE_THEME_COLOR) ? getArguments().getInt(STATE_THEME_COLOR) : null;
            }
            if( savedInstanceState != null )
            {
                surveyUrl = savedInstanceState.getString(STATE_SURVEY_URL);
                exitUrl = savedInstanceState.getString(STATE_EXIT_URL);
                interviewer = savedInstanceState.getString(STATE_INTERVIEWER);
                isSample = savedInstanceState.getBoolean(STATE_IS_SAMPLE);
                themeLogo = savedInstanceState.getString(STATE_THEME_LOGO);
                themeColor = savedInstanceState.containsKey(STATE_THEME_COLOR) ? savedInstanceState.getInt(STATE_THEME_COLOR) : null;
            }
            // The sample flag picks both the layout and the title: a sample interview gets
            // complete_sample and the sample_interview_complete string, a normal one complete and
            // interview_uploaded_.
            int layoutId = isSample ? R.layout.complete_sample : R.layout.complete;
            View root = inflater.inflate(layoutId, container, false);

            TextView txtTitle = (TextView)root.findViewById(R.id.banner_name);
            int titleId = isSample ? com.telvorio.api.R.string.sample_interview_complete : com.telvorio.api.R.string.interview_uploaded_;
            txtTitle.setText(titleId);

            if( isSample )
            {
                onCreateSampleView(root);
            }
            else
            {
                onCreateNormalView(root);
            }

            // hiev button is used for both normal and sample interviews(weird)
            View completeButton = root.findViewById(R.id.completeButtonGoToTelvorio);
            // Each button is looked up and wired only if the chosen layout contains it, so one
            // method serves both layouts.
            if( completeButton != null )
            {
                completeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        visitExitUrl();
                    }
                });
            }

            // click return home for sample interview
            View v = root.findViewById(R.id.sampleInterviewComplete);
            if( v != null )
            {
                // The host is cast to CompleteActivity when the view is built; the click then
                // sends ACTION_SAMPLE_DONE, which getNextState maps to GETTING_STARTED.
                final CompleteActivity activity = ((CompleteActivity)getActivity());
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // go back to getting started
                        activity.transitionToNextState(ACTION_SAMPLE_DONE);
                    }
                });
            }

            // survey button, if present in the layout
            View surveyButton = root.findViewById(R.id.buttonTakeSurvey);
            if( surveyButton != null )
            {
                surveyButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        visitSurveyUrl();
                    }
                });
            }

            // stylize if applicable
            CustomTheme theme = new CustomTheme(themeLogo, themeColor);
            theme.applyTheme(root);

            // The done button gets a fixed gray color after the theme has been applied to the
            // whole view.
            Button btnDone = (Button)root.findViewById(R.id.completeButtonGoToTelvorio);
            final int buttonGray = 0xFFF9F9F9;
            CustomTheme.stylizeButton(btnDone, buttonGray);

            // add help url if applicable
            Utils.setupOnDemandHelpUrl(getActivity(), root);
            return root;
        }

        private void onCreateSampleView( View root )
        {
            // complete message
            String info = getString(com.telvorio.api.R.string.this_was_just_a_sample);
            TextView textView = (TextView)root.findViewById(R.id.lblComplete);
            // The sample message is rendered through Html.fromHtml, so markup in the string is
            // shown as formatting.
            textView.setText(Html.fromHtml(info));
        }

        private void onCreateNormalView( View root )
        {
            // The interviewer name is formatted into the submitted message; it is whatever the
            // activity cached, possibly null.
            String info = getString(com.telvorio.api.R.string.your_interview_has_been_submitted, interviewer);
            TextView textView = (TextView)root.findViewById(R.id.lblComplete);
            textView.setText(info);
        }

        protected void returnHome()
        {
            // Opens GettingStartedActivity directly rather than through the state machine, then
            // finishes the host.
            startActivity(new Intent(getActivity(), GettingStartedActivity.class));
            finish();
        }

        protected void visitExitUrl()
        {
            if( isSample ) // sample interviews return home
                returnHome();
            else
            {
                // finish only runs if startActivity returned, so when no app can handle the URL
                // the screen stays open and a toast is shown.
                try
                {
                    Uri uri = Uri.parse(exitUrl);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    finish();
                }
                catch( ActivityNotFoundException e )
                {
                    Toast.makeText(getActivity(), com.telvorio.api.R.string.no_permission_for_browser, Toast.LENGTH_SHORT)
                         .show();
                }
            }
        }

        protected void visitSurveyUrl()
        {
            if( isSample ) // sample interviews return home
                returnHome();
            else
            {
                try
                {
                    // Without a survey URL the click does nothing: no browser is opened and the
                    // screen stays.
                    if( surveyUrl == null )
                        return;
                    Uri uri = Uri.parse(surveyUrl);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    finish();
                }
                catch( ActivityNotFoundException e )
                {
                    Toast.makeText(getActivity(), com.telvorio.api.R.string.no_permission_for_browser, Toast.LENGTH_SHORT)
                         .show();
                }
            }
        }

        private void finish()
        {
            // getActivity is null once the fragment is detached, in which case nothing is
            // finished.
            Activity activity = getActivity();
            if( activity != null )
                activity.finish();
        }
    }
}
