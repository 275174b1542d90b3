/*
 * Fallback renderer for devices without OpenGL ES 2.0: it only clears each frame to the background
 * color and ignores line color and amplitude.
 */
package com.telvorio.candidate.waveform;

import android.graphics.Color;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WaveformVisualizerRendererES1 extends WaveformVisualizerRenderer {

    private int mBackgroundColor = 0xFFFFFFFF; // default is white

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The clear color is set only when the surface is created, so a later setBackgroundColor
        // takes effect only once the surface is created again. Alpha is always 1; for example,
        // 0xFFFFFFFF gives 1.0 for red, green and blue.
        gl.glClearColor(Color.red(mBackgroundColor) / 255.0f, Color.green(mBackgroundColor) / 255.0f, Color.blue(mBackgroundColor) / 255.0f, 1.0f);
    }

    @Override
    public void setLineColor(int color) {
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    @Override
    public void setAmplitude(float amplitude) {
    }
}
