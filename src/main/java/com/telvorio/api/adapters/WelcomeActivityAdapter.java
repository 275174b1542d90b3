/*
 * Builds the welcome screen for a host activity that is held weakly, and routes its clicks.
 * onCreate sets the layout and fills the greeting with HTML from string resources. It picks the
 * button and terms text from candidate status and the explicit-terms rule, then fills three info
 * rows with the date or question count, the duration and the upload size. The agree button reports
 * ACTION_ACCEPT_TERMS to the listener, the terms link opens the interview's EULA in a dialog, and
 * the tips link, shown only to non-candidates, swaps in a tips fragment. viewTerms reads the
 * interview stored by onCreate, so onCreate must run first.
 */
package com.telvorio.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.fragments.InterviewTipsFragment;
import com.telvorio.api.model.Interview;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Scanner;

/**
 * Adapter to handle Welcome page.
 */
public class WelcomeActivityAdapter {

    Interview interview;

    AdapterListener listener;
    WeakReference<Activity> weakActivity;
    /**
     * Set only when the activity is a FragmentActivity. The tips click depends on it.
     */
    WeakReference<FragmentActivity> weakFragmentActivity;

    public static final String ACTION_ACCEPT_TERMS = "accept_terms";

    /**
     * Initialize the adapter.
     * @param activity The activity to wrap.
     * @param listener The listener to send events to.
     */
    public WelcomeActivityAdapter(Activity activity, AdapterListener listener) {
        this.weakActivity = new WeakReference<Activity>(activity);
        if (activity instanceof FragmentActivity) {
            this.weakFragmentActivity = new WeakReference<FragmentActivity>((FragmentActivity)activity);
        }
        this.listener = listener;
    }

    /**
     * Convenience method to access the activities findViewById method.
     */
    public View findViewById(int layout) {
        // Returns null once the activity has been collected. The same holds for getString below.
        Activity activity = weakActivity.get();
        return activity != null ? activity.findViewById(layout) : null;
    }

    /**
     * Convenience method to activity getString.
     */
    public String getString(int resId) {
        Activity activity = weakActivity.get();
        return activity != null ? activity.getString(resId) : null;
    }

    /**
     * Accepts the terms. Calls the callback.
     */
    public void acceptTerms() {
        // The listener decides what follows. This adapter only names the action.
        listener.transitionToNextState(ACTION_ACCEPT_TERMS);
    }

    /**
     * Shows the terms in a dialog.
     */
    public void viewTerms() {
        Activity activity = weakActivity.get();
        if (activity != null) {
            LayoutInflater factory = LayoutInflater.from(activity);
            View v = factory.inflate(R.layout.terms_dialog, null);

            final TextView txt = (TextView) v.findViewById(R.id.txtTerms);
            String eula = interview.eula;
            // The EULA is stored as HTML and rendered with its markup in the dialog's text view.
            txt.setText(Html.fromHtml(eula));

            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setTitle(R.string.eula)
                    .setPositiveButton(R.string.ok, null)
                    .setView(v)
                    .show();
        }
    }

    /**
     * Opens the help page.
     * @param view
     */
    public void help(View view) {
        Activity activity = weakActivity.get();
        if (activity != null) {
            Utils.openOnDemandHelpUrl(activity);
        }
    }

    /**
     * Set the content view of the wrapped activity.
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState, Interview interview, boolean isCandidate, String participantName) {
        Activity activity = weakActivity.get();
        if (activity == null) throw new RuntimeException("Must be called from the parent's onCreate.");

        activity.setContentView(R.layout.welcome);
        // A full-size frame is added over the welcome layout. The tips transaction later replaces
        // the contents of R.id.fragRoot.
        View fragRoot = activity.getLayoutInflater().inflate(R.layout.empty_frame, null, false);
        activity.addContentView(fragRoot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        this.interview = interview;

        boolean isLive = interview.isLiveInterview();
        String candidateFirstName = interview.candidate;
        // Names and the position are wrapped in b tags so Html.fromHtml shows them bold. The
        // candidate greeting passes the name without that wrapping.
        String candidateFullName = "<b>" + interview.candidate + "</b>";
        String position = "<b>" + interview.position + "</b>";
        String interviewer = "<b>" + interview.interviewer + "</b>";
        String participantFullName = "<b>" + participantName + "</b>";

        // Set up welcome text
        TextView title = (TextView)findViewById(R.id.lblWelcome);
        String html = "";
        if (isCandidate) {
            html = activity.getString(interview.isSample ? R.string.sample_welcome_title : R.string.welcome_title, candidateFirstName, position, interviewer);
        } else {
            // Non-candidates get two lines joined by a line break. The first greets the
            // participant, and the second names the position and the candidate.
            html = activity.getString(R.string.welcome_title_pro_1, participantFullName) + "<br/>" +
                    activity.getString(R.string.welcome_title_pro_2, position, candidateFullName);
        }
        title.setText(Html.fromHtml(html));


        String questionsString;
        // Exactly one question uses the singular string. Any other count, such as 3, is formatted
        // into the plural string.
        if (interview.questionCount() == 1) {
            questionsString = getString(R.string.singleQuestion);
        } else {
            questionsString = String.format(getString(R.string.multiQuestions), interview.questionCount());
        }

        // Hide the terms text when explicit terms are required or for non-candidates
        boolean hideTermsText = interview.isExplicitTermsRequired() || !isCandidate;
        // Only the agree button's label changes here. It still calls acceptTerms.
        if (hideTermsText) {
            findViewById(R.id.welcomeTermsText).setVisibility(View.GONE);
            Button nextButton = (Button)findViewById(R.id.btnAgree);
            nextButton.setText(R.string.continue_);
        }

        // 'About' section of layout.
        View calendar = activity.findViewById(R.id.info_calendar);
        View clock = activity.findViewById(R.id.info_timer);
        View data = activity.findViewById(R.id.info_data);

        // A live interview shows a calendar icon and its start time without bolding. Otherwise the
        // row shows the question count with its first number bolded.
        int imageId = isLive ? R.drawable.live_calendar : R.drawable.live_questions;
        String start = isLive ? ViewUtils.makeDateTime(activity, interview.liveInterviewStartTime) : questionsString;
        // Adding 0.5 before the int cast rounds to the nearest megabyte, so 12.6 becomes 13 and
        // 12.4 becomes 12.
        int mb = (int)(Utils.estimateMegabytesNeeded(interview) + 0.5f);
        String sizeString = mb + " MB";
        String sizeWithUploadString = activity.getString(R.string._upload, sizeString);
        String durationString = interview.getFormattedDuration(activity);
        String durationWithAboutString = activity.getString(R.string.about_, durationString);
        setupInfoGroup(calendar, imageId, start, !isLive);
        setupInfoGroup(clock, R.drawable.live_timer, durationWithAboutString, true);
        setupInfoGroup(data, R.drawable.live_data, sizeWithUploadString, true);

        // Button to accept terms
        findViewById(R.id.btnAgree).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                acceptTerms();
            }
        });
        // Text that is an html link to view terms
        TextView termsText = (TextView)findViewById(R.id.welcomeTermsText);
        String termsHtml = termsText.getText().toString();
        // The styling replaces the view's text with its plain string, so any earlier formatting on
        // that text is dropped.
        makeLinky(activity, termsHtml, termsText);
        findViewById(R.id.welcomeTermsText).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewTerms();
            }
        });
        // Help button
        findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                help(v);
            }
        });
        // Text that is an html link that brings you to tips
        View tips = findViewById(R.id.lblTips);
        tips.setVisibility(isCandidate ? View.GONE : View.VISIBLE); // hide for candidate
        tips.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Activity activity = weakActivity.get();
                FragmentActivity fragmentActivity = weakFragmentActivity.get();

                // A live activity that resolves to no FragmentActivity is rejected with an
                // exception. Once both references are collected, the click does nothing.
                if (fragmentActivity == null && activity != null) {
                    throw new RuntimeException("Must be a fragment activity to use fragment version of tips");
                }

                if (fragmentActivity != null) {
                    boolean isLive = interview.isLiveInterview();
                    boolean isPractice = interview.allowPractice();
                    boolean isLiveNoVideo = !interview.liveInterviewVideoEnabled;
                    // Adding to the back stack lets Back remove the tips and restore the welcome
                    // screen, and the out animations play on that pop.
                    fragmentActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .addToBackStack(null)
                            .setCustomAnimations(R.anim.document_in, R.anim.document_in, R.anim.document_out, R.anim.document_out)
                            .replace(R.id.fragRoot, InterviewTipsFragment.getInstance(true, isLive, isPractice, isLiveNoVideo))
                            .commit();
                }
            }
        });
    }

    /**
     * Set up a view tag by setting the text and the icon.
     * @param row
     * @param res
     * @param text
     * @param emphasize
     */
    private void setupInfoGroup(View row, int res, String text, boolean emphasize) {
        TextView tv = (TextView)row.findViewById(R.id.info_text);
        // Emphasised text goes through boldTheNumber first, so it must contain a digit.
        tv.setText(Html.fromHtml(emphasize ? boldTheNumber(text) : text));
        ImageView iv = (ImageView) row.findViewById(R.id.info_icon);
        iv.setImageResource(res);
    }


    /**
     * Make the terms look like a hyperlink.
     */
    private void makeLinky(Activity activity, String html, TextView mTxtTerms) {
        SpannableString spanMyStr = new SpannableString(html);
        // The underline covers the whole string, from index 0 to its length.
        spanMyStr.setSpan(new UnderlineSpan(), 0, html.length(), 0);
        mTxtTerms.setText(spanMyStr);
        mTxtTerms.setTextColor(activity.getResources().getColor(R.color.blue_link));
    }


    /**
     * Wraps the first number in the text in bold tags.
     */
    private String boldTheNumber(String message) {
        // Splitting on runs of non-digits makes nextInt read the first run of digits, so "About 45
        // minutes" gives 45. Text with no digits makes nextInt throw.
        int num = new Scanner(message).useDelimiter("\\D+").nextInt();
        // replace wraps every occurrence of those digits, so "About 45 minutes" becomes "About
        // <b>45</b> minutes".
        return message.replace(String.valueOf(num), "<b>" + String.valueOf(num) + "</b>");
    }
}
