/*
 * Holds the product name that AppInfoProvider reports as the app name.
 */
package com.telvorio.candidate.utils;

public class ProductConstants
{
	public static final String APPLICATION_TOKEN = "TelvoRio Android Candidate App"; 
	public static final String PRODUCT_NAME = "TelvoRioCandidate";
}
