/*
 * Wraps SharedPreferences with chainable put methods that share one Editor, created on first use.
 * After each put, the commit policy decides whether to apply it. ALWAYS applies every put,
 * AFTER_TIME applies at most once per commitInterval milliseconds, and NEVER leaves writes pending
 * until commit() or apply() is called. clear() always commits synchronously, whatever the policy.
 * The class also owns a BitmapCache rooted at the app's cache directory.
 */
package com.telvorio.api.persist;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class NetworkCache {

	enum CommitPolicy {
		ALWAYS, AFTER_TIME, NEVER
	}

	final BitmapCache bitmapCache;
	final Context context;
	final SharedPreferences prefs;

	CommitPolicy policy = CommitPolicy.ALWAYS;

	/**
	 * Both values are in milliseconds. Because lastCommit starts at 0, the first AFTER_TIME put
	 * always applies.
	 */
	long commitInterval = 10000;
	long lastCommit = 0;

	SharedPreferences.Editor editor;

	public NetworkCache(Context context, SharedPreferences prefs) {
		this.context = context;
		this.prefs = prefs;
		
		bitmapCache = new BitmapCache(context.getCacheDir().getAbsolutePath());
	}

	public BitmapCache getBitmapCache() {
		return bitmapCache;
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	/**
	 * The editor is kept for the life of the object, so pending edits build up across puts until
	 * they are applied or committed.
	 */
	protected synchronized void onPrePut() {
		if (editor == null) {
			editor = prefs.edit();
		}
	}

	protected synchronized void onPutAndCommit() {
		commit();
	}

	protected synchronized void onPut() {

		if (policy == CommitPolicy.ALWAYS) {
			apply();
		} else if (policy == CommitPolicy.AFTER_TIME) {
			long curTime = System.currentTimeMillis();
			long deltaTime = curTime - lastCommit;
			// The comparison is strictly greater. For example, with an interval of 10000 and
			// lastCommit at 5000, a put at 12000 has a delta of 7000 and is not applied, while a
			// put at 16000 has a delta of 11000 and is applied, setting lastCommit to 16000.
			if (deltaTime > commitInterval) {
				apply();
				lastCommit = curTime;
			}
		}
	}

	public NetworkCache putString(String key, String value) {
		onPrePut();
		editor.putString(key, value);
		onPut();
		return this;
	}

	@TargetApi(11)
	public NetworkCache putStringSet(String key, Set<String> values) {
		onPrePut();
		editor.putStringSet(key, values);
		onPut();
		return this;
	}

	public NetworkCache putInt(String key, int value) {
		onPrePut();
		editor.putInt(key, value);
		onPut();
		return this;
	}

	public NetworkCache putLong(String key, long value) {
		onPrePut();
		editor.putLong(key, value);
		onPut();
		return this;
	}

	public NetworkCache putFloat(String key, float value) {
		onPrePut();
		editor.putFloat(key, value);
		onPut();
		return this;
	}

	public NetworkCache putBoolean(String key, boolean value) {
		onPrePut();
		editor.putBoolean(key, value);
		onPut();
		return this;
	}

	public NetworkCache remove(String key) {
		onPrePut();
		editor.remove(key);
		onPut();
		return this;
	}

	/**
	 * On the same Editor, Android applies clear before the other pending changes, so earlier puts
	 * that have not yet been written survive the commit.
	 */
	public NetworkCache clear() {
		onPrePut();
		editor.clear();
		onPutAndCommit();
		return this;
	}

	/**
	 * Returns false when no put has yet created an editor.
	 */
	public boolean commit() {
		if (editor == null) {
			return false;
		} else {
			return editor.commit();
		}
	}

	public void apply() {
		if (editor != null) {
			editor.apply();
		}
	}
}
