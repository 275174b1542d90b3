/*
 * Saves an interview code delivered in a "referrer" extra. When the extra mentions interview_code,
 * the text after its first colon is stored in AppState, and a local "referrer_code_sent" broadcast
 * tells listeners to read it.
 */
package com.telvorio.candidate.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telvorio.api.logging.Log;
import com.telvorio.candidate.persist.AppState;

public class ReferrerBroadcastReceiver extends BroadcastReceiver {
	public final static String TAG = ReferrerBroadcastReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String extra = intent.getStringExtra("referrer");
		if (extra != null && extra.contains("interview_code")) {
			final String c = ":";
			// Without a colon, indexOf gives -1 and substring(0) keeps the whole string;
			// "interview_code:ABC" yields "ABC".
			int index = extra.indexOf(c);
			String code = extra.substring(index + 1);
			Log.d(TAG, "Received referrer code: " + code);
			AppState appState = AppState.getInstance(context);
			appState.setReferrerCode(code);
			Intent i = new Intent("referrer_code_sent");
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}
	}
}
