// Stand-in for the PDF library's BuiltinFont (com.sun.pdfview.font): the viewers hand it the app's
// resources and package name while attached; it needs neither (the fonts come from PDFBox here).
package com.sun.pdfview.font;

import android.content.res.Resources;

public class BuiltinFont {
    public static void setResources(Resources res, String pkg) {
    }
}
