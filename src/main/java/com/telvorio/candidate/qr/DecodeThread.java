/*
 * Hosts a Looper whose handler is the DecodeHandler. The latch makes other threads' calls to
 * getHandler wait until run has created that handler, which binds it to this thread's looper.
 */
package com.telvorio.candidate.qr;

import android.os.Looper;

import com.telvorio.api.logging.Log;
import com.telvorio.candidate.QrCodeReaderActivity;

import java.util.concurrent.CountDownLatch;

public class DecodeThread extends Thread {

  private static final String TAG = "DecodeThread";

  private final CountDownLatch handlerInitLatch;
  private DecodeHandler handler;
  private final QrCodeReaderActivity activity;

  public DecodeThread(QrCodeReaderActivity activity) {
    this.activity = activity;
    handlerInitLatch = new CountDownLatch(1);
  }

  /**
   * Get a handle to the decoding thread. It will block until the thread has finished initializing.
   */
  DecodeHandler getHandler() {
    try {
      // Called before start(), this waits until the thread runs. If the wait is interrupted, the
      // handler may still be null.
      handlerInitLatch.await();
    } catch (InterruptedException ie) {
      // continue
    }
    return handler;
  }

  @Override
  public void run() {
    Log.d(TAG, "Running decode thread");
    Looper.prepare();
    // The handler is created after Looper.prepare, so it binds to this thread's looper.
    handler = new DecodeHandler(activity);
    handlerInitLatch.countDown();
    Looper.loop();
  }
}
