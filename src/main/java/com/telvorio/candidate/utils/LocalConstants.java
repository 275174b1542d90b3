/*
 * Holds app-wide constants: notification ids, preference file names, a broadcast action name, an
 * analytics key, the application token and a recording-copy flag.
 */
package com.telvorio.candidate.utils;

public class LocalConstants {
	
	public static final boolean COPY_RECORDINGS_TO_SD = false;
	public static final int 	DOWNLOAD_NOTIFICATION_ID 	= 1125;
	public static final int 	RESUME_NOTIFICATION_ID 		= 1124;
	/**
	 * AppInfoProvider's AppInfo returns this as the application token.
	 */
	public static final String 	APPLICATION_TOKEN 			= "TelvoRio Android Candidate App";
	public static final String 	CSRF_COOKIE_VALUE 			= "TelvoRioCandidateAndroid";
	public static final String 	UPLOAD_ERROR_PREFS 			= "TelvoRio.Candidate.Errors";
	public static final String 	STATE_INDEPENDENT_PREFS 	= "TelvoRio.Candidate.StateIndependentPrefs";
	public static final String 	FLURRY_API_KEY 				= "YOUR_FLURRY_API_KEY";
	public static final String 	ACTION_UPDATE_RECEIVER 		= "com.telvorio.candidate.generic.ACTION_UPDATE_RECEIVER";
}
