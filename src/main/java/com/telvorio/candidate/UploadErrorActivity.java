/*
 * Adds to the shared error screen a help button that opens UploadHelpActivity. It also gives retry
 * behaviour that requeues every answered question not yet uploaded, collecting top-level questions
 * and, for a sectioned interview, the questions of each section too.
 */
package com.telvorio.candidate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.UploadService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadErrorActivity extends ErrorActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button email_button = (Button)findViewById(R.id.uploadErrorButtonEmailSupport);
        email_button.setText(getString(com.telvorio.api.R.string.need_help));
        email_button.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		showHelpActivity();
        	}
        });
    }

	/**
	 * Opens the help screen on top of this one; this screen is not finished.
	 */
	private void showHelpActivity() {
		Intent launchIntent = new Intent(this, UploadHelpActivity.class);
        startActivity(launchIntent);
	}

	@Override
	protected void retry() {
		AppState state = AppState.getInstance(this);
		
		Interview interview =  state.getInterview();
		// With no interview in the app state there is nothing to requeue, and retry does nothing.
		if( interview != null ) {
			// re-upload answers that are not uploaded yet; a sectioned interview keeps them in its sections
			List<Question> questions = new ArrayList<Question>(Arrays.asList(interview.questions));
			if( interview.hasSections() ) {
				for( Section section : interview.sections )
					questions.addAll(Arrays.asList(section.questions));
			}
			for( Question q : questions ) {
				// Only questions that have an answer and are not marked uploaded are resent
				// through UploadService.
				if( q.answer != null && q.isUploaded == false )
					q.upload(this, UploadService.class);
			}
		}
		
	}
}
