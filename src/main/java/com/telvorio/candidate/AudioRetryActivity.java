/*
 * Reuses the practice audio playback screen for retries, with its own layout, a review banner and
 * the AUDIO_RETRY state.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.widget.TextView;

import com.telvorio.api.R;

public class AudioRetryActivity extends PracticeAudioPlaybackActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The banner text is replaced after the base layout has been built.
        TextView bannerText = (TextView) findViewById(com.telvorio.candidate.generic.R.id.banner_name);
        bannerText.setText(R.string.reviewYourResponse);
    }

    @Override
    protected State getStateId() {
        return State.AUDIO_RETRY;
    }

    @Override
    protected int getLayoutId() {
        return com.telvorio.candidate.generic.R.layout.audio_response_playback;
    }
}
