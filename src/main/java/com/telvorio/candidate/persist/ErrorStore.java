package com.telvorio.candidate.persist;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton store for errors from the application.
 */
public class ErrorStore {
    
    private static final String KEY_ERROR_LIST = "errors";
    private static ErrorStore mInstance = null;
    
    private List<GenericError> mErrors = new ArrayList<GenericError>();
    Context mContext = null;
    
    /**
     * Not synchronized. Each call replaces the stored context.
     */
    public static ErrorStore getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ErrorStore(context);
        }
        mInstance.mContext = context;
        return mInstance;
    }
    
    private ErrorStore(Context context) {
        mContext = context;
    }
    
    /**
     * Returns the list of errors.
     * @return the stored errors
     */
    public final synchronized List<GenericError> getErrors() {
        // Returns a copy of the internal list, taken under the same lock as addError.
        return new ArrayList<GenericError>(mErrors);
    }
    
    /**
     * Add an error to the application error store.
     * @param error Generic error.
     */
    public synchronized void addError(GenericError error) {
        // Null is rejected with RuntimeException. Errors are kept only in memory.
        if (error == null) {
            throw new RuntimeException("Cannot upload error: error was null");
        } else {
            mErrors.add(error);
        }
    }
}
