/*
 * Runs an audio-answer screen. After a countdown it plays a beep, locks rotation and records the
 * answer into a file through AudioRecorder, while a waveform view draws the input. Recording start
 * and stop override the base recorded-question flow, and stopRecording undoes the rotation lock
 * and sample capture before handing off to the base. Errors are stored, reset the recording
 * counters and are shown in a dialog. When the waveform's OpenGL ES 2.0 rendering is unavailable,
 * an extra audio icon is shown as a fallback.
 */
package com.telvorio.candidate;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;

import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.QuestionActivity;
import com.telvorio.candidate.baseactivities.RecordedQuestionActivity;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.persist.ErrorStore;
import com.telvorio.candidate.recorders.AudioRecorder;
import com.telvorio.candidate.waveform.WaveformVisualizer;
import com.telvorio.candidate.waveform.WaveformVisualizerRendererES2;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioQuestionActivity extends RecordedQuestionActivity implements WaveformVisualizerRendererES2.OnShaderFailed {

    public static String TAG = AudioQuestionActivity.class.getSimpleName();

    /**
     * Created once per instance and stopped on every pause. startRecording writes through it to
     * the opened file.
     */
    AudioRecorder mRecorder;
    /**
     * Holds the beep; released and set to null in onDestroy.
     */
    SoundPool soundPool;

    // Orientation requested on resume; replaced by the locked rotation while recording
    private int lockedRotation = 10;
    /**
     * Stays -1 until the asynchronous load reports the beep's sample id.
     */
    int beepHandle = -1;
    /**
     * Set by onShaderFailed. From then on, each recording start also shows the extra audio icon.
     */
    boolean isFallbackMethod = false;

    /**
     * A dialog using this listener ends the screen with RESULT_CANCELED.
     */
    private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle b) {
        // When validation fails, the base onCreate runs without the layout and setup stops, so
        // none of the views below are looked up.
        if (onValidateActivity()) {
            super.onCreate(b, R.layout.audio_question);
        }
        else {
            super.onCreate(b);
            return;
        }

        if (mRecorder == null) {
            mRecorder = new AudioRecorder();
        }

        // Marks the recording as audio. mCurrentFormat is passed on to
        // AudioRecorder.startRecording.
        mCurrentFormat = 2;
        mIsAudioFormat = true;

        // One stream on the system channel is enough for the single beep.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);

        // The sample id is stored when loading completes, whatever the reported status.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                beepHandle = sampleId;
            }
        });

        // Load the sound
        soundPool.load(this, R.raw.record_beep, 1);

        View hideVideo = findViewById(R.id.btnHideVideo);
        hideVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHideVideo();
            }
        });


        WaveformVisualizer mVisualization = (WaveformVisualizer) findViewById(R.id.Visualization);

        mVisualization.setOnShaderFailedCallback(this);

        mVisualization.setBackgroundColor(Color.BLACK);
        mVisualization.setLineColor(Color.WHITE);

        // Without OpenGL ES 2.0, the fallback icon is shown at once instead of waiting for a
        // shader failure.
        if (!mVisualization.isGLES20()) {
            onShaderFailed();
        }
    }


    @Override
    public void onPause() {
        // Pausing during a recording stops both the visualizer and the recorder, while
        // lockedRotation keeps its value for onResume.
        super.onPause();
        WaveformVisualizer mVisualization = (WaveformVisualizer) findViewById(R.id.Visualization);
        mVisualization.stop();

        if (mRecorder != null) mRecorder.stopRecording();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restore screen rotation lock
        setRequestedOrientation(lockedRotation);

        WaveformVisualizer mVisualization = (WaveformVisualizer) findViewById(R.id.Visualization);
        // The visualizer is sized for preparation plus recording time; for example, 5 s to prepare
        // and 60 s to record give 65 s.
        mVisualization.setAudioRecorder(mRecorder, getSecondsToPrepare() + getSecondsToRecord());
        startCountdownTimer();
        // Permissions are checked again on every resume.
        getState().checkAndroidPermissions(this, this);
        findViewById(R.id.audio_icon).setVisibility(View.VISIBLE);
    }


    protected void playBeep() {
        // Plays at full volume on both channels, with no loop and at normal rate. Before loading
        // finishes, the id used is -1.
        soundPool.play(beepHandle, 1, 1, 0, 0, 1);
    }


    @Override
    public void onDestroy() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        super.onDestroy();
    }


    /**
     * Stops the countdown and stores the error, then resets the counters to the question's full
     * maxDuration with nothing recorded. Next it stops an active recording with IGNORE and removes
     * the saved recordedSeconds with a synchronous commit, before logging.
     */
    void onHandleRecordingError(RecordingError e) {
        stopCountdownTimer();
        ErrorStore.getInstance(this).addError(e.toGenericError());

        if (getState().getQuestion() != null) {
            mSecondsToRecord = getState().getQuestion().maxDuration;
            mSecondsRecorded = 0;
        }

        if (isRecording() && mRecorder != null) {
            stopRecording(StopResult.IGNORE);
        }

        // Clear the counter so it resets next time it attempts to record
        getState().getPrefs().edit().remove("recordedSeconds").commit();
        e.logAsCrashlyticsError();

        // The dialog is shown only while the activity is running, since a finished activity cannot
        // host one.
        if (isActivityRunning()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(e.getErrorTitle()).setMessage(e.getErrorMessage())
                    .setPositiveButton(android.R.string.ok, new ErrorReportListener()).show();
        }
    }


    @Override
    protected void startRecording() {
        // The base flow starts first, and the recorder leaves listening mode before the output is
        // opened. The orientation returned by lockRotation is kept, so that onResume restores the
        // lock if the screen is paused during a recording.
        super.startRecording();
        mRecorder.stopListening();
        FileOutputStream fos = null;
        playBeep();
        Log.d(TAG, "Start Recording");

        // Lock Screen Rotation
        lockedRotation = Utils.lockRotation(this);
        Exception fisException = null;

        try {
            // With internal storage, the base class's stream is used. Otherwise the question's
            // media file named by getRecordedFileName is opened.
            if (getState().useInternalStorage()) {
                fos = getFileOutputStream();
            }
            else {
                fos = new FileOutputStream(getState().getQuestion().getOutputMediaFile(getRecordedFileName()));
            }
        }
        catch (FileNotFoundException e) {
            fisException = e;
        }
        finally {
            if (fisException != null) {
                Log.e(TAG, "startRecording error", fisException);

                if (fos != null) {
                    try {
                        fos.close();
                    }
                    catch (IOException e) {
                        // Discard
                    }
                }
            }
        }

        // A failure to open the file is reported as a start failure, and the recorder is never
        // started.
        if (fisException != null) {
            onHandleRecordingError(new RecordingError(RecordingErrorType.AUDIO_START_RECORDING_FAILED,
                        "Recording failed.  Could not open file for saving."));
        }
        else {
            FileDescriptor mFileDescriptor = getFileDescriptor(fos);

            // A false return from the recorder also ends the attempt through the error handler.
            if (!mRecorder.startRecording(mFileDescriptor, mCurrentFormat)) {
                Log.e(TAG, "Could not start recording");
                onHandleRecordingError(new RecordingError(RecordingErrorType.AUDIO_START_RECORDING_FAILED,
                            "Recording failed.  Please contact Talentcam support"));
                return;
            }

            // Waveform samples are captured only for practice questions or while a nonzero retry
            // count remains, the same check stopRecording uses.
            if (getState().getQuestion().isPractice ||
                    (getState().getQuestion().getNumberOfRetriesRemaining() != 0)) {
                final WaveformVisualizer mVisualization = (WaveformVisualizer) findViewById(R.id.Visualization);
                mVisualization.startRecordingSamples();
            }
        }
    }


    /**
     * Synchronized on the activity. It undoes startRecording's steps before the base class
     * completes the stop.
     */
    @Override
    protected synchronized void stopRecording(QuestionActivity.StopResult result) {
        Log.d(TAG, "Stop Recording");
        mRecorder.stopRecording();
        // Unlock Screen Rotation
        Utils.unlockRotation(this);
        // Back to the field's default, because no lock is held any more.
        lockedRotation = 10;

        // The null check covers a stop after the state has moved on to no question. Sample capture
        // stops under the same condition under which it started.
        if (getState().getQuestion() != null &&
                (getState().getQuestion().isPractice ||
                        (getState().getQuestion().getNumberOfRetriesRemaining() != 0))) {

            final WaveformVisualizer mVisualization =
                        (WaveformVisualizer) findViewById(R.id.Visualization);

            mVisualization.stopRecordingSamples();
        }

        super.stopRecording(result);
    }


    @Override
    protected void updateCountdownTime() {
        // While the countdown is still above zero, both audio icons stay hidden; onRecordingStart
        // shows them again.
        super.updateCountdownTime();
        if (mSecondsToCountdown > 0) {
            findViewById(R.id.audio_icon).setVisibility(View.GONE);
            findViewById(R.id.audio_icon_extra).setVisibility(View.GONE);
        }
    }


    @Override
    protected void onRecordingStart() {
        // The extra icon comes back only in fallback mode.
        super.onRecordingStart();
        findViewById(R.id.audio_icon).setVisibility(View.VISIBLE);

        if (isFallbackMethod) {
            findViewById(R.id.audio_icon_extra).setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected State getStateId() {
        return State.AUDIO_QUESTION;
    }


    @Override
    public void onShaderFailed() {
        // The callback may arrive off the UI thread, so the view changes are posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isFallbackMethod = true;
                findViewById(R.id.audio_icon_extra).setVisibility(View.VISIBLE);
            }
        });
    }


    @Override
    public String[] getRequiredPermissions() {
       // Writing to external storage needs its own permission in addition to the microphone.
       if (getState().useInternalStorage()) {
           return new String[]{ Manifest.permission.RECORD_AUDIO };
       }

       return new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    }


    @Override
    public int getReasonStringId() {
        return com.telvorio.api.R.string.permissions_reason_msg_audio;
    }
}
