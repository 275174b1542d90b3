/*
 * Shows upload help and builds a support email. The body is an HTML asset filled first with five
 * string resources and then with the device manufacturer, model, SDK level and interview code.
 * Every stored error is appended to it, with times formatted in GMT. The mail is sent through an
 * ACTION_SENDTO mailto chooser. The screen also applies the interview's custom theme when an
 * interview is loaded.
 */
package com.telvorio.candidate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.AssetLoader;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.persist.ErrorStore;
import com.telvorio.candidate.persist.GenericError;

import java.io.IOException;
import java.text.DateFormat;
import java.util.TimeZone;

public class UploadHelpActivity extends Activity {
	private static final String TAG = "UploadHelpActivity";
	private static final String SUPPORT_EMAIL = "support@vendor.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_help);
        ((TextView) findViewById(R.id.banner_name)).setText(com.telvorio.api.R.string.upload_help);
        
    	findViewById(R.id.uploadHelpContactSupport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSupportEmail();
			}
		});
    	
		// Apply the custom theme if there is one
		AppState state = AppState.getInstance(this);
		Interview interview =  state.getInterview();
		// The theme is applied only when an interview is loaded; the window background is set in
		// both cases.
		if( interview != null ) {
			CustomTheme.applyCustomTheme(this, interview);			
		}

		state.initWindowBackground(this);
    }

    @SuppressLint("WorldReadableFiles")
	protected void sendSupportEmail() {
    	String html_template;
		try {
			// The first pass fills the template with five string resources; String.format below
			// then needs four specifiers, for manufacturer, model, SDK level and code, in that
			// order.
			html_template = AssetLoader.LoadAssetAsString(this, "email_support.html");
			html_template = Utils.format(html_template, this, 
        			R.string.email_support_1,
        			R.string.email_support_2,
        			R.string.email_support_3,
        			R.string.email_support_4,
        			R.string.email_support_5);
		} catch (IOException e) {
			Log.e("UploadHelpActivity", "Error loading HTML template: " + e.getMessage());
			// The fallback text has no format specifiers, so the later String.format leaves it as
			// is and the error list is still appended.
			html_template = "Error loading HTML template";
		}

        ErrorStore errorStore = ErrorStore.getInstance(this);

    	DateFormat sdf = DateFormat.getDateTimeInstance();
    	// Each stored error is written with this formatter, so its times appear in GMT.
    	sdf.setTimeZone(TimeZone.getTimeZone("gmt"));

    	// Used in the body when no interview is loaded.
    	String interviewCode = "unknown";
    	AppState state = AppState.getInstance(this);
		Interview interview =  state.getInterview();
		if( interview != null ) {
			interviewCode = interview.code;		
		}

    	StringBuffer errString = new StringBuffer();
        errString.append(
        	String.format(html_template, 
        			android.os.Build.MANUFACTURER, android.os.Build.MODEL,
	        		android.os.Build.VERSION.SDK_INT, interviewCode));
        
    	// Errors are appended in the order ErrorStore returns them, after the device header.
    	for (GenericError ge : errorStore.getErrors())
    		ge.writeToStringBuffer(errString, sdf);
    	
        // Subject and body are URI-encoded, so spaces, line breaks and markup in the report
        // survive the mailto URI.
        String uriText = "mailto:" + SUPPORT_EMAIL + 
                "?subject=" + Uri.encode("Error Report");
        uriText += "&body="+Uri.encode(errString.toString());

        // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse(uriText));
        startActivity(Intent.createChooser(sendIntent, "Send Email"));
    }
    
}
