/*
 * Wraps a link Uri and pulls a 14-character interview code out of its path, then works out the
 * server base URL for that code. getCode scans the path segments from the last one back, and
 * forceHttps and getHost build on its result. isOpenVueLink separately checks known hosts for an
 * open-link path marker. Static helpers check a code's shape and map its first letter to a fixed
 * base URL without needing a Uri.
 */
package com.telvorio.api.model;

import android.net.Uri;

import com.telvorio.api.utils.KnownServers;

import java.util.List;

public class InterviewCode {

    private final Uri mUri;

    /**
     * A null Uri is rejected here, so every instance method can dereference mUri without checking.
     */
    public InterviewCode(Uri uri){
        if(uri == null)
            throw new IllegalArgumentException();

        mUri = uri;
    }

    /**
     * Walks from the last path segment to the first and returns the first segment that passes
     * isValidInterviewCode. For /a/P1234567890123/b that is P1234567890123. It returns null when
     * no segment qualifies.
     */
    public String getCode(){
        List<String> segs = mUri.getPathSegments();
        for(int i = segs.size() - 1; i >= 0; i--){
            String seg = segs.get(i);
            if(isValidInterviewCode(seg))
                return seg;
        }
        return null;
    }

    /**
     * Throws when getCode finds no valid segment, so callers such as getHost check getCode first.
     */
    public boolean forceHttps() {
        if(getCode() == null){
            throw new RuntimeException("Could not determine if we need to force HTTPS since the code is null");
        }

        return !getCode().startsWith("T");  // only codes starting with T keep the link's own scheme
    }

    public String getHost(){
        if(mUri.getScheme() == null || mUri.getHost() == null)
            return null;
        String protocol = mUri.getScheme();
        if(getCode() != null && forceHttps())
            protocol = "https";
        return protocol + "://" + mUri.getHost();
    }

    /**
     * Any segment equal to openlink or openvue counts, but only when KnownServers.isKnownHost
     * accepts the Uri. Other hosts always give false.
     */
    public boolean isOpenVueLink(){
        boolean openvue = false;
        if(KnownServers.isKnownHost(mUri)){
            // check the path segments for an open link marker
            for(String seg : mUri.getPathSegments()){
                if(seg.equals("openlink") || seg.equals("openvue")){
                    openvue = true;
                    break;
                }
            }
        }
        return openvue;
    }

    public boolean hasValidInterviewCode(){
        return isValidInterviewCode(getCode());
    }

    /**
     * Only the length and first letter are checked. A 14-character string starting with one of P,
     * S, D, T, G, E or U passes, whatever the other 13 characters are.
     */
    public static boolean isValidInterviewCode(String code){
        if(code == null || code.isEmpty())
            return false;

        char firstChar = code.charAt(0);
        boolean isValid =
                (code.length() == 14 &&
                        ('P' == firstChar ||
                                'S' == firstChar ||
                                'D' == firstChar ||
                                'T' == firstChar ||
                                'G' == firstChar ||
                                'E' == firstChar ||
                                'U' == firstChar)
                );
        return isValid;
    }

    /**
     * Looks only at the first character and does no length check. 'T' and any letter outside the
     * six listed return null.
     */
    public static String getHostByInterviewCode(String code){
        if(code == null || code.length() == 0)
            return null;

        switch(code.charAt(0)){
            case 'P': return "https://app.interviews.example";
            case 'U': return "https://govcloud.interviews.example";
            case 'D': return "https://app.dev-interviews.example";
            case 'S': return "https://app.staging-interviews.example";
            case 'G': return "https://govcloudp.interviews.example";
            case 'E': return "https://eu.interviews.example";
            default: return null;
        }
    }
}
