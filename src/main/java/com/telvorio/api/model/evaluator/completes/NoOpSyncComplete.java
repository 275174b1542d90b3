package com.telvorio.api.model.evaluator.completes;

/**
 * SyncComplete instance that represents no subordinate SyncCompletes, i.e. did nothing.
 */
public class NoOpSyncComplete extends SyncComplete {
    public NoOpSyncComplete() {
        super(null);
    }

    /**
     * A count of zero makes MultipleSyncComplete drop this instance when flattening.
     */
    @Override
    public int getNumberOfSyncCompletes() {
        return 0;
    }
}
