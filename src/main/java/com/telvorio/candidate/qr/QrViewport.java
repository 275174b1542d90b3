/*
 * Draws a translucent white mask over the view, leaving a clear window centred in the padded area
 * at 3/4 of its width and 4/5 of its height. A dark one-pixel border surrounds the window, and a
 * red bar pulses across its middle. The window rectangle is recomputed in place when the size or
 * padding changes, and getViewportRect exposes it. When the viewport is disabled, the whole view
 * is masked. Possible result points go through the inner callback into a list capped at
 * MAX_RESULT_POINTS; onDraw does not read that list.
 */
package com.telvorio.candidate.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.util.ArrayList;
import java.util.List;

public class QrViewport extends View {
  private static final int MAX_RESULT_POINTS = 20;
  /**
   * Used as the margin around the window when scheduling redraws.
   */
  private static final int POINT_SIZE = 6;
  /**
   * Milliseconds between laser animation redraws.
   */
  private static final int ANIMATION_DELAY = 60;
  private List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>(5);
  Boolean mShowViewport = false;
  Rect mViewportRect = null;
  Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Alpha 220 sets the mask's opacity and is also the laser's peak alpha.
   */
  final private static int mMaskColor = Color.argb(220, 255, 255, 255);
  final private static int mBorderColor = Color.rgb(40, 40, 40);
  final private static int mLaserColor = Color.rgb(180, 0, 0);

  public QrViewport(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Width and height are still 0 during construction, so the rectangle only gets a real size
    // once onSizeChanged runs.
    updateViewportRect();
  }

  public void setViewportEnabled(boolean enabled) {
    mShowViewport = enabled;
    postInvalidate();
  }

  public void addPossibleResultPoint(ResultPoint point) {
    List<ResultPoint> points = possibleResultPoints;
    // The lock serializes add-and-trim across concurrent callers.
    synchronized (possibleResultPoints) {
      points.add(point);
      int size = points.size();
      // Adding the 21st point removes the oldest 21 - 10 = 11 points, leaving the 10 newest.
      if (size > MAX_RESULT_POINTS) {
        // trim it
        points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
      }
    }
  }

  @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateViewportRect();
  }

  @Override public void setPadding(int left, int top, int right, int bottom) {
    super.setPadding(left, top, right, bottom);
    updateViewportRect();
  }

  final public Rect getViewportRect() {
    // Returns the live rectangle, which updateViewportRect changes in place.
    return mViewportRect;
  }

  protected void updateViewportRect() {
    int height = this.getHeight() - this.getPaddingBottom() - this.getPaddingTop();
    int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
    // Integer sizing. For example, a padded width of 1080 gives a window 810 wide with (1080 -
    // 810) / 2 = 135 on each side, plus the left padding.
    int viewportWidth = width * 3 / 4;
    int viewportHeight = height * 4 / 5;
    int paddingWidth = (width - viewportWidth) / 2 + this.getPaddingLeft();
    int paddingHeight = (height - viewportHeight) / 2 + this.getPaddingTop();
    if (mViewportRect == null) {
      mViewportRect = new Rect();
    }
    mViewportRect.set(
        paddingWidth,
        paddingHeight,
        paddingWidth + viewportWidth,
        paddingHeight + viewportHeight);
  }

  @Override
  public void onDraw(Canvas canvas) {
    final int width = canvas.getWidth();
    final int height = canvas.getHeight();

    mPaint.setColor(mMaskColor);

    // Masks the area around the window in four boxes; the +1 offsets on the right and bottom keep
    // clear of the border lines drawn there.
    if (!mShowViewport) {
      // Cover the whole canvas, going one pixel beyond its height
      canvas.drawRect(0, 0, width, height + 1, mPaint);
    } else {

      // Top box
      canvas.drawRect(0, 0, width, mViewportRect.top, mPaint);
      // Left Box
      canvas.drawRect(
          0,
          mViewportRect.top,
          mViewportRect.left,
          mViewportRect.bottom + 1,
          mPaint);
      // Right Box
      canvas.drawRect(
          mViewportRect.right + 1,
          mViewportRect.top,
          width,
          mViewportRect.bottom + 1,
          mPaint);
      // Bottom Box
      canvas.drawRect(
          0,
          mViewportRect.bottom + 1,
          width, height,
          mPaint);

      mPaint.setColor(mBorderColor);

      // 1 pixel lines for the border
      // top
      canvas.drawLine(
          mViewportRect.left,
          mViewportRect.top,
          mViewportRect.right,
          mViewportRect.top,
          mPaint);
      // bottom
      canvas.drawLine(
          mViewportRect.left,
          mViewportRect.bottom,
          mViewportRect.right,
          mViewportRect.bottom,
          mPaint);
      // left
      canvas.drawLine(
          mViewportRect.left,
          mViewportRect.top,
          mViewportRect.left,
          mViewportRect.bottom,
          mPaint);
      // right
      canvas.drawLine(
          mViewportRect.right,
          mViewportRect.top,
          mViewportRect.right,
          mViewportRect.bottom,
          mPaint);

      //
      // Draw the laser
      //

      mPaint.setColor(mLaserColor);
      double currentTime = System.currentTimeMillis() / 1000d;
      // The alpha follows a sine with a period of 2π/3, about 2.1 s, swinging between 0 and the
      // mask's 220. The >>> 24 extracts that alpha.
      int scannerAlpha = (int)Math.round(((Math.sin(currentTime * 3d) + 1d) / 2d) * (mMaskColor >>> 24));
      mPaint.setAlpha(scannerAlpha);
      // The bar is 3 pixels tall around the window's midline. After drawing it, a delayed redraw
      // of just the window, widened by POINT_SIZE on each side, keeps the pulse animating while
      // the viewport is shown.
      int middle = mViewportRect.height() / 2 + mViewportRect.top;
      canvas.drawRect(
          mViewportRect.left + 2,
          middle - 1,
          mViewportRect.right - 1,
          middle + 2,
          mPaint);
      // Only redraw for the viewport part of the view
      this.postInvalidateDelayed(ANIMATION_DELAY, mViewportRect.left - POINT_SIZE, mViewportRect.top - POINT_SIZE, mViewportRect.right + POINT_SIZE, mViewportRect.bottom + POINT_SIZE);
    }

  }

  /**
   * Forwards possible result points found while decoding to the viewport.
   */
  final class ViewfinderResultPointCallback implements ResultPointCallback {
    private final QrViewport viewport;

    ViewfinderResultPointCallback(QrViewport viewport) {
      this.viewport = viewport;
    }

    /**
     * Points found during decoding are passed to the viewport's capped list.
     */
    public void foundPossibleResultPoint(ResultPoint point) {
      viewport.addPossibleResultPoint(point);
    }
  }
}
