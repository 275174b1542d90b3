/*
 * Passes a camera autofocus result to the Handler from setHandler as an MSG_AUTOFOCUS message 1500
 * ms later, then drops the handler, so each setHandler yields at most one message.
 */
package com.telvorio.candidate.recorders;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

public class AutoFocusCallback implements Camera.AutoFocusCallback {
  
  public static final int MSG_AUTOFOCUS = 1000;

  private Handler autoFocusHandler = null;

  public void setHandler(Handler h){
    autoFocusHandler = h;
  }

  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    if (autoFocusHandler != null) {
      Message msg = autoFocusHandler.obtainMessage(MSG_AUTOFOCUS, success);
      // Deliver the result once, after a delay
      autoFocusHandler.sendMessageDelayed(msg, 1500);
      autoFocusHandler = null;
    }
  }

}
