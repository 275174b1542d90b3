/*
 * Plays a video question or scenario, and when it finishes moves the interview on to its next
 * state. The URL loader fetches the video's metadata from the API, and the JSON callback fills in
 * the stream URL that the loader returns. The fragment keeps the playback position and aspect
 * ratio across pauses: it saves them in onPause and reloads them in onResume. It stops saving once
 * completion has cleared the stored position.
 */
package com.telvorio.candidate.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Video;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.IAspectRatio;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.interfaces.ExceptionHandler;
import com.telvorio.candidate.widgets.ViewOnlyMediaController;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoScenarioViewerFragment extends VideoViewerFragment {

	private static final String TAG = VideoScenarioViewerFragment.class.getSimpleName();

	/**
	 * A single fixed preferences key, so every use of this fragment with the same prefs reads and
	 * writes one saved position.
	 */
	private static final String KEY_SAVED_POSITION = "VideoViewerFragment.KEY_SAVED_POSITION";

	ViewOnlyMediaController mController;
	
	View root;

	/**
	 * Set on completion so that onPause does not write a stale position back after
	 * onScenarioFinished removed it.
	 */
	boolean mScenarioFinished = false;

	/**
	 * 0.0 means no ratio has been captured yet, so onCreateView leaves the layout's own ratio
	 * alone.
	 */
	double mAspectRatio = 0.0;
	
	public VideoScenarioViewerFragment() {
		super();
		// Retaining the instance keeps mAspectRatio and mScenarioFinished alive when the activity
		// is recreated, for example on rotation.
		setRetainInstance(true);
	};

	@Override
	protected VideoUrlAsyncTask getUrlLoader() {
		// Fails fast before any request is built if the question carries no video id.
		if(getState().getQuestion().video == null || getState().getQuestion().video.id == null)
			throw new RuntimeException("Cannot download video, no video id available.");

		// Get host
		String hostPart = getState().getHost();

		// Load API videos
		String videoId = getState().getQuestion().video.id;
		String videosUrl = Endpoints.videosUrlByVideoId(hostPart, videoId);

		Log.v(TAG, "Creating video loader... " + videosUrl);
		// The task is handed the activity context, the endpoint URL and the interview code, and
		// does its work away from the fragment.
		return new VideoScenarioUrlAsyncTask(getActivity(), apiProvider, videosUrl, getState().getCode());

	}

	@Override
	protected int getLayoutId() {
		return R.layout.video_scenario;
	}

	@Override
	protected void setupMediaPlayer() {
		synchronized (mMediaLock){
			// The controller is attached only after the superclass has set up the player, and
			// under the same lock, so it never sees a half-built player.
			super.setupMediaPlayer();
	        mController.setMediaPlayer(mMediaPlayer);
	    }
	}

	@Override
	protected void releaseMediaPlayer() {
		synchronized (mMediaLock){
			// The controller is detached before the superclass releases the player, so it never
			// holds a player that has already been released.
			mController.setMediaPlayer(null);
			super.releaseMediaPlayer();
	    }
	}
	
	protected void onScenarioFinished() {
		Log.v(TAG, "onScenarioFinished");
		mScenarioFinished = true;
		// The saved position is removed so the next viewing starts from 0 instead of the end.
		getState().getPrefs().edit().remove(KEY_SAVED_POSITION).commit();
		transitionToNextState("continue");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		root = super.onCreateView(inflater, container, savedInstanceState);
		
		// Scenario videos show their transcript under a scenario banner; any other type shows the
		// question text under a question banner.
		final boolean isScenario = getState().getQuestion().video.type == Video.Type.SCENARIO;
		TextView bannerName = (TextView) root.findViewById(R.id.banner_name);
		bannerName.setText(isScenario ? com.telvorio.api.R.string.videoScenario : com.telvorio.api.R.string.videoQuestion);
		
		TextView lblScenarioText = (TextView)root.findViewById(R.id.lblScenarioText);
		if (isScenario) {
			lblScenarioText.setText(getState().getQuestion().video.transcript);
		}else{
			lblScenarioText.setText(getState().getQuestion().text);
		}
		
		mController = (ViewOnlyMediaController)root.findViewById(R.id.mediaController);
		// Playback completion reported by the controller ends up in onCompletion here.
		mController.setOnCompletionListener(this);

		// Restores the ratio captured by saveCurrentPosition when the view is rebuilt.
		if(mAspectRatio != 0) {
			IAspectRatio views = (IAspectRatio) root.findViewById(R.id.AspectRatioLayout);
			views.setAspectRatio(mAspectRatio);
		}

		final String localLogoPath = getState().getInterview().brand.localLogo;
		final int primaryColor = getState().getInterview().brand.primaryColor;
		final CustomTheme customTheme = new CustomTheme(localLogoPath, primaryColor);

		customTheme.applyTheme(root.findViewById(R.id.banner));

		return root;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.v(TAG, "onConfigurationChanged");

		if (root != null){
			final boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;

			final int hPad = getResources().getDimensionPixelSize(com.telvorio.api.R.dimen.vue_scenario_text_pad_horizontal);
			final int vPad = getResources().getDimensionPixelSize(com.telvorio.api.R.dimen.vue_scenario_text_pad_vertical);

			final View video = root.findViewById(R.id.AspectRatioLayout);
			final RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) video.getLayoutParams();
			fixVideoParamsHeight(video, isPortrait);

			final View scrollView = root.findViewById(R.id.ScrollView);
			final RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
			scrollParams.setMargins(hPad, vPad, hPad, vPad);

			// Position video to side or top
			videoParams.addRule(isPortrait ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			videoParams.addRule(!isPortrait ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_LEFT, 0);

			// Position text to side or below
			scrollParams.addRule(isPortrait ? RelativeLayout.BELOW : RelativeLayout.RIGHT_OF, R.id.AspectRatioLayout);
			// Likewise, the text goes below the video in portrait or to its right in landscape,
			// and the other anchor is removed.
			scrollParams.addRule(!isPortrait ? RelativeLayout.BELOW : RelativeLayout.RIGHT_OF, 0);

			video.setLayoutParams(videoParams);
			scrollView.setLayoutParams(scrollParams);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save current position
		if(!mScenarioFinished)
			saveCurrentPosition();
	}
	
	@Override
	public void onResume() {
		super.onResume();
			
		// Resume from previous position
		loadCurrentPosition();
	}
	
	private void saveCurrentPosition() {
		// Capture current aspect ratio for use on resume
		final IAspectRatio views = (IAspectRatio) root.findViewById(R.id.AspectRatioLayout);
		mAspectRatio = views.getAspectRatio();
        
        Log.v(TAG, "Saving position: " + mCurrentPosition);
        // commit writes the change to storage synchronously before returning.
        getState().getPrefs().edit().putInt(KEY_SAVED_POSITION, mCurrentPosition).commit();
	}
	
	private void loadCurrentPosition() {
		mCurrentPosition = getState().getPrefs().getInt(KEY_SAVED_POSITION, 0);
	}
	

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v(TAG, "MediaPlayer: onCompletion");
        onScenarioFinished();
	}

	/**
	 * Static, so the task holds no reference to the fragment that created it.
	 */
	static class VideoScenarioUrlAsyncTask extends VideoUrlAsyncTask implements ExceptionHandler, TelvoRioApi.Callback {

		private final String url, code;
		final ApiProvider apiProvider;
		String result;

		public VideoScenarioUrlAsyncTask(Context context, ApiProvider apiProvider, String url, String code) {
			super(context);
			this.url = url;
			this.code = code;
			this.apiProvider = apiProvider;
		}
		@Override
		public String loadInBackground() {

			Log.v(TAG, "Video loadInBackground: " + url);

			final GetRequest getRequest = new GetRequest(url);
			final TelvoRioApi api = this.apiProvider.getInstance();
			api.executeRequest(getContext(), getRequest, code, this);

			// This is filled in by the onSuccess method.
			return result;
		}

		@Override
		public void onSuccess(TelvoRioApi.Response response) {
			// Only a text (JSON) response is accepted here.
			if (response.bitmap != null)
				throw new RuntimeException("Received an unexpected bitmap response");

			String url;
			try {
				final JSONObject jsonObj = new JSONObject(response.text);
				final String rtspUrl = jsonObj.has("rtspUrl") ? jsonObj.getString("rtspUrl") : null;
				final String hlsUrl = jsonObj.has("hlsUrl") ? jsonObj.getString("hlsUrl") : null;
				// Each of the three URLs is optional and becomes null when absent; the mp4 URL is
				// read from inside the downloadUrls object.
				final String mp4Url = jsonObj.has("downloadUrls") ? (jsonObj.getJSONObject("downloadUrls").has("mp4") ? jsonObj.getJSONObject("downloadUrls").getString("mp4") : null) : null;
				url = Utils.getCorrectVideoUrl(null, hlsUrl, rtspUrl, mp4Url);
			} catch (JSONException ex) {
				// A JSON parse failure yields an empty URL rather than an exception.
				url = "";
				ex.printStackTrace();
			}

			Log.v(TAG, "Using video url... " + url);
			result = url;
		}
	}
}
