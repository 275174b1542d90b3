/*
 * Upload states whose toInt value is the enum ordinal, so reordering the constants renumbers them.
 */
package com.telvorio.candidate.services;

public class StatusCodes {

	public enum UploadStatus {
		NONE,
		WAITING_FOR_NETWORK,
		WAITING_TO_RETRY,
		UPLOADING_QUESTION,
		COMPLETE,
		ERROR;

		public int toInt() {
			return ordinal();
		}
	}

}
