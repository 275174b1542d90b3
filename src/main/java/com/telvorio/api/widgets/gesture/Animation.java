/*
 * Contract for a per-frame step applied to a view, returning whether to continue.
 */
package com.telvorio.api.widgets.gesture;

public interface Animation {
    public boolean update(GestureImageView view, long duration);
}
