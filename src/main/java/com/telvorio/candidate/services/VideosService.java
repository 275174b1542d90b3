/*
 * Looks up an interview's intro and closing video URLs and reports them to a ResultReceiver as
 * status codes with bundles. handleRequest sends a GET to the interview's videos endpoint, parses
 * the JSON, and picks one URL per video through Utils.getCorrectVideoUrl. It then either sends
 * both URLs at once or, when Constants.SUPPORTS_PROGRESSIVE is set, calls downloadProgressiveUrls
 * for a second GET by video id and sends only that video's mp4 URL. Every send goes through the
 * mReceiver field, which updateReceiver can replace, so results reach whatever receiver the field
 * holds when a callback runs.
 */
package com.telvorio.candidate.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.TelvoRioNetworkService;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.utils.Constants;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideosService extends TelvoRioNetworkService {
    /**
     * Intent extra read in handleRequest; the exact value "opening" selects the intro video and
     * any other string selects the closing video.
     */
    public static final String KEY_PROGRESSIVE_TYPE = "PROGRESSIVE_TYPE";
    public static final String BUNDLE_KEY_ERROR_CODE = "ERROR_CODE";
    public static final String BUNDLE_KEY_ERROR_STRING = "ERROR_STRING";
    public static final String BUNDLE_KEY_OPENING_URL = "OPENING_URL";
    public static final String BUNDLE_KEY_CLOSING_URL = "CLOSING_URL";
    /**
     * These are passed as the resultCode of ResultReceiver.send; the bundle's contents depend on
     * which one is sent.
     */
    public static final int STATUS_FINISHED = 3001;
    public static final int STATUS_RUNNING = 3002;
    public static final int STATUS_ERROR = 3003;

    /**
     * Shared by handleRequest, both request callbacks and updateReceiver, so it is not captured
     * per request.
     */
    ResultReceiver mReceiver;
    private ApiProvider apiProvider;

    public VideosService() {
        super("VideosService");
        apiProvider = new ApiProvider();
    }

    static final String TAG = VideosService.class.getSimpleName();

    /**
     * Packs the error code and text under the two error keys and sends them as STATUS_ERROR.
     */
    static void sendError(ResultReceiver receiver, int errorCode, String errorString) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_KEY_ERROR_CODE, errorCode);
        b.putString(BUNDLE_KEY_ERROR_STRING, errorString);
        receiver.send(STATUS_ERROR, b);
    }

    @Override
    protected void handleRequest(final ResultReceiver receiver, final String clientAddress, final String interviewId, Intent intent) {
        // Stored in the field rather than used directly so a later updateReceiver call redirects
        // the callbacks' sends.
        mReceiver = receiver;
        final String url = Endpoints.videosUrl(clientAddress, interviewId);
        String videoTypeString = intent.getStringExtra(KEY_PROGRESSIVE_TYPE);
        final boolean isOpeningVideo = videoTypeString.equals("opening");

        GetRequest downloadVideosRequest = new GetRequest(url);
        apiProvider.getInstance().executeRequest(this, downloadVideosRequest, interviewId, new TelvoRioApi.Callback() {

		    @Override
		    public void onWaitingForNetwork() {
			    // Only this first request reports STATUS_RUNNING; the progressive request's
			    // waiting callback sends nothing.
			    mReceiver.send(STATUS_RUNNING, Bundle.EMPTY);
		    }

		    @Override
		    public void onBegin(int initialAttemptNumber, int maxAttempts) {
			    // Not used
		    }

		    @Override
		    public void onRetry(long backoffAmt) {
			    // Not used
		    }

		    @Override
		    public void onError(int errorCode, String errorContents, String errorMessage) {
			    sendError(mReceiver, errorCode, errorContents);
		    }

		    @Override
		    public void onSuccess(TelvoRioApi.Response success) {
			    if (success.bitmap != null) {
				    // A bitmap response throws instead of reporting STATUS_ERROR, so the receiver
				    // gets no result for that case.
				    throw new RuntimeException("Received an unexpected bitmap response");
			    }
			    String intro_url = "";
			    String closing_url = "";
			    int introVideoId = 0;
			    int closingVideoID = 0;
			    try {
				    JSONObject main = new JSONObject(success.text);
				    intro_url = getOpeningVideo(main);
				    closing_url = getClosingVideo(main);
				    // optInt yields 0 when a key is absent, so a missing id makes the progressive
				    // path request video 0.
				    introVideoId = main.optInt("introVideoId");
				    closingVideoID = main.optInt("closingVideoId");

			    } catch (JSONException e) {
				    // On a parse failure both URLs are empty strings and STATUS_ERROR is sent.
				    intro_url = "";
				    closing_url = "";
				    e.printStackTrace();
				    // The error code sent for a parse failure is 0, not a network error code.
				    sendError(mReceiver, 0, e.getMessage());
				    return;
			    }

			    Log.d(TAG, "Intro video URL:" + intro_url);
			    Log.d(TAG, "Closing video URL:" + closing_url);

			    if (Constants.SUPPORTS_PROGRESSIVE) {
				    // Example: with isOpeningVideo true and introVideoId 42, video 42 is fetched
				    // and only BUNDLE_KEY_OPENING_URL is filled in the final bundle.
				    downloadProgressiveUrls(clientAddress, (isOpeningVideo ? introVideoId : closingVideoID), isOpeningVideo);
			    } else {
				    Bundle data = new Bundle();
				    data.putString(BUNDLE_KEY_OPENING_URL, intro_url);
				    data.putString(BUNDLE_KEY_CLOSING_URL, closing_url);
				    // Both URLs go out in one bundle; either may be an empty string if its keys
				    // were absent.
				    mReceiver.send(STATUS_FINISHED, data);
			    }
		    }

		    @Override
		    public void onLogout() {
			    Log.e(TAG, "onLogout");
		    }

		    private String getOpeningVideo(JSONObject obj) throws JSONException {

			    String videoUrl;
			    String rtspUrl = "";
			    String hlsUrl = "";
			    String dashUrl;
			    String progUrl;

			    // The has checks leave missing URLs as empty strings, so getCorrectVideoUrl
			    // receives empty HLS/RTSP values plus null DASH and progressive values.
			    if (obj.has("introRTSPURL")) {
				    rtspUrl = obj.getString("introRTSPURL");
			    }

			    if (obj.has("introHLSURL")) {
				    hlsUrl = obj.getString("introHLSURL");
			    }

			    // no DASH or progressive URL is read here
			    dashUrl = null;
			    progUrl = null;
			    videoUrl = Utils.getCorrectVideoUrl(dashUrl, hlsUrl, rtspUrl, progUrl);

			    return videoUrl;
		    }

		    private String getClosingVideo(JSONObject obj) throws JSONException {

			    String videoUrl;
			    String rtspUrl = "";
			    String hlsUrl = "";
			    String dashUrl;
			    String progUrl;

			    // Same selection as getOpeningVideo, but with the closing keys.
			    if (obj.has("closingRTSPURL")) {
				    rtspUrl = obj.getString("closingRTSPURL");
			    }

			    if (obj.has("closingHLSURL")) {
				    hlsUrl = obj.getString("closingHLSURL");
			    }

			    // no DASH or progressive URL is read here
			    dashUrl = null;
			    progUrl = null;

			    videoUrl = Utils.getCorrectVideoUrl(dashUrl, hlsUrl, rtspUrl, progUrl);

			    return videoUrl;
		    }

	    });
    }

    /**
     * Fetches the .mp4 download URL for the given video id and sends it to the receiver.
     */
    public void downloadProgressiveUrls(String clientName, final int downloadId, final boolean isOpeningVideo) {
        // The id is turned into a string for the endpoint, e.g. 42 becomes "42".
        String url = Endpoints.videosUrlByVideoId(clientName, downloadId + "");
        GetRequest getRequest = new GetRequest(url);
        apiProvider.getInstance().executeRequest(this, getRequest, new TelvoRioApi.Callback() {

		    @Override
		    public void onWaitingForNetwork() {
		    }

		    @Override
		    public void onBegin(int initialAttemptNumber, int maxAttempts) {
			    // Not used
		    }

		    @Override
		    public void onRetry(long backoffAmt) {
			    // Not used
		    }

		    @Override
		    public void onError(int errorCode, String errorContents, String errorMessage) {
			    sendError(mReceiver, errorCode, errorContents);
		    }

		    @Override
		    public void onSuccess(TelvoRioApi.Response success) {
			    try {
				    // Expects a downloadUrls object holding an mp4 string; if either is missing,
				    // getJSONObject or getString throws and the catch below reports it.
				    String url = new JSONObject(success.text)
						    .getJSONObject("downloadUrls")
						    .getString("mp4");
				    // The result bundle carries only the requested video's URL, so the receiver
				    // must check which key is present.
				    String key = (isOpeningVideo) ? VideosService.BUNDLE_KEY_OPENING_URL : VideosService.BUNDLE_KEY_CLOSING_URL;
				    Bundle data = new Bundle();
				    data.putString(key, url);
				    mReceiver.send(VideosService.STATUS_FINISHED, data);
			    } catch (JSONException e) {
				    // A malformed response is printed and reported to the receiver as STATUS_ERROR.
				    e.printStackTrace();
				    sendError(mReceiver, 0, e.getMessage());
			    }
		    }

		    @Override
		    public void onLogout() {
			    Log.e(TAG, "onLogout");
		    }
	    });
    }

    @Override
    protected void updateReceiver(ResultReceiver receiver) {
        // Later sends from pending callbacks go to this receiver, because they all read mReceiver.
        mReceiver = receiver;
    }
}
