/*
 * Callback for when a video URL is ready or loading fails.
 */
package com.telvorio.api.video;

public interface OnVideoReady {
    void onVideoReady(String url);
    void onError();
}
