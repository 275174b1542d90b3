package com.telvorio.api.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Base64;

import com.telvorio.api.logging.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    private static String TAG = "BitmapUtils";

    /**
     * Every line, the last included, ends with "\n", so CR LF endings come out as "\n". On a read
     * error the partial text is returned, and the stream is always closed.
     */
    public static String convertStreamToString(java.io.InputStream is) throws OutOfMemoryError {
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Returns null on a read error. The stream is left open for the caller.
     */
    public static byte[] convertStreamToByteArray(java.io.InputStream is) throws OutOfMemoryError {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        int nRead;
        // Reads in 16 KiB chunks.
        byte[] data = new byte[16384];
        byte[] imageData = null;
        try {
            while ((nRead = is.read(data, 0, data.length)) != -1)
                buffer.write(data, 0, nRead);
            buffer.flush();
            imageData = buffer.toByteArray();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return imageData;
    }

    public static String convertToBase64String(byte[] in) throws OutOfMemoryError {
        // Flag 0 is Base64.DEFAULT, which inserts line breaks in the output.
        return Base64.encodeToString(in, 0);
    }

    public static Bitmap convertStreamToBitmap(java.io.InputStream is, int numPixelDownsampleFactor) throws IOException {
        Bitmap b = null;

        // downsample by the given factor and then decode to bitmap, checking for OOM exception
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = numPixelDownsampleFactor;

            b = BitmapFactory.decodeStream(is, null, opt);

            if (b != null) {
                // The longer side is capped at 2048. A 4000x3000 image becomes 2048x1536, and a
                // 1000x3000 image becomes 683x2048.
                if (b.getWidth() > 2048 || b.getHeight() > 2048) {
                    final float KMaxDim = 2048.0f; // the max dimension we support (x/y resolution) for images
                    float aspect = (float)b.getWidth() / (float)b.getHeight();
                    int newWidth = b.getWidth();
                    int newHeight = b.getHeight();

                    // if aspect ratio is > 1 (i.e. landscape) we need to scale based on the max width...
                    if( aspect > 1.0 ) {
                        newWidth = (int)KMaxDim;
                        newHeight = (int)(((float)newWidth / aspect)+0.5f);
                    }
                    else { // aspect ratio is <=1, portrait or square, we need to scale based on max height
                        newHeight = (int)KMaxDim;
                        newWidth = (int)(((float)newHeight * aspect)+0.5f); // we need to scale based on height here
                    }

                    // create a scaled version
                    Bitmap tmpBM = b; // save a ref to original b image
                    b = Bitmap.createScaledBitmap(tmpBM, newWidth, newHeight, true); // create a scaled version of b

                    // free the old original b image
                    tmpBM.recycle();
                }
            }

        }
        catch ( OutOfMemoryError ex ) {
            // Out of memory yields null instead of an error. The finally block still closes the
            // stream.
            if( Log.isW ) Log.w( TAG, "Image too large... returning no image");
            b = null;
        }
        finally {
            is.close();
        }
        return b;
    }


    public static Bitmap convertByteArrayToBitmap(final byte[] bytes, int maxWidth, int maxHeight) {
        Bitmap b = null;

        BitmapFactory.Options opt = new BitmapFactory.Options();

        int quality = 1; // current downsampling quality, used to downsample based on memory errors


        // if we have a max width or height downsample
        if( maxWidth > 0 || maxHeight > 0 ) {
            opt.inJustDecodeBounds = true; // stop here and don't load bitmap yet
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt ); // this decode will just read width/height
            int imgWidth = opt.outWidth; // get the width/height image if we blindly load it
            int imgHeight = opt.outHeight;

            // iterate and calculate smaller and smaller image resolution until we get small enough
            while ((maxWidth > 0 && (imgWidth / quality) > maxWidth) || (maxHeight > 0 && (imgHeight / quality) > maxHeight)) {
                quality *= 2;
            }

            // set the downsample quality back to options to use on the next stage
            opt.inSampleSize = quality;
            opt.inJustDecodeBounds = false; // we're now going to really load the bitmap, don't stop here...
        }

        // Only quality is passed on. A factor above 32 makes the next call return null without
        // decoding.
        return convertToBitmapDownsampleAsNeeded(bytes, quality);
    }

    public static Bitmap convertToBitmapDownsampleAsNeeded(final byte[] bytes, int quality) {
        Bitmap b = null;

        BitmapFactory.Options opt = new BitmapFactory.Options();

        // Each out-of-memory failure doubles the factor, starting from the given value. Starting
        // at 1 allows six tries (1 to 32). Starting at 3 gives 3, 6, 12, 24 and then gives up at
        // 48.
        boolean loadNeeded = quality <= 32; // only load while the downsample factor is within range
        while( loadNeeded ) { // while we need to load the image, load and detect when we need to need to downsample more
            try {

                // read the bitmap, this might throw an OutOfMemory error if quality is too low
                opt.inSampleSize = quality;
                b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                // A null result from undecodable bytes also ends the loop, and that null is
                // returned.
                loadNeeded = false; // if we parsed the bitmap we're done
            }
            catch( java.lang.OutOfMemoryError ex ) {
                if( Log.isW )
                    Log.w(TAG, "Image too large, downsampling...");
                quality *= 2; // decrease by an order
                if( quality > 32 ) {
                    // give up decoding the bitmap
                    loadNeeded = false;
                    b = null;
                }
            }
        }

        return b;
    }



    // save a bitmap to a png file
    static public void saveBitmapToFile( Bitmap bitmap, String fileName ){
        if( Log.doCS ) Log.v(TAG, "Saving bitmap to: "+ fileName);
        // save the buffer to file
        try {
            FileOutputStream out = new FileOutputStream(fileName);
            // PNG is lossless, so the quality value 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (IOException e) {
            // Any IOException surfaces as an unchecked RuntimeException.
            throw new RuntimeException("Could not save bitmap out.");
        }
    }


    /**
     * Scales the source to fill width x height, centered with the overflow cut off, then keeps
     * only a centered circle of radius min(width, height)/2 * ENLARGE. Synchronized because the
     * Paints and the Matrix below are shared statics.
     */
    static synchronized public Bitmap cropCircleBitmap(final Bitmap source, int width, int height, final float ENLARGE)
    {
        int srcW = source.getWidth();
        int srcH = source.getHeight();

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        if( circlePaint == null ) {
            circlePaint = new Paint();
            circlePaint.setColor(Color.WHITE);
            circlePaint.setAntiAlias(true); // keep smooth edges
            circlePaint.setFilterBitmap(true);
        }


        if( xferPaint == null ) {
            xferPaint = new Paint();
            xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }


        float radius = Math.min(width,height)/2.f; // calculate the radius
        radius *= ENLARGE; // enlarge the photo per caller

        float translateY = 0;
        float translateX = 0;
        float scale;
        // Compares aspect ratios by cross-multiplying. For example, a 400x200 source into 100x100:
        // 40000 > 20000, so it scales by 0.5 to 200x100 and shifts x by -50.
        if( srcW*height > width*srcH ) {
            scale = (float)height / (float)srcH;
            translateX = (width - srcW * scale) * 0.5f;
        }
        else {
            scale = (float)width / (float)srcW;
            translateY = (height - srcH * scale) * 0.5f;
        }
        drawMatrix.setScale(scale,scale);
        drawMatrix.postTranslate((int)(translateX+0.5f),(int)(translateY+0.5f));

        // create a new canvas to draw with
        final Canvas canvas = new Canvas(output);

        // save placeholder
        final int sc = canvas.getSaveCount();
        canvas.save();

        // Mask order: clear to transparent, draw a white circle, then SRC_IN draws the bitmap only
        // where the circle was set.
        canvas.drawARGB(0, 0, 0, 0);

        // DRAW THE CIRCLE
        canvas.drawCircle(width/2.f, height/2.f, radius, circlePaint);

        // make pixels in circle only be set and transfer paint
        canvas.drawBitmap(source, drawMatrix, xferPaint);

        // restore things back into their default state
        canvas.restoreToCount(sc);

        return output;
    }

    // statics used in cropping the bitmap into a circle
    static Paint xferPaint = null;			// paint placed under the image so the image is transparent everywhere the paint is not set
    static Paint circlePaint = null;		// paint place on top of the image, a circle the same shape as the image we want to crop
    /**
     * setScale replaces the whole matrix, so the previous call's translation never carries over.
     */
    static Matrix drawMatrix = new Matrix();	// matrix used to transform the source image into the new file returned, reused to save speed
}
