/*
 * Hosts the video-quality survey by handing creation to VideoQualityAdapter, along with the shared
 * state's host and interview. Afterwards it moves to the closing video when the interview has one,
 * otherwise to completion.
 */
package com.telvorio.candidate;

import android.os.Bundle;

import com.telvorio.api.adapters.AdapterListener;
import com.telvorio.api.adapters.VideoQualityAdapter;
import com.telvorio.candidate.baseactivities.BaseActivity;

public class VideoQualitySurveyActivity extends BaseActivity implements AdapterListener
{
	/**
	 * Built at field initialisation, with this activity serving as both context and listener.
	 */
	VideoQualityAdapter videoQualityAdapter = new VideoQualityAdapter (this, this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		videoQualityAdapter.onCreate (savedInstanceState, getState().getHost(), getState().getInterview(), true);
	}

	@Override
	protected State getStateId ()
	{
		return State.VIDEO_QUALITY_SURVEY;
	}

	@Override
	protected State getNextState (String action)
	{
		return (getState().getInterview() != null && getState().getInterview().hasClosingVideo ? State.CLOSING_VIDEO : State.COMPLETE);
	}
}
