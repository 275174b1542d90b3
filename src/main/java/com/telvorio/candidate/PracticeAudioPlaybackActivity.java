package com.telvorio.candidate;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.PracticePlaybackActivity;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.waveform.WaveformVisualizer;

import java.io.IOException;

/**
 * Screen for interacting with recorded practice audio.
 */
public class PracticeAudioPlaybackActivity extends PracticePlaybackActivity {
    /**
   	 * Logging Tag.
   	 */
   	private static final String TAG = PracticeAudioPlaybackActivity.class.getSimpleName();
   	
   	/**
     * Our MediaPlayer instance. Use this object to retrieve information specific to media data, and modify
     * playback properties. this object is also useful for learning about the current presentation state
     * (e.g. isPlaying).
     */
    MediaPlayer mMediaPlayer;
    
    
    /**
     * The MediaController attached to this activity.
     */
    MediaController mMediaController;
    
    /**
     * Lock for synchronizing access to the media player.
     */
    final Object mMediaPlayerLock = new Object();

    @Nullable @Bind(R.id.numResponsesRemaining)
    TextView numRetries;

    protected int getLayoutId() {
        return R.layout.practice_audio_playback;
    }
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// When validation fails, super.onCreate still runs because Android requires it, but no
    	// layout is set and nothing below runs.
    	if(!onValidateActivity()) {
    		super.onCreate(savedInstanceState);
    		return;
    	}
    	
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Binding must follow setContentView, because views are looked up in the layout just
        // inflated.
        ButterKnife.bind(this);
        
        Utils.lockRotation(this);

        ((TextView)findViewById(R.id.banner_name)).setText(com.telvorio.api.R.string.lblPracticeReview);

        if (numRetries != null) {
            int retries = getState().getQuestion().getNumberOfAttemptsRemaining();

            // A value of 1 shows the singular message and -1 the infinity text. Anything else,
            // including 0, is shown as a number; for example 3 fills numResponsesRemaining with
            // "3".
            if (retries == 1) {
                // Warn user that this is their last chance for retries.
                numRetries.setText(getString(com.telvorio.api.R.string.oneResponseRemaining));
            } else if (retries == -1) {
                // Infinite retries is denoted by -1.
                String infinity = getString(com.telvorio.api.R.string.infinity_icon, retries);
                numRetries.setText(getString(com.telvorio.api.R.string.numResponsesRemaining, infinity));
            } else {
                // More than one retry remains.
                String retryTxt = String.valueOf(retries);
                numRetries.setText(getString(com.telvorio.api.R.string.numResponsesRemaining, retryTxt));
            }
        }

        WaveformVisualizer visualizer = (WaveformVisualizer) findViewById(R.id.Visualization);
        visualizer.setBackgroundColor(Color.BLACK);
        visualizer.setLineColor(Color.WHITE);

        // Enable touch events so the user can show the MediaController controls.
        visualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mMediaController is only assigned in initMediaPlayer, which is reached from
                // resumePlayback.
                mMediaController.show();
            }
        });
    }
    
    /**
     * Inherited Getter.
     */
    @Override
    protected State getStateId() {
    	return State.PRACTICE_AUDIO_PLAYBACK;
    }
    

	@Override
	protected void resumePlayback(String path) {
		Log.d(TAG, "Playing " + path);

        // Prepare the audio for playback.
		initMediaPlayer();
        // The controller may have just been recreated by initMediaPlayer, so it is attached to the
        // control adapter on every resume.
        mMediaController.setMediaPlayer(mediaPlayerControl);

		try {
			mMediaPlayer.setDataSource(path);
			// setDataSource must precede prepare(). prepare() is synchronous and returns once the
			// player can start.
			mMediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

        // Start visualizing the audio data and begin playback.
        WaveformVisualizer visualizer = (WaveformVisualizer)findViewById(R.id.Visualization);
        // The visualizer reads from the same player instance that the controller drives.
        visualizer.setMediaPlayer(mMediaPlayer);
        mMediaPlayer.start();
	}

	@Override
	protected void pausePlayback() {
		Log.e(TAG, "Pausing Playback");
        // Pausing releases the player completely. The next resumePlayback builds a new one from
        // the path, so the playback position is not kept here.
        destroyMediaPlayer();
	}
	
	/**
	 * Initializes the audio player & controls.
	 */
	private void initMediaPlayer() {
        // Any previous player is torn down first, so the null check below always builds a fresh
        // player and controller.
        destroyMediaPlayer();

        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaController = new MediaController(this);
                mMediaController.setAnchorView(findViewById(R.id.RelativeLayout));
            }
        }
	}


    /**
     * Tears down the MediaPlayer, including the controller.
     */
    private synchronized void destroyMediaPlayer() {
        // This method locks this activity and then mMediaPlayerLock. The controller is disabled
        // before the player is stopped and released.
        synchronized (mMediaPlayerLock) {
            try {
                if (mMediaController != null) mMediaController.setEnabled(false);
                if (mMediaPlayer != null) {
                    try {
                        mMediaPlayer.stop();
                    } finally {
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                }
            } catch (IllegalStateException e) {
                // stop() throws IllegalStateException in states such as idle. In that case
                // the player is still released and mMediaPlayer cleared.
                Log.e(TAG, "Couldn't stop media player, wrong state.");
            }
        }
    }

	
	/**
     * Interface between the MediaPlayer and the MediaController.
     */
    private MediaController.MediaPlayerControl mediaPlayerControl = new MediaController.MediaPlayerControl() {
    	@Override
        public int getBufferPercentage() {
            // Buffering is always reported as complete.
            return 100;
        }

        @Override
        public int getCurrentPosition() {
            // The field is read once into a local, so a destroyMediaPlayer that nulls it between
            // the check and the call cannot be hit. With no player, 0 is returned.
            MediaPlayer incompleteMediaPlayer = mMediaPlayer;

            return (incompleteMediaPlayer != null) ? incompleteMediaPlayer.getCurrentPosition() : 0;
        }

        @Override
        public int getDuration() {
            MediaPlayer incompleteMediaPlayer = mMediaPlayer;

            return (incompleteMediaPlayer != null) ? incompleteMediaPlayer.getDuration() : 0;
        }

        @Override
        public boolean isPlaying() {
            try {
                // IllegalStateException from a player in an invalid state is reported as not
                // playing.
                return mMediaPlayer.isPlaying();
            }
            catch(IllegalStateException e) {
                return false;
            }

        }

        @Override
        public void pause() {
            mMediaPlayer.pause();
        }

        @Override
        public void seekTo(int i) {
            mMediaPlayer.seekTo(i);
        }

        @Override
        public void start() {
            mMediaPlayer.start();
        }

        @Override
        public boolean canPause() {
            // Pausing and seeking in both directions are always offered to the controller.
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return mMediaPlayer.getAudioSessionId();
        }
    };
}
