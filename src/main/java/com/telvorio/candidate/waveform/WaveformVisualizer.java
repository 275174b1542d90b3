/*
 * Draws a live audio level through an OpenGL renderer and can replay stored levels in step with a
 * MediaPlayer. It picks the ES2 renderer when the device reports OpenGL ES 2.0 or higher, and ES1
 * otherwise. In recording mode a handler loop samples the AudioRecorder every mDelay ms and passes
 * each amplitude to the renderer. Between startRecordingSamples and stopRecordingSamples it also
 * keeps timestamped samples and writes them to a private file. In playback mode setMediaPlayer
 * loads that file and starts a second loop that matches the player position to a stored amplitude.
 * stop ends both loops and writes any samples still being recorded.
 */
package com.telvorio.candidate.waveform;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;

import com.telvorio.api.logging.Log;
import com.telvorio.candidate.recorders.AudioRecorder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WaveformVisualizer extends GLSurfaceView {

    private final static String TAG = WaveformVisualizer.class.getSimpleName();

    /**
     * Milliseconds between samples; playback also uses it to estimate the array index of a player
     * position.
     */
    int mDelay = 35;
    WaveformVisualizerRenderer renderer = null;

    long recordStartTimestamp = 0;
    boolean recordSamples = false;

    AudioRecorder mAudioRecorder = null;
    MediaPlayer mMediaPlayer = null;
    Visualizer mVisualizer = null;

    int sampleCounter = 0;
    /**
     * Added to every recorded timestamp, which shifts the stored samples later relative to the
     * start of recording.
     */
    private final static int SAMPLE_OFFSET = 153;

    List<Pair<Long, Float>> datapoints = new ArrayList<Pair<Long, Float>>();

    long[] timestamps = null;
    float[] amplitudes = null;

    private final static String LOG_FILE = "capture.log";

    /**
     * Both sampling loops are posted to this handler, so they run on the thread that constructed
     * the view.
     */
    Handler audioRecorderHandler = new Handler();

    public WaveformVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Determine if device supports ES2
        if (supportsEs2()) {
            Log.d(TAG, "Device supports ES2");
            setEGLContextClientVersion(2);
            renderer = new WaveformVisualizerRendererES2(context);
        } else {
            Log.e(TAG, "Device supports ES1");
            setEGLContextClientVersion(1);
            renderer = new WaveformVisualizerRendererES1();
        }

        // Give the renderer to the GLSurfaceView
        setRenderer(renderer);
    }

    public void setSampleRate(int samplesPerSecond) {
        // The result is truncated to whole milliseconds: 25 samples per second gives 40 ms, and 3
        // gives 333 ms.
        mDelay = (int) (((float) 1 / (float) samplesPerSecond) * 1000);
    }

    public void setAudioRecorder(AudioRecorder recorder, int maxRecordingLengthInMs) {
        mAudioRecorder = recorder;
        // The live loop starts at once and reposts itself every mDelay ms until stop removes it.
        audioRecorderHandler.post(mRecorderSampleRunnable);
    }

    public void stop() {
        audioRecorderHandler.removeCallbacks(mRecorderSampleRunnable);
        audioRecorderHandler.removeCallbacks(mMediaPlayerSampleRunnable);

        // Writes any samples still being recorded to the capture file.
        stopRecordingSamples();
    }

    protected Runnable mRecorderSampleRunnable = new Runnable() {
        @Override
        public void run() {
            float amplitude = mAudioRecorder.getAmplitude(); 

            renderer.setAmplitude(amplitude);

            if (recordSamples) {
                // Record timestamp and amplitude
                datapoints.add(new Pair<Long, Float>(SystemClock.uptimeMillis() - recordStartTimestamp + SAMPLE_OFFSET, amplitude));
            }

            audioRecorderHandler.postDelayed(this, mDelay);
        }
    };

    private boolean supportsEs2() {
        // Check if the system supports OpenGL ES 2.0.
        final ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means ES 2.0.
        return configurationInfo.reqGlEsVersion >= 0x20000;
    }

    protected Runnable mMediaPlayerSampleRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isPlaying = false;
            try {
                // MediaPlayer throws IllegalStateException when it is queried in an invalid state;
                // that case counts as not playing and shows zero amplitude.
                isPlaying = mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                // Ignore
            }

            if (isPlaying && amplitudes.length > 0) {
                int currentLocation = mMediaPlayer.getCurrentPosition();
                // The index is an estimate that the two loops below correct. For example, position
                // 700 with mDelay 35 starts at index 20. It steps back while the stored timestamp
                // is later than 700, then forward to the first timestamp that is 700 or later, or
                // to the last sample.
                int index = Math.max(Math.min(amplitudes.length - 1, currentLocation / mDelay), 0);

                // Go back to where we should be
                while (timestamps[index] > currentLocation && index > 0)
                    --index;
                // Fast forward to where we should be
                while (timestamps[index] < currentLocation && index < amplitudes.length - 1)
                    ++index;

                float amplitude = amplitudes[index];
                renderer.setAmplitude(amplitude);
            } else {
                renderer.setAmplitude(0);
            }

            audioRecorderHandler.postDelayed(this, mDelay);
        }
    };

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;

        DataInputStream dataStream = null;
        try {
            File logFile = new File(getContext().getFilesDir(), LOG_FILE);
            Log.d(TAG, "Reading log file: " + LOG_FILE + " " + logFile.length());

            dataStream = new DataInputStream(getContext().openFileInput(LOG_FILE));
            Log.d(TAG, dataStream.available() + " bytes available");

            // The file layout must match stopRecordingSamples: a sample count, then that many long
            // timestamps, each followed by a float amplitude.
            final int numberOfDatapoints = dataStream.readInt();

            timestamps = new long[numberOfDatapoints];
            amplitudes = new float[numberOfDatapoints];

            for (int i = 0; i < numberOfDatapoints; ++i) {
                long timestamp = dataStream.readLong();
                float amplitude = dataStream.readFloat();

                timestamps[i] = timestamp;
                amplitudes[i] = amplitude;
            }

            // Playback sampling is posted only after the whole file was read; after a read error
            // it never starts.
            audioRecorderHandler.post(mMediaPlayerSampleRunnable);

        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not open data stream: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Erorr reading data stream: " + e.getMessage());
        } finally {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

    }

    public void startRecordingSamples() {

        // Each recording starts with an empty list and a new time base.
        datapoints.clear();
        recordStartTimestamp = SystemClock.uptimeMillis();
        recordSamples = true;
    }

    public void stopRecordingSamples() {
        if (recordSamples) {
            recordSamples = false;
            Log.d(TAG, "Writing samples to capture.log");

            try {
                // Writes to the same file that setMediaPlayer reads, replacing its contents.
                DataOutputStream dataStream = new DataOutputStream(getContext().openFileOutput("capture.log", Context.MODE_PRIVATE));
                dataStream.writeInt(datapoints.size());

                for (Pair<Long, Float> pair : datapoints) {
                    dataStream.writeLong(pair.first);
                    dataStream.writeFloat(pair.second);
                }

                dataStream.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Could not open file: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "Error writing to file: " + e.getMessage());
            }
        }
    }

    public void setBackgroundColor(int color) {
        renderer.setBackgroundColor(color);
    }

    public void setLineColor(int color) {
        renderer.setLineColor(color);
    }

    public boolean isGLES20() {
        return renderer instanceof WaveformVisualizerRendererES2;
    }

    public void setOnShaderFailedCallback(WaveformVisualizerRendererES2.OnShaderFailed onShaderFailedCallback) {

        // Only the ES2 renderer takes this callback, so with ES1 it is dropped.
        if (renderer instanceof WaveformVisualizerRendererES2) {
            ((WaveformVisualizerRendererES2) renderer).setOnShaderFailedCallback(onShaderFailedCallback);
        }
    }
}
