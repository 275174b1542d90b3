/*
 * Draws an audio level visualizer with OpenGL ES 2.0 as concentric rings whose brightness follows
 * recent amplitude values. setAmplitude stores the latest level under the object's lock. Each
 * onDrawFrame pushes that level into a 64-slot circular history, copies the history into a
 * per-ring intensity array and passes the array to the fragment shader, which shades each pixel by
 * its distance from the center. onSurfaceCreated builds the program and looks up its handles, and
 * onSurfaceChanged sets the viewport, the projection, the vertex buffer and the innermost animated
 * ring. Until a vertex buffer exists, a frame only clears the screen.
 */
package com.telvorio.candidate.waveform;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.telvorio.api.logging.Log;
import com.telvorio.candidate.generic.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WaveformVisualizerRendererES2 extends WaveformVisualizerRenderer {

    private static final String TAG = WaveformVisualizerRenderer.class.getSimpleName();
    private static final int NUMBER_OF_CIRCLES = 64;
    /**
     * Used only to size the vertex buffer: round(1 / 0.01) + 4 gives 104 vertices.
     */
    static final float WAVELENGTH = 0.01f;

    /**
     * RGBA components in the 0..1 range, sent as the vColor uniform; the shader reads only rgb and
     * always writes alpha 1.
     */
    float mColor[] = {0.9f, 0.9f, 0.9f, 1.0f};

    // Vertex shader only has a matrix and position info
    private static final String vertexShaderCode =
            "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "varying vec2 outTexCoords;" +
            "void main() {" +
            "    outTexCoords = vPosition.xy; " +
            "    gl_Position = uMVPMatrix * vPosition;" +
            "}";

    /**
     * Each pixel's distance from the origin is divided by sqrt(2) to get p, which is scaled to s =
     * p * 63 to pick two neighbouring ring intensities that are blended by the fraction of s and
     * faded by 1 - p. For example, a pixel at (0.5, 0.5) has p = 0.5 and s = 31.5, so it takes the
     * midpoint of intensity[31] and intensity[32] and multiplies it by 0.5.
     */
    private static final String fragmentShaderCode =
            "precision mediump float;" +
            "uniform vec4 vColor;" +
            "uniform float intensity["+NUMBER_OF_CIRCLES+"];" +
            "varying vec2 outTexCoords;" +
            "void main() {"+
            "    float p = abs(sqrt(outTexCoords.x*outTexCoords.x + outTexCoords.y*outTexCoords.y) / sqrt(2.0));" +
            "    float s = p * "+63.0+";"+
            "    float l = intensity[int(s)];" +
            "    float r = intensity[int(s) + 1];" +
            "    float v = mix(l, r, fract(s)) * max(1.0 - p, 0.0);" +
            "    gl_FragColor = vec4(vColor.rgb * v, 1.0);" +
            "}";


    private FloatBuffer vertexBuffer = null;
    private int vertexCount = 0;
    private static final int BYTES_PER_FLOAT = 4;
    private static final int COORDS_PER_VERTEX = 2;
    /**
     * 2 floats of 4 bytes each, so each vertex is 8 bytes apart in vertexBuffer.
     */
    private static final int vertexStride = COORDS_PER_VERTEX * BYTES_PER_FLOAT; // bytes per vertex

    /**
     * width / height of the surface, set in onSurfaceChanged; onDrawFrame uses it to size the
     * quad.
     */
    private float aspectRatio = 0;

    private int mProgramHandle;

    private int mPositionHandle;
    private int mColorHandle;

    private int mCircleIntensityHandle;

    // Background color (not the same as the background view - this is the color behind the rendered texture)
    private int mBackgroundColor = Color.WHITE;

    private int mMVPMatrixHandle;
    private float[] mProjectionMatrix = new float[16];
    private float[] mModelViewMatrix = new float[16];
    private float[] mMVPMatrix = new float[16];

    /**
     * Rings below this index are never written after onSurfaceCreated zeroes them, so they stay
     * dark. onSurfaceChanged replaces the starting value of 63 with one derived from the icon
     * size.
     */
    private int mHistoryStartIndex = 63;  // Leave room in the center for a logo or icon
    /**
     * Slot in mAmplitudeHistory where the next frame's amplitude goes; it moves down by one each
     * frame and wraps from 0 to 63.
     */
    private int mHistoryPosition = 0;
    private float[] mAmplitudeHistory = new float[NUMBER_OF_CIRCLES];
    private float[] mCircleIntensity = new float[NUMBER_OF_CIRCLES];

    private float amplitude = 0;
    private float mIconSize;

    public WaveformVisualizerRendererES2(Context context) {
        super();

        mIconSize = context.getResources().getDimension(R.dimen.audio_icon_size);
    }

    public static interface OnShaderFailed {
        public void onShaderFailed();
    }

    private OnShaderFailed onShaderFailedCallback;

    public void setOnShaderFailedCallback(OnShaderFailed onShaderFailedCallback) {
        this.onShaderFailedCallback = onShaderFailedCallback;
    }

    /**
     * Returns the shader handle, or 0 after logging the info log and deleting the shader when
     * compilation fails.
     */
    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {

        // setAmplitude locks on the same object, so amplitude is read here without racing a writer
        // on another thread.
        synchronized (this) {  // Because we'll be accessing the amplitude value concurrently
            // Keep the screen blank
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Places the eye at z = -3 looking at the origin with y up; the product with the
            // projection is uploaded as uMVPMatrix.
            Matrix.setLookAtM(mModelViewMatrix, 0, 0f, 0f, -3f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
            Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mModelViewMatrix, 0);

            // Scales the level by 2.5 before it is stored; the ring copy below caps it at 1, so
            // 0.3 becomes 0.75 and 0.5 becomes 1.0.
            mAmplitudeHistory[mHistoryPosition] = amplitude * 2.5f;

            if (vertexBuffer != null) {

                ((Buffer) vertexBuffer).position(0);

                // The six vertices written below form two triangles covering a square of half-size
                // ds. For a 1080x1920 surface, ds = 0.5625 * 2 = 1.125, which reaches past the
                // visible range of ±0.5625 in x and ±1 in y.
                float ds = aspectRatio * 2f;

                vertexBuffer.put(-ds);
                vertexBuffer.put(-ds);
                vertexBuffer.put(ds);
                vertexBuffer.put(-ds);
                vertexBuffer.put(ds);
                vertexBuffer.put(ds);
                vertexBuffer.put(ds);
                vertexBuffer.put(ds);
                vertexBuffer.put(-ds);
                vertexBuffer.put(ds);
                vertexBuffer.put(-ds);
                vertexBuffer.put(-ds);

                ((Buffer) vertexBuffer).position(0);

                // h = 0 reads the sample just stored, so the newest amplitude lands on the
                // innermost animated ring and older samples move one ring outward each frame.
                for (int i = mHistoryStartIndex, h = 0; i < mCircleIntensity.length; i++, h++) {
                    float amp = mAmplitudeHistory[(mHistoryPosition + h) % mCircleIntensity.length];
                    mCircleIntensity[i] = Math.min(1.0f, amp);
                }

                GLES20.glEnableVertexAttribArray(mPositionHandle);

                GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                        GLES20.GL_FLOAT, false,
                        vertexStride, vertexBuffer);

                GLES20.glLineWidth(3f);

                GLES20.glUniform4fv(mColorHandle, 1, mColor, 0);
                GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

                // Uploads all 64 values, including the zeroed inner rings, to the shader's
                // intensity array.
                GLES20.glUniform1fv(mCircleIntensityHandle, mCircleIntensity.length, mCircleIntensity, 0);

                GLES20.glDrawArrays(
                    GLES20.GL_TRIANGLES, 0, vertexCount);

                // Disable vertex array
                GLES20.glDisableVertexAttribArray(mPositionHandle);
            }

            // Stepping back means the next frame's sample sits just before this one in the ring
            // buffer, so it is read with h = 0 and this one with h = 1.
            mHistoryPosition--;
            if (mHistoryPosition < 0) {
                mHistoryPosition += mCircleIntensity.length;
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        float ratio = (float) width / height;

        aspectRatio = ratio;

        // The icon's half size as a fraction of the longer side, expressed in rings. For example,
        // a 96 px icon on a 1920 px long side gives 48 / 1920 * 64 = 1.6, truncated to 1.
        mHistoryStartIndex = (int)(mIconSize / 2f / Math.max(width, height) * NUMBER_OF_CIRCLES);

        // Left and right are passed as ratio and then -ratio, which mirrors x; the quad and the
        // radial shading are symmetric about the origin.
        Matrix.orthoM(mProjectionMatrix, 0, ratio, -ratio, -1, 1, 3, 7);

        vertexCount = Math.round(1f / WAVELENGTH) + 4;

        Log.d(TAG, "Aspect ratio: " + ratio);
        Log.d(TAG, "Vertices: " + vertexCount);

        // 104 vertices * 2 coordinates * 4 bytes = 832 bytes.
        int bytes = vertexCount * COORDS_PER_VERTEX * BYTES_PER_FLOAT;

        ByteBuffer bb = ByteBuffer.allocateDirect(bytes);

        // Direct memory in native byte order lets GLES20 read the floats straight from the buffer.
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    @Override
    public void setLineColor(int color) {
        // Splits the packed ARGB int into 0..1 floats, so a component of 128 becomes about 0.502.
        mColor[0] = Color.red(color) / 255f;
        mColor[1] = Color.green(color) / 255f;
        mColor[2] = Color.blue(color) / 255f;
        mColor[3] = Color.alpha(color) / 255f;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // The background color is read only here, so a color set after the surface exists takes
        // effect the next time the surface is created.
        GLES20.glClearColor(
                Color.red(mBackgroundColor) / 255f,
                Color.green(mBackgroundColor) / 255f,
                Color.blue(mBackgroundColor) / 255f,
                Color.alpha(mBackgroundColor) / 255f);

        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        // Only the callback is notified; the program is still created and linked with whichever
        // shader handles came back.
        if (vertexShader == 0 || fragmentShader == 0) {  // Shaders failed to load
            if (onShaderFailedCallback != null) {
                onShaderFailedCallback.onShaderFailed();
            }
        }

        mProgramHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgramHandle, vertexShader);
        GLES20.glAttachShader(mProgramHandle, fragmentShader);
        GLES20.glLinkProgram(mProgramHandle);
        GLES20.glUseProgram(mProgramHandle);

        // Clears every ring, so the rings below mHistoryStartIndex render black.
        for (int i = 0; i < mCircleIntensity.length; i++) mCircleIntensity[i] = 0;

        mColorHandle = GLES20.glGetUniformLocation(mProgramHandle, "vColor");
        mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "vPosition");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");

        mCircleIntensityHandle = GLES20.glGetUniformLocation(mProgramHandle, "intensity");
    }

    @Override
    public void setAmplitude(float amplitude) {
        synchronized (this) { // Synchronize here because we'll be reading this amplitude from a different thread
            this.amplitude = amplitude;
        }
    }

}
