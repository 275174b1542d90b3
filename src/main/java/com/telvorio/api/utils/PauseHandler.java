package com.telvorio.api.utils;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A Handler that holds its messages while paused (typically between onPause and onResume) and
 * handles them in order once resumed. Subclasses choose which messages are kept.
 */
public abstract class PauseHandler extends Handler {

    private final List<Message> buffer = new ArrayList<>();
    private boolean paused;

    /**
     * Called while paused; returns whether the message is kept for resume() or dropped.
     */
    protected abstract boolean storeMessage(Message message);

    protected abstract void processMessage(Message message);

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        while (!buffer.isEmpty()) {
            sendMessage(buffer.remove(0));
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (storeMessage(msg)) {
                // msg is recycled once this returns, so a copy is kept.
                buffer.add(Message.obtain(msg));
            }
        } else {
            processMessage(msg);
        }
    }
}
