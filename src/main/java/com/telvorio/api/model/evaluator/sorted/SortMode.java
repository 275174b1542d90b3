/*
 * Selects online, online with refresh, or offline sort requests.
 */
package com.telvorio.api.model.evaluator.sorted;

public enum SortMode {
    ONLINE, ONLINE_WITH_REFRESH, OFFLINE
}
