/*
 * A NetworkCache that stores nothing. It is backed by an inline SharedPreferences whose getters
 * return the caller's default, and it overrides every put, remove, clear, commit and apply, plus
 * the put hooks, to do nothing. These overrides mean the null editor from edit() is never used by
 * this class. The BitmapCache is still built under the context's cache directory, so bitmaps load
 * and save as they do in the base class.
 */
package com.telvorio.api.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.Set;

/**
 * A valid but throw-away cache object: nothing put into it is stored, and
 * every read returns the given default value.
 */
public class ThrowAwayNetworkCache extends NetworkCache {

    public ThrowAwayNetworkCache(Context context) {
        // getPrefs() returns this object, so readers always get defaults and contains() is always
        // false.
        super(context, new SharedPreferences() {
            @Override
            public Map<String, ?> getAll() {
                // Returns null, not an empty map, so callers that iterate the result must check
                // for null.
                return null;
            }

            @Nullable
            @Override
            public String getString(String key, @Nullable String defValue) {
                return defValue;
            }

            @Nullable
            @Override
            public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
                return defValues;
            }

            @Override
            public int getInt(String key, int defValue) {
                return defValue;
            }

            @Override
            public long getLong(String key, long defValue) {
                return defValue;
            }

            @Override
            public float getFloat(String key, float defValue) {
                return defValue;
            }

            @Override
            public boolean getBoolean(String key, boolean defValue) {
                return defValue;
            }

            @Override
            public boolean contains(String key) {
                return false;
            }

            @Override
            public Editor edit() {
                // Returns null. The base methods that would use the editor are all overridden
                // below.
                return null;
            }

            // Listeners are not stored; nothing here ever changes, so there is never anything to
            // report.
            @Override
            public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

            }

            @Override
            public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

            }
        });
    }

    /**
     * The hooks are emptied as well, so no path through the base class can ask the stub for an
     * editor.
     */
    @Override
    protected synchronized void onPrePut() {

    }

    @Override
    protected synchronized void onPutAndCommit() {

    }

    @Override
    protected synchronized void onPut() {

    }

    /**
     * The return type is narrowed, so chained calls keep the ThrowAwayNetworkCache type. The value
     * is discarded.
     */
    @Override
    public ThrowAwayNetworkCache putString(String key, String value) {
        return this;
    }

    @Override
    public ThrowAwayNetworkCache putStringSet(String key, Set<String> values) {
        return this;
    }

    @Override
    public ThrowAwayNetworkCache putInt(String key, int value) {
        return this;
    }

    @Override
    public ThrowAwayNetworkCache putLong(String key, long value) {
        return this;
    }

    @Override
    public ThrowAwayNetworkCache putFloat(String key, float value) {
        return this;
    }

    @Override
    public ThrowAwayNetworkCache putBoolean(String key, boolean value) {
        return this;
    }

    @Override
    public ThrowAwayNetworkCache remove(String key) {
        return this;
    }

    @Override
    public ThrowAwayNetworkCache clear() {
        // Nothing is cleared or committed, and later reads still return defaults.
        return this;
    }

    @Override
    public boolean commit() {
        // Returns false, the same result the base class gives when no editor exists.
        return false;
    }

    @Override
    public void apply() {

    }
}
