/*
 * Steps through a PDFPage's commands one per iterate call, as a BaseWatchable task, returning 3
 * while the page is still loading, 4 after consuming a command and 6 once nothing is left or the
 * page is released. Fetched commands are only checked for null and counted, and observer
 * notification is throttled to at most one per UPDATE_DURATION. push stacks cloned GraphicsState
 * objects, and cleanup releases the page so later calls end at once.
 */
package com.jaldemex.pdf_sdk.port;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

import com.sun.pdfview.BaseWatchable;
import com.sun.pdfview.ImageInfo;
import com.sun.pdfview.PDFCmd;
import com.sun.pdfview.PDFImage;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFPaint;
import com.sun.pdfview.PDFParseException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PDFRendererText extends BaseWatchable
        implements Runnable {

    private PDFPage page;
    private Graphics2D g;
    private Stack<GraphicsState> stack = new Stack<GraphicsState>();
    private GraphicsState state = new GraphicsState();
    private Rectangle2D globalDirtyRegion;
    private ImageInfo imageinfo;
    private Rectangle2D unupdatedRegion;
    /**
     * Earliest time in milliseconds at which iterate notifies observers again; starting at 0 makes
     * the first fetched command notify at once.
     */
    private long then = 0;
    private GeneralPath lastShape;
    private List<ImageObserver> observers = new ArrayList<ImageObserver>();
    /**
     * Index of the next command iterate fetches; it only grows, and reaching the page's command
     * count means everything has been consumed.
     */
    private int currentCommand;
    private WeakReference imageRef;
    /**
     * Set only by the second constructor, so appendString needs that constructor.
     */
    protected StringBuffer strBuffer;

    /**
     * Truncates the bounds' width and height to int for the ImageInfo and passes the bounds' x and
     * y to g.translate.
     */
    public PDFRendererText(PDFPage aPage, Graphics2D g, Rectangle imgbounds,
                       Rectangle2D clipRect, int bgColor) {
        page = aPage;
        this.g = g;
        imageinfo = new ImageInfo((int) imgbounds.width,
                (int) imgbounds.height,
                clipRect,
                bgColor);
        g.translate(imgbounds.x, imgbounds.y);
    }

    public PDFRendererText(PDFPage aPage, ImageInfo infoIn, StringBuffer sbIn) {
        page = aPage;
        imageinfo = infoIn;
        strBuffer = sbIn;
    }

    public void appendString(StringBuffer sbIn) {
        strBuffer.append(sbIn);
    }

    private void setupRendering(Graphics2D g) {
    }

    /**
     * Stores the current state object on the stack and continues with a clone, so the saved entry
     * is not the object later changes go to.
     */
    public void push() {
        stack.push(state);
        state = (GraphicsState) state.clone();
    }

    public void pop() {
    }

    public Rectangle2D stroke(GeneralPath s) {
        return null;
    }

    private BasicStroke autoAdjustStrokeWidth(Graphics2D g, BasicStroke aStroke) {
        return null;
    }

    public void draw(GeneralPath s, BasicStroke bs) {
    }

    public Rectangle2D fill(GeneralPath s) {
        return null;
    }

    public Rectangle2D drawImage(PDFImage image) {
        return null;
    }

    public void clip(GeneralPath s) {
    }

    private void setClip(Shape s) {
    }

    public AffineTransform getTransform() {
        return null;
    }

    public void transform(AffineTransform at) {
    }

    public void setTransform(AffineTransform at) {
    }

    public AffineTransform getInitialTransform() {
        return null;
    }

    public void setStrokeParts(float width, Paint.Cap cap, Paint.Join join, float miter,
                               float[] dash, float phase) {
    }

    public BasicStroke getStroke() {
        return null;
    }

    public void setStroke(BasicStroke stroke) {
    }

    public void setStrokePaint(PDFPaint paint) {
    }

    public void setFillPaint(PDFPaint paint) {
    }

    public void setStrokeAlpha(float alpha) {
    }

    public void setFillAlpha(float alpha) {
    }

    public static final float NOWIDTH = -1000f;
    public static final float NOPHASE = -1000f;
    public static final float NOLIMIT = -1000f;
    public static final Paint.Cap NOCAP = Paint.Cap.BUTT;
    public static final float[] NODASH = null;
    public static final Paint.Join NOJOIN = Paint.Join.MITER;

    public void addObserver(ImageObserver observer) {

    }

    public void removeObserver(ImageObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public void setLastShape(GeneralPath shape) {
        lastShape = shape;
    }

    public GeneralPath getLastShape() {
        return lastShape;
    }

    public void setup() {
    }

    public static final long UPDATE_DURATION = 200;

    public int iterate() throws Exception {
        if (page != null) {
            // looking for next command to process
            int state = 6;
            Bitmap bi = null;
            // With every command consumed, the result is 3 if the page may still add commands and
            // 6 if it has finished; e.g. with 10 commands and currentCommand at 10, an unfinished
            // page gives 3, and once an 11th arrives the next call fetches index 10.
            if (currentCommand >= page.getCommandCount()) {
                if (!page.isFinished()) {
                    // we're still doing the initial load of the page
                    state = 3;
                }
                // if there are no commands, we've finished this page
                return state;
            } else {
                // fetch the next command
                PDFCmd pcmd = page.getCommand(currentCommand++);
                
                // A null entry below the command count stops iteration with a PDFParseException,
                // after currentCommand has already moved past it.
                if (pcmd == null)
                    throw new PDFParseException("Command not found!");

                // notify observers of dirty region
                long now = System.currentTimeMillis();
                // Notifies at most once per UPDATE_DURATION, and also when this was the last
                // command of a finished page; e.g. with then at 1200, a call at 1150 skips, while
                // one at 1201 notifies and sets then to 1401.
                if (now > then || rendererFinished()) {
                    // notify observers
                    notifyObservers(bi, unupdatedRegion);
                    // region now clean
                    unupdatedRegion = null;
                    // schedule the next update
                    then = now + UPDATE_DURATION;
                }
                // Returned after every fetched command, the last one included, so 6 only comes
                // from the following call.
                return 4;
            }
        } else {
            // page is null: we're done and should not be called again
            return 6;
        }
    }

    /**
     * After this any iterate returns 6 at once; push must not follow, since state and stack are
     * now null.
     */
    public void cleanup() {
        page = null;
        state = null;
        stack = null;
        globalDirtyRegion = null;
        lastShape = null;
    }

    private Rectangle2D addDirtyRegion(Rectangle2D dirty, Rectangle2D destShape) {
        if ((dirty != null)&& (destShape == null)) {
            return dirty;
        }
        return destShape;
    }

    class GraphicsState implements Cloneable {
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * True when the page is gone, or when it has finished loading and currentCommand equals its
     * command count, leaving nothing to fetch.
     */
    private boolean rendererFinished() {
        if (page == null ||
                (page.isFinished() && currentCommand == page.getCommandCount())) {
            // then notifications don't make sense
            return true;
        }
        return false;
    }

    private void notifyObservers(Bitmap bi,
                                 Rectangle2D destPos) {
    }
}
