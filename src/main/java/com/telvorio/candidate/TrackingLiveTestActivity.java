/*
 * Stands in the flow as the live-connection-test state. Each time it resumes, it asks Utils to
 * check the camera and microphone permissions, giving the live reason string and request code 0.
 * When they are granted, it launches LiveConnectionTestActivity and finishes itself, so the user
 * does not come back to it.
 */
package com.telvorio.candidate;

import android.content.Intent;
import android.os.Bundle;

import com.telvorio.api.R;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;

/**
 * This class is a decision activity that always automatically redirects the user to the next activity.
 */
public class TrackingLiveTestActivity extends BaseActivity implements Utils.PermissionsChecker {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!onValidateActivity())
            return;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the check is repeated each time the screen returns to the
        // foreground.
        Utils.checkAndroidPermissions(this, this);
    }

    @Override
    protected State getStateId() {
        return State.LIVE_CONNECTION_TEST;
    }

    @Override
    protected State getNextState(String action) {
        return State.LIVE_CONNECTION;
    }

    @Override
    public String[] getRequiredPermissions() {
        return new String[]{
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO
        };
    }

    @Override
    public void onPermissionsGranted() {
        // Finishing right after the launch keeps this screen out of the back stack.
        Intent LiveConnectionTestIntent = new Intent(TrackingLiveTestActivity.this, LiveConnectionTestActivity.class);
        startActivity(LiveConnectionTestIntent);
        finish();
    }

    @Override
    public int getRequestCode() {
        // Request code 0 is passed to the permission check through this interface.
        return 0;
    }

    @Override
    public int getReasonStringId() {
        return R.string.permissions_reason_msg_live;
    }
}
