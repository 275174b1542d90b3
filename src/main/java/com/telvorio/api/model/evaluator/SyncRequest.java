package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.Request;

import org.json.JSONException;

/** A managed request run by a sync requester. This does not directly create a
 * JSONifiable, that is done by the JSONifiableGraph*/
public interface SyncRequest {
	/** Get the current priority */
	public int getPriority(Object tag);
	/** Determines if responses for this request are trimable for successful responses */
	public boolean isPruneable();
	/** Gets the actual request object */
	public Request getRequest(String urlBase);
	/** Allows the syncronizer to cancel this request, once it has started */
	public boolean isCancelable();
	/** Called when the network request finishes */
	public SyncComplete parseResponse(SyncRequester requester, Object tag, TelvoRioApi.Response httpResponse) throws JSONException;
	/** Called if an error occurred during the request */
	public void onError(int errorCode, String errorMessage, String errorResponse);
	/** Called if this request should not auto prune child requests */
	public void setRecursive(boolean isRecursive);
	/** Cancels this request */
	public void cancel();
}
