/*
 * Plays a video inside a fragment once two inputs have both arrived, each asynchronously: a URL
 * from a subclass-supplied loader, and a drawing surface from a TextureView on API 14+ or a
 * SurfaceView below that. notifyOfReady records each input under mMediaLock and, when both are
 * present, builds a fresh MediaPlayer, attaches the surface and prepares it. The prepared
 * callbacks then seek to the saved position and start. Loader progress and failures reach the
 * views through handler messages, which show the spinner or the error layout with its retry
 * button. onPause releases the player and keeps its position, and onResume clears the URL and
 * re-runs the loader so playback restarts from there.
 */
package com.telvorio.candidate.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.views.IAspectRatio;
import com.telvorio.api.views.ScaledAspectRatioLayout;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.interfaces.ExceptionHandler;
import com.telvorio.candidate.utils.OnPreparedWithSizeListener;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;

public abstract class VideoViewerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<String>,
        OnPreparedWithSizeListener.OnPreparedCompleteListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnClickListener {
    /**
     * Shared with the static loader class below, so its log lines carry the same tag.
     */
    private static final String TAG = VideoViewerFragment.class.getSimpleName();
    /**
     * Message codes that VideoUrlAsyncTask sends to handler; only the what field matters, both
     * args are 0.
     */
    protected static final int MSG_PROGRESS_UPDATE = 0;
    protected static final int MSG_DOWNLOAD_ERROR = 1;
    // //////////////////////////////////////////////
    // Instance Data Members
    // //////////////////////////////////////////////

    MediaPlayer mMediaPlayer;

    /**
     * Shown while the URL is loading and the player is preparing; hidden when preparation
     * completes or when the error layout appears.
     */
    ProgressBar mProgressBar;

    View mRoot;
    /**
     * Guards mMediaPlayer, mUrl, mSurfaceCreated and mCurrentPosition, which are touched from
     * surface callbacks, loader results and media callbacks.
     */
    final Object mMediaLock = new Object();
    /**
     * Null means no URL has been delivered yet; onResume resets it so a stale URL cannot start
     * playback on its own.
     */
    String mUrl = null;

    // Whether the video surface is currently available.
    boolean mSurfaceCreated = false;

    // Needed so we can stop and start on lifecycle methods.
    int mCurrentPosition = 0;

    /**
     * Zero means unknown; only a non-zero value is applied to the layout in onCreateView, and only
     * then is the full-screen toggle made visible.
     */
    double mAspectRatio = 0d;

    ApiProvider apiProvider = new ApiProvider();

    //Observes the loader threads progress and errors.  Updates mProgressBar accordingly
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler binds to the looper of the thread that constructs the
            // fragment, so messages sent from the loader's worker thread touch the views on that
            // thread.
            switch (msg.what) {
                case MSG_PROGRESS_UPDATE:
                    // Only reveals the spinner; no progress amount travels with the message.
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;
                case MSG_DOWNLOAD_ERROR:
                    onDownloadError();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Picked by API level in onCreateView; the rest of the fragment talks to the surface only
     * through this interface.
     */
    MediaContainerWrapper mediaContainerWrapper;

    // //////////////////////////////////////////////
    // Constructor
    // //////////////////////////////////////////////
    public VideoViewerFragment() {
        // Keeps this instance across configuration changes, so the saved position, aspect ratio
        // and URL survive while the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    /**
     * MediaPlayer setup needs to happen after a surface has been created
     * This gets rid of all previous media and sets up the new one
     */
    protected void setupMediaPlayer() {
        // Releasing first guarantees at most one live player; the release also records the
        // playback position if the old player was playing.
        synchronized (mMediaLock) {
            releaseMediaPlayer();
            mMediaPlayer = new MediaPlayer();
        }
    }



    /**
     * Properly releases resources associated with the mediaplayer.
     */
    protected void releaseMediaPlayer() {
        synchronized (mMediaLock) {
            if (mMediaPlayer != null) {
                // Position is saved only while playing, so a player that was paused or still
                // preparing leaves the earlier saved position in place.
                if (mMediaPlayer.isPlaying()) {
                    mCurrentPosition = mMediaPlayer.getCurrentPosition();
                }
                // After release the field is nulled so later checks treat the player as gone
                // instead of touching a released instance.
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

    }

    // //////////////////////////////////////////////////////////
    // Lifecycle Methods
    // //////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        // Not attached here; the fragment manager adds the returned view to the container.
        mRoot = inflater.inflate(getLayoutId(), container, false);

        mProgressBar = (ProgressBar) mRoot.findViewById(R.id.progressSpinner);

        // TextureView needs API 14; older devices fall back to SurfaceView. Either one calls
        // notifyOfReady when its surface becomes usable.
        mediaContainerWrapper = Build.VERSION.SDK_INT >= 14 ? new TextureViewMediaContainer() : new SurfaceViewMediaContainer();
        mediaContainerWrapper.inflateLayout(inflater, (ViewGroup) mRoot.findViewById(R.id.AspectRatioLayout));
        // Must follow inflateLayout, because the listeners are registered on the view that step
        // creates.
        mediaContainerWrapper.initListeners();

        mRoot.findViewById(R.id.retry).setOnClickListener(this);

        if (mAspectRatio != 0) {
            IAspectRatio aspectRatioLayout = (IAspectRatio) mRoot.findViewById(R.id.AspectRatioLayout);
            aspectRatioLayout.setAspectRatio(mAspectRatio);
            ImageView toggleFullScreen = (ImageView) mRoot.findViewById(R.id.toggle_full_screen);
            toggleFullScreen.setVisibility(View.VISIBLE);
        }

        // Alpha 0 keeps this view invisible but still laid out, so it can serve as the size target
        // when toggling full screen.
        ViewHelper.setAlpha(mRoot.findViewById(R.id.full_screen_match_view), 0);

        View fullScreen = mRoot.findViewById(R.id.toggle_full_screen);
        if (fullScreen != null) {
            fullScreen.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleFullScreen();
                }
            });
        }

        return mRoot;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(TAG, "onConfigurationChanged");
        // mRoot is null before onCreateView, so a configuration change that early is ignored.
        if (mRoot != null) {
            View videoView = mRoot.findViewById(R.id.AspectRatioLayout);
            ((IAspectRatio) videoView).onConfigurationChanged();
        }
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause: " + mUrl);
        //Easy to be sure we clean up.
        releaseMediaPlayer();
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume: " + mUrl);
        super.onResume();
        synchronized (mMediaLock) {
            // With the URL cleared, a surface callback alone cannot start playback; the loader
            // below must deliver a URL again first.
            mUrl = null;
        }
        LoaderManager loaderManager = getLoaderManager();
        Loader<String> loader = loaderManager.getLoader(0);
        // A reset loader is restarted with a new instance; otherwise initLoader reuses the
        // existing loader and redelivers its last result through onLoadFinished, or creates one if
        // none exists.
        if (loader != null && loader.isReset()) {
            loaderManager.restartLoader(0, null, this);
        } else {
            loaderManager.initLoader(0, null, this);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        releaseMediaPlayer();
    }


    /**
     * Only leaves full screen when zoomed in, and does nothing otherwise. The caller gets no
     * result telling it whether the press was used.
     */
    public void onBackButtonPressed() {
        final ScaledAspectRatioLayout scaledLayout =
                (ScaledAspectRatioLayout) mRoot.findViewById(R.id.AspectRatioLayout);
        if (scaledLayout.isZoomedIn()) {
            toggleFullScreen();
        }
    }


    protected void retryDownload() {
        // Destroying before init forces onCreateLoader to build a new loader instead of reusing
        // the failed one and its result.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().initLoader(0, null, VideoViewerFragment.this);
        mProgressBar.setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.errorLayout).setVisibility(View.GONE);
    }

    /**
     * Acquires the media lock and starts the video.
     *
     * @throws java.io.IOException
     */
    protected void startVideo() throws IOException {
        // notifyOfReady already holds this lock when it calls here; Java monitors are reentrant,
        // so the nested acquire does not block.
        synchronized (mMediaLock) {
            startVideoUnsafe();
        }
    }

    protected void toggleFullScreen() {
        final ScaledAspectRatioLayout scaledLayout =
                (ScaledAspectRatioLayout) mRoot.findViewById(R.id.AspectRatioLayout);
        // The target view is looked up in the activity, not in this fragment's root, and the same
        // view is passed for both arguments.
        View scaleToView = getActivity().findViewById(R.id.full_screen_match_view);
        boolean isZoomedIn = scaledLayout.toggleFullScreen(scaleToView, scaleToView);

        final ImageView toggleFullScreen = (ImageView) mRoot.findViewById(R.id.toggle_full_screen);
        if (toggleFullScreen != null) {
            // The icon reflects the state returned by the toggle: the return icon while zoomed in,
            // the full-screen icon otherwise.
            toggleFullScreen.setImageResource(isZoomedIn ? com.telvorio.api.R.drawable.ic_action_return_from_full_screen : com.telvorio.api.R.drawable.ic_action_full_screen);
        }
    }

    /**
     * Lock should already be acquired before calling this method.
     *
     * @throws IOException
     */
    private void startVideoUnsafe() throws IOException {

        IAspectRatio aspectRatioLayout = (IAspectRatio) mRoot.findViewById(R.id.AspectRatioLayout);

        // Only logs; setupMediaPlayer releases any existing player anyway.
        if (mMediaPlayer != null)
            Log.e(TAG, "startVideo called while mMediaPlayer is not null.");

        Log.v(TAG, "startVideo");

        setupMediaPlayer();

        mProgressBar.setVisibility(View.VISIBLE);

        // This fragment is passed as the listener, so preparation ends in onPreparedToStart or
        // onPreparedToSeek with the aspect layout available to the helper.
        mMediaPlayer.setOnPreparedListener(new OnPreparedWithSizeListener(this, aspectRatioLayout));
        mMediaPlayer.setOnErrorListener(this);
        // The surface is attached before setDataSource and prepareAsync, so the video has a target
        // once frames are decoded.
        mediaContainerWrapper.setupSurface(mMediaPlayer);

        // notifyOfReady calls this only when mUrl is non-null. An IOException here propagates up
        // to notifyOfReady, which shows the error layout.
        mMediaPlayer.setDataSource(getActivity(), Uri.parse(mUrl));
        // Returns immediately; success arrives through the prepared listener and failure through
        // onError.
        mMediaPlayer.prepareAsync();

    }

    /**
     * Method to be notified of a video download error
     */
    protected void onDownloadError() {
        mProgressBar.setVisibility(View.GONE);
        mRoot.findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle bundle) {
        // The handler is attached to every new loader, so its network callbacks can update the
        // spinner and the error layout.
        VideoUrlAsyncTask task = getUrlLoader();
        task.setProgressHandler(this.handler);
        return task;
    }

    @Override
    public void onLoadFinished(Loader<String> bitmapLoader, String videoUrl) {
        // A RuntimeException stored by the loader is rethrown here, so it propagates out of this
        // callback instead of being shown as a download error.
        if (bitmapLoader instanceof ExceptionHandler) {
            RuntimeException exception = ((ExceptionHandler) bitmapLoader).getException();
            if (exception != null) {
                throw exception;
            }
        }

        Log.i(TAG, "onUrlDetermined: " + videoUrl);
        // A null URL shows the error layout, where retry can start a new load.
        if (videoUrl == null) {
            onDownloadError();
        } else {
            // false adds only the URL; the surface flag keeps whatever the surface callbacks have
            // set.
            notifyOfReady(false, videoUrl);
        }
    }

    @Override
    public void onLoaderReset(Loader<String> bitmapLoader) {
        Log.v(TAG, "Document loading reset...");
    }

    @Override
    public void onPreparedToStart(MediaPlayer mediaPlayer) {
        mProgressBar.setVisibility(View.GONE);
        synchronized (mMediaLock) {
            if (mediaPlayer != null) {
                // On API 19+ a start position of 0 becomes 1 ms. For example, a fresh start with
                // mCurrentPosition 0 ends up calling seekTo(1) and then start.
                if (Build.VERSION.SDK_INT >= 19 && mCurrentPosition == 0) {
                    //start quirk
                    mCurrentPosition = 1;
                }
                mediaPlayer.seekTo(mCurrentPosition);
                mediaPlayer.start();
                // The completion listener is set only after playback has started.
                mediaPlayer.setOnCompletionListener(this);
            }
        }
    }

    @Override
    public void onPreparedToSeek(MediaPlayer mediaPlayer) {
        synchronized (mMediaLock) {
            if (mediaPlayer != null) {
                int curPos = mediaPlayer.getCurrentPosition();
                // Seeks only when the player is more than 1000 ms away from the saved position.
                // With 5000 saved, a current position of 4500 (500 off) is left alone, while 3000
                // (2000 off) triggers seekTo(5000).
                if (Math.abs(mCurrentPosition - curPos) > 1000) {
                    mediaPlayer.seekTo(mCurrentPosition);
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "MediaPlayer: onCompletion");
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.v(TAG, "MediaPlayer Error: what=" + what + "  extra:=" + extra);
        onDownloadError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the retry button is routed here; any other id falls through with no action.
        switch (id) {
            case R.id.retry:
                retryDownload();
                break;
        }
    }

    private void notifyOfReady(boolean isSurfaceCreated, String url) {
        Log.v(TAG, "notifyOfReady: " + isSurfaceCreated);
        boolean hasError = false;
        synchronized (mMediaLock) {
            // Surface callbacks pass a null URL, which keeps the URL already stored instead of
            // clearing it.
            mUrl = url == null ? mUrl : url;
            // OR-ing means a false argument never clears the flag; only notifyOfUnavailable does.
            mSurfaceCreated |= isSurfaceCreated;

            // Starting the video requires a Surface and a Url, both of which are retrieved asynchronously.
            // Therefore, we will proceed do deferred startup when we have both.
            if (mSurfaceCreated && mUrl != null) {
                try {
                    // Runs while this method holds the lock; an IOException from setDataSource is
                    // only flagged here and handled after the lock is released.
                    startVideo();
                } catch (IOException e) {
                    hasError = true;
                }
            }
        }
        // The error views are updated outside the synchronized block.
        if (hasError) {
            onDownloadError();
        }
    }

    private void notifyOfUnavailable() {
        synchronized (mMediaLock) {
            // Only marks the surface as gone so a new one must arrive before the next start; the
            // current player is not stopped here.
            mSurfaceCreated = false;
        }
    }

    /**
     * Portrait gives full width with a fixed maximum height, and landscape gives a fixed maximum
     * width with full height. The SurfaceView container uses the _old dimensions. The view's
     * existing params are changed in place and must be RelativeLayout params.
     */
    protected void fixVideoParamsHeight(View videoView, boolean isPortrait) {
        float maxWidth;
        boolean isOld = mediaContainerWrapper instanceof SurfaceViewMediaContainer;
        if (isOld) {
            maxWidth = getResources()
                    .getDimensionPixelSize(com.telvorio.api.R.dimen.video_scenario_max_video_width_old);
        } else {
            maxWidth = getResources()
                    .getDimensionPixelSize(com.telvorio.api.R.dimen.video_scenario_max_video_width);
        }
        float maxHeight;
        if (isOld) {
            maxHeight = getResources()
                    .getDimensionPixelSize(com.telvorio.api.R.dimen.video_scenario_max_video_height_old);
        } else {
            maxHeight = getResources()
                    .getDimensionPixelSize(com.telvorio.api.R.dimen.video_scenario_max_video_height);
        }

        RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView
                .getLayoutParams();
        videoParams.width = isPortrait ? RelativeLayout.LayoutParams.MATCH_PARENT : (int) maxWidth;
        videoParams.height =
                isPortrait ? (int) maxHeight : RelativeLayout.LayoutParams.MATCH_PARENT;
    }

    // //////////////////////////////////////////////////////////
    // Sub-class contractual methods
    // //////////////////////////////////////////////////////////
    protected abstract int getLayoutId();

    /**
     * Called from onCreateView's loader setup through onCreateLoader, which attaches the progress
     * handler; each call should return a new loader.
     */
    protected abstract VideoUrlAsyncTask getUrlLoader();

    // //////////////////////////////////////////////////////////
    // Inner and Anonymous Classes
    // //////////////////////////////////////////////////////////
    protected static abstract class VideoUrlAsyncTask extends AsyncTaskLoader<String> implements ExceptionHandler, TelvoRioApi.Callback {
        String result;
        /**
         * Set through ExceptionHandler and read in onLoadFinished, which rethrows it.
         */
        private RuntimeException exception;
        private Handler handler;

        // CONSTRUCTOR
        public VideoUrlAsyncTask(Context context) {
            super(context);
        }

        public void setProgressHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void setException(RuntimeException exception) {
            this.exception = exception;
        }

        @Override
        public RuntimeException getException() {
            return this.exception;
        }

        @Override
        protected void onStartLoading() {
            // Forces a load on every start, without checking for an earlier result.
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            if (result != null) {
                result = null;
            }
        }

        @Override
        public void onWaitingForNetwork() {
            Log.v(TAG, "onWaitingForNetwork...");
        }

        @Override
        public void onRetry(long backoffAmt) {

        }

        // Tells the handler to show progress when a download attempt begins
        @Override
        public void onBegin(int attemptNumber, int maxAttempts) {
            Log.v(TAG, "onBegin...");
            // The handler is null until setProgressHandler is called; until then these
            // notifications are dropped.
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_PROGRESS_UPDATE, 0, 0));
            }
        }

        @Override
        public void onError(int errorCode, String message, String reason) {
            Log.e(TAG, "Video error on download: " + errorCode + "  --  " + message);
            if (handler != null) {
                // Routed to onDownloadError on the handler's thread, which hides the spinner and
                // shows the retry layout.
                handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_ERROR, 0, 0));
            }
        }

        @Override
        public void onLogout() {
            Log.e(TAG, "onLogout");
        }

    }

    /**
     * Abstracts the two surface types. Call order is inflateLayout, then initListeners, then
     * setupSurface once per video start, after the surface has been reported available.
     */
    interface MediaContainerWrapper {
        void inflateLayout(LayoutInflater inflater, ViewGroup parent);

        void initListeners();

        void setupSurface(MediaPlayer mediaPlayer);

        View getView();

    }

    /**
     * Pre-API-14 container: a SurfaceView whose holder callbacks report surface availability to
     * the fragment.
     */
    class SurfaceViewMediaContainer implements MediaContainerWrapper, SurfaceHolder.Callback {
        SurfaceView surfaceView;

        @Override
        public void inflateLayout(LayoutInflater inflater, ViewGroup parent) {
            // inflate a surface for the view and add it to the hierarchy of the aspect ratio container
            // this view will be used for the media player
            surfaceView = (SurfaceView) inflater.inflate(R.layout.video_scenario_surface, parent, true).findViewById(R.id.video_scenario_surface);

            boolean isPortrait = getResources()
                    .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // findViewById matches the view itself, so this resizes the parent AspectRatioLayout
            // for the current orientation.
            fixVideoParamsHeight(parent.findViewById(R.id.AspectRatioLayout), isPortrait);
        }

        @Override
        public void initListeners() {
            surfaceView.getHolder().addCallback(this);
            // Ignored on newer platforms; older releases needed the push-buffers type for media to
            // draw on the surface.
            surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void setupSurface(MediaPlayer mediaPlayer) {
            mediaPlayer.setDisplay(surfaceView.getHolder());
        }

        @Override
        public View getView() {
            return surfaceView;
        }

        // //////////////////////////////////////////////////////////
        // Implementation of SurfaceHolder.Callback
        // //////////////////////////////////////////////////////////
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Reports the surface only; the null URL keeps any URL already stored.
            VideoViewerFragment.this.notifyOfReady(true, null);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Marks the surface gone so playback cannot be started on a destroyed holder.
            VideoViewerFragment.this.notifyOfUnavailable();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    class TextureViewMediaContainer implements MediaContainerWrapper, TextureView.SurfaceTextureListener {
        TextureView textureView;
        Surface videoSurface;

        @Override
        public void inflateLayout(LayoutInflater inflater, ViewGroup parent) {
            // TextureView only renders in a hardware-accelerated window, so the flag is set before
            // the view is inflated.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            View view = inflater.inflate(R.layout.video_scenario_texture, parent, true);
            // The same inflated view provides the full-screen button that the scaled layout uses.
            textureView = (TextureView) view.findViewById(R.id.video_scenario_texture);
            ((ScaledAspectRatioLayout) parent).setFullScreenButton(view.findViewById(R.id.toggle_full_screen));
        }

        @Override
        public void initListeners() {
            textureView.setSurfaceTextureListener(this);
        }

        @Override
        public void setupSurface(MediaPlayer mediaPlayer) {
            if (videoSurface != null) {
                // Each start wraps the texture in a new Surface, so the previous wrapper is
                // released first.
                videoSurface.release();
            }
            // getSurfaceTexture is only non-null once the texture is available, which
            // notifyOfReady makes sure of before any start.
            videoSurface = new Surface(textureView.getSurfaceTexture());
            mediaPlayer.setSurface(videoSurface);
        }

        @Override
        public View getView() {
            return textureView;
        }

        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
            // Same path as the SurfaceView version: the surface flag is set, and playback begins
            // if a URL is already stored.
            VideoViewerFragment.this.notifyOfReady(true, null);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            VideoViewerFragment.this.notifyOfUnavailable();
            // Returning true lets the TextureView release the SurfaceTexture itself once this
            // callback returns.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }
}
