/*
 * Resolves the media stream's current volume as a fraction of its maximum, from 0 to 1.
 */
package com.telvorio.reactnative

import android.content.Context
import android.media.AudioManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class OutputVolume(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  @ReactMethod
  fun get(promise: Promise) {
    val audioManager = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val stream = AudioManager.STREAM_MUSIC
    // Making max a Float avoids integer division. Volume 7 of 15 gives about 0.467 instead of 0.
    val max = audioManager.getStreamMaxVolume(stream).toFloat()
    val current = audioManager.getStreamVolume(stream)
    val linearVolume = current / max
    promise.resolve(linearVolume)
  }

  override fun getName(): String {
    return "HVOutputVolume"
  }
}
