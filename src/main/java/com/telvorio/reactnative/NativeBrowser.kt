package com.telvorio.reactnative

import android.content.ComponentName
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NativeBrowser(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  internal var customTabsClient: CustomTabsClient? = null

  private var serviceBound = false

  /**
   * The client reference lives only while the service stays connected. Once it is cleared, openUrl
   * opens a tab without a session.
   */
  private val chromeTabConnection: CustomTabsServiceConnection = object : CustomTabsServiceConnection() {
    override fun onCustomTabsServiceConnected(name: ComponentName?, client: CustomTabsClient?) {
      customTabsClient = client
      client?.warmup(0)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      customTabsClient = null
    }
  }

  override fun initialize() {
    // The connection callback arrives asynchronously, so customTabsClient can still be null here,
    // and warmup then runs once the service connects.
    serviceBound = CustomTabsClient.bindCustomTabsService(reactContext, "com.android.chrome", chromeTabConnection)
    if (serviceBound) {
      val client = customTabsClient
      if (client != null) {
        client.warmup(0)
      }
    }
  }

  override fun invalidate() {
    if (serviceBound) {
      reactContext.unbindService(chromeTabConnection)
      serviceBound = false
    }
    customTabsClient = null
    super.invalidate()
  }

  @ReactMethod
  fun openUrl(url: String, doWebAuth: Boolean, promise: Promise) {
    val client = customTabsClient
    var session: CustomTabsSession? = null
    // Navigation events arrive only through a session. Without a client, TAB_HIDDEN is never
    // reported, so the promise is resolved once the tab is launched.
    if (client != null) {
      session = client.newSession(object : CustomTabsCallback() {
        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
          // Resolve the promise only once the tab is hidden, i.e. the web session has ended.
          if (navigationEvent == CustomTabsCallback.TAB_HIDDEN) {
            promise.resolve(null)
          }
        }
      })
    }

    val builder = CustomTabsIntent.Builder(session)
    // Alpha 255 makes the toolbar fully opaque.
    builder.setToolbarColor(Color.argb(255, 235, 38, 59))
    val intent = builder.build()

    // Requires a current activity. With none, the promise is rejected.
    val activity = currentActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "No current activity to open the URL")
      return
    }
    intent.launchUrl(activity, Uri.parse(url))
    if (session == null) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun close() {
    // No-op
  }

  override fun getName(): String {
    return "HVNativeBrowser"
  }
}
