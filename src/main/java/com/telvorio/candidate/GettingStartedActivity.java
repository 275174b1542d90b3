package com.telvorio.candidate;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.ResumeNotificationService;
import com.telvorio.candidate.utils.AppInfoProvider;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GettingStartedActivity extends StateMachineActivity {

    static final String TAG = GettingStartedActivity.class.getSimpleName();

    protected static final String ACTION_SCAN_QR = "scan_qr";
    protected static final String ACTION_BEGIN_INTERVIEW = "begin_interview";
    protected static final String ACTION_BEGIN_SAMPLE_INTERVIEW = "begin_sample_interview";

    public static final String REFERRER_CODE_SENT = "referrer_code_sent";
    private LocalReferrerBroadcastReceiver lBroadcast;

    boolean deepLinkFound = false, referrerFound = false;

    ObjectAnimator codeVisibleAnimator;

    CustomTheme customTheme;

    /**
     * Sets the text on txtInterviewCode
     */
    protected void setCode(final String pCode) {
        // Get the interview code field
        EditText txtCode = (EditText) findViewById(R.id.txtInterviewCode);

        // Set its text to what was given
        txtCode.setText(pCode);
    }

    /**
     * Returns the trimmed value of the entered interview code
     */
    protected String getCode() {
        // Get the interview code field
        EditText txtCode = (EditText) findViewById(R.id.txtInterviewCode);

        // Return its trimmed text
        return txtCode.getText().toString().trim();
    }

    /**
     * Returns the host associated with the entered code
     */
    protected String getHost() {
        // Returns the host by getting the host off the given interview code
        return InterviewCode.getHostByInterviewCode(getCode());
    }

    /**
     * Begin the interview for the entered code
     */
    protected void beginInterview() {
        // Check to make sure that the entered interview code is in a valid format
        if (InterviewCode.isValidInterviewCode(getCode()) == false) {
            // Display error message for code entered when the code is invalid
            new AlertDialog.Builder(this)
                .setTitle(com.telvorio.api.R.string.dlgInvalidCodeTitle)
                .setMessage(com.telvorio.api.R.string.dlgInvalideCodeMsg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        } else {
            String code = getCode();

            // If the code starts with T, strip it
            if(code.startsWith("T")) {
                // Only the stored code loses the leading T. The host below is looked up from the
                // entered text as typed.
                code = code.substring(1);
            }

            // Set the code and host within the state
            getState().setCode(code);
            getState().setHost(getHost());

            // Transition forward
            transitionToNextState(ACTION_BEGIN_INTERVIEW);
        }
    }

    /**
     * The sample interview is built locally. Code and host are cleared, it is flagged as
     * downloaded, and the flow goes to WELCOME instead of DOWNLOAD.
     */
    protected void beginSampleInterview() {
        // Clear some state
        getState().setCode(null);
        getState().setHost(null);
        getState().setInterviewIsDownloaded(true);

        // Set the sample interview
        Interview sample = Interview.getSampleInterview(this);
        getState().setInterview(sample);

        // Transition forward
        transitionToNextState(ACTION_BEGIN_SAMPLE_INTERVIEW);
    }

    protected void readQrCode() {
        transitionToNextState(ACTION_SCAN_QR);
    }

    // <editor-fold desc="Lifecycle methods">

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Android requires super.onCreate even when validation fails, so it is still called, and
        // the rest of the setup is skipped.
        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
            return;
        }

        // Init the window background
        this.initWindowBackground();

        // Call to super
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.getting_started);

        // Figure out whether this device runs API level 14 or above
        boolean supportsLayout = (Build.VERSION.SDK_INT >= 14);

        // Get the title
        View lblTop = findViewById(R.id.lblCodeTitle);
        // The title label is shown only below API level 14.
        lblTop.setVisibility((supportsLayout) ? View.GONE : View.VISIBLE);

        // On older devices, we need to modify the logo
        if (!supportsLayout) {
            // Get the logo
            View login_top = findViewById(R.id.login_top);
            FrameLayout.LayoutParams loLogo = (FrameLayout.LayoutParams)
                login_top.getLayoutParams();
            // Put some margin at the bottom of the logo
            loLogo.setMargins(loLogo.leftMargin,
                loLogo.topMargin,
                loLogo.rightMargin,
                (int) getResources().getDimension(com.telvorio.api.R.dimen.vue_landscape_gingerbread_logo_margin_bottom));
        }

        // Respond to clicks on our custom button
        findViewById(R.id.btnBeginSample).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beginSampleInterview();
            }
        });

        // Show the Next action on the keyboard and react to code edits
        EditText txtCode = (EditText) findViewById(R.id.txtInterviewCode);
        // OR keeps any IME options already set on the field.
        int options = txtCode.getImeOptions();
        options |= EditorInfo.IME_ACTION_NEXT;
        txtCode.setImeOptions(options);
        txtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Ignore these events
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Ignore these events
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is not trimmed here, so spaces alone count as a code and show the begin
                // button.
                if (s.length() > 0) {
                    onCodeExists();
                } else {
                    onCodeMissing();
                }
            }
            });


        // Check if an interview code was provided
        Intent lastIntent = getIntent();
        if (lastIntent != null) {
            if (lastIntent.hasExtra("code")) {
                setCode(lastIntent.getStringExtra("code"));
            }
        }

        // Hide notification for resume interview if it was shown
        ResumeNotificationService.hideResumeInterviewNotification(this);

        int primaryColor = getResources().getColor(com.telvorio.api.R.color.vue_red);
        customTheme = new CustomTheme(null, primaryColor);
        customTheme.applyTheme(this);

        // Set up the On-Demand help url
        Utils.setupOnDemandHelpUrl(this);
    }


    private void onCodeExists() {
        getState().setLoginMethod(AppState.LoginMethod.MANUAL);
        ViewGroup beginButtonGroup =  (ViewGroup) findViewById(R.id.begin_button_group);
        // This guard keeps each keystroke from adding another set of buttons.
        if (beginButtonGroup.findViewById(R.id.btnBeginInterview) == null) {
            View buttons = getLayoutInflater().inflate(R.layout.view_start_interview_buttons, beginButtonGroup, false);

            // The buttons go in at index 0 because onCodeMissing removes child 0.
            beginButtonGroup.addView(buttons, 0);
            // These buttons are inflated after the theme pass in onCreate, so they are themed
            // separately.
            customTheme.applyTheme(buttons);

            //add begin interview listener to button, since it was dynamically added
            findViewById(R.id.btnBeginInterview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    beginInterview();
                }
            });

            StyleableButton btnBegin = (StyleableButton) beginButtonGroup.findViewById(R.id.btnBeginSample);
            btnBegin.animateButtonStyleChange(true);

        }
    }

    private void onCodeMissing() {
        ViewGroup beginButtonGroup = (ViewGroup) findViewById(R.id.begin_button_group);
        View btnBeginInterview = beginButtonGroup.findViewById(R.id.btnBeginInterview);
        if (btnBeginInterview != null) {
            // This relies on the inflated buttons still being child 0 of the group.
            beginButtonGroup.removeViewAt(0);

            StyleableButton btnBegin = (StyleableButton) beginButtonGroup.findViewById(R.id.btnBeginSample);
            btnBegin.animateButtonStyleChange(false);
        }
    }

    @Override
    protected void onResume() {
        // Call to super
        super.onResume();

        // setText fires the TextWatcher, so a saved non-empty code shows the begin button again
        // and sets the login method to MANUAL.
        setCode(getState().getCode());

        IntentFilter filter = new IntentFilter();
        filter.addAction(REFERRER_CODE_SENT);
        lBroadcast = new LocalReferrerBroadcastReceiver();
        // The receiver is registered here and unregistered in onPause, so it only receives while
        // this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(lBroadcast, filter);

        // A pending referrer code takes priority, and deep-link probing is skipped.
        if (getState().getReferrerCode() != null) {
            beginWithReferrerCode(getState().getReferrerCode());
        } else {
            // Probe for deep link.
            final DisplayMetrics metrics = getResources().getDisplayMetrics();

            // getRealMetrics doesn't exist before Jellybean 4.2
            if (Build.VERSION.SDK_INT >= 17) {
                // getRealMetrics reports the full display, including system bar areas.
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            }

            // Pixel sizes become dp and are rounded up. For example, 1920 px / 2.625 = 731.43,
            // sent as "732".
            final float dpHeight = metrics.heightPixels / metrics.density;
            final float dpWidth = metrics.widthPixels / metrics.density;
            final String deviceScreenWidth = Integer.toString((int)Math.ceil(dpWidth));
            final String deviceScreenHeight = Integer.toString((int)Math.ceil(dpHeight));

            Log.v(TAG, Build.HARDWARE);

            // Probe all environments for a deep link.
            final String[] hosts = {"https://app.company.example",
                                    "https://eu.company.example",
                                    "https://govcloud.company.example",
                                    "https://govcloudp.company.example",
                                    "https://app.staging.example",
                                    "https://app.dev.example"};

            // One probe is started per environment. On HONEYCOMB and later, plain execute() runs
            // tasks one at a time, so the thread pool executor is used to run all probes at once.
            for (String host : hosts) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DeepLinkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            host, deviceScreenWidth, deviceScreenHeight);
                } else {
                    new DeepLinkTask().execute(host, deviceScreenWidth, deviceScreenHeight);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // The code and host are saved only when the login method is MANUAL, which typing sets,
        // and the screen is not finishing: a begin or the sample has already stored its own.
        super.onPause();

        // If the code was entered manually
        if (getState().getLoginMethod() == AppState.LoginMethod.MANUAL && !isFinishing()) {
            // Save the entered code and its host
            getState().setCode(getCode());
            getState().setHost(getHost());
        }

        // Unregister the referrer receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lBroadcast);
        lBroadcast = null;
    }

    // </editor-fold desc="Lifecycle Methods">

    // <editor-fold desc="StateMachineActivity Implementation">

    @Override
    protected State getNextState(String pAction) {
        // Default state
        State to = null;

        // Pick the state for the given action
        if (pAction.equals(ACTION_SCAN_QR)) {
            to = State.QR_CODE_READER;
        } else if (pAction.equals(ACTION_BEGIN_INTERVIEW)) {
            // Download state is cleared on every begin, before moving to DOWNLOAD.
            getState().clearDownloadState();
            to = State.DOWNLOAD;
        } else if (pAction.equals(ACTION_BEGIN_SAMPLE_INTERVIEW)) {
            to = State.WELCOME;
        }

        // Return the suggested state
        return to;
    }

    @Override
    protected State getStateId() {
        return State.GETTING_STARTED;
    }

    // </editor-fold desc="StateMachineActivity Implementation">

    public void beginWithReferrerCode(String pTheCode){
        // This runs at most once per activity instance. Both onResume and the referrer receiver
        // can call it.
        if(!referrerFound){
            referrerFound = true;
            getState().setLoginMethod(AppState.LoginMethod.REFERRER_CODE);
            getState().setCode(pTheCode);
            // The stored referrer code is cleared so a later onResume or broadcast does not start
            // it again.
            getState().setReferrerCode(null);
            getState().setHost(InterviewCode.getHostByInterviewCode(pTheCode));
            transitionToNextState(ACTION_BEGIN_INTERVIEW);
        }
    }

    public void beginWithDeepLink(String pTheCode){
        // A probe can finish after the user has left this page, so the interview only starts while
        // GETTING_STARTED is still the current page.
        if (getState().getCurrentPage() == State.GETTING_STARTED) {
            getState().setLoginMethod(AppState.LoginMethod.DEEP_LINK);
            getState().setCode(pTheCode);
            getState().setHost(InterviewCode.getHostByInterviewCode(pTheCode));
            transitionToNextState(ACTION_BEGIN_INTERVIEW);
        }
    }

    /**
     * The receiver reads the referrer code from state rather than from the intent.
     */
    private class LocalReferrerBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts the whole spiel once again.
            if (getState().getReferrerCode() != null) {
                beginWithReferrerCode(getState().getReferrerCode());
            }
        }
    }

    private class DeepLinkTask extends AsyncTask<String, Void, String> {

        private String osName, osVersion;

        @Override
        protected void onPreExecute() {
            osName = "Android";
            osVersion = Build.VERSION.RELEASE;
        }

        @Override
        protected String doInBackground(String... params) {
            String host = params[0];
            String deviceScreenWidth = params[1];
            String deviceScreenHeight = params[2];

            String deepLink, url;

            // osName and osVersion were set in onPreExecute, on the UI thread, before this runs.
            url = Endpoints.deepLinkUrl(host, osName, osVersion, deviceScreenWidth, deviceScreenHeight);

            Log.v(TAG, "Probing for deep link with " + url);

            RestClient restClient = AppInfoProvider.getAppInfo().newRestClientInstance();

            JSONArray jsonArray;
            JSONObject jsonObject;
            RestClient.Response rsp;

            try {
                rsp = restClient.doGet(GettingStartedActivity.this, new GetRequest(url));
                if (rsp != null) {
                    // Only a 200 response is parsed. Any other status, an IOException or a
                    // JSONException falls through to a null result.
                    if (rsp.getCode() == 200) {
                        jsonArray = new JSONArray(rsp.getContent());

                        // There should be only one element in jsonArray.
                        jsonObject = jsonArray.optJSONObject(0);

                        // optJSONObject gives null for an empty array or a non-object first
                        // element. A missing "target" or "interviewCode" throws and is caught.
                        if (jsonObject != null) {
                            // Valid deep link => get interview code.
                            deepLink = jsonObject.getJSONObject("target")
                                                 .getString("interviewCode");

                            return deepLink;
                        }
                    }
                }
            } catch (IOException | JSONException e) {
                // do nothing
            }

            Log.v(TAG, "No deep link found on " + host);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // One task runs per host and they finish in any order. Only the first non-null code
            // starts the interview. onPostExecute runs on the UI thread, so the flag is not raced.
            if ((result != null) && (!deepLinkFound)) {
                Log.v(TAG, "Deep link found, code: " + result);
                deepLinkFound = true;
                beginWithDeepLink(result);
            }
        }

    }
}
