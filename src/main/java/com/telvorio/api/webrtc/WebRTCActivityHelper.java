/*
 * Ties an Activity's lifecycle to the WebRTC GL view and its ErizoClient. onCreate keeps the
 * screen on, creates the GL view, registers it with VideoRendererGui and initialises the renderer
 * provider with the current orientation and pixel size. VideoRendererGui's ready callback sets
 * isReady, and waitUntilReady blocks until then. Orientation changes resize the renderer layout,
 * and the status bar is hidden only in landscape. onCreate must run before the other methods,
 * which use the erizoClient and webRTCView it stores.
 */
package com.telvorio.api.webrtc;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.telvorio.api.model.live.TurnServer;
import com.telvorio.api.views.WebRTCGLView;

import org.webrtc.VideoRendererGui;

public class WebRTCActivityHelper {

    ErizoClient erizoClient;
    final Object isReadyLock = new Object();
    private boolean isReady;

    WebRTCGLView webRTCView;

    public void onCreate(Activity activity, ViewGroup webrtcFrame, ErizoClient erizoClient) {
        // Keep the screen on
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        refreshStatusBar(activity);

        // Check configuration
        boolean portrait = (activity.getResources().getConfiguration().orientation ==
        Configuration.ORIENTATION_LANDSCAPE ? false : true);
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

        // Create rendering view.
        int clearColor = erizoClient.isConnectionTest() ? 0xFFDDDDDD : 0xFF000000;
        webRTCView = new WebRTCGLView(activity, clearColor);
        // The runnable fires once the GL view is ready and releases any thread blocked in
        // waitUntilReady.
        VideoRendererGui.setView(webRTCView, new Runnable() {
            @Override
            public void run() {
                notifyOfReady();
            }
        });
        // Comes after setView because init creates its renderers through VideoRendererGui.
        erizoClient.getRendererProvider().init(erizoClient.isCandidate(), portrait, displayMetrics.widthPixels, displayMetrics.heightPixels);
        webrtcFrame.addView(webRTCView);
        this.erizoClient = erizoClient;
    }

    public void connectToServer(String server, String tokenString, String room, TurnServer[] turnServers) {
        erizoClient.connectToServer(server, tokenString, room, turnServers);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig, boolean portraitChanged) {
        // The layout is resized only when the caller reports an orientation change, but the status
        // bar is refreshed on every configuration change.
        if (portraitChanged) {
            boolean portrait = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? false : true);
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            erizoClient.getRendererProvider().refreshDisplaySize(portrait, displayMetrics.widthPixels, displayMetrics.heightPixels);
        }
        refreshStatusBar(activity);
    }

    public void onResume() {
        webRTCView.onResume();
        erizoClient.onResume();
    }

    public void onPause() {
        webRTCView.onPause();
        erizoClient.onPause();
    }

    public void onDestroy() {
        if (erizoClient != null) {
            erizoClient.disconnect();
        }
    }

    /**
     * The first check skips the lock once ready; otherwise it loops under the lock, and an
     * interrupt just resumes waiting.
     */
    public void waitUntilReady() {
        if (!isReady) {
            synchronized (isReadyLock) {
                while(!isReady) {
                    try {
                        isReadyLock.wait();
                    } catch (InterruptedException e) {

                    }
                }
            }
        }
    }

    private void notifyOfReady() {
        synchronized (isReadyLock) {
            isReady = true;
            isReadyLock.notifyAll();
        }
    }

    private void refreshStatusBar(Activity activity) {
        // Hide Status Bar if landscape mode.
        //
        boolean portrait = (activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE ? false : true);
        // Portrait shows the status bar and landscape runs fullscreen.
        if (portrait) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

}
