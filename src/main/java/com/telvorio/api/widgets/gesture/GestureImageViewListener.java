/*
 * Callbacks for an image view's position, zoom level and touch coordinates.
 */
package com.telvorio.api.widgets.gesture;

public interface GestureImageViewListener {

    void onPosition(float x, float y);
    void onScale(float zoom);
    void onTouch(float x, float y);

}
