/*
 * Records camera video with audio into a file descriptor through one MediaRecorder bound to a
 * VideoCamera. After setCamera and any setErrorHandler or setInfoHandler calls, startRecording
 * runs setupRecorder, which registers the recorder with the camera, sets sources, encoding,
 * orientation, output file and preview surface, and prepares it; startRecording then starts it.
 * stopRecording stops the recorder and calls release, which frees it, unregisters it from the
 * camera and nulls it, so reInit must build a new one before another session. Recorder callbacks
 * reach the handlers as Messages carrying the event code in arg1.
 */
package com.telvorio.candidate.recorders;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.telvorio.api.exceptions.RecorderException;
import com.telvorio.api.logging.Log;
import com.telvorio.candidate.persist.AppState;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;

/**
 * Represents a video recorder that records from a camera.
 * Handles initializing a media recorder, preparing its settings, starting and stopping recording.
 *
 */
public class Recorder {

  private static final String TAG = Recorder.class.getSimpleName();

  /**
   * 104,857,600 bytes, passed to setMaxFileSize; reaching it is reported through the info
   * listener, so if setInfoHandler was called the info handler receives that event's code.
   */
  public static final long MAX_RECORD_SIZE = 100 * 1024 * 1024; // 100 MB limit

  public static final int ERROR_OPENING_CAMERA = -9457;
  public static final int ERROR_STARTING_RECORDING = -9568;

  public interface Callback {
    public void onFinished();
  }

  /**
   * Snapshot of what setupEncoding applied; toString sets Crashlytics keys as a side effect, and
   * it runs every time setupEncoding logs the settings.
   */
  @SuppressWarnings("UnusedDeclaration")
  public static class CameraProfileSettings{
    int outputFormat;
    int frameRate;
    int width;
    int height;
    int videoBitRate;
    int videoEncoder;
    int audioBitRate;
    int audioChannels;
    int audioEncoder;
    int audioSampleRate;

    @Override
    public String toString(){
      Crashlytics.setInt("outputFormat", outputFormat);
      Crashlytics.setInt("frameRate", frameRate);
      Crashlytics.setInt("width", width);
      Crashlytics.setInt("height", height);
      Crashlytics.setInt("videoBitRate", videoBitRate);
      Crashlytics.setInt("videoEncoder", videoEncoder);
      Crashlytics.setInt("audioBitRate", audioBitRate);
      Crashlytics.setInt("audioChannels", audioChannels);
      Crashlytics.setInt("audioSampleRate", audioSampleRate);

      return "outputFormat: " + outputFormat + "\n" +
             "frameRate: " + frameRate + "\n" +
             "width: " + width + "\n" +
             "height: " + height + "\n" +
             "videoBitRate: " + videoBitRate + "\n" +
             "videoEncoder: " + videoEncoder + "\n" +
             "audioBitRate: " + audioBitRate + "\n" +
             "audioChannels: " + audioChannels + "\n" +
             "audioSampleRate: " + audioSampleRate;
    }
  }

  CameraProfileSettings currentProfileSettings;

  public CameraProfileSettings getCameraProfileSettings(){
    return currentProfileSettings;
  }

  /**
   * Must be set through setCamera before startRecording, since setup and rotation calls
   * dereference it.
   */
  protected VideoCamera mCamera = null;
  protected MediaRecorder mediaRecorder = null;
  private boolean isRecording = false;
  protected Handler errorHandler;
  protected Handler infoHandler;
  boolean throwOne = true;

  /**
   * Created up front so the handler setters can attach listeners before recording starts.
   */
  public Recorder() {
    mediaRecorder = new MediaRecorder();
  }

  public synchronized void setCamera(VideoCamera camera) {
    mCamera = camera;
  }

  /**
   * Only allowed after release has nulled the recorder; a live recorder makes it throw instead of
   * being replaced without a release.
   */
  public synchronized void reInit(){
    if(mediaRecorder != null){
      throw new RuntimeException("Cannot reInit unless already released");
    }else{
      mediaRecorder = new MediaRecorder();
    }
  }

  public synchronized void release() {
    Log.d(TAG, "Releasing media recorder: " + mCamera);

    // The null check makes repeated release calls harmless, and stopRecording calls release every
    // time.
    if (mediaRecorder == null) {
      Log.d(TAG, "Media recorder is already null, doing nothing");
    } else {
      mediaRecorder.release();
      if (mCamera != null) {
        mCamera.unregisterWithMediaRecorder(mediaRecorder);
      }
      mediaRecorder = null;
    }
  }

  public void setErrorHandler(Handler error_handler) {
    errorHandler = error_handler;
    // The listener goes on the current instance only, so after release and reInit the handler must
    // be set again; calling this while the recorder is null throws a NullPointerException.
    mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
      @Override
      public void onError(MediaRecorder mr, int what, int extra) {
        Log.e(TAG, "What: " + what + "  Extra: " + extra);
        sendErrorToHandler(what);
      }
    });
  }

  public void setInfoHandler(Handler infoHandler) {
    this.infoHandler = infoHandler;
    mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
      @Override
      public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.w(TAG, "What: " + what + "  Extra: " + extra);
        sendInfoToHandler(what);
      }
    });
  }

  /**
   * Setup exceptions propagate unchanged; a RuntimeException from start is wrapped in
   * RecorderException, and isRecording is set only when start returns.
   */
  public void startRecording(AppState appState, FileDescriptor video_file, int fileFormat,
                             WindowManager windowManager, boolean enableRotation)
      throws IllegalStateException, IOException, RecorderException {
    Log.d(TAG, "Starting recording");

    setupRecorder(appState, video_file, fileFormat, windowManager, enableRotation);

    try {
      mediaRecorder.start();

      isRecording = true;
    } catch (RuntimeException e) {
      Log.e(TAG, "Could not start recording: " + e.getMessage(), e);
      throw new RecorderException("Could not start recording: " + e.getMessage(), e);
    }
  }

  public void stopRecording(AppState state, boolean throwErrorOnFailure) {
    Log.d(TAG, "Stop recording");
    
    RuntimeException runtime = null;

    // stop is skipped when the recorder never started, and release runs afterwards either way, so
    // after this call the recorder is null and reInit is needed.
    if (mediaRecorder != null && isRecording) {
      try {
        mediaRecorder.stop();
      } catch (RuntimeException e) {
        Log.e(TAG, "Video file was not finalized: " + e.getMessage());
        state.serverLog("--- Error ---  Video file was not finalized.  More details: " + e.getMessage());

        // Kept so it can be rethrown after cleanup; with throwErrorOnFailure false the failure is
        // only logged locally and to the server.
        runtime = e;
      } finally {
        isRecording = false;
      }
    }

    release();
    
    if(throwErrorOnFailure){
      if(runtime != null){
        throw runtime;
      }
    }
    
  }
  
  protected int getRecordingRotationAngle(WindowManager window_manager){
    return mCamera.getRecordRotationAngle(window_manager);
  }

  /**
   * The listener from setErrorHandler calls this after errorHandler has been set; the handler sees
   * the code in arg1, while the message's what stays 0.
   */
  protected void sendErrorToHandler(int what) {
    Message msg = new Message();
    msg.arg1 = what;
    errorHandler.sendMessage(msg);
  }

  protected void sendInfoToHandler(int what) {
    Message msg = new Message();
    msg.arg1 = what;
    infoHandler.sendMessage(msg);
  }

  /**
   * Runs after setupRecorderUnsafe has set both sources, which MediaRecorder requires before the
   * output format. optimalProfile must be non-null because its codec, frame rate, channels and
   * sample rate are read directly; video and audio bitrates are fixed at 768000 and 96000 whatever
   * the profile says.
   */
  protected void setupEncoding(AppState appState, Camera.Parameters params, int outputFormat, Camera.Size recordingSize, CamcorderProfile optimalProfile) {
    Log.d(TAG, "Setting up encoding parameters");

    int videoEncoder = optimalProfile.videoCodec;
    
    int audioEncoder;
    
    // The hack switches the audio codec from AAC to AMR wideband.
    if(AppState.isHackEnabled(AppState.Hack.FORCE_AMR_AUDIO)){
      audioEncoder = MediaRecorder.AudioEncoder.AMR_WB;
    }else{
      audioEncoder = MediaRecorder.AudioEncoder.AAC;
    }

    Log.d(TAG, "Setting output format: " + outputFormat);
    mediaRecorder.setOutputFormat(outputFormat);
    
    int frameRate = optimalProfile.videoFrameRate;
    // Supported preview fps ranges are only logged, each as "Range: " followed by its values and a
    // trailing comma; the frame rate set below stays the profile's value.
    List<int[]> fpsRanges = (params == null) ? null : params.getSupportedPreviewFpsRange();
    if(fpsRanges != null){
      
      for(int[] range : fpsRanges){
        Log.d(TAG, "Available FPS Ranges:");
        
        StringBuilder sb = new StringBuilder();
        sb.append("Range: ");
        for(int i = 0; i < range.length; i++){
          sb.append(range[i] + ", ");
        }
        Log.d(TAG, sb.toString());
      }
    }
    
    Log.d(TAG, "Setting frame rate: " + frameRate);
    mediaRecorder.setVideoFrameRate(frameRate);

    // Without an optimal size from the camera, recording falls back to 640 x 480.
    int width = (recordingSize != null) ? recordingSize.width : 640;
    int height = (recordingSize != null) ? recordingSize.height : 480;
    Log.d(TAG, String.format("Setting video size: %d x %d", width, height));
    mediaRecorder.setVideoSize(width, height);

    int videoBitRate = 768000;
    
    
    Log.d(TAG, "Setting video bitrate: " + videoBitRate);
    mediaRecorder.setVideoEncodingBitRate(videoBitRate);

    Log.d(TAG, "Setting video encoder: " + videoEncoder);
    mediaRecorder.setVideoEncoder(videoEncoder);

    int audioBitRate = 96000;
    Log.d(TAG, "Setting audio bitrate: " + audioBitRate);
    mediaRecorder.setAudioEncodingBitRate(audioBitRate);
    
    int audioChannels;
    
    // Mono when SINGLE_CHANNEL_AUDIO is on, otherwise the profile's channel count.
    if(AppState.isHackEnabled(AppState.Hack.SINGLE_CHANNEL_AUDIO)){
      audioChannels = 1;
    }else{
      audioChannels = optimalProfile.audioChannels;
    }

    Log.d(TAG, "Setting audio channels: " + audioChannels);
    mediaRecorder.setAudioChannels(audioChannels);

    int audioSampleRate = optimalProfile.audioSampleRate;
    Log.d(TAG, "Setting audio sample rate: " + audioSampleRate);
    mediaRecorder.setAudioSamplingRate(audioSampleRate);

    Log.d(TAG, "Setting audio encoder: " + audioEncoder);
    mediaRecorder.setAudioEncoder(audioEncoder);

    mediaRecorder.setMaxFileSize(MAX_RECORD_SIZE);

    currentProfileSettings = new CameraProfileSettings();
    currentProfileSettings.audioBitRate = audioBitRate;
    currentProfileSettings.audioChannels = audioChannels;
    currentProfileSettings.audioEncoder = audioEncoder;
    currentProfileSettings.audioSampleRate = audioSampleRate;
    currentProfileSettings.frameRate = frameRate;
    currentProfileSettings.width = width;
    currentProfileSettings.height = height;
    currentProfileSettings.outputFormat = outputFormat;
    currentProfileSettings.videoBitRate = videoBitRate;
    currentProfileSettings.videoEncoder = videoEncoder;
    
    // Going through toString here also records the values as Crashlytics keys.
    appState.serverLog("Initialized Camera Profile Settings: " + getCameraProfileSettings().toString());
  }

  /**
   * The catches only log and rethrow; the finally block unregisters the recorder from the camera
   * whenever setup did not complete, including on RuntimeExceptions not caught above, and a
   * failure while unregistering is logged so the original exception still propagates.
   */
  protected synchronized void setupRecorder(AppState appState, FileDescriptor video_file, int fileFormat,
                                            WindowManager windowManager, boolean enableRotation)
      throws IllegalStateException, IOException, RecorderException {
    boolean success = false;
    try {
      setupRecorderUnsafe(appState, video_file, fileFormat, windowManager, enableRotation);
      success = true;
    } catch (IOException e) {
      Log.e(TAG, "setupRecorder", e);
      throw e;
    } catch (RecorderException e) {
      Log.e(TAG, "setupRecorder", e);
      throw e;
    } catch (IllegalStateException e) {
      Log.e(TAG, "setupRecorder", e);
      throw e;
    } finally {
      // if an exception has occurred, make sure to unregister
      // media recorder from the camera.
      if (!success) {
        try {
          mCamera.unregisterWithMediaRecorder(mediaRecorder);
        } catch (RuntimeException e) {
          Log.e(TAG, "setupRecorder finally", e);
        }
      }
    }
  }

  /**
   * The order follows MediaRecorder's state rules: register with the camera and set both sources
   * first, then format and encoders, then orientation hint, output file and preview display, and
   * prepare last.
   */
  private synchronized void setupRecorderUnsafe(AppState appState, FileDescriptor video_file, int fileFormat,
                                                WindowManager windowManager, boolean enableRotation)
      throws IllegalStateException, IOException, RecorderException {

    Log.d(TAG, "Setting up recorder");

    Camera.Size recordingSize = mCamera.getOptimalRecordingSize();
    
    Camera.Parameters params = mCamera.getParameters();

    // Step 1
    mCamera.registerWithMediaRecorder(mediaRecorder);
    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

    CamcorderProfile profile = mCamera.getOptimalRecordingProfile();

    // Step 3
    setupEncoding(appState, params, fileFormat, recordingSize, profile);

    // Step 4
    int recordingAngle = getRecordingRotationAngle(windowManager);
    Log.d(TAG, "Recording angle: " + recordingAngle);
    // A 180 degree angle is always applied, and other angles only when enableRotation is true, so
    // 90 with rotation disabled records with no hint. A refused hint is logged and setup
    // continues.
    if (enableRotation || recordingAngle == 180) {
      Log.d(TAG, "Setting recording angle...");
      try {
        mediaRecorder.setOrientationHint(recordingAngle);
      } catch (RuntimeException e) {
        Log.e(TAG, "Doesn't support recording angle when we thought it did.");
      }
    } else {
      Log.d(TAG, "Camera doesn't support rotation, not setting orientation hint");
    }

    // Step 5
    if (!video_file.valid()) {
      // A closed descriptor fails here before setOutputFile, and setupRecorder's finally block
      // then unregisters the recorder.
      throw new RecorderException("The file descriptor is no longer valid");
    }

    mediaRecorder.setOutputFile(video_file);

    // Step 6
    mediaRecorder.setPreviewDisplay(mCamera.getPreviewSurface().getHolder().getSurface());

    // An IOException from prepare propagates through setupRecorder to startRecording's caller.
    mediaRecorder.prepare();
  }
}
