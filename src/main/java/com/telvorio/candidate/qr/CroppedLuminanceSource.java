/*
 * Exposes a rectangle of a camera frame to ZXing as a LuminanceSource, reading one luminance byte
 * per pixel from the start of the frame array at offset row * dataWidth + column. The constructor
 * rejects an empty rectangle or one that runs past the frame's right or bottom edge. getMatrix and
 * getRow copy bytes out of the rectangle, and renderCroppedGrayscaleBitmap builds a viewable grey
 * bitmap from those rows.
 */
package com.telvorio.candidate.qr;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.LuminanceSource;
import com.telvorio.api.logging.Log;

/**
 * A luminance source backed by a YUV byte array. This is used to represent a cropped view of
 * the image for the DecodeHandler.
 *
 */
public class CroppedLuminanceSource extends LuminanceSource {

  private static final String TAG = "CroppedLuminanceSource";

  private final byte[] yuvData;
  private final int dataWidth;
  private final int dataHeight;
  private final Rect cropRect;

  protected CroppedLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, Rect cropRect) {
    super(cropRect.width(), cropRect.height());
    if (cropRect.width() <= 0) {
      throw new IllegalArgumentException(
          "Width cannot be < 0: " + cropRect.width() + " (" + cropRect.toShortString() + ")");
    }
    if (cropRect.height() <= 0) {
      throw new IllegalArgumentException(
          "Height cannot be < 0: " + cropRect.height() + " (" + cropRect.toShortString() + ")");
    }
    // Only the right and bottom edges are checked. For example, left 400 with width 300 on a
    // 640-wide frame gives 700 > 640 and throws.
    if (cropRect.left + cropRect.width() > dataWidth || cropRect.top + cropRect.height() > dataHeight) {
      Log.e(TAG, cropRect.toShortString());
      Log.e(TAG, "Image dimensions: " + dataWidth + " : " + dataHeight);
      throw new IllegalArgumentException("Crop rectangle does not fit within image data");
    }

    this.yuvData = yuvData;
    this.dataWidth = dataWidth;
    this.dataHeight = dataHeight;
    this.cropRect = cropRect;
  }

  @Override
  public boolean isCropSupported() {
    return true;
  }

  @Override
  public byte[] getMatrix() {
    int width = getWidth();
    int height = getHeight();

    // If the caller asks for the entire underlying image, save the copy and give them the
    // original data.
    if (width == dataWidth && height == dataHeight) {
      // The caller receives the frame array itself, not a copy, so writing to it changes the
      // frame.
      return yuvData;
    }

    int area = width * height;
    byte[] matrix = new byte[area];
    // Offset of the crop's top-left pixel. For example, top 10 and left 20 in a 640-wide frame
    // give 10 * 640 + 20 = 6420.
    int inputOffset = cropRect.top * dataWidth + cropRect.left;

    // If the width matches the full width of the underlying data, perform a single copy.
    if (width == dataWidth) {
      // When the crop spans the full width, its rows are contiguous in the frame, so one copy
      // covers them all.
      System.arraycopy(yuvData, inputOffset, matrix, 0, area);
      return matrix;
    }

    // Otherwise copy one cropped row at a time
    byte[] yuv = yuvData;
    for (int y = 0; y < height; y++) {
      int outputOffset = y * width;
      System.arraycopy(yuv, inputOffset, matrix, outputOffset, width);
      // The source moves on by the frame's stride (dataWidth), not by the crop width, to reach the
      // next row of the crop.
      inputOffset += dataWidth;
    }
    return matrix;
  }

  @Override
  public byte[] getRow(int y, byte[] row) {
    return getRow(y, row, 0);
  }

  public byte[] getRow(int y, byte[] row, int offset) {
    if (y < 0 || y >= getHeight()) {
      throw new IllegalArgumentException("Request row is outside of image bounds: " + y);
    }
    int width = getWidth();
    // The caller's array is reused only if it can hold offset + width bytes; otherwise a new one
    // is returned, so callers must use the return value.
    if (row == null || row.length < width + offset) {
      row = new byte[width + offset];
    }
    int inputOffset = (cropRect.top + y) * dataWidth + cropRect.left;
    System.arraycopy(yuvData, inputOffset, row, offset, width);
    return row;
  }

  public Bitmap renderCroppedGrayscaleBitmap() {
    int width = getWidth();
    int height = getHeight();
    int[] pixels = new int[width * height];
    byte[] row = new byte[width];
    for (int y = 0; y < height; y++) {
      int outputOffset = y * width;
      row = getRow(y, row);
      for (int x = 0; x < width; x++) {
        int grey = row[x] & 0xff;
        // The & 0xff turns the signed byte into 0 to 255, and multiplying by 0x010101 copies it
        // into red, green and blue. For example, 0x80 becomes 0xFF808080 once alpha is set.
        pixels[outputOffset + x] = 0xFF000000 | (grey * 0x00010101);
      }
    }

    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    return bmp;
  }
}
