/*
 * Sends an onTick event to JavaScript every given number of seconds until stopped.
 * startTimerWithInterval cancels any running timer and starts a new one whose first tick also
 * waits a full period. stopTimer cancels the timer and returns early if none was ever started.
 */
package com.telvorio.reactnative

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Timer
import java.util.TimerTask

class HVNativeTimer(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  private lateinit var timer: Timer

  @ReactMethod
  fun startTimerWithInterval(interval: Int) {
    if (this::timer.isInitialized) timer.cancel()
    timer = Timer("intervalTimer")
    // The interval is in seconds, so 5 gives 5000 ms. Zero or a negative value gives a period that
    // Timer.schedule rejects with IllegalArgumentException.
    val period = 1000L * interval.toLong()
    timer.schedule(object : TimerTask() {
      override fun run() {
        // The tick carries an empty map; only the event name matters.
        val body = Arguments.createMap()
        this@HVNativeTimer.sendEvent("onTick", body)
      }
    }, period, period)
  }

  @ReactMethod
  fun stopTimer() {
    if (!this::timer.isInitialized) return
    timer.cancel()
    timer.purge()
  }

  private fun sendEvent(eventName: String, params: Any?) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  override fun getName(): String {
    return "HVNativeTimer"
  }

}
