/*
 * Shows the errors held in the shared ErrorStore as a table of rows, logs each of them to the
 * server, and offers two actions: retry, which restarts the flow at ActivityDispatcher, and email
 * support. The support email is built from an HTML asset template, filled with device details and
 * the interview code, followed by every stored error. The ErrorStore and the AppState singletons
 * are read both when the screen is built and again when the email is composed, so the email
 * reflects the store as it is at click time.
 */
package com.telvorio.candidate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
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

public class ErrorActivity extends Activity {

    private static final String TAG = "UploadErrorActivity";
    public static final String EXTRA_ERROR_TITLE = "com.telvorio.candidate.EXTRA_ERROR_TITLE";
    private static final String SUPPORT_EMAIL = "support@vendor.example";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.upload_error);

        // The store is read here for the table, and read again in sendSupportEmail.
        ErrorStore store = ErrorStore.getInstance(this);

        TextView textView = (TextView) findViewById(R.id.banner_name);
        // The title comes from the launching intent, but any stored error replaces it with the
        // "oops" text inside the loop below.
        textView.setText(getTitleId());

        TableLayout table = (TableLayout)findViewById(R.id.uploadErrorTableLayout);
        ViewGroup.LayoutParams tableLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Each error always adds two rows, date and type, plus one row for non-empty details and
        // one for a non-null exception message. For example, an error with empty details and no
        // exception gives two rows.
        for(GenericError error : store.getErrors()) {
            AppState.getInstance(this).serverLog("Caught error (" + error.errorType + "): " + error.errorDetails);
            AppState.getInstance(this).serverLog("Error message: " + error.exceptionMessage);
            TextView bannerName = (TextView) findViewById(R.id.banner_name);
            bannerName.setText(com.telvorio.api.R.string.oops_);

            TableRow tableRow = new TableRow(this);
            tableRow.setLayoutParams(tableLayoutParams);

            TextView txtDate = createTextView(tableRow);
            txtDate.setText(DateFormat.getDateTimeInstance().format(error.date));
            tableRow.addView(txtDate);
            table.addView(tableRow);

            tableRow= new TableRow(this);
            tableRow.setLayoutParams(tableLayoutParams);
            TextView txtCode = createTextView(tableRow);
            txtCode.setText(String.format(getString(com.telvorio.api.R.string.uploadErrorRow), error.errorType));

            tableRow.addView(txtCode);
            table.addView(tableRow);

            if(error.errorDetails != null && !error.errorDetails.isEmpty()) {
                tableRow = new TableRow(this);
                tableRow.setLayoutParams(tableLayoutParams);
                TextView txtMessage = createTextView(tableRow);
                txtMessage.setText(error.errorDetails);
                tableRow.addView(txtMessage);
                table.addView(tableRow);
            }

            if(error.exceptionMessage != null) {
                tableRow = new TableRow(this);
                tableRow.setLayoutParams(tableLayoutParams);
                TextView txtMessage = createTextView(tableRow);
                txtMessage.setText(error.exceptionMessage);
                tableRow.addView(txtMessage);

                table.addView(tableRow);
            }
        }

        // The retry click calls retry() and then finish().
        Button retry_button = (Button)findViewById(R.id.uploadErrorButtonRetry);
        retry_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                retry();
                finish();
            }
        });

        Button email_button = (Button)findViewById(R.id.uploadErrorButtonEmailSupport);
        email_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendSupportEmail();
            }
        });
		
		// The custom theme is applied only after the views exist, and is skipped when there is no
		// current interview.
		com.telvorio.api.model.Interview interview = AppState.getInstance(this).getInterview();
        if (interview != null) {
            CustomTheme.applyCustomTheme(this, interview);
        }
    }

    /**
     * Subclasses can override this. Without the extra, the generic error message resource is used.
     */
    protected int getTitleId() {
        return getIntent().getIntExtra(EXTRA_ERROR_TITLE, com.telvorio.api.R.string.genericErrorMessage);
    }

    protected void retry() {
        // Just send them back to the start.
        Intent intent = new Intent(this, ActivityDispatcher.class);
		startActivity(intent);
		finish();
    }

    @SuppressLint("WorldReadableFiles")
    protected void sendSupportEmail() {
        String html_template;
        try {
            html_template = AssetLoader.LoadAssetAsString(this, "email_support.html");
            // Utils.format fills the template with five string resources. The result must still
            // hold the four format slots consumed below.
            html_template = Utils.format(html_template, this,
                    R.string.email_support_1, R.string.email_support_2, R.string.email_support_3, R.string.email_support_4, R.string.email_support_5);
        }
        catch(IOException ex) {
            Log.e(TAG, "Error loading HTML template: " + ex.getMessage());
            // This fallback text has no format slots, so the device details and code below are
            // left out of the email body.
            html_template = "Error loading HTML template";
        }

        ErrorStore store = ErrorStore.getInstance(this);
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        // An unknown zone ID makes TimeZone fall back to GMT, so error dates in the report come
        // out in GMT either way.
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        AppState appState = AppState.getInstance(this);
        com.telvorio.api.model.Interview interview = appState.getInterview();
        String code = "unknown";
        if(interview != null) {
            code = interview.code;
        }

        StringBuffer buffer = new StringBuffer();
        
		// The arguments fill the template in order: manufacturer, model, SDK level, then the
		// interview code, or "unknown" when there is no interview.
		buffer.append(String.format(html_template, android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.SDK_INT, code));
        for(GenericError error : store.getErrors()) {
            error.writeToStringBuffer(buffer, dateFormat);
        }

        // Subject and body are URI-encoded so that HTML and line breaks survive inside the mailto
        // link.
        String uri = "mailto:" + SUPPORT_EMAIL + "?subject=" + Uri.encode("Error Report")
                + "&body=" + Uri.encode(buffer.toString());

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(uri));
        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    protected TextView createTextView(ViewGroup parent) {
        // Inflating against the parent without attaching gives the view layout params of the
        // parent's type. The caller adds it to the row itself.
        return (TextView) getLayoutInflater().inflate(R.layout.upload_error_text, parent, false);
    }
}
