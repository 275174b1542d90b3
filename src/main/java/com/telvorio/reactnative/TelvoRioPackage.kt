/*
 * Registers the five native modules with React Native, each built with the same application
 * context, so that JavaScript can find each one by its getName value. It provides no view
 * managers.
 */
package com.telvorio.reactnative

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class TelvoRioPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return arrayListOf(
      OutputVolume(reactContext),
      HVAudioRecorder(reactContext),
      ClearData(reactContext),
      NativeBrowser(reactContext),
      HVNativeTimer(reactContext)
    )
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return listOf()
  }
}
