/*
 * Declares three ways to queue a SyncRequest: plain, flagged to process online only, or
 * online-only with a SyncResponse to report the outcome.
 */
package com.telvorio.api.model.evaluator;

public interface SyncRequester {

    public void addSyncRequest(SyncRequest request);

    public void addSyncRequest(SyncRequest request, boolean processOnlineOnly);

    public void addSyncRequest(SyncRequest request, boolean processOnlineOnly, SyncResponse response);

}
