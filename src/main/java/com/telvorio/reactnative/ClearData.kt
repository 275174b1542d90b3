/*
 * Wipes the app's stored data when JavaScript calls clearData. It clears and closes the React
 * Native key-value storage database, deletes it, then deletes each entry in the files directory
 * except script files, hidden entries and FirstRun.txt.
 */
package com.telvorio.reactnative

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.storage.ReactDatabaseSupplier
import java.io.File
import kotlin.io.deleteRecursively

class ClearData(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    @ReactMethod
    fun clearData() {
        ReactDatabaseSupplier.getInstance(reactContext).clearAndCloseDatabase()
        reactContext.deleteDatabase("RKStorage")
        // The filter keeps any name ending in .js, starting with a dot, or equal to FirstRun.txt.
        // For example, cache.db is deleted, while bundle.js and .config stay.
        val filesToDelete = reactContext.filesDir.list{
                _, filename -> !filename.endsWith(".js") && !filename.startsWith(".") && filename != "FirstRun.txt"
        }
        filesToDelete.forEach {
            val filename = it
            Log.d(TAG, "Deleting $filename")
            // deleteRecursively removes directories together with their contents. A false result
            // is only logged, and the loop goes on to the next entry.
            if (!File(reactContext.filesDir, filename).deleteRecursively()) {
                Log.d(TAG, "Failed to delete $filename")
            }
        }
        Log.d(TAG, "All files cleaned up")
    }

    override fun getName() = TAG

    companion object {
        const val TAG = "HVClearData"
    }
}
