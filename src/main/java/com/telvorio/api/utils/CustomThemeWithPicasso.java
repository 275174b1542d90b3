/*
 * Builds a CustomTheme from an Interview's brand logo path and primary color, then applies it to a
 * view or an activity. Both applyCustomTheme overloads do nothing when the interview or its brand
 * is null. The logo is loaded by Picasso straight into an ImageView rather than into a bitmap.
 */
package com.telvorio.api.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.telvorio.api.model.Interview;
import com.telvorio.api.themes.CustomTheme;
import com.squareup.picasso.Picasso;

public class CustomThemeWithPicasso extends CustomTheme {
	private static CustomThemeWithPicasso getCustomTheme(Interview interview) {
		if (interview != null && interview.brand != null) {
			String logoPath = interview.brand.logo;
			Integer color = interview.brand.primaryColor;
			return new CustomThemeWithPicasso(logoPath, color);
		}
	
		return null;
	}
	
	public static void applyCustomTheme(View view, Interview interview, boolean applyButtonColor) {
		CustomThemeWithPicasso theme = getCustomTheme(interview);
		
		if (theme != null) {
			if (!applyButtonColor) {
				// Clearing the color on this fresh instance only affects this call, so the theme
				// is applied without the brand color.
				theme.mColor = null;
			}
			
			theme.applyTheme(view);
		}
	}

	public static void applyCustomTheme(Activity activity, Interview interview, boolean applyToButtons) {
		CustomThemeWithPicasso theme = getCustomTheme(interview);
		if (theme != null) {
			// One flag drives both progress-bar and button theming on the activity path.
			theme.mThemeProgressBar = applyToButtons;
			theme.mThemeButtons = applyToButtons;
			theme.applyTheme(activity);
		}
	}
	
	public CustomThemeWithPicasso(String logoPath, Integer color) {
		super(logoPath, color);
	}

	@Override
	protected boolean isAbleLoadLogoEarly() {
		return false;
	}

	@Override
	protected boolean isLogoPureWhite() {
		return false;
	}

	@Override
	protected synchronized void loadLogoIntoBitmap(Context context) {
		// Any call fails at runtime; this class loads its logo only through loadLogo below.
		throw new RuntimeException("Cannot load into bitmap this should be overridden by loadLogo");
	}

	@Override
	protected void loadLogo(ImageView view) {
		Picasso picasso = Picasso.with(view.getContext());

		// Picasso fetches mLogoPath asynchronously and sets the image on the view once it arrives.
		picasso.load(mLogoPath).into(view);
	}
}
