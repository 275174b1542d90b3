/*
 * Extends Android's Path with shape-building methods whose bodies leave the path unchanged;
 * getCurrentPoint and createTransformedShape return null, so callers must cope with null.
 */
package com.jaldemex.pdf_sdk.port;

import android.graphics.Path;

public class GeneralPath extends Path {

    public GeneralPath() {
    }

    public GeneralPath(Rectangle2D r) {
    }

    public void curveTo(float x, float y, float x1, float y1, float x2, float y2) {
    }

    public Point2D getCurrentPoint() {
        return null;
    }

    public void closePath() {
    }

    public void setWindingRule(FillType fillType) {
    }

    public Object createTransformedShape(Object transform) {
        return null;
    }

}
