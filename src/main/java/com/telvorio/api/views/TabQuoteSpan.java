/*
 * Turns quote spans in styled text into a plain fixed indent. The static converter copies the text
 * and swaps each QuoteSpan for this span over the same range and with the same flags. The span
 * reports a 50-pixel leading margin and paints nothing in it, so converted quotes show only as
 * indentation.
 */
package com.telvorio.api.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;

public class TabQuoteSpan implements LeadingMarginSpan {

    /**
     * Leading margin width applied to each converted quote.
     */
    private static final int GAP_WIDTH = 50;

    /**
     * All {@link QuoteSpan} objects in the given string
     * replaced to {@link TabQuoteSpan}
     */
    public static Spanned convertQuoteSpansToTabQuoteSpans(Spanned spanned){
        // Null or empty input is returned as given; otherwise the copy is changed and returned,
        // and the input itself is not modified.
        if(spanned != null && spanned.length() > 0){
            SpannableString spannable = new SpannableString(spanned);

            for(QuoteSpan quoteSpan : spannable.getSpans(0, spannable.length(), QuoteSpan.class)){
                int start = spannable.getSpanStart(quoteSpan);
                int end = spannable.getSpanEnd(quoteSpan);
                int flags = spannable.getSpanFlags(quoteSpan);

                // getSpanStart and getSpanEnd return -1 for a span that is no longer attached, so
                // such spans are skipped rather than set at an invalid range.
                if(start != -1 && end != -1 && flags != -1){
                    spannable.removeSpan(quoteSpan);
                    spannable.setSpan(new TabQuoteSpan(), start, end, flags);
                }
            }

            return spannable;
        }else{
            return spanned;
        }
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The same width is returned for the first and for later lines, so every line of the quote
        // is indented equally.
        return GAP_WIDTH;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                  int top, int baseline, int bottom, CharSequence text,
                                  int start, int end, boolean first,
                                  Layout layout) {
    }

}
