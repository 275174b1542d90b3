/*
 * Essay question screen: the candidate types a free-text answer, which the state-machine base
 * class reads and writes through the txtAnswer field. A global-layout listener on the root view
 * guesses when the soft keyboard opens or closes, from the height difference. It then calls
 * onKeyboardShown or onKeyboardHidden, which hide or restore the banner, navigation buttons and
 * help icons, and re-anchor the answer box in portrait. isKeyboardShowing is shared with the
 * skipped-questions overlay so that the two do not fight over the same views. The
 * remaining-character counter and the back button depend on the current question's limit and the
 * section's navigation flags.
 */
package com.telvorio.candidate;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.candidate.baseactivities.NonRecordedActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

public class EssayActivity extends NonRecordedActivity {
	
	public static final String TAG = EssayActivity.class.getSimpleName();
	EditText answerEditText;
	View btnHelp, btnHack, btnHackPrev;
	TextView txtRemainingChars;
	View btnPrev;
	View chunkyLine;
	View unlimitedTimeLabel;
	View topQuestionGroup;
	View submitButton;
	View timerLayout;
	View bannerTitle;
	ScrollView scrollView;

	private Toast mToast = null;
	/**
	 * Pixel threshold from a dimension resource. A height gap at least this large counts as a
	 * keyboard.
	 */
	float keyboardGuessHeight;
	float density;
	ImageView hideIcon;
	/**
	 * Set only by the layout listener, and read by the skipped-questions overlay to decide whether
	 * to touch the top chrome.
	 */
	boolean isKeyboardShowing = false;
	/**
	 * Captured when the keyboard shows, so the "unlimited time" label is restored only when no
	 * timer was visible.
	 */
	boolean wasTimerVisible = false;
	/**
	 * Tracks the landscape collapse toggle on the question text.
	 */
	boolean isTextShowing = true;

	@Override
	protected boolean validateAnswer(String[] outParam, boolean isTimedOut) {

		boolean passesValidation = true;

		// In a section that does not force a response, any answer passes, including an empty one.
		if(getState().getInterview().hasSections() && !getState().getSection().forceQuestionResponse) {
			// sections that don't force a response accept any essay answer
			return passesValidation;
		}

		// outParam[0] carries the answer text to check.
		String answer = outParam[0];
		// Timed-out submissions skip both checks, so an empty or over-long answer is accepted on
		// timeout.
		if (answer.equals("") && !isTimedOut) {
			mToast = Toast.makeText(this, this.getString(R.string.essayActivityNoText), Toast.LENGTH_LONG);
			mToast.show();
			passesValidation = false;
		}
		else if(getState().getQuestion().maxCharacters > 0 && answer.length() > getState().getQuestion().maxCharacters && !isTimedOut) {
			mToast = Toast.makeText(this, this.getString(R.string.essayAnswerTooLong), Toast.LENGTH_LONG);
			mToast.show();
			passesValidation = false;
		}
		
		return passesValidation;
	}
	
	@Override
	protected String getCurrentAnswer() {
		EditText txtEdit = (EditText)findViewById(com.telvorio.candidate.generic.R.id.txtAnswer);
		return txtEdit.getText().toString();
	}
	
	@Override
	protected void setCurrentAnswer(String answer) {
		EditText txtEdit = (EditText)findViewById(com.telvorio.candidate.generic.R.id.txtAnswer);
		txtEdit.setText(answer);
	}
	
	@Override
	protected StateMachineActivity.State getStateId() {
		return State.ESSAY;
	}
	
	@Override
	protected int getCurrentIndex() {
		EditText txtEdit = (EditText)findViewById(com.telvorio.candidate.generic.R.id.txtAnswer);
		// The cursor position is what gets saved and restored as the "index".
		return txtEdit.getSelectionStart();
	}
	
	@Override
	protected void setCurrentIndex(int index) {
		EditText txtEdit = (EditText)findViewById(com.telvorio.candidate.generic.R.id.txtAnswer);
		txtEdit.setSelection(index);
	}
	
	@Override
	protected boolean sanitizeHtml() {
		return true;
	}
	
	@Override
	protected void showSkippedQuestions() {

		// While the keyboard is up, the chrome is already hidden by onKeyboardShown, so it is left
		// alone here.
		if (!isKeyboardShowing) {
			bannerTitle.setVisibility(View.GONE);
			chunkyLine.setVisibility(View.GONE);
			unlimitedTimeLabel.setVisibility(View.GONE);
			progressBarInline.setBackgroundAlpha(255, progressBarInline
					.getMaxExtraHeight());
		}

		// The fade overlay catches taps outside the fragment to close it.
		findViewById(com.telvorio.candidate.generic.R.id.fade_view).setVisibility(View.VISIBLE);
		findViewById(com.telvorio.candidate.generic.R.id.fade_view).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// should not be called if we are already closed
				skippedQShowing = false;
				hideSkippedQuestions();
				// Returning false lets the touch continue to the views underneath.
				return false;
			}
		});

		UnansweredQuestionsFragment.openFragment(this, findViewById(com.telvorio.candidate.generic.R.id.skipped_frag));

	}

	@Override
	protected void hideSkippedQuestions() {

		UnansweredQuestionsFragment frag = UnansweredQuestionsFragment.findInstance(this);
		// Nothing is restored unless the fragment is actually open.
		if (frag != null) {
			frag.close(this);

			findViewById(com.telvorio.candidate.generic.R.id.fade_view).setVisibility(View.GONE);
			findViewById(com.telvorio.candidate.generic.R.id.fade_view).setOnTouchListener(null);

			if (!isKeyboardShowing) {
				bannerTitle.setVisibility(View.VISIBLE);
				chunkyLine.setVisibility(View.VISIBLE);
				unlimitedTimeLabel
						.setVisibility(wasTimerVisible ? View.GONE : View.VISIBLE);
				progressBarInline.setBackgroundAlpha(0, 0);

			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Cancel any pending toasts.
		if (mToast != null) mToast.cancel();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// When validation fails, the base onCreate runs without the essay layout, and none of the
		// setup below happens.
		if (!onValidateActivity()) {
			super.onCreate(savedInstanceState);
			return;
		}
		else super.onCreate(savedInstanceState, com.telvorio.candidate.generic.R.layout.essay);

		// getDimension returns pixels, matching the view heights compared in the layout listener.
		keyboardGuessHeight =  getResources().getDimension(com.telvorio.api.R.dimen.soft_keyboard_guess_height);
		// Used to convert the root view height to dp for the keyboard check.
		density = getResources().getDisplayMetrics().density;

		answerEditText = (EditText) findViewById(com.telvorio.candidate.generic.R.id.txtAnswer);
		scrollView = (ScrollView) findViewById(com.telvorio.candidate.generic.R.id.ScrollView);
		submitButton = findViewById(com.telvorio.candidate.generic.R.id.btnSubmit);
		btnPrev = findViewById(com.telvorio.candidate.generic.R.id.btnPrev);
		bannerTitle = findViewById(com.telvorio.candidate.generic.R.id.banner);
		timerLayout = findViewById(com.telvorio.candidate.generic.R.id.timerLayout);
		chunkyLine = findViewById(com.telvorio.candidate.generic.R.id.chunkyLine);
		topQuestionGroup = findViewById(com.telvorio.candidate.generic.R.id.top_question_group);
		unlimitedTimeLabel = findViewById(com.telvorio.candidate.generic.R.id.unlimitedTimeLabel);
		btnHelp = findViewById(com.telvorio.candidate.generic.R.id.btnHelp);
		btnHack = findViewById(com.telvorio.candidate.generic.R.id.hack_button_icon);
		btnHackPrev = findViewById(com.telvorio.candidate.generic.R.id.hack_button_icon_prev);
		hideIcon = (ImageView)findViewById(com.telvorio.candidate.generic.R.id.hide_question);
		final View essayLeftGroup = findViewById(com.telvorio.candidate.generic.R.id.essay_left_group);

		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		if(isLandscape) {
			((TextView)unlimitedTimeLabel).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(com.telvorio.candidate.generic.R.dimen.essay_landscape_no_time_limit_size));
			((TextView)unlimitedTimeLabel).setGravity(Gravity.LEFT);
		}

		// The hide icon exists only in some layouts, so the collapse toggle is wired only when it
		// is present.
		if (hideIcon != null) {

			hideIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (isTextShowing) {
						hideIcon.setImageResource(com.telvorio.candidate.generic.R.drawable.ic_keyboard_arrow_right_black);
						// Collapses the question panel to width 0, then makes it invisible when
						// the animation ends.
						AnimUtils.animateCollapsing(essayLeftGroup, 0, View.INVISIBLE);

					} else {
						hideIcon.setImageResource(com.telvorio.candidate.generic.R.drawable.ic_keyboard_arrow_left_black);
						AnimUtils.animateExpanding(essayLeftGroup, 0);
					}

					isTextShowing = !isTextShowing;
				}
			});
		}

		setListenerToRootView();


		String defaultText = getState().getQuestion().defaultText;
		// A null default text is shown as empty.
		answerEditText.setText(defaultText == null ? "" : defaultText);
		
		txtRemainingChars = (TextView)findViewById(com.telvorio.candidate.generic.R.id.lblRemainingCharacters);
		int maxCharacters = getState().getQuestion().maxCharacters;
		if(maxCharacters > 0) {
			
			TextWatcher textWatcher = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

					// With a limit of 100 and 120 characters typed, the counter shows "-20/100" in
					// red.
					int numCharsLeft = maxCharacters - s.length();
					txtRemainingChars.setText(String.format("%d/%d", numCharsLeft, maxCharacters));
					txtRemainingChars.setTextColor(numCharsLeft >= 0 ? Color.BLACK : Color.RED);
				}
			};

			answerEditText.addTextChangedListener(textWatcher);
			// Called once by hand so the counter reflects the default text before any typing.
			textWatcher.afterTextChanged(answerEditText.getText());
			
		}
		else {
			txtRemainingChars.setVisibility(View.GONE);
		}

		// Going back is allowed only in sectioned interviews whose section neither forces a
		// response nor restricts navigation. onKeyboardHidden repeats this test.
		boolean canGoBack = getState().getInterview().hasSections()
				&& !getState().getSection().forceQuestionResponse
				&& !getState().getSection().restrictNavigation;
		if(!canGoBack) {
			btnPrev.setVisibility(View.GONE);
			if (btnHackPrev != null) {
				btnHackPrev.setVisibility(View.GONE);
			}
		}
	}

	public static class AnimUtils {

		/**
		 * Animates the view's width from its current value to closedWidth, then applies
		 * visOnFinished.
		 */
		public static void animateCollapsing(final View view, int closedWidth, final int visOnFinished) {

			final int originalWidth = view.getWidth();

			ValueAnimator animator = createWidthAnimator(view, originalWidth, closedWidth);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(visOnFinished);
				}
			});
			animator.start();

		}

		/**
		 * Reverses a collapse: the view must be visible before it is measured, and it grows from
		 * closedWidth to its measured width.
		 */
		public static void animateExpanding(View view, int closedWidth) {

			view.setVisibility(View.VISIBLE);

			// The target width is fixed by the landscape question-width dimension, and the height
			// is left unconstrained for measuring.
			final int widthSpec = View.MeasureSpec.makeMeasureSpec(view.getResources().getDimensionPixelSize(com.telvorio.candidate.generic.R.dimen.essay_landscape_question_width), View.MeasureSpec.EXACTLY);
			final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(widthSpec, heightSpec);

			ValueAnimator animator = createWidthAnimator(view, closedWidth, view.getMeasuredWidth());
			animator.start();
		}

		/**
		 * Returns an unstarted animator. Each frame writes the animated value into the layout
		 * width and reapplies the params, which triggers a relayout.
		 */
		public static ValueAnimator createWidthAnimator(final View view, int start, int end) {
			ValueAnimator animator = ValueAnimator.ofInt(start, end);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					Integer value = (Integer) valueAnimator.getAnimatedValue();
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					layoutParams.width = value.intValue();
					view.setLayoutParams(layoutParams);
				}
			});

			return animator;
		}
	}

	public void onKeyboardShown() {

		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// Recorded before the chrome is hidden, for use when it is restored.
		wasTimerVisible = timerLayout.getVisibility() == View.VISIBLE;


		submitButton.setVisibility(View.GONE);
		btnPrev.setVisibility(View.GONE);
		if (btnHackPrev != null) {
			btnHackPrev.setVisibility(View.GONE);
		}

		bannerTitle.setVisibility(View.GONE);
		chunkyLine.setVisibility(View.GONE);
		unlimitedTimeLabel.setVisibility(View.GONE);
		if (btnHelp != null) {
			btnHelp.setVisibility(View.GONE);
		}
		if (btnHack != null) {
			btnHack.setVisibility(View.GONE);
		}

		// Makes the inline progress bar background opaque at its maximum extra height, in place of
		// the hidden banner.
		progressBarInline.setBackgroundAlpha(255, progressBarInline.getMaxExtraHeight());

		if (!isLandscape) {
			RelativeLayout.LayoutParams etParams = (RelativeLayout.LayoutParams) answerEditText.getLayoutParams();
			// An anchor of 0 clears the ABOVE rule, so in portrait the answer box can extend down
			// into the space the hidden buttons used.
			etParams.addRule(RelativeLayout.ABOVE, 0);
		}
	}

	public void onKeyboardHidden() {

		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		boolean canGoBack = getState().getInterview().hasSections()
				&& !getState().getSection().forceQuestionResponse
				&& !getState().getSection().restrictNavigation;

		submitButton.setVisibility(View.VISIBLE);

		if(canGoBack) {
			btnPrev.setVisibility(View.VISIBLE);
			if (btnHackPrev != null) {
				btnHackPrev.setVisibility(View.VISIBLE);
			}
		}
		else {
			btnPrev.setVisibility(View.GONE);
			if (btnHackPrev != null) {
				btnHackPrev.setVisibility(View.GONE);
			}
		}

		bannerTitle.setVisibility(View.VISIBLE);
		chunkyLine.setVisibility(View.VISIBLE);
		// The "unlimited time" label and the timer are alternatives, so the label returns only if
		// no timer was showing.
		unlimitedTimeLabel.setVisibility(wasTimerVisible ? View.GONE : View.VISIBLE);
		if (btnHelp != null) {
			btnHelp.setVisibility(View.VISIBLE);
		}
		if (btnHack != null) {
			btnHack.setVisibility(View.VISIBLE);
		}

		progressBarInline.setBackgroundAlpha(0, 0);

		if (!isLandscape) {
			RelativeLayout.LayoutParams etParams = (RelativeLayout.LayoutParams) answerEditText.getLayoutParams();
			// Re-anchors the answer box above whichever bottom button is visible: Prev when going
			// back is allowed, otherwise Submit.
			etParams.addRule(RelativeLayout.ABOVE, canGoBack ? com.telvorio.candidate.generic.R.id.btnPrev : com.telvorio.candidate.generic.R.id.btnSubmit);
		}
	}

	public void setListenerToRootView() {
		final View activityRootView = findViewById(com.telvorio.candidate.generic.R.id.root_view);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The window's root view minus the activity root gives the height taken
						// away, for example by the keyboard.
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();

						float heightDP = activityRootView.getHeight()/density;

						// A large height difference on a short view means the soft keyboard is up.
						if (heightDiff >= keyboardGuessHeight && heightDP < 500) {

							// The callbacks fire only on a change of state. The flag flip that
							// follows makes it true here and false in the branch below.
							if (!isKeyboardShowing) {
								onKeyboardShown();
								isKeyboardShowing = isKeyboardShowing ? false
										: true;
							}
						} else {

							if (isKeyboardShowing) {
								onKeyboardHidden();
								isKeyboardShowing = isKeyboardShowing ? false
										: true;
							}
						}
					}
				});
	}

}
