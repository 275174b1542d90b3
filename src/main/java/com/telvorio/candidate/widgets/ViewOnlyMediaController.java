/*
 * A playback display with no controls: a seek bar that ignores touches, plus current and total
 * time labels, all filled from a MediaPlayer by a self-rescheduling Handler loop. init inflates
 * the layout and starts the loop, setMediaPlayer and setOnCompletionListener supply its inputs,
 * and detaching from the window removes the pending message. Near the end of playback the loop
 * polls faster and, after enough ticks near the end, calls the completion listener with a null
 * player and stops rescheduling.
 */
package com.telvorio.candidate.widgets;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.generic.R;

public class ViewOnlyMediaController extends FrameLayout {
    private MediaPlayer mPlayer;
    private static final String TAG = ViewOnlyMediaController.class.getSimpleName();

    private ProgressBar mProgressBar;
    private TextView mEndTime, mCurrentTime;
    private static final int MSG_SHOW_PROGRESS = 0;
    private int mEndCount = 0;
    private boolean wasValid = false;
    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;

    /**
     * Consuming every touch keeps the user from dragging the seek bar; one shared instance serves
     * all controllers.
     */
    private static View.OnTouchListener ignoreTouchListener = new View.OnTouchListener() {
        @Override
         public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
        }
    };

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the view. Each message either reschedules itself or, when completion is reported, ends the
     * loop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            // Default delay, used when nothing is playing, including before a player is set.
            int nextMsg = 1000;
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        pos = mPlayer.getCurrentPosition();
                        int duration = mPlayer.getDuration();

                        mProgressBar.setMax(duration);
                        mProgressBar.setProgress(pos);

                        // Adding 500 before dividing rounds milliseconds to the nearest second, so
                        // 61,499 ms shows as 61 s and 61,500 ms shows as 62 s.
                        mEndTime.setText(Utils.formatTime((duration + 500) / 1000, true));
                        mCurrentTime.setText(Utils.formatTime((pos + 500) / 1000, true));

                        mCurrentTime = (TextView) findViewById(R.id.time_current);

                        // Schedule the next update at the next whole second of playback
                        nextMsg = 1000 - pos % 1000;

                        // Near the end of the video, poll faster and count the end ticks
                        if (duration > 500 && Math.abs(duration - pos) < 1000) {  // The video must be longer than 500 ms and the end must be less than 1000 ms away
                            // For example, with a duration of 30,000 ms and a position of 29,200
                            // ms, the loop polls every 200 ms and counts one end tick.
                            nextMsg = 200;
                            mEndCount++;
                        }

                        // Five end ticks are about one second of 200 ms polling inside the last
                        // second of the video.
                        if (mEndCount >= 5 && mOnCompletionListener != null) {
                            Log.i(TAG, "ViewOnlyMediaController is stopping this train.");
                            mOnCompletionListener.onCompletion(null);
                            nextMsg = -1;
                        }
                    } else if (mPlayer != null && !mPlayer.isPlaying() && mEndCount > 0
                            && mOnCompletionListener != null) {
                        // Playback has stopped after at least one end tick, so completion is
                        // reported without waiting for five ticks.
                        Log.i(TAG, "ViewOnlyMediaController is stopping this train (2).");
                        mOnCompletionListener.onCompletion(null);
                        nextMsg = -1;
                    }

                    // -1 marks that completion was reported; any other value schedules the next
                    // update after that many milliseconds.
                    if (nextMsg != -1) {
                        msg = obtainMessage(MSG_SHOW_PROGRESS);
                        sendMessageDelayed(msg, nextMsg);
                    }

                    break;
            }
        }
    };

    public ViewOnlyMediaController(Context context) {
        super(context);
        init(context);
    }

    public ViewOnlyMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The layout must contain the progress bar and both time views, because they are looked up and
     * used right after inflation.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.view_only_controller, this);
        }

        mProgressBar = (SeekBar)findViewById(R.id.mediaControllerProgress);
        mProgressBar.setOnTouchListener(ignoreTouchListener);

        mEndTime = (TextView)findViewById(com.telvorio.api.R.id.time);
        mCurrentTime = (TextView)findViewById(R.id.time_current);
        startupProgress();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.v(TAG, "onDetachFromWindow");
        // Removes the pending update so the loop stops while the view is off screen.
        mHandler.removeMessages(MSG_SHOW_PROGRESS);
    }

    private void startupProgress() {
        mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
    }

    /**
     * The loop reads this player on every tick; with none set, it keeps polling once a second
     * without updating anything.
     */
    public void setMediaPlayer(MediaPlayer player) {
        mPlayer = player;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        this.mOnCompletionListener = onCompletionListener;
    }
}
