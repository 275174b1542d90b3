/*
 * Lays out one main video view and four sub-view slots on the GL surface, using VideoRendererGui's
 * percentage coordinates (0 to 100), and tracks which slots are in use. init must run first: it
 * stores candidate mode, orientation and screen size, marks the self-view slot used and creates
 * every renderer. acquireNextSubView and releaseSubView change slot usage and then reposition
 * every sub-view, so the used slots are packed and centred in a strip beside or below the main
 * view. ConnectionTestRendererProvider replaces all of this with a single full-screen main
 * renderer.
 */
package com.telvorio.api.webrtc;

import android.graphics.Rect;

import com.telvorio.api.logging.Log;

import java.util.Arrays;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class RendererProvider {
    public static final String TAG = "RendererProvider";

    public static final int TOTAL_SUBVIEWS = 4;

    boolean isPortrait = false;
    boolean isCandidate = false;
    protected VideoRenderer.Callbacks mainRenderer;
    protected VideoRenderer.Callbacks[] subRenderer;
    private boolean[] isUsed;
    int screenWidth;
    int screenHeight;
    boolean isMainViewEnabled = true;

    public void init(boolean isCandidate, boolean isPortrait, int width, int height) {
        this.isCandidate = isCandidate;
        this.isPortrait = isPortrait;
        screenWidth = width;
        screenHeight = height;
        // Create video renderers.
        subRenderer = new VideoRenderer.Callbacks[TOTAL_SUBVIEWS];
        isUsed = new boolean[TOTAL_SUBVIEWS];
        // The self-view slot is marked used before the views are created, so the first layout
        // already counts it.
        isUsed[getSelfViewIdx()] = true;
        for(int i=0; i<TOTAL_SUBVIEWS; i++) {
            initSubView(isPortrait, i);
        }
        initMainView(isPortrait);
    }

    public int getCurrentUsedCount() {
        int currentUsedCount = 0;
        for(boolean used : isUsed) {
            if (used) {
                currentUsedCount += 1;
            }
        }
        return currentUsedCount;
    }

    /**
     * Subtracts the unused slots below realIdx to get the position among packed slots. Example:
     * used flags {false, true, false, true} and realIdx 3 give 3 - 2 = 1.
     */
    public int getActiveIndex(int realIdx) {
        int activeIdx = realIdx;
        for(int i=0; i<realIdx; i++) {
            if (!isUsed[i]) {
                activeIdx -= 1;
            }
        }
        return activeIdx;
    }

    public void refreshDisplaySize(boolean isPortrait, int screenWidth, int screenHeight) {
        this.isPortrait = isPortrait;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        refreshSubViewLocations();
    }

    public void refreshSubViewLocations() {
        boolean doMirror = false;
        Rect mainRect = getMainViewRect(isPortrait);
        VideoRendererGui.update(mainRenderer,
                mainRect.left, mainRect.top, mainRect.width(), mainRect.height(),
                RendererCommon.ScalingType.SCALE_ASPECT_FILL, doMirror);

        // Every non-null slot is repositioned with the current used count, so taking or freeing
        // one slot shifts the others.
        for(int i=0; i<4; i++) {
            if (subRenderer[i] != null) {
                Rect subViewRect = getSubViewRect(isPortrait, i, getCurrentUsedCount());
                if (Log.isV) { Log.v(TAG, "getSubViewRect: " + subViewRect.toString()); }
                VideoRendererGui.update(subRenderer[i],
                        subViewRect.left, subViewRect.top, subViewRect.width(), subViewRect.height(),
                        RendererCommon.ScalingType.SCALE_ASPECT_FILL, doMirror);
            }
        }
    }

    public boolean isMainViewEnabled() {
        return isMainViewEnabled;
    }

    public void setMainViewEnabled(boolean isMainViewEnabled) {
        this.isMainViewEnabled = isMainViewEnabled;
    }

    protected void initSubView(boolean isPortrait, int realIdx) {
        Rect subViewRect = getSubViewRect(isPortrait, realIdx, getCurrentUsedCount());
        boolean doMirror = false;
        subRenderer[realIdx] = VideoRendererGui.create(
                subViewRect.left, subViewRect.top,
                subViewRect.width(), subViewRect.height(),
                RendererCommon.ScalingType.SCALE_ASPECT_FILL, doMirror);
    }

    /**
     * Each slot is 25 percent long along the strip and its depth is 25 scaled by the screen
     * aspect. Example in portrait at 1080x1920: depth is (int)(0.5625*25) = 14, so top is 86; with
     * 2 used slots and active index 1, leftOver is 50 and left is 25 + 25 = 50, giving Rect(50,
     * 86, 75, 100). Landscape swaps the axes, putting the strip down the right edge.
     */
    public Rect getSubViewRect(boolean isPortrait, int realIdx, int currentActiveSlots) {
        int myIdx = getActiveIndex(realIdx);
        // An index outside the used count is laid out as if all four slots were in use.
        int slots = (myIdx >= 0 && myIdx < currentActiveSlots ? currentActiveSlots : TOTAL_SUBVIEWS);
        int videoMultiplier = 25;
        int subViewRealHeight = (int)(getScreenAspect(!isPortrait) * videoMultiplier);
        int subViewHeight = videoMultiplier;
        int totalHeight = subViewHeight * slots;
        int leftOver = 100 - totalHeight;
        int left = leftOver/2 + myIdx * subViewHeight;
        int top = 100 - subViewRealHeight;
        if (isPortrait) {
            return new Rect(left, top, left + subViewHeight, top + subViewRealHeight);
        } else {
            return new Rect(top, left, top + subViewRealHeight, left + subViewHeight);
        }
    }

    protected void initMainView(boolean isPortrait) {
        Rect mainViewRect = getMainViewRect(isPortrait);
        boolean doMirror = false;
        mainRenderer = VideoRendererGui.create(
                mainViewRect.left, mainViewRect.top,
                mainViewRect.width(), mainViewRect.height(),
                RendererCommon.ScalingType.SCALE_ASPECT_FILL, doMirror);
    }

    public int getMainViewPercent(boolean isPortrait) {
        int videoMultiplier = 25;
        // The main view takes whatever the strip leaves; in the portrait example above that is 100
        // - 14 = 86 percent.
        int subViewRealHeight = (int)(getScreenAspect(!isPortrait) * videoMultiplier);
        int mainViewHeight = 100 - subViewRealHeight;
        return mainViewHeight;
    }

    public Rect getMainViewRect(boolean isPortrait) {
        if (isPortrait) {
            return new Rect(0,0,100, getMainViewPercent(true));
        } else {
            return new Rect(0,0, getMainViewPercent(false), 100);
        }
    }

    /**
     * Both callers pass !isPortrait, so the ratio is short side over long side in either
     * orientation while the display size matches that orientation.
     */
    private float getScreenAspect(boolean invertAspect) {
        return invertAspect ?
                ((float)screenHeight) / ((float)screenWidth)
                : ((float)screenWidth) / ((float)screenHeight);
    }

    public static final class ConnectionTestRendererProvider extends RendererProvider {
        @Override
        protected void initSubView(boolean isPortrait, int realIdx) {
            // No subviews needed for the test render.
        }

        @Override
        protected void initMainView(boolean isPortrait) {
            // The test renderer fills the whole view.
            boolean doMirror = false;
            mainRenderer = VideoRendererGui.create(
                    0, 0,
                    100, 100,
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL, doMirror);
        }

        @Override
        public void refreshSubViewLocations() {
            // Intentionally does nothing; the test only uses the main renderer.
        }
    }


    /**
     * A candidate stream always takes slot 0 without checking it; any other stream takes the first
     * unused slot from 1 upward. If slots 1 to 3 are all used, i ends at 4 and null is returned.
     */
    public VideoRenderer.Callbacks acquireNextSubView(boolean isCandidateStream) {
        int i = 0;
        if (isCandidateStream) {
            i = 0;
        } else {
            for (i = 1; i < TOTAL_SUBVIEWS && isUsed[i]; i++) {
            }
        }

        if (i < 0 || i >= TOTAL_SUBVIEWS) {
            if (Log.isE) { Log.e(TAG, "Cannot acquire next view.  None remain."); }
            return null;
        }
        isUsed[i] = true;
        // Layout is redone because the used count changed.
        refreshSubViewLocations();
        return subRenderer[i];
    }

    /**
     * The self-view slot stays used. A freed slot forgets its last frame, so it draws nothing where
     * the layout now places it. The layout is redone in either case.
     */
    public void releaseSubView(int realIdx) {
        if (realIdx != getSelfViewIdx()) {
            isUsed[realIdx] = false;
            setSeenFrameFalse(subRenderer[realIdx]);
        }
        refreshSubViewLocations();
    }

    public VideoRenderer.Callbacks getSubView(int idx) {
        return subRenderer[idx];
    }

    public int getSelfViewIdx() {
        // Candidate mode puts the self view in slot 0 and otherwise in the last slot;
        // getWaitingForIdx picks the opposite end.
        return isCandidate ? 0 : TOTAL_SUBVIEWS - 1;
    }

    public int getWaitingForIdx() {
        return isCandidate ? TOTAL_SUBVIEWS - 1 : 0;
    }

    public VideoRenderer.Callbacks getActiveView(int activeRendererId) {
        // When the main view is disabled the active stream is drawn in its own sub-view slot
        // instead.
        return isMainViewEnabled ? mainRenderer : subRenderer[activeRendererId];
    }

    public int getIdFor(VideoRenderer.Callbacks renderer) {
        // Returns -1 for null or for a renderer that is not one of the sub-views.
        return renderer == null ? -1 : Arrays.asList(subRenderer).indexOf(renderer);
    }

    public void setSeenFrameFalse(VideoRenderer.Callbacks activeView) {
        VideoRendererGui.reset(activeView);
    }


}
