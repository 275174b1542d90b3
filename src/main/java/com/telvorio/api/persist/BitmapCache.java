/*
 * Keeps bitmaps in memory in a least-recently-used cache, keyed by file name under cachePath, and
 * limited to about one eighth of the maximum heap measured in kilobytes. On a miss, create() reads
 * the file at cachePath/key and crops the result into a circle before it is cached. saveBitmap
 * writes the file for a key, or deletes it when given null; it does not change the in-memory
 * entry.
 */
package com.telvorio.api.persist;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.BitmapUtils;

import java.io.File;

/**
 * Uses a Least-Recently Used (LRU) cache for bitmaps.
 */
@TargetApi(12)
public class BitmapCache extends LruCache<String, Bitmap> {

	public static final String TAG = "BitmapCache";

	/**
	 * Kilobytes keep the value within an int and match the units of sizeOf. For example, a 256 MB
	 * heap gives 262144 KB and a cacheSize of 32768 KB.
	 */
	static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

	// Use 1/8th of the available memory for this memory cache.
	static final int cacheSize = maxMemory / 8;

	final String cachePath;
	
	public BitmapCache(String cachePath) {
		// Allows us to use up to 1/8th of the available memory.
		super(cacheSize);
		this.cachePath = cachePath;
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// Integer division rounds down. A 200x200 ARGB_8888 bitmap is 160000 bytes, which counts
		// as 156, and a bitmap under 1 KB counts as 0.
		return bitmap.getByteCount() / 1024;
	}

	/**
	 * LruCache calls this on a get that misses. A null result stores nothing, so a missing file is
	 * tried again on the next get.
	 */
	@Override
	protected Bitmap create(String key) {

		if (Log.doBC) {
			Log.v(TAG, "Creating bitmap: " + key);
		}

		Bitmap result = loadBitmap(key);

		if (result != null) {
			result = BitmapUtils.cropCircleBitmap(result, 128, 128, 0.8f);
		}

		return result;
	}

	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
			Bitmap newValue) {
		super.entryRemoved(evicted, key, oldValue, newValue);
	}

	public void saveBitmap(Bitmap bitmap, String key) {
		// The key is used as a file name relative to cachePath.
		final String fullPath = cachePath + "/" + key;
		if (bitmap != null) {
			BitmapUtils.saveBitmapToFile(bitmap, fullPath);
		} else {
			File deleteIt = new File(fullPath);
			deleteIt.delete();
		}
	}
	
	protected Bitmap loadBitmap(String key) {
		
		Bitmap bitmap = null;
		
		final String fullPath = cachePath + "/" + key;
		
		if (Log.doCS) {
			Log.v(TAG, "Loading bitmap from: " + fullPath);
		}

		final File f = new File(fullPath);
		if (f.exists()) {
			bitmap = BitmapFactory.decodeFile(fullPath);
		}
		
		return bitmap;
	}
}
