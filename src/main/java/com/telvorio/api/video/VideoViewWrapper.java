/*
 * Binds one video slot's views (texture, thumbnail, loading spinner, error overlay, play and
 * full-screen buttons, optional autoplay overlay) to a shared VideoManager and switches their
 * visibility as the player's state changes. The setters must attach the views before any state
 * callback arrives, because the UI methods use those views without null checks. A tap reaches
 * onPlayClicked, which makes this wrapper the manager's active one, shows loading and asks
 * PlaybackDetails for the video; the answer comes back through onVideoReady or onError.
 * sendInformationTo and adoptVideo hand the visible state and the surface texture between
 * wrappers. A Handler-driven tick runs the autoplay countdown.
 */
package com.telvorio.api.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.OnPreparedWithSizeListener;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.AspectRatioLayout;
import com.telvorio.api.views.CheckableFrameLayout;
import com.telvorio.api.views.DonutProgress;

import org.apache.commons.lang3.text.WordUtils;

@TargetApi(value = 16)
public class VideoViewWrapper extends OnPreparedWithSizeListener implements View.OnClickListener, OnVideoReady {

  public static final String TAG = "VideoViewWrapper";

  /**
   * The three constants agree: 200 ticks at 25 ms each span 5000 ms, the same five seconds as the
   * countdown.
   */
  public static final long AUTO_PLAY_REFRESH_DELAY_MILLIS = 25;  // millis
  public static final int AUTO_PLAY_COUNTDOWN_SECONDS = 5;
  public static final int AUTO_PLAY_NUM_TICKS = 200;

  public static interface OnControlChange {
    void onControlTaken(VideoViewWrapper takeBy);
  }

  public static interface PlaybackDetails {
    boolean isFullScreen();
    boolean isLiveVideo();
    void requestVideo(OnVideoReady callback);
    void requestBitmap(ImageView intoView, String uri);
    String getAnswerId();

    int getIndexOfAnswer();
  }

  public static interface SetTextable {
    void setText(String text);
  }

  public static interface AutoPlay {
    boolean showPlaybackTypeButtons();
    boolean showAutoPlayCountdown();
    void playByCandidate();
    void playByQuestion();
    void stopAutoPlay();
    void continueAutoPlay();
    void notifyAutoPlayOfPlayback(int index);
  }

  public enum OverlayType {
    NONE,
    AUDIO,
    SESSION_CANCELED,
  }

  String parentUID;
  VideoManager videoManager;
  TextureView textureView;
  View loading, errorOverlay, playButton, fullScreen, thumbnail, autoPlayOverlay;
  AspectRatioLayout aspectRatioLayout;
  TextView errorText;
  DonutProgress autoPlayCountdownNumber;

  String thumbnailUri;
  OnControlChange onControlChange;
  MediaController mediaController;
  PlaybackDetails playbackDetails;
  OverlayType overlayType = OverlayType.NONE;
  AutoPlay autoPlay;
  /**
   * Start time of the running autoplay countdown in wall-clock millis; -1 means no countdown is
   * running, and the tick, the overlay and sendInformationTo all test for that value.
   */
  long autoPlayStartedAt = -1;
  /**
   * Created without a Looper argument, so it posts to the thread that constructed the wrapper; the
   * countdown ticks run there.
   */
  Handler handler = new Handler();
  boolean isPopupWrapper = false;

  public VideoViewWrapper(Context context, VideoManager videoManager, PlaybackDetails uriGetter, String parentUID) {
    this.videoManager = videoManager;
    this.playbackDetails = uriGetter;
    mediaController = new MediaController(context);
    this.parentUID = parentUID;
  }

  public void post(Runnable runnable) {
    handler.post(runnable);
  }

  public void updatePlaybackDetails(PlaybackDetails playbackDetails) {
    this.playbackDetails = playbackDetails;
  }

  public PlaybackDetails getPlaybackDetails() {
    return playbackDetails;
  }

  public void setThumbnailUri(String uri) {
    thumbnailUri = uri;
    loadThumbnail();
  }

  public void setOverlayType(OverlayType overlayType) {
    this.overlayType = overlayType;
  }

  public void setAutoPlay(AutoPlay autoPlay) {
    this.autoPlay = autoPlay;
  }

  public String getUID() {
    return playbackDetails.getAnswerId();
  }

  /**
   * True only when both the answer id and the full-screen flag match, so the inline and
   * full-screen wrappers for the same answer are told apart.
   */
  public boolean isMatchingVideo(String AnswerId, boolean isFullScreen) {
    return Utils.equalsWithNulls(AnswerId, getUID()) && isFullScreen == getPlaybackDetails().isFullScreen();
  }

  public String getParentUID() {
    return parentUID;
  }

  public boolean isPopupWrapper() {
    return isPopupWrapper;
  }

  public void setIsPopupWrapper(boolean isPopupWrapper) {
    this.isPopupWrapper = isPopupWrapper;
  }

  public void setOnControlChange(OnControlChange MyListener) {
    onControlChange = MyListener;
  }

  /**
   * Copies this wrapper's visible state onto another wrapper. The target's views must already be
   * attached, since they are set without checks. The tick is cancelled here and restarted on the
   * target only while a countdown is running, so exactly one wrapper keeps counting.
   * onStateChanged is called with false so the hand-off cannot start a fresh countdown.
   */
  public void sendInformationTo(VideoViewWrapper that) {
    that.playbackDetails = playbackDetails;
    that.aspectRatioLayout.setVisibility(aspectRatioLayout.getVisibility());
    that.aspectRatioLayout.setAspectRatio(aspectRatioLayout.getAspectRatio());
    that.loading.setVisibility(loading.getVisibility());
    that.errorOverlay.setVisibility(errorOverlay.getVisibility());
    that.errorText.setVisibility(errorText.getVisibility());
    that.thumbnail.setVisibility(thumbnail.getVisibility());
    that.playButton.setVisibility(playButton.getVisibility());
    that.textureView.setVisibility(textureView.getVisibility());
    if (autoPlayOverlay != null) {
      that.autoPlayOverlay.setVisibility(autoPlayOverlay.getVisibility());
    }
    if (autoPlayCountdownNumber != null) {
      that.autoPlayCountdownNumber.setText(autoPlayCountdownNumber.getText());
    }
    that.autoPlayStartedAt = autoPlayStartedAt;
    handler.removeCallbacks(onOverlayTick);
    if (autoPlayStartedAt > -1) {
      that.handler.postDelayed(that.onOverlayTick, AUTO_PLAY_REFRESH_DELAY_MILLIS);
    }
    // While the manager is not playing, the target shows its thumbnail whatever this wrapper's
    // thumbnail visibility was.
    if (!videoManager.isPlaying()) {
      that.thumbnail.setVisibility(View.VISIBLE);
    }

    that.thumbnailUri = thumbnailUri;
    that.overlayType = overlayType;
    that.loadThumbnail();
    that.refreshFullScreenVisibility();
    that.refreshMessageOverlays();
    that.refreshAutoPlayOverlay();
    that.onStateChanged(videoManager.getState(), false);
  }

  public void loadThumbnail() {
    if (thumbnailUri != null) {
      playbackDetails.requestBitmap((ImageView) thumbnail, thumbnailUri);
    }
  }

  public void onControlTaken(VideoViewWrapper takeBy) {
    if (onControlChange != null) {
      onControlChange.onControlTaken(takeBy);
    }
    setupStoppedUI();
  }

  public void setAspectRatioLayout(AspectRatioLayout aspectRatioLayout) {
    this.aspectRatioLayout = aspectRatioLayout;
  }

  public AspectRatioLayout getAspectRatioLayout() {
    return aspectRatioLayout;
  }

  /**
   * Does nothing unless the AutoPlay says the countdown should be shown; autoPlay must be set
   * before this runs.
   */
  public void startAutoPlayCountdownTimer() {
    if (autoPlay.showAutoPlayCountdown()) {
      autoPlayStartedAt = System.currentTimeMillis();
      handler.post(onOverlayTick);
    }
  }

  public TextureView getTextureView() {
    return textureView;
  }

  public View getThumbnailView() {
    return thumbnail;
  }

  public void setTextureView(TextureView textureView) {
    this.textureView = textureView;
    textureView.setOnClickListener(this);
  }

  public void setLoadingView(View loadingView) {
    this.loading = loadingView;
  }

  public void setAutoPlayOverlay(View autoPlayOverlay, boolean autoplayIsQuestionPerQuestion) {
    this.autoPlayOverlay = autoPlayOverlay;
    autoPlayCountdownNumber = (DonutProgress) this.autoPlayOverlay.findViewById(R.id.countdown_number);
    autoPlayCountdownNumber.setMax(AUTO_PLAY_NUM_TICKS);
    // Maps a progress tick to the seconds left. With 40 ticks per second, x=0 gives 199/40+1=5,
    // x=40 gives 159/40+1=4, and x=199 gives 0/40+1=1.
    autoPlayCountdownNumber.setTextWranger(new DonutProgress.TextWrangler() {
      @Override
      public String transformText(int x) {
        return "" + (((AUTO_PLAY_NUM_TICKS - x - 1) / (AUTO_PLAY_NUM_TICKS / AUTO_PLAY_COUNTDOWN_SECONDS)) + 1);
      }
    });
    this.autoPlayOverlay.findViewById(R.id.button_question).setOnClickListener(this);
    this.autoPlayOverlay.findViewById(R.id.button_candidate).setOnClickListener(this);
    this.autoPlayOverlay.findViewById(R.id.stop_autoplay).setOnClickListener(this);
    // For live video, the question button is relabelled with the session string run through
    // capitalizeFully, which lowercases and then capitalizes each word. The view is cast to
    // SetTextable, so it must implement that interface.
    if (getPlaybackDetails().isLiveVideo()) {
      Resources res = autoPlayOverlay.getResources();
      SetTextable questionButton = (SetTextable) this.autoPlayOverlay.findViewById(R.id.button_question);
      String sessionString = WordUtils.capitalizeFully(res.getString(R.string.session_caps));
      if (questionButton != null)
        questionButton.setText(sessionString);
    }
    autoPlaySetCheckables(autoplayIsQuestionPerQuestion);
  }

  /**
   * Checks exactly one of the two playback-type buttons, so the question and candidate choices
   * stay mutually exclusive.
   */
  public void autoPlaySetCheckables(boolean questionIsEnabled) {
    ((CheckableFrameLayout) autoPlayOverlay.findViewById(R.id.button_question)).setChecked(questionIsEnabled);
    ((CheckableFrameLayout) autoPlayOverlay.findViewById(R.id.button_candidate)).setChecked(!questionIsEnabled);
  }

  public void setErrorOverlayView(View errorOverlay, int textViewId) {
    this.errorOverlay = errorOverlay;
    errorText = (TextView) errorOverlay.findViewById(textViewId);
  }

  public void setThumbnailView(View thumbnailView) {
    this.thumbnail = thumbnailView;
    thumbnailView.setOnClickListener(this);
  }

  public void setPlayButtonView(View playButtonView) {
    this.playButton = playButtonView;
  }

  public void setFullScreenButton(View fullScreenButton) {
    this.fullScreen = fullScreenButton;
    fullScreenButton.setOnClickListener(this);
    refreshFullScreenVisibility();
  }

  public void setFullScreenVisibility(int visibility) {
    fullScreen.setVisibility(visibility);
  }

  /**
   * State 4 builds the playing UI, states 5 and 1 build the stopped UI, and state 2 the loading
   * UI; any other value leaves the views unchanged.
   */
  public void onStateChanged(int newState, boolean isNewState) {
    if (Log.isD) Log.d(TAG, "onStateChanged: " + newState);
    if (newState == 4) {
      setupPlayingUI();
    } else if (newState == 5 || newState == 1) {
      setupStoppedUI();
    } else if (newState == 1) {
      setupPausedUI();
    } else if (newState == 2) {
      setupLoadingUI();
    }
    // The countdown starts only on a real transition into state 5; replays from sendInformationTo
    // and adoptVideo pass false and so never restart it.
    if (isNewState && newState == 5) {
      startAutoPlayCountdownTimer();
    }
  }

  public void setupLoadingUI() {
    if (Log.isV) Log.v(TAG, "setupLoadingUI");
    errorOverlay.setVisibility(View.INVISIBLE);
    playButton.setVisibility(View.INVISIBLE);
    loading.setVisibility(View.VISIBLE);
    thumbnail.setVisibility(View.VISIBLE);
    textureView.setVisibility(View.VISIBLE);
    textureView.setKeepScreenOn(true);
    refreshMessageOverlays();
  }

  /**
   * Only hides the button, either when setting a surface texture is not enabled or when a message
   * overlay is active; it never makes it visible again.
   */
  private void refreshFullScreenVisibility() {
    if (!Utils.isSetSurfaceTextureEnabled() || overlayType != OverlayType.NONE) {
      fullScreen.setVisibility(View.GONE);
    }
  }

  /**
   * With no overlay type nothing is touched, so an error shown by onShowError stays visible. AUDIO
   * keeps the play button and spinner but raises them above the overlay; SESSION_CANCELED removes
   * both.
   */
  public void refreshMessageOverlays() {
    if (overlayType != OverlayType.NONE) {
      errorOverlay.setVisibility(View.VISIBLE);
      switch (overlayType) {
        case AUDIO: {
          errorOverlay.setVisibility(View.VISIBLE);
          errorText.setText(overlayType == OverlayType.AUDIO ? R.string.audio_only_error_text : R.string.session_canceled_error_text);
          playButton.bringToFront();
          loading.bringToFront();
          break;
        }
        case SESSION_CANCELED: {
          errorOverlay.setVisibility(View.VISIBLE);
          errorText.setText(overlayType == OverlayType.AUDIO ? R.string.audio_only_error_text : R.string.session_canceled_error_text);
          playButton.setVisibility(View.GONE);
          loading.setVisibility(View.GONE);
          break;
        }
      }
    }
  }

  /**
   * Progress is the elapsed time divided into 25 ms ticks: 1000 ms elapsed gives tick 40 of 200.
   * autoPlay must be set whenever the overlay exists.
   */
  public void refreshAutoPlayOverlay() {
    if (autoPlayOverlay != null) {
      autoPlayOverlay.setVisibility(autoPlayStartedAt != -1 ? View.VISIBLE : View.GONE);

      if (!autoPlay.showPlaybackTypeButtons()) {
        autoPlayOverlay.findViewById(R.id.auto_play_buttons).setVisibility(View.GONE);
      }

      long currentTick = System.currentTimeMillis() - autoPlayStartedAt;
      currentTick = currentTick / AUTO_PLAY_REFRESH_DELAY_MILLIS;
      autoPlayCountdownNumber.setProgress((int) currentTick);
    }

  }

  public void setupPlayingUI() {
    if (Log.isV) Log.v(TAG, "setupPlayingUI");
    errorOverlay.setVisibility(View.INVISIBLE);
    loading.setVisibility(View.INVISIBLE);
    thumbnail.setVisibility(View.INVISIBLE);
    playButton.setVisibility(View.INVISIBLE);
    textureView.setVisibility(View.VISIBLE);
    textureView.setKeepScreenOn(true);
    // Points the MediaController at the manager's current player control each time playback
    // starts, so its controls act on the active player.
    mediaController.setMediaPlayer(videoManager.getPlayerControl());
    refreshMessageOverlays();
  }

  public void setupPausedUI() {
    setupPauseStopUi(true);
  }

  public void setupStoppedUI() {
    setupPauseStopUi(false);
  }

  /**
   * A pause leaves the MediaController as it is; a stop hides it. Both release keep-screen-on and
   * show the thumbnail and play button over the texture.
   */
  private void setupPauseStopUi(boolean isPaused) {
    if (Log.isV) Log.v(TAG, "setupPauseStopUi: " + isPaused);
    loading.setVisibility(View.INVISIBLE);
    if (!isPaused) {
      mediaController.hide();
    }
    thumbnail.setVisibility(View.VISIBLE);
    playButton.setVisibility(View.VISIBLE);
    textureView.setVisibility(View.VISIBLE);
    textureView.setKeepScreenOn(false);
    refreshMessageOverlays();
  }

  public void onVideoSizeChanged(int width, int height) {
    if (Log.isD) Log.d(TAG, "onVideoSizeChanged: " + width + ", " + height);
    // Zero or negative sizes are ignored, which avoids a division by zero in the ratio; 1920x1080
    // gives about 1.78.
    if (width > 0 && height > 0) {
      aspectRatioLayout.setAspectRatio((double) width / height);
    }
  }

  public void onShowError(String what, int extra) {
    if (Log.isD) Log.d(TAG, "onError: " + what);
    errorOverlay.setVisibility(View.VISIBLE);
    errorOverlay.bringToFront();
    errorText.setText(R.string.video_error_text);
  }

  @Override
  public void onClick(View view) {
    // A thumbnail tap is handled exactly like a texture tap.
    if (view == thumbnail) {
      view = textureView;
    }
    // A cancelled session allows neither playback nor pause; audio-only allows playback but not
    // pause. The error overlay is cleared only when pausing is allowed, so audio and
    // cancelled-session messages stay on screen.
    boolean supportsPlayback = overlayType != OverlayType.SESSION_CANCELED;
    boolean supportsPause = supportsPlayback && overlayType != OverlayType.AUDIO;

    if (Log.isV) Log.v(TAG, "onClick");
    if (supportsPause) {
      errorOverlay.setVisibility(View.GONE);
    }
    if (view == textureView && supportsPlayback) {
      int state = videoManager.getState();
      if (Log.isD) Log.d(TAG, "onClick State: " + state);
      VideoViewWrapper oldGroup = videoManager.getActiveViewGroup();
      boolean isOwned = oldGroup == this;
      if (state == 4 && isOwned) {
        // While this wrapper owns the playing video, a tap toggles the MediaController.
        if (mediaController.isShowing()) {
          mediaController.hide();
        } else {
          mediaController.setAnchorView(aspectRatioLayout.getRootView());
          mediaController.show();
        }
      } else {
        // This branch also covers a tap while another wrapper owns the video or the player is in
        // any other state; each such tap restarts loading through onPlayClicked.
        onPlayClicked();
      }
    } else if (view == fullScreen) {
      goFullScreen((FragmentActivity) view.getContext());
    } else if (view.getId() == R.id.button_question) {
      autoPlay.playByQuestion();
      autoPlaySetCheckables(true);
    } else if (view.getId() == R.id.button_candidate) {
      autoPlay.playByCandidate();
      autoPlaySetCheckables(false);
    } else if (view.getId() == R.id.stop_autoplay) {
      autoPlay.stopAutoPlay();
      handler.removeCallbacks(onOverlayTick);
      autoPlayStartedAt = -1;
      refreshAutoPlayOverlay();
    }
  }

  /**
   * Reschedules itself every 25 ms while a countdown runs. Once elapsed/1000 reaches 5 it
   * continues autoplay and clears the start time, so 4999 ms still waits and 5000 ms fires. The
   * final refresh updates the donut in either case.
   */
  private Runnable onOverlayTick = new Runnable() {
    @Override
    public void run() {
      long elapsed = 0;
      if (autoPlayStartedAt != -1) elapsed = System.currentTimeMillis() - autoPlayStartedAt;
      if (elapsed / 1000 >= AUTO_PLAY_COUNTDOWN_SECONDS) {
        autoPlay.continueAutoPlay();
        autoPlayStartedAt = -1;
      }
      if (autoPlayStartedAt != -1) {
        handler.postDelayed(onOverlayTick, AUTO_PLAY_REFRESH_DELAY_MILLIS);
      }
      refreshAutoPlayOverlay();
    }
  };

  /** Re-attaches the AspectRatioLayout at its position in its parent and returns it. */
  public View abandonVideo() {
    if (Log.isD) Log.d(TAG, "abandonVideo: " + this);
    // Requires the layout to be attached to a ViewGroup parent; if it is not found among the
    // children, it is returned unchanged.
    ViewGroup parent = (ViewGroup) aspectRatioLayout.getParent();
    int idx = parent.indexOfChild(aspectRatioLayout);
    if (idx != -1) {
      parent.removeView(aspectRatioLayout);
      parent.addView(aspectRatioLayout, idx);
    }
    return aspectRatioLayout;
  }

  public void adoptVideo(SurfaceTexture texture) {
    if (Log.isD) Log.d(TAG, "adoptVideo: " + texture);
    if (texture != null) {
      textureView.setSurfaceTexture(texture);
      // Toggle visibility to force the view to refresh with the new texture.
      textureView.setVisibility(View.INVISIBLE);
      textureView.setVisibility(View.VISIBLE);
    }
    int state = videoManager.getState();

    // The current state is replayed with false, so adopting a texture refreshes the UI without
    // starting a countdown.
    onStateChanged(state, false);
  }

  public void onPlayClicked() {
    VideoViewWrapper oldGroup = videoManager.getActiveViewGroup();
    if (oldGroup != null) {
      // Detaches the previous owner's surface listener before this wrapper becomes active, so the
      // old view no longer gets texture callbacks.
      oldGroup.getTextureView().setSurfaceTextureListener(null);
    }
    videoManager.setActiveViewGroup(this, false);
    setupLoadingUI();
    // Passes itself as the callback, so the result arrives in onVideoReady or onError.
    playbackDetails.requestVideo(this);
  }

  public void goFullScreen(FragmentActivity context) {
    videoManager.goFullScreen(context, this);
  }

  public void pause() {
    videoManager.pause();
  }

  public void seekAndPlay(long millis) {
    if (videoManager.isPlaying()) {
      videoManager.getPlayerControl().seekTo((int) millis);
      videoManager.getPlayerControl().start();
    } else {
      // When not playing, the position is stored on the manager and the normal load path starts.
      videoManager.restoreVideoToPoint = millis;
      onPlayClicked();
    }
  }

  public long getCurrentPosition() {
    // Returns 0 without a manager or while the state is below 4, so the player control is read
    // only from state 4 on.
    if (videoManager == null || videoManager.getState() < 4) {
      return 0;
    }
    return videoManager.getPlayerControl().getCurrentPosition();
  }

  @Override
  public void onVideoReady(String uri) {
    autoPlay.notifyAutoPlayOfPlayback(getPlaybackDetails().getIndexOfAnswer());
    // The manager returns false when it cannot play the uri, and the error overlay is shown in
    // that case.
    if (!videoManager.onPlayClicked(textureView, uri)) {
      onShowError("Invalid uri", 0);
    }
  }

  @Override
  public void onError() {
    onShowError("Could not retrieve video.", 0);
  }
}
