/*
 * Records audio from the CAMCORDER source into an AAC file in an MPEG-4 container and streams
 * smoothed loudness levels back as events. prepareRecordingAtPath stores the config, builds a
 * fresh recorder through initRecorder and starts it. While recording, a 100 ms timer reads
 * amplitude and emits onLevelsUpdate. stopRecording cancels the timer, stops and releases the
 * recorder, and emits onRecordingStopped with the file URL. isRecording guards every start and
 * stop, so repeated calls return early.
 */
package com.telvorio.reactnative

import android.media.MediaRecorder
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask

class HVAudioRecorder(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private lateinit var recorder: MediaRecorder
  private val SMOOTH_AMOUNT = 3
  /**
   * mSamples is a ring buffer of the last SMOOTH_AMOUNT readings, written at mSampleIndex and
   * averaged by amplitude.
   */
  private var mSamples = IntArray(SMOOTH_AMOUNT)
  private var mSampleIndex = 0
  private var lastAmplitude = 0
  private var isRecording = false
  private lateinit var timer: Timer

  // Config
  private var _sampleRate = 0
  private var _recordingPath = ""
  private var _channels = 1
  private var _meteringEnabled = true

  fun initRecorder() {
    // Releases the previous native recorder before replacing it.
    if (::recorder.isInitialized) recorder.release()
    recorder = MediaRecorder()
    try {
      recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      recorder.setAudioSamplingRate(_sampleRate)
      recorder.setAudioChannels(_channels)
      recorder.setAudioEncodingBitRate(128000)
      recorder.setOutputFile(_recordingPath)
    } catch (e: Exception) {
      return
    }
    // Zeroing the buffer keeps levels from an earlier recording out of the first averages.
    Arrays.fill(mSamples, 0)
    recorder.prepare()
  }

  // Exposed methods

  @ReactMethod
  fun prepareRecordingAtPath(recordingPath: String, sampleRate: Int, channels: Int, quality: String, meteringEnabled: Boolean) {
    // Stopping first emits onRecordingStopped for the old path before the new path overwrites
    // _recordingPath.
    if (isRecording) stopRecording()
    _recordingPath = recordingPath
    _sampleRate = sampleRate
    _channels = channels
    _meteringEnabled = meteringEnabled
    initRecorder()
    startRecording();
  }

  @ReactMethod
  fun startRecording() {
    if (isRecording) return
    // A recorder whose set-up threw in initRecorder is not prepared, so start() throws; then
    // nothing is recorded and the flag stays false.
    try { recorder.start() } catch (e: IllegalStateException) { return }
    startTimer()
    isRecording = true
  }

  @ReactMethod
  fun stopRecording() {
    if (!isRecording) return
    isRecording = false
    stopTimer()
    // finally releases the recorder even if stop throws, for example when no data was recorded.
    // The exception then propagates and no event is sent.
    try {
      recorder.stop()
    } finally {
      recorder.release()
    }
    val body = Arguments.createMap()
    body.putString("file", "file://$_recordingPath")
    sendEvent("onRecordingStopped", body)
  }

  @ReactMethod
  fun reset() {
    // Unlike stopRecording, reset sends no onRecordingStopped event.
    if (isRecording) {
      stopTimer()
      isRecording = false
      try {
        recorder.stop()
      } finally {
        recorder.release()
      }
    }
    // initRecorder releases the recorder it replaces.
    initRecorder()
  }

  // Timer

  private fun startTimer() {
    timer = Timer("levelsTimer")
    timer.schedule(object : TimerTask() {
      override fun run() {
        // Reading a released or unprepared recorder throws IllegalStateException, and that tick is
        // skipped.
        val level = try { amplitude } catch (e: IllegalStateException) { return }
        val body = Arguments.createMap()
        body.putDouble("currentMetering", level)
        this@HVAudioRecorder.sendEvent("onLevelsUpdate", body)
      }
    },100L, 100L)
  }

  private fun stopTimer() {
    // A cancelled Timer cannot be rescheduled, so startTimer builds a new one each time.
    timer.cancel()
    timer.purge()
  }

  // Metering

  val amplitude: Double
    get() {
      var amp = recorder.maxAmplitude
      // Repeating the last value smooths over empty readings. For readings 300, 0, 600 the buffer
      // holds 300, 300, 600, so the total is 1200 and avg is 400. 400 / 0.1 gives 4000, and
      // log10(4000) * 21 ≈ 75.6.
      if (amp == 0) amp = lastAmplitude
      mSamples[mSampleIndex] = amp
      lastAmplitude = amp
      mSampleIndex = (mSampleIndex + 1) % SMOOTH_AMOUNT
      var total = 0
      mSamples.forEach {
        total += it
      }
      // Integer division truncates, so a total of 1000 gives 333.
      val avg = total / SMOOTH_AMOUNT
      val avgNormalized = avg / 0.1
      val result = Math.log10(avgNormalized) * 21
      // An all-zero buffer gives log10(0), which is negative infinity, so the result is clamped to
      // 0.0.
      return if (result < 0) 0.0 else result
    }

  private fun sendEvent(eventName: String, params: Any?) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  // Exports

  override fun getName(): String {
    return "HVAudioRecorder"
  }
}
