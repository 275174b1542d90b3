/*
 * Callback that receives each fling frame's offsets and the fling's end.
 */
package com.telvorio.api.widgets.gesture;

public interface FlingAnimationListener {

    void onMove(float offsetX, float offsetY);
    void onComplete();

}
