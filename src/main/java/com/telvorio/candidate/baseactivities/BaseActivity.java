/*
 * Base screen for the interview flow: it keeps a running flag updated in onPause and onResume,
 * shows a resume-interview notification while paused and hides it on resume, and swallows the back
 * key by default. Sample interviews flip those defaults in onCreate. Every layout set through
 * setContentView gets the interview's custom theme and help link applied.
 */
package com.telvorio.candidate.baseactivities;

import android.os.Bundle;
import android.view.KeyEvent;

import com.telvorio.api.model.Interview;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.services.ResumeNotificationService;

public abstract class BaseActivity extends StateMachineActivity {

    private boolean mDisableNotification = false;
    /**
     * True by default, so the back key is consumed when no fragments are present.
     */
    private boolean mDisableBack = true;
    private boolean mIsRunning = false;

    protected void setDisableBack(boolean disable){
        mDisableBack = disable;
    }

    protected void setDisableNotifications(boolean disable){
        mDisableNotification = disable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initWindowBackground();
        super.onCreate(savedInstanceState);
        Interview interview = getState().getInterview();
        // Sample interviews allow back navigation and never toggle the resume notification.
        if (interview != null && interview.isSample) {
            mDisableBack = false;
            mDisableNotification = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsRunning = false;
        if (!mDisableNotification){
            ResumeNotificationService.showResumeInterviewNotification(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsRunning = true;
        if (!mDisableNotification){
            ResumeNotificationService.hideResumeInterviewNotification(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // With fragments present the key gets normal handling; otherwise back first calls
        // onBackPressed, a no-op here unless overridden, and is then consumed while mDisableBack
        // holds.
        if (hasFragments()) {
            handled = super.onKeyDown(keyCode, event);
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
            }
            if ((mDisableBack && keyCode == KeyEvent.KEYCODE_BACK)) {
                handled = true;
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // do nothing, absorb the event
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public boolean isActivityRunning() {
        return isRunning();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after inflation, so the theme and help link act on the new layout's views.
        CustomTheme.applyCustomTheme(this, getState().getInterview());
        Utils.setupOnDemandHelpUrl(this);
    }
}
