/*
 * Plays the opening or closing interview video and, once playback ends, offers a retry screen with
 * replay, continue and help buttons. getUrlLoader gives the base class an IntroVideoUrlAsyncTask,
 * which fetches the video listing for the current host and code. The task then either picks the
 * stream URL for the chosen video or, when progressive download is supported, makes a second
 * request for that video's mp4 URL. The fragment also serves as the MediaController's player,
 * forwarding each control call to the inherited media player and doing nothing while that player
 * is null.
 */
package com.telvorio.candidate.fragments;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.Constants;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.interfaces.ExceptionHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroVideoViewerFragment extends VideoViewerFragment
        implements MediaController.MediaPlayerControl
{

    private static final String TAG = IntroVideoViewerFragment.class.getSimpleName();

    /**
     * Argument key for whether the opening (true) or closing (false) video is shown.
     */
    public static final String EXTRA_IS_OPENING = "is_opening";

    /**
     * Rebuilt on each startVideo and null until the first one, which is why the touch listener
     * checks it.
     */
    MediaController controller;

    /**
     * Retaining the instance keeps this fragment, with its arguments and controller, across
     * activity recreation such as rotation.
     */
    public IntroVideoViewerFragment() {
        setRetainInstance(true);
    }

    /**
     * Use this factory: isOpeningVideo reads the flag from the arguments bundle, which a fragment
     * built with the bare constructor does not have.
     */
    public static IntroVideoViewerFragment getInstance(boolean isOpening) {
        IntroVideoViewerFragment frag = new IntroVideoViewerFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_OPENING, isOpening);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected VideoViewerFragment.VideoUrlAsyncTask getUrlLoader() {
        // getState throws unless the fragment is attached, so the loader can only be built while
        // an activity is present.
        final String code = getState().getCode();
        final String host = getState().getHost();
        final String url = Endpoints.videosUrl(host, code);
        Log.v(TAG, "Creating video loader... " + url);
        return new IntroVideoUrlAsyncTask(getActivity(), apiProvider, host, url, getState().getCode(), isOpeningVideo());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.video_playback;
    }

    public boolean isOpeningVideo() {
        return getArguments().getBoolean(EXTRA_IS_OPENING);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View root = super.onCreateView(inflater, container, bundle);

        // Get the location where we will insert the retry screen
        ViewGroup superBanner = (ViewGroup) root.findViewById(R.id.AspectRatioLayout);
        // The retry layout is inflated as a child of the aspect-ratio container rather than of the
        // root.
        inflater.inflate(R.layout.video_playback_retry, superBanner);
        // Make the intro/closing text match the type of video
        TextView txtTitle = (TextView) root.findViewById(R.id.banner_name);
        // The title follows the argument flag, e.g. false selects the closingVideo string.
        txtTitle.setText(
                getString(isOpeningVideo() ? com.telvorio.api.R.string.introVideo : com.telvorio.api.R.string.closingVideo));

        // Complete the rest of the retry screen
        ((TextView) root.findViewById(R.id.btnBegin)).setText(com.telvorio.api.R.string.next);
        root.findViewById(R.id.btnBegin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "continue" asks the state machine activity to leave the video screen;
                // BaseFragment throws if the host is not a StateMachineActivity.
                transitionToNextState("continue");
            }
        });
        root.findViewById(R.id.btnReplay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryDownload();
            }
        });
        root.findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after detachment, so the help page opens only while an
                // activity is still attached.
                Activity act = getActivity();
                if (act != null) {
                    Utils.openOnDemandHelpUrl(act);
                }
            }
        });

        // Change the theme
        String logoURL = getState().getInterview().brand.localLogo;
        int primaryColor = getState().getInterview().brand.primaryColor;
        CustomTheme customTheme = new CustomTheme(logoURL, primaryColor);
        customTheme.applyTheme(root);

        mediaContainerWrapper.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (controller != null) {
                    controller.show();
                }
                // Returning false leaves the touch unconsumed, so other handlers on the view still
                // receive it.
                return false;
            }
        });

        return root;
    }

    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);
        // The replay button reappears when playback ends; start() and startVideo hide it again.
        mRoot.findViewById(R.id.btnReplay).setVisibility(View.VISIBLE);
    }

    protected void startVideo() throws IOException {
        super.startVideo();
        mRoot.findViewById(R.id.btnReplay).setVisibility(View.GONE);

        // A new controller is built for each start and bound to this fragment as its
        // MediaPlayerControl, so its buttons call start, pause and seekTo below.
        controller = new MediaController(mRoot.getContext());
        controller.setAnchorView(mRoot.findViewById(R.id.media_controller_anchor));
        controller.setMediaPlayer(this);
    }

    @Override
    public void start() {
        // Here and below, a null inherited player turns control calls into no-ops that report 0 or
        // false.
        if (mMediaPlayer != null) {
            mRoot.findViewById(R.id.btnReplay).setVisibility(View.GONE);
            mMediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public int getDuration() {
        return (mMediaPlayer != null) ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return (mMediaPlayer != null) ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return (mMediaPlayer != null) ? mMediaPlayer.isPlaying() : false;
    }

    @Override
    public int getBufferPercentage() {
        // No buffering progress is tracked, so the controller always sees 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        // The controller may offer pause and both seek directions for every video.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Loader that resolves the video URL for one host, code and opening/closing choice.
     * loadInBackground sends the request with this task as callback and then returns the result
     * field. That field is filled by onSuccess or by the nested progressive callback. If no
     * callback has set it by the time executeRequest returns, null is returned.
     */
    static class IntroVideoUrlAsyncTask extends VideoViewerFragment.VideoUrlAsyncTask
            implements ExceptionHandler,
            TelvoRioApi.Callback {

        private final String host;
        private final String code;
        private final String url;
        private final boolean isOpening;
        /**
         * Written by the callbacks and read by loadInBackground; null until a successful response
         * sets it.
         */
        String result;
        final ApiProvider apiProvider;

        public IntroVideoUrlAsyncTask(Context context, ApiProvider apiProvider, String host, String url, String code, boolean isOpening) {
            super(context);
            this.host = host;
            this.url = url;
            this.code = code;
            this.isOpening = isOpening;
            this.apiProvider = apiProvider;
        }

        @Override
        public String loadInBackground() {
            Log.v(TAG, "Video loadInBackground: " + url);
            GetRequest getRequest = new GetRequest(url);
            apiProvider.getInstance()
                    .executeRequest(getContext(), getRequest, code, this);
            // result is filled in using the callback to this object.
            return result;
        }

        @Override
        public void onSuccess(TelvoRioApi.Response response) {
            // Only text responses are expected; a bitmap response is thrown as a RuntimeException.
            if (response.bitmap != null)
            {
                throw new RuntimeException("Received an unexpected bitmap response");
            } else {
                String introUrl = "";
                String closingUrl = "";
                int introVideoId = 0;
                int closeId = 0;

                // On malformed JSON the failure is reported through onError and nothing is loaded.
                try {
                    JSONObject jsonObj = new JSONObject(response.text);
                    introUrl = getOpeningVideo(jsonObj);
                    closingUrl = getClosingVideo(jsonObj);
                    // optInt gives 0 when an id is missing or not numeric, so a listing without
                    // ids makes progressive mode request video 0.
                    introVideoId = jsonObj.optInt("introVideoId");
                    closeId = jsonObj.optInt("closingVideoId");

                } catch (JSONException ex) {
                    introUrl = "";
                    closingUrl = "";
                    ex.printStackTrace();
                    onError(0, "Malformed videos response", ex.getMessage());
                    return;
                }

                Log.d(TAG, "Intro video URL:" + introUrl);
                Log.d(TAG, "Closing video URL:" + closingUrl);

                // Progressive mode ignores the parsed stream URLs and asks for the mp4 of the
                // matching id. For example, isOpening false with closingVideoId 17 requests video
                // 17. Otherwise the opening or closing stream URL becomes the result directly.
                if (Constants.SUPPORTS_PROGRESSIVE) {
                    int videoId = !isOpening ? closeId : introVideoId;
                    downloadProgressiveUrls(host, videoId);
                } else {
                    // Find the video we need.
                    result = isOpening ? introUrl : closingUrl;
                }
            }
        }

        /**
         * Only the RTSP and HLS candidates come from the JSON, each "" when its key is absent.
         * DASH and MP4 are always null here, and Utils.getCorrectVideoUrl chooses among the four.
         */
        private String getOpeningVideo(JSONObject jsonObj) throws JSONException {
            String introRTSPURL = "";
            String introHLSURL = "";
            String introMP4Url 	 = null;
            String introDashUrl = null;

            if (jsonObj.has("introRTSPURL")) {
                introRTSPURL = jsonObj.getString("introRTSPURL");
            }
            if (jsonObj.has("introHLSURL")) {
                introHLSURL = jsonObj.getString("introHLSURL");
            }

            return Utils.getCorrectVideoUrl(introDashUrl, introHLSURL,introRTSPURL,introMP4Url);
        }

        /**
         * Mirrors getOpeningVideo but reads the closing keys.
         */
        private String getClosingVideo(JSONObject jsonObj) throws JSONException {
            String closingRTSPURL = "";
            String closingHLSURL = "";
            String closingMP4URL = null;
            String closingDashUrl = null;

            if (jsonObj.has("closingRTSPURL")) {
                closingRTSPURL = jsonObj.getString("closingRTSPURL");
            }
            if (jsonObj.has("closingHLSURL")) {
                closingHLSURL = jsonObj.getString("closingHLSURL");
            }

            return Utils.getCorrectVideoUrl(closingDashUrl, closingHLSURL, closingRTSPURL, closingMP4URL);
        }

        /**
         * Fires off the request for the progressive download URL of the given video
         */
        public void downloadProgressiveUrls(String baseUrl, int videoId) {
            // Looks up one video by numeric id under the same host; string concatenation turns the
            // id into text, e.g. 17 becomes "17".
            GetRequest getRequest = new GetRequest(Endpoints.videosUrlByVideoId(baseUrl, "" + videoId));
            apiProvider.getInstance()
                    .executeRequest(
                            getContext(), getRequest, new TelvoRioApi.Callback() {
                        @Override
                        public void onWaitingForNetwork() {

                        }

                        @Override
                        public void onBegin(int attemptNumber, int maxAttempts) {

                        }

                        @Override
                        public void onRetry(long backoffAmt) {

                        }

                        @Override
                        public void onError(int errorCode, String message, String reason) {
                            // Failures of the lookup go to the task's own onError, the same path a
                            // malformed listing takes.
                            IntroVideoUrlAsyncTask.this.onError(errorCode, message, reason);
                        }

                        @Override
                        public void onSuccess(TelvoRioApi.Response response) {
                            try {
                                String mp4Url;
                                JSONObject jsonObj = new JSONObject(response.text);
                                // Expects {"downloadUrls": {"mp4": ...}}; a missing object or key
                                // raises JSONException.
                                JSONObject downloadUrls = jsonObj.getJSONObject("downloadUrls");
                                mp4Url = downloadUrls.getString("mp4");
                                result = mp4Url;
                            } catch (JSONException ex) {
                                // A parse failure here is only printed, so result stays unset and
                                // the loader returns null.
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onLogout() {
                            // A logout during the lookup is only logged.
                            Log.e(TAG,"onLogout");
                        }
                    });
        }

    }
}
