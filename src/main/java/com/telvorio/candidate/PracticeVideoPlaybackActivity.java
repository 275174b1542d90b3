/*
 * Plays back a recorded practice video in a VideoView for review. onCreate builds the screen once:
 * the review banner, the remaining-attempts text when that view exists, and a MediaController plus
 * a prepared listener that receives the AspectRatioLayout. The PracticePlaybackActivity overrides
 * act on the VideoView, which they look up by id on each call. resumePlayback starts playback from
 * a path, or shows a file error dialog when the path is null. pausePlayback stops the video only
 * while it is playing.
 */
package com.telvorio.candidate;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.views.AspectRatioLayout;
import com.telvorio.candidate.baseactivities.PracticePlaybackActivity;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.utils.OnPreparedWithSizeListener;

public class PracticeVideoPlaybackActivity extends PracticePlaybackActivity {

    static final String TAG = PracticeVideoPlaybackActivity.class.getSimpleName();

    @Nullable @Bind(R.id.numResponsesRemaining)
    TextView numRetries;

    protected int getLayoutId() {
        return R.layout.practice_video_playback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When validation fails, the base onCreate still has to run, since Android requires
        // super.onCreate, but no layout is set and nothing below runs.
        if(!onValidateActivity()) {
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);
        
        setContentView(getLayoutId());
        // Must follow setContentView so Butter Knife can find numResponsesRemaining in the
        // inflated layout.
        ButterKnife.bind(this);

        TextView banner = (TextView) findViewById(R.id.banner_name);
        banner.setText(com.telvorio.api.R.string.lblPracticeReview);

        if (numRetries != null) {
            int retries = getState().getQuestion().getNumberOfAttemptsRemaining();
            // Three cases: 1 shows the single-response warning, -1 means unlimited and shows the
            // infinity string, and any other count is shown as a number, e.g. 3 fills
            // numResponsesRemaining with "3".
            if (retries == 1) {
                numRetries.setText(getString(com.telvorio.api.R.string.oneResponseRemaining));
            } else if (retries == -1) {
                // Infinite retries is denoted by -1.
                String infinity = getString(com.telvorio.api.R.string.infinity_icon, retries);
                numRetries.setText(getString(com.telvorio.api.R.string.numResponsesRemaining, infinity));
            } else {
                String retryTxt = String.valueOf(retries);
                numRetries.setText(getString(com.telvorio.api.R.string.numResponsesRemaining, retryTxt));
            }
        }

        AspectRatioLayout arl = (AspectRatioLayout) findViewById(R.id.AspectRatioLayout);

        MediaController mc = new MediaController(this);
        mc.setAnchorView(findViewById(R.id.AspectRatioLayout));

        VideoView videoView = (VideoView) findViewById(R.id.practicePlaybackVideo);
        // The AspectRatioLayout goes to the listener that runs once the video is prepared; its
        // first argument is null.
        videoView.setOnPreparedListener(new OnPreparedWithSizeListener(null, arl));
        videoView.setMediaController(mc);
    }

    @Override
    protected State getStateId() {
        return State.PRACTICE_VIDEO_PLAYBACK;
    }

    @Override
    protected void resumePlayback(String path) {
        // A null path never reaches setVideoPath; the user sees the file error dialog and no
        // playback starts.
        if(path==null) {
            showFileErrorDialog();
            return;
        }

        VideoView videoView = (VideoView) findViewById(R.id.practicePlaybackVideo);
        videoView.setVideoPath(path);
        videoView.requestFocus();
        videoView.start();
    }

    @Override
    protected void pausePlayback() {
        VideoView videoView = (VideoView) findViewById(R.id.practicePlaybackVideo);
        // stopPlayback is only called while the video is playing; a paused video is left as it is.
        if(videoView.isPlaying()) {
            videoView.stopPlayback();
        }
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog and the activity stays on
     * this screen.
     */
    protected void showFileErrorDialog() {
        new AlertDialog.Builder(this)
            .setTitle(com.telvorio.api.R.string.file_error)
            .setMessage(com.telvorio.api.R.string.file_error_msg)
            .setPositiveButton(R.string.ok, null)
            .show();
    }
}
