/*
 * Holds app-wide constants: debug switches, package names, fragment tag strings, session key
 * names, error and notification codes, and device capability flags derived from the running
 * Android version. The nested Extra class holds further key strings.
 */
package com.telvorio.api.utils;

import android.os.Build;

public class Constants {
    /**
     * Compile-time constants like this are inlined into the classes that read them, so changing a
     * value means recompiling those classes too. RANDOM_CHANCE_NETWORK_FAILURE is a float, 0.1
     * here.
     */
    public static final boolean DO_RANDOM_NETWORK_FAILURES = false;
    public static final float RANDOM_CHANCE_NETWORK_FAILURE = 0.1f;

    public static final String LIVE_PACKAGE_NAME = "air.com.telvorio.live.generic";
    public static final String ON_DEMAND_PACKAGE_NAME = "com.telvorio.candidate.generic";

    // fragment tags
    public static final String FRAG_LIVE_ADD_COMMENT = "frag_live_add_comment";
    public static final String FRAG_LIVE_INFO = "frag_live_info";
    public static final String FRAG_PERMISSION_REASONING = "frag_permission_reasoning";
    public static final String FRAG_ANSWER_CONFIRM = "frag_answer_confirm";
    public static final String FRAG_SECTION_CONFIRM = "frag_section_confirm";
    public static final String FRAG_LIVE_CONFIRM_ENTER = "frag_live_confirm_enter";
    public static final String FRAG_LIVE_NOTES = "frag_live_notes";
    public static final String FRAG_LIVE_CONTACT_SUPPORT = "frag_live_contact_support";
    public static final String FRAG_LIVE_ERROR = "frag_live_error";
    public static final String FRAG_LIVE_FORCED_OUT = "frag_live_forced_out";
    public static final String FRAG_LIVE_GO_NO_CANDIDATE = "frag_go_no_candidate";
    public static final String FRAG_LIVE_CHAT = "frag_live_chat";
    public static final String FRAG_LIVE_RETRY_FRAGMENT = "frag_retry_fragment";

    public static final String SESSION_ID = "sessionid";
    public static final String CSRF_TOKEN = "csrftoken";
    public static final boolean ENABLE_SESSION_ID_CACHING = true;
    public static final boolean ENABLE_JSONIFIABLE_CACHING = true;

    public static final String ACTION_UPDATE_RECEIVER = "com.telvorio.candidate.generic.ACTION_UPDATE_RECEIVER";

    // error codes
    public static final int ERROR_CAMERA_SETUP = 0;
    /**
     * Error codes count up from 0. The value 0 is reused by NOTIFICATION_DOWNLOAD, so error codes
     * and notification codes must be kept as separate sets.
     */
    public static final int ERROR_AUTH_TOKEN_FAILURE = 1;

    // defines whether or not the device supports HLS
    public static final boolean SUPPORTS_HLS =  false;

    // defines whether or not the device supports progressive
    public static final boolean SUPPORTS_PROGRESSIVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * Evaluated once at class load from the device's release string. It is true only for an exact
     * match, so 4.4.3, 4.4.4 or a string like 4.4.2-custom give false.
     */
    public static final boolean HAS_KITKAT_RESTART_BUG = (
            "4.4".equals(Build.VERSION.RELEASE) ||
            "4.4.0".equals(Build.VERSION.RELEASE) ||
            "4.4.1".equals(Build.VERSION.RELEASE) ||
            "4.4.2".equals(Build.VERSION.RELEASE)
    );

    public static final int TOKEN_REFRESH_ALREADY_TAKEN_ERROR = 412;
    public static final String NO_RESPONSE_TEXT = "no-response";
    public static final String SUPPORT_EMAIL = "support@helpdesk.example";
    public static final String SUPPORT_PHONE = "18005550100";

    // notification values
    public static final int NOTIFICATION_DOWNLOAD = 0;


    /**
     * Declared as a non-static inner class, yet its Strings are compile-time constants, which Java
     * allows here. They are read as Constants.Extra.Interview without any instance.
     */
    public class Extra {
        public static final String Interview = "interview";

        public static final String Message = "message";
        public static final String Code = "code";

        public static final String Receiver = "receiver";
        public static final String ResultCode = "result_code";

        public static final String ErrorCode = "error_code";
        public static final String Host = "host";

        public static final String ReferrerCode = "referrer_code";

        public static final String QuestionId = "question_id";
        public static final String QuestionIndex = "question_index";
        public static final String QuestionType = "question_type";
        public static final String QuestionNumRetries = "question_num_retries";
        public static final String QuestionResponsePath = "question_response_path";
        public static final String QuestionResponse = "question_response";

    }
}
