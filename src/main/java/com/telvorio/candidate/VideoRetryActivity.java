/*
 * Reuses the practice playback screen to let the candidate review a recorded response, changing
 * only the banner text, the layout and the state id reported to the state machine.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.candidate.baseactivities.StateMachineActivity;

public class VideoRetryActivity extends PracticeVideoPlaybackActivity {



    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView bannerName = (TextView) findViewById(com.telvorio.candidate.generic.R.id.banner_name);
        bannerName.setText(R.string.reviewYourResponse);
    }

    @Override
    protected StateMachineActivity.State getStateId() {
        return StateMachineActivity.State.VIDEO_RETRY;
    }

    @Override
    protected int getLayoutId() {
        return com.telvorio.candidate.generic.R.layout.video_response_playback;
    }
}
