/*
 * Extends Android's Paint and re-exposes its Join and Cap enum values as constants, so stroke
 * joins and caps can be named through this class.
 */
package com.jaldemex.pdf_sdk.port;

import android.graphics.Paint;

public class BasicStroke extends Paint {

    public static final Join JOIN_MITER = Join.MITER;
    public static final Join JOIN_ROUND = Join.ROUND;
    public static final Join JOIN_BEVEL = Join.BEVEL;

    public static final Cap CAP_BUTT = Cap.BUTT;
    public static final Cap CAP_ROUND = Cap.ROUND;
    public static final Cap CAP_SQUARE= Cap.SQUARE;

}
