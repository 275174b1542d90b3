/*
 * A Rectangle2D whose no-argument constructor sets all four constructor values to zero.
 */
package com.jaldemex.pdf_sdk.port;

public class Rectangle extends Rectangle2D {
    public Rectangle() {
        super(0f, 0f, 0f, 0f);
    }
}
