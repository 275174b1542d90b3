/*
 * Shows a ranking question in which each rank slot (target) is filled by picking one entry from a
 * list of options. Tapping a target's button sets targetIndex and swaps the targets for the option
 * list. Tapping an option stores that option's index as the open target's view tag and swaps back.
 * The tags are the answer state: getCurrentAnswer turns them into JSON, and setCurrentAnswer
 * replays saved JSON through updateSelection. The swap is animated on HONEYCOMB_MR2 and later, and
 * is a plain visibility toggle on earlier versions.
 */
package com.telvorio.candidate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.baseactivities.NonRecordedActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for target buttons, option buttons and the back button, and onClick tells them
 * apart by view id.
 */
public class RankingActivity extends NonRecordedActivity implements View.OnClickListener {
	public static final String TAG = RankingActivity.class.getSimpleName();

	/**
	 * Holds one inflated group per optionTargets entry, in question order, so a list index is the
	 * target index written to the answer JSON; each group's tag is the chosen option index as an
	 * Integer, or null while unfilled.
	 */
	ArrayList<ViewGroup> rankingTargets;
	/**
	 * Holds one group per options entry, in question order, so indexOf on a tapped item's parent
	 * gives the option index used in tags and in the options array.
	 */
	ArrayList<ViewGroup> rankingOptions;
	/**
	 * Index in rankingTargets of the target whose option list is open, or -1 while the targets are
	 * shown; expand and updateSelection read it, so it must be set before they run.
	 */
	int targetIndex;

	/**
	 * Counts the answer as complete only when every target has a tag, so a partial ranking is
	 * handled like an empty one. An incomplete answer passes with "" in answerOut[0] on a video
	 * timeout, or in a section that does not force a response. Otherwise a toast is shown and it
	 * fails. A complete answer passes without writing answerOut.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected boolean validateAnswer(String[] answerOut, boolean isVideoTimeout) {
		boolean pass = true;
		boolean complete = true;

		for (ViewGroup rankingGroup : rankingTargets) {
			if (rankingGroup.getTag() == null) {
				complete = false;
			}
		}

		if (!complete) {
			if (isVideoTimeout) {
				answerOut[0] = "";

			} else if (getState().getInterview().hasSections() && !getState().getSection().forceQuestionResponse) {
				// If it's OK to have no response, and that's the case, then it's OK here too
				answerOut[0] = "";

			} else {
				Toast.makeText(this, R.string.rank_selection_error, Toast.LENGTH_LONG).show();
				pass = false;
			}
		}

		return pass;
	}

	/**
	 * Writes one {optionTarget, option} object per filled target and skips empty ones. For
	 * example, target 0 holding option 3 and target 2 holding option 1 give
	 * [{"optionTarget":0,"option":3},{"optionTarget":2,"option":1}]. With no filled target it
	 * returns "" rather than "[]".
	 */
	@Override
	protected String getCurrentAnswer() {
		JSONArray answer = new JSONArray();

		for (int i = 0; i < rankingTargets.size(); i++) {
			ViewGroup target = rankingTargets.get(i);

			if (target.getTag() != null) {
				JSONObject obj = new JSONObject();

				try {
					obj.put("optionTarget", i);
					obj.put("option", target.getTag());
				} catch (JSONException e) {
					Log.e(TAG, "Error forming ranking response", e);
				}

				answer.put(obj);
			}
		}

		return (answer.length() > 0 ? answer.toString() : "");
	}

	/**
	 * Reads the format written by getCurrentAnswer. A parse error ends the loop, but entries
	 * already applied stay on screen.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void setCurrentAnswer(String answer) {
		if (answer != null && answer.length() != 0) {
			try {
				JSONArray array = new JSONArray(answer);
				for (int i=0; i<array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					int option = obj.getInt("option");
					int optionTarget = obj.getInt("optionTarget");
					ViewGroup target = rankingTargets.get(optionTarget);
					// Setting the tag first makes updateSelection treat this option as the
					// previous one, so it resets that option's button to black before greying it
					// again.
					target.setTag(new Integer(option));
					updateSelection(target, option);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error parsing ranking response", e);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void showSkippedQuestions() {
		ScrollView scrollView = (ScrollView)findViewById(com.telvorio.candidate.generic.R.id.ScrollView);
		// When the scroll position is within timer_response_slop of the top, it scrolls to one
		// pixel past that distance.
		if (scrollView != null && scrollView.getScrollY() <= getResources().getDimension(R.dimen.timer_response_slop)) {
			scrollView.smoothScrollTo(0, (int)getResources().getDimension(R.dimen.timer_response_slop) + 1);
		}

		progressBarOverlay.setBackgroundAlpha(255, progressBarOverlay.getMaxExtraHeight(), true, false);
		findViewById(com.telvorio.candidate.generic.R.id.fade_view).setVisibility(View.VISIBLE);
		// Any touch on the fade view closes the skipped-questions panel; returning false leaves
		// the touch unconsumed.
		findViewById(com.telvorio.candidate.generic.R.id.fade_view).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				skippedQShowing = false;
				hideSkippedQuestions();
				return false;
			}
		});

		UnansweredQuestionsFragment.openFragment(this, findViewById(com.telvorio.candidate.generic.R.id.skipped_frag));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void hideSkippedQuestions() {
		UnansweredQuestionsFragment fragment = UnansweredQuestionsFragment.findInstance(this);

		// Nothing happens unless the fragment is currently found.
		if (fragment != null) {
			fragment.close(this);
			findViewById(com.telvorio.candidate.generic.R.id.fade_view).setVisibility(View.GONE);
			findViewById(com.telvorio.candidate.generic.R.id.fade_view).setOnTouchListener(null);

			ScrollView scrollView = (ScrollView)findViewById(com.telvorio.candidate.generic.R.id.ScrollView);
			// When canScroll reports the view scrollable, it nudges the view by one pixel;
			// otherwise it clears the overlay background.
			if (scrollView == null || canScroll(scrollView)) {
				if (scrollView != null) scrollView.scrollBy(0, 1);
			} else {
				progressBarOverlay.setBackgroundAlpha(0, 0, true, false);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A failed validation still runs the base onCreate but inflates no ranking views.
		if (!onValidateActivity()) {
			super.onCreate(savedInstanceState);
			return;
		}

		super.onCreate(savedInstanceState, com.telvorio.candidate.generic.R.layout.ranking);

		// Starts with the targets shown and no option list open.
		targetIndex = -1;

		// Iterate over questions' optionTargets, inflate ranking groups for each
		LinearLayout vGroup = (LinearLayout)findViewById(com.telvorio.candidate.generic.R.id.layoutSelectionBoxes);
		String[] optionTargets = getState().getQuestion().optionTargets;
		String[] options = getState().getQuestion().options;

		if (optionTargets == null || options == null) {
			Log.e(TAG, "Option targets were null. Your download must be corrupt...");
			// Leaves the screen without ranking groups and skips wiring the back button.
			return;
		}

		LayoutInflater inflater = getLayoutInflater();

		// Inflate optionTarget elements "Ranks 1-2-3" etc.
		rankingTargets = new ArrayList<ViewGroup>(optionTargets.length);
		for (String optionTarget : optionTargets) {
			ViewGroup targetViewGroup = (ViewGroup)inflater.inflate(com.telvorio.candidate.generic.R.layout.view_ranking_group, vGroup, false);

			TextView label = (TextView)targetViewGroup.findViewById(com.telvorio.candidate.generic.R.id.rank_label);
			label.setText(optionTarget);

			Button targetButton = (Button)targetViewGroup.findViewById(com.telvorio.candidate.generic.R.id.rank_button);
			targetButton.setText(R.string.tap_to_select);
			// Grey 0xFF888888 is the unfilled look, which updateSelection also uses when it clears
			// a target.
			targetButton.setTextColor(0xFF888888);
			targetButton.setOnClickListener(this);

			rankingTargets.add(targetViewGroup);
			vGroup.addView(targetViewGroup);
		}

		// Inflate option elements "On Time" etc
		rankingOptions = new ArrayList<ViewGroup>(options.length);
		for (String optionValue : options) {
			// Option groups go into the same container below the targets but start GONE; expanding
			// shows them in place of the targets.
			ViewGroup optionViewGroup = (ViewGroup)inflater.inflate(com.telvorio.candidate.generic.R.layout.view_ranking_item, vGroup, false);

			Button optionButton = (Button)optionViewGroup.findViewById(com.telvorio.candidate.generic.R.id.rank_item);
			optionButton.setText(optionValue);
			optionButton.setOnClickListener(this);

			rankingOptions.add(optionViewGroup);
			optionViewGroup.setVisibility(View.GONE);

			vGroup.addView(optionViewGroup);
		}

		StyleableButton backButton = (StyleableButton) findViewById(R.id.btnBack);
		backButton.changeButtonStyle(true);
		backButton.setOnClickListener(this);

		setupStickyScrollView();
	}

	@Override
	public void onBackPressed() {
		// An open option list is collapsed instead of leaving the question.
		if (targetIndex != -1) {
			// Back first closes an open option list; only a second press reaches the base
			// behaviour.
			targetIndex = -1;
			collapseRankingTarget();
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Did they tap the target label (ie Rank #1), or one of the options?
		if (v.getId() == com.telvorio.candidate.generic.R.id.rank_button) {
			// Ignores taps on a target while an option list is already open.
			if (targetIndex == -1) {
				ViewGroup target = (ViewGroup)v.getParent();
				// Relies on the button being a direct child of the inflated target group.
				targetIndex = rankingTargets.indexOf(target);
				expandRankingTarget();
			}
		} else if (v.getId() == com.telvorio.candidate.generic.R.id.rank_item) {
			if (targetIndex != -1) {
				ViewGroup target = rankingTargets.get(targetIndex);
				int selection = rankingOptions.indexOf(v.getParent());
				updateSelection(target, selection);
				targetIndex = -1;
				collapseRankingTarget();
			}
		} else {
			// They tapped the back button
			targetIndex = -1;
			collapseRankingTarget();
		}
	}

	/**
	 * Keeps each option on at most one target. For example, if target 0 holds option 2 and option
	 * 2 is then chosen for target 1, the loop finds Integer 2 on target 0, clears its tag and
	 * resets its button. Target 1 is then tagged 2, and option 2 turns grey italic.
	 */
	private void updateSelection(ViewGroup target, int selection) {
		// Return the originally selected option to black & remove italics
		if (target.getTag() != null) {
			// Restores the option this target held before to the black, upright "available" look.
			Button previousOptionButton = (Button)rankingOptions.get((Integer)target.getTag()).findViewById(com.telvorio.candidate.generic.R.id.rank_item);
			previousOptionButton.setTextColor(0xFF000000);
			previousOptionButton.setTypeface(null, Typeface.NORMAL);
		}

		// Show the new selection on this target's button, and clear it from any other target that held it
		for (ViewGroup t : rankingTargets) {
			if (target == t) {
				Button targetButton = (Button)(target.findViewById(com.telvorio.candidate.generic.R.id.rank_button));
				if (selection != -1) {
					targetButton.setText(getState().getQuestion().options[selection]);
					targetButton.setTextColor(0xFF000000);
					targetButton.setCompoundDrawablesWithIntrinsicBounds(com.telvorio.candidate.generic.R.drawable.padding_26, 0, R.drawable.ic_ranking_edit, 0);
				} else {
					targetButton.setText(R.string.tap_to_select);
					targetButton.setTextColor(0xFF888888);
					targetButton.setCompoundDrawablesWithIntrinsicBounds(com.telvorio.candidate.generic.R.drawable.padding_26, 0, R.drawable.ic_ranking_add, 0);
				}
			} else {
				// Integer.equals compares values, so this matches the Integer tags set in this
				// class.
				if ((new Integer(selection)).equals(t.getTag())) {
					t.setTag(null);
					Button otherTargetButton = ((Button)(t.findViewById(com.telvorio.candidate.generic.R.id.rank_button)));
					otherTargetButton.setText(R.string.tap_to_select);
					otherTargetButton.setTextColor(0xFF888888);
					otherTargetButton.setCompoundDrawablesWithIntrinsicBounds(com.telvorio.candidate.generic.R.drawable.padding_26, 0, R.drawable.ic_ranking_add, 0);
				}
			}
		}

		if (selection != -1) {
			target.setTag(new Integer(selection));
		}

		// Change the text of the selection to italic gray
		Button optionButton = (Button)rankingOptions.get(selection).findViewById(com.telvorio.candidate.generic.R.id.rank_item);
		optionButton.setTextColor(0xFF888888);
		optionButton.setTypeface(optionButton.getTypeface(), Typeface.ITALIC);
	}

	private void expandRankingTarget() {
		// ViewPropertyAnimator with listeners needs this API level; older devices only toggle
		// visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			expandRankingTargetAnimated();

		} else {
			for (ViewGroup view : rankingTargets) {
				view.setVisibility(View.GONE);
			}

			findViewById(com.telvorio.candidate.generic.R.id.btnPrev).setVisibility(View.GONE);
			findViewById(com.telvorio.candidate.generic.R.id.btnSubmit).setVisibility(View.GONE);
			findViewById(com.telvorio.candidate.generic.R.id.btnHelp).setVisibility(View.GONE);

			for (ViewGroup view : rankingOptions) {
				view.setVisibility(View.VISIBLE);
			}

			TextView groupLabel = (TextView)findViewById(com.telvorio.candidate.generic.R.id.target_label);
			groupLabel.setVisibility(View.VISIBLE);
			// The heading names the open target, so targetIndex must already be valid here.
			String label = getString(R.string.choose_one_x, getState().getQuestion().optionTargets[targetIndex]);
			groupLabel.setText(label);

			StyleableButton backButton = (StyleableButton) findViewById(R.id.btnBack);
			backButton.changeButtonStyle(true);
			backButton.setVisibility(View.VISIBLE);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void expandRankingTargetAnimated() {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Start the options hidden above their final position
		for (final ViewGroup view : rankingOptions) {
			view.setAlpha(0f);
			// Shifts each option up by its own top so it starts near the container's top; the
			// later animation brings translationY back to 0.
			view.setTranslationY(-view.getTop());
			view.setVisibility(View.VISIBLE);
		}

		// Lets only the first finished animation bring in the options
		final boolean[] once = {true};

		// Fades out and above
		for (final ViewGroup view : rankingTargets) {
			int top = view.getTop();
			// Each target slides up by its own top while fading out, so every target ends near the
			// container's top.
			view.animate().alpha(0f).translationY(-top).setDuration(shortAnimTime).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);

					if (once[0]) {
						once[0] = false;
						for (ViewGroup view : rankingOptions) {
							view.animate().alpha(1f).translationY(0f).setDuration(shortAnimTime).setListener(null);
						}

						TextView groupLabel = (TextView)findViewById(com.telvorio.candidate.generic.R.id.target_label);
						// Reads targetIndex when the animation ends, not when it starts.
						String label = getString(R.string.choose_one_x, getState().getQuestion().optionTargets[targetIndex]);
						groupLabel.setText(label);
						fadeInView(groupLabel);

						StyleableButton backButton = (StyleableButton) findViewById(R.id.btnBack);
						backButton.changeButtonStyle(true);
						fadeInView(backButton);
						// Re-lays out the container once the targets are GONE, so the options take
						// their space.
						findViewById(com.telvorio.candidate.generic.R.id.layoutSelectionBoxes).requestLayout();
					}
				}
			});
		}

		fadeOutView(findViewById(com.telvorio.candidate.generic.R.id.btnPrev));
		fadeOutView(findViewById(com.telvorio.candidate.generic.R.id.btnSubmit));
		fadeOutView(findViewById(com.telvorio.candidate.generic.R.id.btnHelp));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void fadeOutView(final View button) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		// Marking the view GONE at the end removes it from layout and from touch, not just from
		// sight.
		button.animate().alpha(0f).setDuration(shortAnimTime).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				button.setVisibility(View.GONE);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void fadeInView(final View button) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		// Alpha is set to 0 before the view becomes visible, so it fades in instead of appearing
		// at full opacity first.
		button.setAlpha(0f);
		button.setVisibility(View.VISIBLE);
		button.animate().alpha(1f).setDuration(shortAnimTime).setListener(null);
	}

	private void collapseRankingTarget() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			collapseRankingTargetAnimated();
		} else {
			for (final ViewGroup view : rankingOptions) {
				view.setVisibility(View.GONE);
			}

			TextView groupLabel = (TextView)findViewById(com.telvorio.candidate.generic.R.id.target_label);
			groupLabel.setVisibility(View.GONE);

			StyleableButton backButton = (StyleableButton) findViewById(R.id.btnBack);
			backButton.setVisibility(View.GONE);

			for (final ViewGroup view : rankingTargets) {
				view.setVisibility(View.VISIBLE);
			}

			// Prev appears only when the interview has sections and the section neither forces a
			// response nor restricts navigation; the animated path uses the same rule.
			if (getState().getInterview().hasSections() &&
					!getState().getSection().forceQuestionResponse &&
					!getState().getSection().restrictNavigation) {
				findViewById(com.telvorio.candidate.generic.R.id.btnPrev).setVisibility(View.VISIBLE);
			}
			findViewById(com.telvorio.candidate.generic.R.id.btnSubmit).setVisibility(View.VISIBLE);
			findViewById(com.telvorio.candidate.generic.R.id.btnHelp).setVisibility(View.VISIBLE);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void collapseRankingTargetAnimated() {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Lets only the first finished animation bring back the targets
		final boolean[] once = {true};

		// Fades up and out
		for (final ViewGroup view : rankingOptions) {
			// The options slide up and fade as the targets did on expand.
			int top = view.getTop();
			view.animate().alpha(0f).translationY(-top).setDuration(shortAnimTime).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);
					if (once[0]) {
						once[0] = false;
						for (final ViewGroup view : rankingTargets) {
							// The targets still carry the offset from expand, so animating
							// translationY to 0 slides them back down while they fade in.
							view.setAlpha(0f);
							view.setVisibility(View.VISIBLE);
							view.animate().alpha(1f).translationY(0f).setDuration(shortAnimTime).setListener(null);
						}

						if (getState().getInterview().hasSections() &&
								!getState().getSection().forceQuestionResponse &&
								!getState().getSection().restrictNavigation) {
							fadeInView(findViewById(com.telvorio.candidate.generic.R.id.btnPrev));
						}
						fadeInView(findViewById(com.telvorio.candidate.generic.R.id.btnSubmit));
						fadeInView(findViewById(com.telvorio.candidate.generic.R.id.btnHelp));
						findViewById(com.telvorio.candidate.generic.R.id.layoutSelectionBoxes).requestLayout();
					}
				}
			});
		}

		// The heading and back button fade out at once, in parallel with the options.
		fadeOutView(findViewById(R.id.btnBack));
		fadeOutView(findViewById(com.telvorio.candidate.generic.R.id.target_label));
	}

	@Override
	protected StateMachineActivity.State getStateId() {
		return StateMachineActivity.State.RANKING;
	}

	@Override
	protected int getCurrentIndex() {
		// This screen has a single position, so the index is always 0 and setCurrentIndex ignores
		// its argument.
		return 0;
	}

	@Override
	protected void setCurrentIndex(int index) {
	}
}
