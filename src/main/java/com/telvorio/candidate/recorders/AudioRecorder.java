/*
 * Records microphone audio through one Android MediaRecorder at a time, tuned from the first
 * high-quality camcorder profile a camera reports, with fixed defaults when none is found.
 * startRecording builds, configures, prepares and starts a recorder, and a failure in prepare or
 * start hands off to retryRecording, which releases it and calls startRecording again until the
 * shared static counter runs out. startListening takes the same path with no file, so only
 * getAmplitude's smoothed levels matter. stopRecording releases the recorder and clears both flags
 * so the next start can build a fresh one.
 */
package com.telvorio.candidate.recorders;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.telvorio.api.logging.Log;
import com.telvorio.candidate.persist.AppState;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Represents an audio recorder. Handles initializing a media recorder, preparing its settings, starting and stopping recording. 
 *
 */
public class AudioRecorder {
  private static final String TAG = AudioRecorder.class.getSimpleName();
  /**
   * This is static, so every instance shares it. It is reset to zero after each successful start
   * or once the retries run out.
   */
  private static int retryCount = 0;
  /**
   * With 3, one start call makes at most four attempts: the first plus three retries through
   * retryRecording.
   */
  private static final int MAX_RETRIES = 3;
  
  /**
   * Snapshot of the values setupRecorder passed to the recorder; toString also sets each value as
   * a Crashlytics key before building its newline-separated text.
   */
  public static class CameraProfileSettings {
    int fileFormat;
    int channels;
    int sampleRate;
    int bitrate;
    int encoder;
    
    @Override
    public String toString(){
      Crashlytics.setInt("fileFormat", fileFormat);
      Crashlytics.setInt("channels", channels);
      Crashlytics.setInt("sampleRate", sampleRate);
      Crashlytics.setInt("bitrate", bitrate);
      Crashlytics.setInt("encoder", encoder);
      
      return "fileFormat: " + fileFormat + "\n" +
             "channels: " + channels + "\n" + 
             "sampleRate: " + sampleRate + "\n" +
             "bitrate: " + bitrate + "\n" +
             "encoder: " + encoder;
    }
  }
  
  CameraProfileSettings currentProfileSettings;
  
  public CameraProfileSettings getCameraProfileSettings(){
    return currentProfileSettings;
  }
  
  /**
   * Calls follow MediaRecorder's required order: the audio source comes before the output format,
   * and the format before the output file, channels, rate, bitrate and encoder; prepare is left to
   * the caller.
   */
  protected void setupRecorder(MediaRecorder recorder, FileDescriptor fd, int fileFormat) {
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

    //TODO This needs to be fixed to grab the actual audio rate and encoding properly for the device
    CamcorderProfile profile = null;
    // Takes the profile of the lowest-numbered camera that yields one; with no cameras the loop
    // does not run and profile stays null, which selects the defaults below.
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      profile = CamcorderProfile.get(i, CamcorderProfile.QUALITY_HIGH);
      if (profile != null) break;
    }

    if (profile == null) {
      Log.e(TAG, "Profile was null.  Falling back to defaults");
    }

    Log.d(TAG, "Setting file format: " + fileFormat);
    recorder.setOutputFormat(fileFormat);

    if (fd == null) {
      recorder.setOutputFile("/dev/null");
    } else {
      recorder.setOutputFile(fd);
    }
    
    int channels;
    if(AppState.isHackEnabled(AppState.Hack.SINGLE_CHANNEL_AUDIO)){
      channels = 1;
    }else{
      channels = profile != null ? profile.audioChannels : 1;
    }
    Log.d(TAG, "Setting audio channels: " + channels);
    recorder.setAudioChannels(channels);

    // Without a profile the rate falls back to 8000 Hz; on model XT910 it is 48000 Hz whether or
    // not a profile was found.
    int sampleRate = profile != null ? profile.audioSampleRate : 8000;
    if("XT910".equals(Build.MODEL)){
      sampleRate = 48000;
    }
    Log.d(TAG, "Setting audio sample rate: " + sampleRate);
    recorder.setAudioSamplingRate(sampleRate);

    int audioBitRate = profile != null ? profile.audioBitRate : 12200;
    Log.d(TAG, "Setting audio bit rate: " + audioBitRate);
    recorder.setAudioEncodingBitRate(audioBitRate);

    //should be AAC == index 3
    int encoder = MediaRecorder.AudioEncoder.AAC;
    Log.d(TAG, "Setting audio codec: " + encoder);
    recorder.setAudioEncoder(encoder);
    
    currentProfileSettings = new CameraProfileSettings();
    currentProfileSettings.fileFormat = fileFormat;
    currentProfileSettings.channels = channels;
    currentProfileSettings.sampleRate = sampleRate;
    currentProfileSettings.bitrate = audioBitRate;
    currentProfileSettings.encoder = encoder;
  }

  public boolean startListening(Context context, int fileType) {
    mIsListening = startRecording(null, fileType);
    return mIsListening;
  }

  public void stopListening() {
    stopRecording();
  }

  /**
   * Only reached from startRecording's catch blocks, where mMediaRecorder is non-null; nulling it
   * lets the nested startRecording pass its null check. Over three failures the counter goes 1, 2,
   * 3, and the fourth failure finds 3, resets it to 0 and returns false.
   */
  public Boolean retryRecording(FileDescriptor fd, int fileType){
    // The recorder that failed is released, so a retry starts from a new one.
    mMediaRecorder.release();
    mMediaRecorder = null;
    if(retryCount < MAX_RETRIES){
      retryCount++;

      Log.d(TAG, "Attempting to startRecording again");

      return startRecording(fd, fileType);
    }else{
      Log.d(TAG, "Failed to restart recording");
      retryCount = 0;
      return false;
    }
  }

  /**
   * Refuses to start while a recorder exists, so callers must stopRecording first. Exceptions from
   * setupRecorder are outside the try and propagate without a retry; only prepare and start
   * failures enter the retry chain.
   */
  public boolean startRecording(FileDescriptor fd, int fileType) {
    if (mMediaRecorder == null) {
      mMediaRecorder = new MediaRecorder();
      setupRecorder(mMediaRecorder, fd, fileType);

      try {
        mMediaRecorder.prepare();
        mMediaRecorder.start();

        mIsRecording = true;
        retryCount = 0;
        return true;
      } catch (IOException e) {
        Log.e(TAG, "Error recording: " + e.getMessage());
        return retryRecording(fd, fileType);
      } catch (IllegalStateException e) {
        Log.e(TAG, "Error recording: " + e.getMessage());
        return retryRecording(fd, fileType);
      } catch (RuntimeException e) {
        Log.e(TAG, "Error recording: " + e.getMessage());
        return retryRecording(fd, fileType);
      }
    } else {
      Log.e(TAG, "Cannot start recording since recorder is already set up");
      return false;
    }
  }

  public void stopRecording() {
    if (mMediaRecorder != null) {
      // stop is only called after a successful start, and a RuntimeException from it is logged so
      // the recorder is still released and the flags cleared.
      if (mIsRecording) {
        try {
          mMediaRecorder.stop();
        } catch (RuntimeException x) {
          Log.e(TAG, "Invalid audio file: " + x.getMessage());
        }
      }
      mMediaRecorder.release();
      mMediaRecorder = null;
      mIsRecording = false;
      mIsListening = false;
    } else {
      Log.d(TAG, "No recording is currently happening");
    }
  }

  public MediaRecorder getRecorder() {
    return mMediaRecorder;
  }

  public float getAmplitude() {
    if (mMediaRecorder != null) {
      // getMaxAmplitude returns the peak since the previous call, so a 0 is read as no new reading
      // and the last value is reused instead.
      float amplitude = mMediaRecorder.getMaxAmplitude();
      if (amplitude == 0) {
        amplitude = lastAmplitude;
      }

      mSamples[mSampleIndex] = amplitude;
      lastAmplitude = amplitude;

      // Circular buffer of the last three readings; the unfilled slots start at 0, so a first
      // reading of 6000 averages to 2000 and returns 0.2.
      mSampleIndex = (mSampleIndex + 1) % SMOOTH_AMOUNT;

      float normalizedAmplitude = 0f;
      for (int i = 0; i < SMOOTH_AMOUNT; i++) {
        normalizedAmplitude += mSamples[i];
      }

      normalizedAmplitude /= SMOOTH_AMOUNT;

      // Scales so that an average of 10000 or more returns 1; for example, readings 6000, 9000 and
      // 15000 sum to 30000, average 10000 and give 1.0.
      normalizedAmplitude /= 10000;
      normalizedAmplitude = Math.min(normalizedAmplitude, 1f);   // clamp to at most 1

      return normalizedAmplitude;
    } else {
      return 0;
    }
  }

  protected static int getMaxAmplitude() {
    return 50;
  }

  public boolean isListening() {
    return mIsListening;
  }

  public boolean isRecording() {
    return mIsRecording;
  }

  protected MediaRecorder mMediaRecorder = null;
  protected boolean mIsRecording = false;
  protected boolean mIsListening = false;
  protected float lastAmplitude = 0;

  private static final int SMOOTH_AMOUNT = 3;
  private int mSampleIndex = 0;
  private float[] mSamples = new float[SMOOTH_AMOUNT];

  public AudioRecorder() {
    for (int i = 0; i < SMOOTH_AMOUNT; i++) {
      mSamples[i] = 0;
    }
  }
}
