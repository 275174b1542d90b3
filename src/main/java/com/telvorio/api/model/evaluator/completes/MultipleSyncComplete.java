package com.telvorio.api.model.evaluator.completes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * SyncComplete instance that represents multiple subordinate SyncCompletes.
 * Provides a consistent interface for these objects
 */
public class MultipleSyncComplete extends SyncComplete {

    // Nested syncCompletes are unrolled when this is constructed, so the contents are built here.
    final List<SyncComplete> syncCompletes;

    public MultipleSyncComplete(SyncComplete... modifiedObject) {
        super(null);
        // we may get 0-size sub syncCompletes, or multiples.  remove the empty ones, unroll multiples.
        syncCompletes = new ArrayList<SyncComplete>(Arrays.asList(modifiedObject));
        ListIterator<SyncComplete> it = syncCompletes.listIterator();
        while(it.hasNext()) {
            SyncComplete sync = it.next();
            if (sync.getNumberOfSyncCompletes() == 0) {
                it.remove(); // not any sync completes inside, so get rid of it.
            } else if (sync.getNumberOfSyncCompletes() > 1) {
                // unroll
                it.remove();
                // it.add inserts before the cursor, so next() never visits the added entries
                // again: they are neither dropped nor unrolled further. Example: (A, NoOp,
                // Multiple(B, C)) becomes [A, B, C].
                for(int i=0; i < sync.getNumberOfSyncCompletes(); i++) {
                    it.add(sync.getSyncComplete(i));
                }
            }
        }
    }

    @Override
    public Object getModifiedObject() {
        // Returns the first sub SyncComplete itself, not its modified object, and throws when
        // every input was empty.
        return syncCompletes.get(0);
    }

    public Object getModifiedObject(int idx) {
        return syncCompletes.get(idx);
    }

    @Override
    public SyncComplete getSyncComplete(int idx) {
        return syncCompletes.get(idx);
    }

    @Override
    public int getNumberOfSyncCompletes() {
        return syncCompletes.size();
    }
}
