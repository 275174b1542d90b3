/*
 * Holds fixed host names and base URLs for the service's environments. It also checks whether a
 * Uri's host matches one of the three entries in hosts, either exactly or as a subdomain of one.
 */
package com.telvorio.api.utils;

import android.net.Uri;

public class KnownServers {
    public static final String TELVORIO_HOST = "interview.example";
    public static final String STGHV_HOST = "staging-interview.example";
    public static final String DEVHV_HOST = "dev-interview.example";

    public static final String E2_PROD = "https://app.interview.example";
    public static final String E2_STAGING = "https://app.staging-interview.example";
    public static final String E2_DEV = "https://app.dev-interview.example";
    public static final String E2_GOV_CLOUD = "https://govcloud.interview.example";
    public static final String E2_GOV_CLOUD_P = "https://govcloudp.interview.example";
    public static final String E2_EUROPE = "https://eu.interview.example";

    public static final String[] domains = new String[] {
            E2_DEV,
            E2_STAGING,
            E2_PROD,
    };

    public static final String[] hosts = new String[] {
            TELVORIO_HOST,
            STGHV_HOST,
            DEVHV_HOST,
    };

    /**
     * Scans hosts in order and stops at the first match. The leading dot makes the suffix test
     * accept only real subdomains: "a.interview.example" matches, but "xinterview.example" does
     * not. The Uri is expected to carry a host.
     */
    public static boolean isKnownHost(Uri uri) {
        boolean isKnown = false;
        for(String host : hosts) {
            String uriHost = uri.getHost();
            if (uriHost.equals(host) || uriHost.endsWith("." + host)) {
                isKnown = true;
                break;
            }
        }
        return isKnown;
    }
}
