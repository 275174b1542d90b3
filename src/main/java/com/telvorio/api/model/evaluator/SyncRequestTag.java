package com.telvorio.api.model.evaluator;

/** A tag handed to the sync requester to identify the type of request it is. */
public interface SyncRequestTag {
	/** A string that differentiates between similar requests with different tags */
	public String getTag();
}
