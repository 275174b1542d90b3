/*
 * Runs the scan loop on the thread whose looper it was created on, handing camera frames to a
 * DecodeThread and reacting to the messages it gets back. startDecoding starts the thread, passes
 * it the camera's rotation and asks the camera to deliver one preview frame to the decode handler
 * as ACTION_DECODE. Each RESULT_DECODE_FAILED asks for another frame, which keeps the loop
 * running, while a success hands the decoded text to the activity as a Uri and asks for no more
 * frames. quitSynchronously ends the thread and drops result messages that are still queued.
 */
package com.telvorio.candidate.qr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.google.zxing.Result;
import com.telvorio.api.logging.Log;
import com.telvorio.candidate.QrCodeReaderActivity;
import com.telvorio.candidate.recorders.AutoFocusCallback;
import com.telvorio.candidate.recorders.VideoCamera;

/**
 * A simple wrapper around a DecodeThread. Handles auto focusing the camera, and sending the frames
 * to the DecodeThread
 */
public class CodeReaderHandler extends Handler {

  private static final String TAG = "CodeReaderHandler";

  private DecodeThread decodeThread;
  private QrCodeReaderActivity activity;
  private VideoCamera camera;

  public CodeReaderHandler(QrCodeReaderActivity activity, VideoCamera camera) {
    this.decodeThread = new DecodeThread(activity);
    this.activity = activity;
    this.camera = camera;
  }

  /**
   * Queued results are removed only after the join, so a result posted while the thread was
   * finishing still reaches none of the switch cases.
   */
  public void quitSynchronously() {
    // Ask for the decoding thread to quit
    Message quit = Message.obtain(decodeThread.getHandler(), DecodeHandler.ACTION_QUIT);
    quit.sendToTarget();

    // Wait for the thread to die
    try {
      if (decodeThread.isAlive()) {
        // The wait is capped at 500 ms; if the thread is still alive after that, the method
        // carries on without it.
        decodeThread.join(500L);
      }
    } catch (InterruptedException e) {
      // continue
    }

    // Remove any pending messages
    removeMessages(DecodeHandler.RESULT_DECODE_SUCCESS);
    removeMessages(DecodeHandler.RESULT_DECODE_FAILED);
  }

  public void startDecoding() {
    // Try to start
    try {
      // A second start() on a running thread throws IllegalThreadStateException; catching it lets
      // previewFrame's button call startDecoding again.
      decodeThread.start();
    } catch (IllegalThreadStateException e) {
      // already running
    }
    // getHandler blocks until the decode thread has built its handler, so the rotation is in place
    // before the first frame is queued.
    decodeThread.getHandler().setRotationAngle(camera.getRecordRotationAngle(activity.getWindowManager()));
    camera.requestPreviewFrame(decodeThread.getHandler(), DecodeHandler.ACTION_DECODE);
  }

  public void setBoundsRect(Rect rect) {
    decodeThread.getHandler().setBoundsRect(rect);
  }

  public void setCropRect(Rect rect) {
    decodeThread.getHandler().setCropRect(rect);
  }

  /**
   * Shows the bitmap in a dialog and resumes decoding only when the user presses Okay.
   */
  public void previewFrame(Bitmap bmp) {
    ImageView imgView = new ImageView(activity);
    imgView.setImageBitmap(bmp);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setView(imgView)
        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            startDecoding();
          }
        })
        .show();
  }

  @Override
  public void handleMessage(Message message) {
    switch (message.what) {
      case AutoFocusCallback.MSG_AUTOFOCUS:
        // Focus again while the camera is usable
        if (camera.isValid()) {
          camera.autoFocus(this);
        }
        break;
      case DecodeHandler.RESULT_DECODE_SUCCESS:
        Result result = (Result)message.obj;
        // Asks for a new frame rather than stopping, so a success code with no result does not end
        // the scan.
        if (result == null) {
          Log.e(TAG, "Result was null but we received a success code");
          camera.requestPreviewFrame(decodeThread.getHandler(), DecodeHandler.ACTION_DECODE);
          break;
        }
        // No new frame is requested on success, so scanning stays stopped until startDecoding is
        // called again.
        activity.handleDecode(Uri.parse(result.getText()));
        break;
      case DecodeHandler.RESULT_DECODE_FAILED:
        camera.requestPreviewFrame(decodeThread.getHandler(), DecodeHandler.ACTION_DECODE);
        break;
    }
  }
}
