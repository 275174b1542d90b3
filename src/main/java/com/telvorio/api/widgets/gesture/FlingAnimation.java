/*
 * Slows a fling a little on each frame and passes that frame's movement to a listener.
 */
package com.telvorio.api.widgets.gesture;

public class FlingAnimation implements Animation {

    private float velocityX;
    private float velocityY;
    private float factor = 0.95f;
    private float threshold = 10f;
    private FlingAnimationListener listener;

    @Override
    public boolean update(GestureImageView view, long duration) {
        // The offset is velocity per second times the elapsed milliseconds over 1000. For example,
        // velocityX 2000 over 16 ms moves 32, and the velocity then decays to 1900.
        float offsetX = velocityX * (duration / 1000f);
        float offsetY = velocityY * (duration / 1000f);
        velocityX = velocityX * factor;
        velocityY = velocityY * factor;

        // Both axes must stay above the threshold to keep running, so the fling ends once either
        // one falls to 10 or below.
        boolean running = Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold;

        if (listener != null) {
            listener.onMove(offsetX, offsetY);

            if (!running) {
                listener.onComplete();
            }
        }

        return running;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
