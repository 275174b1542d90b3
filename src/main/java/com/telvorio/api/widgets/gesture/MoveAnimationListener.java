/*
 * Callback that receives the movement offsets from a move animation.
 */
package com.telvorio.api.widgets.gesture;

public interface MoveAnimationListener {

    void onMove(float moveX, float moveY);

}
