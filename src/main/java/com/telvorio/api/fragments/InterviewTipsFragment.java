/*
 * Shows a paged carousel of interview tips, either as a full setup step with a banner or as an
 * overlay on top of other content. The factory stores four flags in the arguments, and the getters
 * read them back, falling back to false. The inner pager adapter picks its text and image arrays
 * from the live and audio-only flags when onCreateView builds it. Page changes update the
 * indicator circles and arrows through onPageSelected. The begin button either pops the back stack
 * in overlay mode or asks the host activity to move to its next state with ACTION_BEGIN_INTERVIEW.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.adapters.AdapterListener;
import com.telvorio.api.model.Interview;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.CustomThemeWithPicasso;
import com.telvorio.api.utils.Utils;

public class InterviewTipsFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
	public static String EXTRA_IS_OVERLAY = "is_overlay";
	public static String EXTRA_IS_LIVE_INTERVIEW = "is_live";
	public static String EXTRA_ALLOW_PRACTICE = "allow_practice";
	public static String EXTRA_IS_AUDIO_ONLY = "audio_only";

	public static String ACTION_BEGIN_INTERVIEW = "begin_interview";

	/**
	 * Set in onAttach only when the host activity implements AdapterListener; beginInterview
	 * relies on it outside overlay mode.
	 */
	AdapterListener adapterListener;
	Interview interview;
	View root;
	ViewPager viewPager;
	ViewGroup circleIndicator;
	View leftArrow, rightArrow;

	public static InterviewTipsFragment getInstance(boolean isOverlay, boolean isLive, boolean allowPractice, boolean isAudioOnly) {
		InterviewTipsFragment interviewTipsFragment = new InterviewTipsFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(EXTRA_IS_OVERLAY, isOverlay);
		bundle.putBoolean(EXTRA_IS_LIVE_INTERVIEW, isLive);
		bundle.putBoolean(EXTRA_ALLOW_PRACTICE, allowPractice);
		bundle.putBoolean(EXTRA_IS_AUDIO_ONLY, isAudioOnly);
		interviewTipsFragment.setArguments(bundle);
		return interviewTipsFragment;
	}

	/**
	 * Loads the interview from the shared app state on the first call and caches it; a null result
	 * is not cached, so the lookup repeats until it finds one.
	 */
	public Interview getInterview() {
		if (interview == null) {
			interview = ApiState.getInstance().getAppStateAdapter().getInterview();
		}
		return interview;
	}

	public boolean isOverlay() {
		Bundle args = getArguments();
		return args != null ? args.getBoolean(EXTRA_IS_OVERLAY, false) : false;
	}

	public boolean isLive() {
		Bundle args = getArguments();
		return args != null ? args.getBoolean(EXTRA_IS_LIVE_INTERVIEW, false) : false;
	}

	public boolean isAudioOnly() {
		Bundle args = getArguments();
		return args != null ? args.getBoolean(EXTRA_IS_AUDIO_ONLY, false) : false;
	}

	/**
	 * An overlay closes itself by popping the back stack, while the setup step hands the begin
	 * action to the host's state flow instead.
	 */
	protected void beginInterview() {
		if(isOverlay()) 
			getFragmentManager().popBackStack();
		else
			adapterListener.transitionToNextState(ACTION_BEGIN_INTERVIEW);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof AdapterListener) {
			adapterListener = (AdapterListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.interview_tips, container, false);

		root.findViewById(R.id.banner).setVisibility(isOverlay() ? View.GONE : View.VISIBLE);
		circleIndicator = (ViewGroup) root.findViewById(R.id.circle_indicator);
		leftArrow = root.findViewById(R.id.previous_tip);
		leftArrow.setOnClickListener(this);
		rightArrow = root.findViewById(R.id.next_tip);
		rightArrow.setOnClickListener(this);
		root.findViewById(R.id.btnHelp).setOnClickListener(this);

		TextView textView = (TextView) root.findViewById(R.id.banner_name);
		textView.setText(R.string.tips);

		viewPager = (ViewPager) root.findViewById(R.id.view_pager);
		viewPager.setAdapter(new TipsPagerAdapter(getActivity()));
		viewPager.setOnPageChangeListener(this);
		int pad = (int) getResources().getDimension(R.dimen.vue_tips_pager_padding_neg);
		viewPager.setPageMargin(pad);
		// Keeps two pages on either side alive, so with seven tips up to five page views can exist
		// at once.
		viewPager.setOffscreenPageLimit(2);

		// Hides the circles past the tip count; for a live audio-only interview the adapter has 2
		// tips, so only the first two circles stay visible.
		for (int i = 0; i < circleIndicator.getChildCount(); i++) {
			boolean enabled = i < viewPager.getAdapter().getCount();
			View circle = circleIndicator.getChildAt(i);
			circle.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}

		TextView btnBegin = (TextView) root.findViewById(R.id.btnBegin);
		btnBegin.setText(R.string.continue_setup);

		// In overlay mode, root gets a click listener that onClick ignores, which keeps taps from
		// reaching the views behind it.
		if (isOverlay()) {
			Utils.setBackgroundDrawable(root, getResources().getDrawable(R.drawable.document_background));
			root.setOnClickListener(this);
			float margin = getResources().getDimension(R.dimen.a14);
			// Rounds the dimension to the nearest pixel before truncating, e.g. 13.6 + 0.5 = 14.1
			// becomes 14.
			pad = (int) (margin + 0.5f);
			View innerView = ((ViewGroup) root).getChildAt(0);
			// The first child is padded by root's own padding plus the margin on every side.
			innerView.setPadding(root.getPaddingLeft() + pad, root.getPaddingTop() + pad, root.getPaddingRight() + pad, root.getPaddingBottom() + pad);
		}

		// Same view as btnBegin above; in overlay mode its continue-setup label is replaced with
		// the close text.
		Button btnBeginInterview = (Button) root.findViewById(R.id.btnBegin);
		if(isOverlay())
			btnBeginInterview.setText(getResources().getString(R.string.close));

		btnBeginInterview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beginInterview();
			}
		});

		// The theme is applied only when an interview is available; the last argument is true
		// outside overlay mode.
		if (getInterview() != null) {
			CustomThemeWithPicasso.applyCustomTheme(root, getInterview(), !isOverlay());
		}
		return root;
	}

	/**
	 * Live audio-only gives 2 tips, live video gives 5 and non-live gives 7; getTipsImages must
	 * return the same length for each case, because the adapter takes its count from this array
	 * and indexes both arrays by the same position.
	 */
	private int[] getTipsStrings(boolean isLive) {
		return isLive ? (
						(isAudioOnly()) ?
								new int[]{R.string.vue_tip_7, R.string.tipsTipLive2_audio}
								:
								new int[]{R.string.vue_tip_7, R.string.tipsTipLive2, R.string.tipsTipLive3, R.string.tipsTipLive4, R.string.tipsTipLive5}
				) :
				new int[]{R.string.tipsTip1, R.string.tipsTip2, R.string.tipsTip3, R.string.tipsTip4, R.string.tipsTip5, R.string.tipsTip6, R.string.vue_tip_8};
	}

	private int[] getTipsImages(boolean isLive) {
		return isLive ? (
						(isAudioOnly()) ?
								new int[]{R.drawable.vue_tip_7, R.drawable.vue_tip_1}
								:
								new int[]{R.drawable.vue_tip_7, R.drawable.vue_tip_1, R.drawable.vue_tip_3, R.drawable.vue_tip_4, R.drawable.vue_tip_5}

				) :
				new int[]{R.drawable.vue_tip_1, R.drawable.vue_tip_2, R.drawable.vue_tip_3, R.drawable.vue_tip_4, R.drawable.vue_tip_5, R.drawable.vue_tip_6, R.drawable.vue_tip_8};
	}

	@Override
	public void onClick(View v) {
		if (v == root) {
			return;
		}
		else if (v == leftArrow) {
			// Clamped at the first page, so pressing left on page 0 stays on page 0.
			int pos = Math.max(viewPager.getCurrentItem() - 1, 0);
			viewPager.setCurrentItem(pos);
		}
		else if (v == rightArrow) {
			// Clamped at the last page; with 5 tips on page 4, min(5, 4) keeps it at 4.
			int pos = Math.min(viewPager.getCurrentItem() + 1, viewPager.getAdapter().getCount() - 1);
			viewPager.setCurrentItem(pos);
		}
		else if (v.getId() == R.id.btnHelp)	{
			help();
		}
	}

	public void help()	{
		Activity activity = getActivity();
		if (activity != null)	{
			Utils.openOnDemandHelpUrl(activity);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Highlights the circle whose index equals the page, then shows both arrows before hiding the
	 * left one on the first page or the right one on the last page.
	 */
	@Override
	public void onPageSelected(int page) {
		for (int i = 0; i < circleIndicator.getChildCount(); i++) {
			View circle = circleIndicator.getChildAt(i);
			int resId = (i == page) ? R.drawable.vue_blue_circle : R.drawable.vue_gray_circle;
			circle.setBackgroundResource(resId);
		}

		leftArrow.setVisibility(View.VISIBLE);
		rightArrow.setVisibility(View.VISIBLE);

		if (page == 0) {
			leftArrow.setVisibility(View.GONE);
		}

		else if (page == viewPager.getAdapter().getCount() - 1) {
			rightArrow.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Reads the flags once when it is built, so the tip set stays fixed for the life of this
	 * adapter.
	 */
	private class TipsPagerAdapter extends PagerAdapter	{
		final int[] tips;
		final int[] images;
		final LayoutInflater layoutInflater;

		public TipsPagerAdapter(Context context) {
			this.layoutInflater = LayoutInflater.from(context);
			tips = getTipsStrings(isLive());
			images = getTipsImages(isLive());
		}

		@Override
		public int getCount() {
			return tips.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final ViewPager pager = (ViewPager) container;
			final View view = layoutInflater.inflate(R.layout.view_interview_tip, container, false);

			final View interviewTip = view.findViewById(R.id.interview_tip);
			TextView tipNumber = (TextView) interviewTip.findViewById(R.id.tip_number);
			tipNumber.setText(String.valueOf(position + 1));

			TextView tipText = (TextView) interviewTip.findViewById(R.id.tip_text);
			tipText.setText(Html.fromHtml(getString(tips[position])));

			ImageView tipImage = (ImageView) interviewTip.findViewById(R.id.tip_image);
			tipImage.setImageResource(images[position]);

			pager.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}
	}
}
