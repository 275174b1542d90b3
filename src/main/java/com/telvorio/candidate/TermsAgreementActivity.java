/*
 * Shows the interview's terms as HTML with clickable http and https links. When explicit consent
 * is required, one checkbox is added for each enabled custom term. Agreeing moves on only when
 * every added checkbox is ticked. Otherwise the view scrolls to the bottom and briefly flashes the
 * unticked boxes with a tint of the brand colour. Accepting leads to the opening video, the tips
 * or the interview-ready state; any other action drops the downloaded interview and returns to the
 * start.
 */
package com.telvorio.candidate;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.instancer.Terms;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.widgets.JellybeanSpanFixTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TermsAgreementActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Action name passed to the state machine when the user agrees; getNextState compares against
	 * it.
	 */
	public static final String ACTION_ACCEPT_TERMS = "accept_terms";
	
	LinearLayout mainLayout;
	ScrollView scrollView;
	
	/**
	 * Inflated checkbox rows, one per enabled custom term; both the ticked check and the flash
	 * walk this list.
	 */
	List<View> customViews = new ArrayList<View>();
	
	/**
	 * An unticked box blocks the transition; the user is shown the boxes instead.
	 */
	public void acceptTerms() {
		if( !isAllChecked() ) {
			scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			checkBoxFlash();
			
			return;
		}
		transitionToNextState(ACTION_ACCEPT_TERMS);
	}
	
	/**
	 * With no custom terms the list is empty and this returns true, so agreeing needs no tick.
	 */
	public boolean isAllChecked() {
		for( View v : customViews ) {
			CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
			if( !cb.isChecked() )
				return false;
		}
	
		return true;
	}
	
	public void checkBoxFlash() {
		for( View v : customViews ) {
			CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
			if( !cb.isChecked() ) {
				// The background is the TransitionDrawable set in setCheckboxBackground;
				// restarting it shows the tint and fades it out over 500 ms.
				TransitionDrawable bg = (TransitionDrawable) cb.getBackground();
				bg.startTransition(500);
			}
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If validation fails, nothing is inflated and no listener is set.
        if (!onValidateActivity())
        	return;
        setContentView(com.telvorio.candidate.generic.R.layout.terms);
        setDisableBack(false);
        
        Interview interview = getState().getInterview();
        TextView title = (TextView) findViewById(com.telvorio.candidate.generic.R.id.banner_name);
        title.setText(R.string.termsTitle);
        JellybeanSpanFixTextView terms = (JellybeanSpanFixTextView) findViewById(com.telvorio.candidate.generic.R.id.txtTerms);
		terms.setTextThatWillBeHtmlFormatted(interview.getTerms());
		Linkify.addLinks(terms, Pattern.compile("https?://\\S+"), null);
        
		findViewById(com.telvorio.candidate.generic.R.id.btnAgree).setOnClickListener(this);
		
		mainLayout = (LinearLayout) findViewById(R.id.LinearLayout);
		scrollView = (ScrollView) findViewById(com.telvorio.candidate.generic.R.id.ScrollView);
		// Cleared before rows are added, so the list holds only views inflated in this onCreate.
		customViews.clear();
		
		// Density converts the dp margin to pixels below, rounded by adding 0.5.
		final float scale = getResources().getDisplayMetrics().density;
		
		// Default tint, used only when the interview has no brand.
		int primaryColor = 0xffffff90;
		float margin = 0;
		
		if( interview.brand != null )
			primaryColor = interview.brand.primaryColor;
		
		
		// Custom checkboxes are added only when explicit consent is required; otherwise none are
		// shown and agreeing is never blocked.
		if( interview.isExplicitConsentRequired() ) {
			Terms.CustomTerms[] customTerms = getState().getInterview().terms.customTerms;
			for( Terms.CustomTerms custom : customTerms ) {
				if( custom.enable ) {
					View termView = getLayoutInflater().inflate(com.telvorio.candidate.generic.R.layout.terms_checkbox, mainLayout, false);
					CheckBox checkbox = (CheckBox)termView.findViewById(R.id.checkbox);
					checkbox.setText(custom.text);
					
					boolean isJellyBean = false;
					// API 17 and later get a 3 dp extra left padding, older versions 38 dp. At
					// density 2.0 that is (int)(3*2+0.5) = 6 px, and at 1.5 it is
					// (int)(38*1.5+0.5) = 57 px.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
						isJellyBean = true;

					if( isJellyBean )
						margin = 3;
					else
						margin = 38;
					
					setCheckboxBackground(checkbox, primaryColor);
							
					checkbox.setPadding(checkbox.getPaddingLeft() + (int)(margin * scale + 0.5f), checkbox.getPaddingTop(), checkbox.getPaddingRight(), checkbox.getPaddingBottom());
					mainLayout.addView(termView);

					customViews.add(termView);					
				}
			}
		}
    }

	/**
	 * Masking the colour with 0x60ffffff keeps the RGB and caps alpha at 0x60. For example, the
	 * default 0xffffff90 becomes 0x60ffff90.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setCheckboxBackground(View cb, int primaryColor) {
		// todo: drawable color should not be hardcoded
		final ColorDrawable[] color = {new ColorDrawable(0x60ffffff & primaryColor), new ColorDrawable(Color.TRANSPARENT)};
		// Layer 0 is the tint and layer 1 is transparent; cross-fade makes the tint fade out as
		// the transparent layer fades in.
		TransitionDrawable trans = new TransitionDrawable(color);
		// A zero-length transition moves straight to the transparent layer, so the box rests
		// without tint until flashed.
		trans.startTransition(0);
		trans.setCrossFadeEnabled(true);
		// setBackground exists only from Jelly Bean; older versions use the deprecated
		// setBackgroundDrawable.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
			cb.setBackgroundDrawable(trans);
		else
			cb.setBackground(trans);
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == com.telvorio.candidate.generic.R.id.btnAgree) {
			acceptTerms();
		}
	}

	@Override
	protected State getStateId() {
		return State.TERMS_AGREEMENT;
	}

	@Override
	protected State getNextState(String action) {
		if( action.equals(ACTION_ACCEPT_TERMS) ) {
			// The order is opening video, then tips, then the ready state; each is used only when
			// the one before does not apply.
			if (getState().getInterview().hasOpeningVideo) {
				return State.OPENING_VIDEO;
			}
			else if (isTipsAvailable()) {
				return State.INTERVIEW_TIPS;
			}
			return getInterviewReadyState();
		}
		else {
			// Any non-accept action discards the interview and marks it as not downloaded, so
			// starting again needs a fresh download.
			getState().setInterview(null);
			getState().setInterviewIsDownloaded(false);
			return State.GETTING_STARTED;
		}
	}
}
