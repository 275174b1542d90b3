/*
 * Wraps another GLSurfaceView.Renderer so this view can set its own clear color. setRenderer keeps
 * the given renderer and registers this view instead. Each surface callback is forwarded to the
 * wrapped renderer, so setRenderer must be called before the surface exists.
 */
package com.telvorio.api.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebRTCGLView extends GLSurfaceView implements GLSurfaceView.Renderer {

    Renderer wrappedRenderer;
    int backgroundColor;

    public WebRTCGLView(Context context, int backgroundColor) {
        super(context);
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void setRenderer(Renderer renderer) {
        wrappedRenderer = renderer;
        // Registering this view instead of the given renderer routes every GL callback through the
        // methods below.
        super.setRenderer(this);
    }

    @Override
    public void setPreserveEGLContextOnPause(boolean preserveOnPause) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setPreserveEGLContextOnPause(preserveOnPause);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        wrappedRenderer.onSurfaceCreated(gl, config);
        // Channel values 0 to 255 are scaled to the 0 to 1 range GL expects, so an opaque white
        // ARGB color gives (1, 1, 1, 1).
        float r = Color.red(backgroundColor) / 255.0f;
        float g = Color.green(backgroundColor) / 255.0f;
        float b = Color.blue(backgroundColor) / 255.0f;
        float a = Color.alpha(backgroundColor) / 255.0f;
        // This is set after the wrapped renderer's onSurfaceCreated, so it replaces any clear
        // color that call chose.
        GLES20.glClearColor(r, g, b, a);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        wrappedRenderer.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        wrappedRenderer.onDrawFrame(gl);
    }
}
