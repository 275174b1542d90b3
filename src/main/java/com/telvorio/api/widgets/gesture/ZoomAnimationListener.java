/*
 * Callbacks for a zoom level with its focus point, and for completion.
 */
package com.telvorio.api.widgets.gesture;

public interface ZoomAnimationListener {

    void onZoom(float absoluteZoomF, float focusX, float focusY);

    void onComplete();

}
