/*
 * Runs on the decode thread's looper and turns each ACTION_DECODE frame into a reply to the
 * activity's handler. The frame's bytes arrive in obj, with its width and height in arg1 and arg2.
 * decode copies the crop rectangle, bounds rectangle and rotation, which other threads set through
 * synchronized setters. It maps the crop from view coordinates into frame pixels, tries
 * MultiFormatReader on that region, and posts RESULT_DECODE_SUCCESS with the Result or
 * RESULT_DECODE_FAILED. ACTION_QUIT stops the looper, and every later message is ignored.
 */
package com.telvorio.candidate.qr;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.telvorio.api.logging.Log;
import com.telvorio.candidate.QrCodeReaderActivity;

public class DecodeHandler extends Handler {

  public final static int ACTION_QUIT = 1;
  public final static int ACTION_DECODE = 2;

  public final static int RESULT_DECODE_SUCCESS = 3;
  public final static int RESULT_DECODE_FAILED = 4;

  public final static String EXTRA_GRAY = "gray";

  public static final String TAG = "DecodeHandler";

  private final QrCodeReaderActivity activity;
  private boolean mRunning = true;
  private Rect cropRect = new Rect();
  private Rect boundsRect = new Rect();
  private int rotationAngle = 0;
  private final MultiFormatReader multiFormatReader;

  DecodeHandler(QrCodeReaderActivity activity) {
    multiFormatReader = new MultiFormatReader();
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message message) {
    // After ACTION_QUIT, frames still in the queue are dropped without a reply.
    if (!mRunning) {
      return;
    }
    switch (message.what) {
      case ACTION_QUIT:
        mRunning = false;
        // handleMessage runs on the decode thread, so this quits that thread's looper and lets
        // Looper.loop in DecodeThread.run return.
        Looper.myLooper().quit();
        break;
      case ACTION_DECODE:
        decode((byte[])message.obj, message.arg1, message.arg2);
        break;
    }
  }

  public synchronized void setRotationAngle(int angle) {
    rotationAngle = angle;
  }

  public synchronized void setCropRect(Rect rect) {
    cropRect.set(rect);
  }

  public synchronized void setBoundsRect(Rect rect) {
    boundsRect.set(rect);
  }

  private void decode(byte[] frame, int width, int height) {
    Result rawResult = null;
    CroppedLuminanceSource source = null;
    Rect cropRect;
    Rect boundsRect;
    int rotationAngle;
    // The copies are taken under the same lock the setters use, so a crop change from another
    // thread cannot land partway through the calculation.
    synchronized (this) {
      cropRect = new Rect(this.cropRect);
      boundsRect = new Rect(this.boundsRect);
      rotationAngle = this.rotationAngle;
    }
    if (cropRect != null) {
      // Express the crop rect as fractions of the bounds
      int top = cropRect.top;
      int left = cropRect.left;
      int right = cropRect.right;
      int bottom = cropRect.bottom;
      // The edges become fractions of the view bounds. For example, top 200 in a bounds height of
      // 1000 gives 0.2. If neither rectangle has been set, both are empty and 0/0 gives NaN;
      // Math.round turns that into 0, the crop becomes empty and the constructor's exception is
      // reported as RESULT_DECODE_FAILED.
      float topPercent = (float)cropRect.top / boundsRect.height();
      float leftPercent = (float)cropRect.left / boundsRect.width();
      float rightPercent = (float)cropRect.right / boundsRect.width();
      float bottomPercent = (float)cropRect.bottom / boundsRect.height();

      // Move things to the correct coordinates
      float adjustedTop, adjustedLeft, adjustedBottom, adjustedRight;
      // Turns the rotation into its inverse: 90 becomes 270, 270 becomes 90, and 0 stays 0 because
      // 360 % 360 is 0. Angles that are not multiples of 90 fall to the default case and get no
      // rotation.
      switch ((360 - rotationAngle) % 360) {
        // Example with fractions top 0.2, left 0.1, bottom 0.6, right 0.9: the result is top 0.1,
        // left 1 - 0.6 = 0.4, bottom 0.9 and right 1 - 0.2 = 0.8.
        case 90 :
          adjustedTop = leftPercent;
          adjustedLeft = 1 - bottomPercent;
          adjustedBottom = rightPercent;
          adjustedRight = 1 - topPercent;
          break;
        case 180 :
          adjustedTop = 1 - bottomPercent;
          adjustedLeft = 1 - rightPercent;
          adjustedBottom = 1 - topPercent;
          adjustedRight = 1 - leftPercent;
          break;
        case 270:
          adjustedTop = 1 - rightPercent;
          adjustedLeft = topPercent;
          adjustedBottom = 1 - leftPercent;
          adjustedRight = bottomPercent;
          break;
        default:
          adjustedTop = topPercent;
          adjustedLeft = leftPercent;
          adjustedBottom = bottomPercent;
          adjustedRight = rightPercent;
          break;
      }

      // Calculate the absolute coordinates, making sure not to crop outside of the frame.
      int scaledTop = Math.round(height * adjustedTop);
      int scaledLeft = Math.round(width * adjustedLeft);
      int scaledBottom = Math.round(height * adjustedBottom);
      int scaledRight = Math.round(width * adjustedRight);
      scaledTop = Math.max(scaledTop, 0);
      scaledLeft = Math.max(scaledLeft, 0);
      scaledBottom = Math.min(scaledBottom, height);
      scaledRight = Math.min(scaledRight, width);

      // An empty or out-of-frame crop throws here and is reported as a failed decode, so the
      // receiving handler can ask for another frame.
      try {
        source = new CroppedLuminanceSource(
            frame,
            width,
            height,
            new Rect(
              scaledLeft,
              scaledTop,
              scaledRight,
              scaledBottom));
      } catch (IllegalArgumentException iae) {
        Log.e(TAG, "Decode failed: " + iae.getMessage());
        Handler handler = activity.getHandler();
        if (handler != null) {
          Message.obtain(handler, RESULT_DECODE_FAILED).sendToTarget();
        }
        return;
      }
    }
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
    try {
      // A ReaderException means no code was found and leaves rawResult null, so a failure is sent.
      // reset() in finally clears reader state between frames.
      rawResult = multiFormatReader.decodeWithState(bitmap);
    } catch (ReaderException re) {
      // continue
    } catch (IllegalArgumentException iae) {
      Log.e(TAG, "Decode failed: " + iae.getMessage());
    } finally {
      multiFormatReader.reset();
    }

    // If the activity has no handler, no reply is sent for this frame.
    Handler handler = activity.getHandler();
    if (rawResult != null) {
      if (handler != null) {
        Message message = Message.obtain(handler, RESULT_DECODE_SUCCESS, rawResult);
        message.sendToTarget();
      }
      Log.d(TAG, "Found code: " + rawResult.toString());
    } else if (handler != null) {
      Message message = Message.obtain(handler, RESULT_DECODE_FAILED);
      message.sendToTarget();
    }

  }
}
