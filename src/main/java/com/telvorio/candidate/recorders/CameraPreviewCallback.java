package com.telvorio.candidate.recorders;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands the next preview frame to a handler: the message has the frame bytes as obj and the
 * preview width and height as arg1 and arg2. The handler is dropped after one frame, so each
 * frame wanted needs setPreviewHandler again.
 */
public class CameraPreviewCallback implements Camera.PreviewCallback {

    private Handler previewHandler;
    private int previewMessage;
    private int width;
    private int height;

    /**
     * Must match the preview size set on the camera, since the frame bytes carry no size.
     */
    public void setCameraResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setPreviewHandler(Handler handler, int message) {
        previewHandler = handler;
        previewMessage = message;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Handler handler = previewHandler;
        if (handler != null) {
            previewHandler = null;
            handler.obtainMessage(previewMessage, width, height, data).sendToTarget();
        }
    }
}
