/*
 * Owns at most one DemoPlayer at a time and decides which VideoViewWrapper shows it. It can also
 * move a playing video's SurfaceTexture to another view, so playback survives view changes and
 * screen rotation. Playback starts in onPlayClicked, which calls preparePlayer. That method builds
 * a renderer from the URL's extension and attaches the player to the view's texture; releasePlayer
 * tears it down. On abandonment, StealSurfaceListener keeps the old view's texture alive when it
 * is destroyed. It either hands the texture to the current view or stores it until
 * takeAbandonedTexture gives it to a new holder. The fields videoView, abandonedView,
 * awaitingAbandonment and abandonedTexture are shared by these paths and the player callbacks.
 */
package com.telvorio.api.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.exoplayer.util.Util;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.utils.OnPreparedWithSizeListener;
import com.telvorio.api.utils.Utils;

/**
 * Built through the inherited protected no-argument constructor, so the inherited
 * onPreparedListener stays null.
 */
@TargetApi(14)
public class VideoManager extends OnPreparedWithSizeListener implements DemoPlayer.Listener {
    public static final String TAG = "VideoManager";

    /*package*/ EventLogger eventLogger;
    /*package*/ FullScreenVideoListener fullScreenVideoListener;

    /*package*/ int lastKnownState;

    /**
     * With no active view, any uid counts as the owner. Otherwise uid must be non-null, since
     * equals is called on it.
     */
    public boolean isVideoOwner(String uid) {
        return videoView == null || uid.equals(videoView.getParentUID());
    }

    /**
     * Reports STATE_IDLE after release, so isPlaying and abandonActiveTexture work without a
     * player.
     */
    public int getState() {
        return videoPlayer == null ? ExoPlayer.STATE_IDLE : videoPlayer.getState();
    }

    /**
     * Besides releasing the player, this tells the active view it lost control and clears
     * videoView.
     */
    public void stopAndRelease() {
        releasePlayer(true);
    }

    public void pause() {
        if(videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    public void play() {
        if(videoPlayer != null) {
            videoPlayer.resume();
        }
    }

    /**
     * Requires a live player, that is, after onPlayClicked and before any release.
     */
    public PlayerControl getPlayerControl() {
        return videoPlayer.getPlayerControl();
    }

    ////// Normal Video Player Functionality

    /*package*/ DemoPlayer videoPlayer;

    /**
     * Only width and height reach the active wrapper; the rotation and pixel ratio are dropped.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if(Log.isD) Log.d(TAG, "onVideoSizeChanged: " + width + ", " + height );
        if(videoView != null) {
            videoView.onVideoSizeChanged(width, height);
        }
    }

    /*package*/ VideoViewWrapper videoView;
    /*package*/ boolean isScreenRotating = false;

    public void onResume() {

    }

    /**
     * While a video is abandoned for hand-off it keeps playing; only a normally owned video is
     * paused.
     */
    public void onPause() {
        if(!isAbandoned() && videoPlayer != null)
            videoPlayer.pause();
    }

    /**
     * During a rotation the active view's texture is abandoned, not released, so a recreated view
     * can take it over.
     */
    public void onDestroy() {
        if(isScreenRotating && getActiveViewGroup() != null)
            abandonActiveTexture(false, getActiveViewGroup().isPopupWrapper());
    }

    public void setIsScreenRotating(boolean screenRotating) {
        isScreenRotating = screenRotating;
    }

    /**
     * Attaches the current player to a texture once it becomes available. On destroy it releases
     * the player only if the player still draws to this listener's Surface. A player already moved
     * to another surface is left running.
     */
    public class DefaultListener implements TextureView.SurfaceTextureListener {
        Surface surface;

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if(Log.isD) Log.d(TAG, "DefaultListener.onSurfaceTextureAvailable: "+ surface);
            DemoPlayer player = videoPlayer;
            if(player != null) {
                // The Surface is kept so onSurfaceTextureDestroyed can compare it with the
                // player's current surface.
                this.surface = new Surface(surface);
                player.setSurface(this.surface);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface){
            if(Log.isD) Log.d(TAG, "DefaultListener.onSurfaceTextureDestroyed: "+ surface);
            DemoPlayer player = videoPlayer;
            if(player != null && player.getSurface() == this.surface) {
                releasePlayer(true);
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
    }

    public boolean isSafeToReleaseOnDestroy() {
        return !isAbandoned();
    }

    /**
     * Passing false releases the old player but keeps the active wrapper, which stays bound to
     * this new playback.
     */
    private void preparePlayer(TextureView videoView, String url) {
        releasePlayer(false);

        Context c = videoView.getContext();

        String userAgent = RestClient.getUserAgent(c);

        int type;

        String removeParams;
        if(url.lastIndexOf('?') != -1) {
            removeParams = url.substring(0, url.lastIndexOf('?'));
        } else {
            removeParams = url;
        }
        // Strips the query string and keeps the text from one character before the last dot. For
        // example, a URL ending "/clip.m3u8?sig=1" gives "p.m3u8", whose ending
        // Util.inferContentType maps to a stream type.
        String endsWith = removeParams.substring(removeParams.lastIndexOf('.') - 1);
        type = Util.inferContentType(endsWith);

        this.videoPlayer = new DemoPlayer(getRendererBuilder(c, userAgent, url, type));

        // The manager listens first, for state, errors and size. The event logger is attached
        // after it for diagnostics.
        videoPlayer.addListener(this);

        eventLogger = new EventLogger();
        eventLogger.startSession();
        videoPlayer.addListener(eventLogger);
        videoPlayer.setInfoListener(eventLogger);
        videoPlayer.setInternalErrorListener(eventLogger);

        videoPlayer.prepare();
        // Playback starts by itself as soon as the player is ready.
        videoPlayer.setPlayWhenReady(true);

        // A position saved by onError's "403" path is applied once to the new player, then reset
        // to -1.
        if(restoreVideoToPoint != -1) {
            videoPlayer.seekTo(restoreVideoToPoint);
            restoreVideoToPoint = -1;
        }

        // The listener only fires for later textures, so an existing texture is attached directly.
        // That Surface is stored in DefaultListener, so its destroy callback matches it.
        DefaultListener listener = new DefaultListener();
        videoView.setSurfaceTextureListener(listener);

        if(videoView.getSurfaceTexture() != null) {
            listener.surface = new Surface(videoView.getSurfaceTexture());
            videoPlayer.setSurface(listener.surface);
        }
    }

    /**
     * clearView false replaces only the player. true also detaches the wrapper with
     * onControlTaken(null) and clears videoView.
     */
    private void releasePlayer(boolean clearView) {
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
            // preparePlayer always creates eventLogger together with the player, so it is set
            // whenever videoPlayer was.
            eventLogger.endSession();
            eventLogger = null;
        }
        if(clearView) {
            if (Log.isD) Log.d(TAG, "clearActiveViewGroup");
            if(videoView != null) {
                videoView.onControlTaken(null);
            }
            videoView = null;
        }
    }

    /**
     * Maps the inferred content type to the matching ExoPlayer renderer builder. Types outside
     * these four throw.
     */
    private DemoPlayer.RendererBuilder getRendererBuilder(Context c, String userAgent, String contentUri, int type) {
        switch (type) {
            case Util.TYPE_SS:
                return new SmoothStreamingRendererBuilder(c, userAgent, contentUri, null);
            case Util.TYPE_DASH:
                return new DashRendererBuilder(c, userAgent, contentUri, null);
            case Util.TYPE_HLS:
                return new HlsRendererBuilder(c, userAgent, contentUri);
            case Util.TYPE_OTHER:
                return new ExtractorRendererBuilder(c, userAgent, Uri.parse(contentUri));
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /*package*/ boolean sendAbandonToPopup;

    public boolean isAbandonedAPopout() {
        return sendAbandonToPopup;
    }

    public boolean isPlaying() {
        return getState() == ExoPlayer.STATE_READY;
    }

    public boolean isAbandoned() {
        return abandonedView != null;
    }

    /**
     * False for a null uid or when nothing is abandoned.
     */
    public boolean isAbandoned(String abandonUID) {
        return abandonedView != null && abandonUID != null && abandonUID.equals(abandonedView.getUID());
    }

    /**
     * Ready when no texture hand-off is pending, or when the pending one has already stored
     * abandonedTexture.
     */
    public boolean isAbandonedAndReady(String abandonUID) {
        return (awaitingAbandonment == null || abandonedTexture != null) && isAbandoned(abandonUID);
    }

    // Provides the information about any current video with a Wrapper
    public VideoViewWrapper getActiveViewGroup() {
        return videoView;
    }

    public VideoViewWrapper.PlaybackDetails getAbandonedPlaybackDetails() {
        return abandonedPlaybackDetails;
    }

    public void setFullScreenVideoListener(FullScreenVideoListener listener) {
        fullScreenVideoListener = listener;
    }

    /**
     * A null group stops everything. A different group either takes over the playing texture or
     * gets a fresh start after the old player is released. A transfer needs setSurfaceTexture
     * support, the caller's request and a player in STATE_READY. In every non-null case the old
     * view gets onControlTaken(group) and group becomes active.
     */
    public void setActiveViewGroup(VideoViewWrapper group, boolean shouldAttemptVideoTransfer) {
        if(Log.isD) Log.d(TAG, "setActiveViewGroup");

        if(group == null) {
            stopAndRelease();
            return;
        }

        VideoViewWrapper oldVideoView = videoView;

        if(videoView != null && group != null && videoView != group) {
            if(Log.isD) Log.d(TAG, "setActiveViewGroup (isNew)");

            if(shouldAttemptVideoTransfer) {
                oldVideoView.sendInformationTo(group);
            }

            boolean canAbandon = Utils.isSetSurfaceTextureEnabled();
            if(canAbandon && shouldAttemptVideoTransfer && isPlaying()) {
                videoView = group;
                // Because videoView is already the new group, StealSurfaceListener will pass the
                // old texture straight to it when the old view destroys it.
                awaitingAbandonment = oldVideoView.getTextureView();
                awaitingAbandonment.setSurfaceTextureListener(new StealSurfaceListener());
                // Read from group after oldVideoView.sendInformationTo(group) has run.
                abandonedPlaybackDetails = group.getPlaybackDetails();
                oldVideoView.abandonVideo();
            }
            else {
                releasePlayer(true);
                videoView = group;
            }
        }
        if(oldVideoView != null) {
            oldVideoView.onControlTaken(group);
        }
        videoView = group;
    }

    /*package*/ VideoViewWrapper.PlaybackDetails abandonedPlaybackDetails;
    /*package*/ TextureView awaitingAbandonment;
    /*package*/ SurfaceTexture abandonedTexture;
    /*package*/ VideoViewWrapper abandonedView;
    /*package*/ boolean abandonedDuringRotate = false;

    /**
     * Valid only while isAbandoned() is true.
     */
    public String getAbandonedUID() {
        return abandonedView.getUID();
    }

    /**
     * Hands over only when abandonUID matches the abandoned view and its texture is ready.
     */
    public synchronized void takeIfAbandoned(VideoViewWrapper newTextureHolder, String abandonUID) {
        if(isAbandonedAndReady(abandonUID))
            takeAbandonedTexture(newTextureHolder);
    }

    /**
     * Abandonment state is cleared before the hand-off, so isAbandoned() is false afterwards.
     * Requires an abandoned view. It also requires a live player when the abandonment happened
     * during rotation.
     */
    public synchronized SurfaceTexture takeAbandonedTexture(VideoViewWrapper newTextureHolder) {
        SurfaceTexture transferTexture = abandonedTexture;
        VideoViewWrapper localGroup = abandonedView;

        if(abandonedDuringRotate) videoPlayer.resume();     //resume if abandoned by a rotation

        abandonedView = null;
        abandonedTexture = null;
        abandonedDuringRotate = false;    //always clear flag

        localGroup.sendInformationTo(newTextureHolder);
        newTextureHolder.adoptVideo(transferTexture);

        videoView = newTextureHolder;

        return transferTexture;
    }

    /**
     * Moves the active view into abandonedView and leaves no active view. The texture is captured
     * only while the player is preparing, buffering or ready. Otherwise nothing waits on a
     * texture, and isAbandonedAndReady becomes true with no texture stored.
     */
    public synchronized void abandonActiveTexture(boolean rotateCarefully, boolean abandonInPopup) {
        if(Log.isI) Log.i(TAG, "abandonActiveTexture");

        if(!Utils.isSetSurfaceTextureEnabled()) {       //KLUDGE: ICS doesn't allow this at all.
            if(Log.isV) Log.v(TAG, "Abandon cancelled for ICS.");
            return;
        }

        if(videoView == null)
            return;

        int state = getState();

        abandonedView = videoView;
        videoView = null;

        // Evaluates as (rotateCarefully && !isScreenRotating) || abandonInPopup. For example,
        // rotateCarefully true, rotating true and popup false gives false.
        sendAbandonToPopup = rotateCarefully && !isScreenRotating || abandonInPopup;

        if(state == ExoPlayer.STATE_BUFFERING || state == ExoPlayer.STATE_PREPARING || state == ExoPlayer.STATE_READY) {
            awaitingAbandonment = abandonedView.getTextureView();
            awaitingAbandonment.setSurfaceTextureListener(new StealSurfaceListener());

            abandonedView.abandonVideo();

            // Remembered so takeAbandonedTexture resumes playback after a rotation hand-off.
            abandonedDuringRotate = isScreenRotating;
        }
        abandonedView.onControlTaken(null);     //immediately release any woes
    }

    /**
     * Acts only if nothing is already abandoned and the caller owns the video, or no view is
     * active. It abandons during rotation and keeps the popup flag; otherwise it releases the
     * player.
     */
    public synchronized void cleanupOrAbandonForRotating(String currentWrapperUID) {

        if(!isAbandoned() && isVideoOwner(currentWrapperUID)) {
            if(isScreenRotating) {
                boolean isPopup = getActiveViewGroup() != null ? getActiveViewGroup().isPopupWrapper() : false;
                abandonActiveTexture(false, isPopup);
            }
            else {
                releasePlayer(true);
            }
        }
    }

    /**
     * Watches a view that is giving up its texture. Only onSurfaceTextureDestroyed does real work.
     */
    public class StealSurfaceListener implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if(Log.isD) Log.d(TAG, "StealSurfaceListener.onSurfaceTextureAvailable");
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if(Log.isD) Log.d(TAG, "StealSurfaceListener.onSurfaceTextureDestroyed");

            // Keep the texture alive so it can be handed to the next view
            if (awaitingAbandonment != null) {
                if(videoView != null) {
                    videoView.adoptVideo(surface);
                }
                else {
                    abandonedTexture = surface;
                }
                // Removing the listener and clearing awaitingAbandonment limits this to one
                // hand-off. Returning false stops the TextureView from releasing the texture, so
                // ownership passes to the adopter.
                awaitingAbandonment.setSurfaceTextureListener(null);
                awaitingAbandonment = null;
                return false;
            }

            // With no hand-off pending, the texture is released normally.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }

    // Requests a media overlay, has to have access to the base activity
    public static interface FullScreenVideoListener {
        /**
         * goFullScreen calls this after making videoViewWrapper the active view.
         */
        public void onShowFullScreenVideo(FragmentActivity parentActivity, VideoViewWrapper videoViewWrapper);
    }

    /**
     * For a message containing "403", the playback position is saved and the view's play path is
     * triggered again. The next preparePlayer seeks back to that position. Any other error is
     * shown with code 0 and everything is released.
     */
    @Override
    public void onError(Exception e) {
        if(e.getMessage() != null && e.getMessage().contains("403")) {
            restoreVideoToPoint = videoPlayer.getCurrentPosition();
            if(videoView != null) {
                videoView.onPlayClicked();
            }
        } else {

            if(videoView != null) {
                videoView.onShowError(e.getMessage(), 0);
            }
            releasePlayer(true);
        }
    }

    /*package*/ long restoreVideoToPoint = -1;

    /**
     * A null URL returns false and leaves the current player untouched.
     */
    public boolean onPlayClicked(TextureView textureView, String url) {
        if(url == null) {

            return false;
        }
        preparePlayer(textureView, url);
        return true;
    }

    /**
     * Requires a live player.
     */
    public void onPauseClicked(View p) {
        videoPlayer.pause();
    }

    /**
     * No transfer is attempted, so a different active view's player is released first. A listener
     * must be set beforehand.
     */
    public void goFullScreen(FragmentActivity parentActivity, VideoViewWrapper videoViewWrapper) {
        setActiveViewGroup(videoViewWrapper, false);
        fullScreenVideoListener.onShowFullScreenVideo(parentActivity, videoViewWrapper);
    }

    /**
     * The flag tells the view whether the state differs from the last one forwarded.
     * lastKnownState only updates while a view is active, and starts at 0.
     */
    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        if(videoView != null) {
            videoView.onStateChanged(playbackState, (playbackState != lastKnownState));
            lastKnownState = playbackState;
        }
    }

}
