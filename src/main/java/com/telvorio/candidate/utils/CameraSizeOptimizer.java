/*
 * Picks a camera preview size and a recording size from the device's supported lists. Chained
 * setters store targets and limits and clear any cached results, and the getters compute a result
 * lazily and cache it. getOptimalSize copies a list and prunes it with constraints from
 * generateConstraints. Whenever nothing survives, it relaxes constraints from the last one
 * backwards, then takes the size nearest the target. A preview search may hand back the record
 * size through getOptimalRecordSize.
 */
package com.telvorio.candidate.utils;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;

import com.telvorio.api.logging.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class CameraSizeOptimizer {
	private static final String TAG = CameraSizeOptimizer.class
			.getSimpleName();

	List<Size> supportedPreviewSizes;
	List<Size> supportedVideoSizes;

	int targetWidth;
	int targetHeight;

	int targetRecordWidth;
	int targetRecordHeight;

	int maxWidth;
	int maxHeight;

	int maxRecordWidth;
	int maxRecordHeight;

	boolean allowRelaxingConstraints = true;
	Size preferredSize = null;

	/**
	 * These are cached answers, and null means not computed yet. Every setter clears them through
	 * resetResults, so a changed input is never answered from an old result.
	 */
	Size optimalPreviewSize = null;
	Size optimalRecordSize = null;

	/**
	 * Video sizes are read only on API 11 and later. Below that, supportedVideoSizes stays null,
	 * and the record search falls back to preview sizes.
	 */
	@TargetApi(11)
	public CameraSizeOptimizer(Camera.Parameters params) {
		supportedPreviewSizes = params.getSupportedPreviewSizes();
		if (Build.VERSION.SDK_INT >= 11) {
			supportedVideoSizes = params.getSupportedVideoSizes();
		}
	}

	/**
	 * Leaves supportedVideoSizes null until setSupportedVideoSizes is called, so recording is
	 * treated as sharing the preview sizes.
	 */
	public CameraSizeOptimizer(List<Size> previewSizes) {
		supportedPreviewSizes = previewSizes;
	}

	public CameraSizeOptimizer setSupportedVideoSizes(List<Size> videoSizes) {
		resetResults();
		supportedVideoSizes = videoSizes;
		return this;
	}

	public CameraSizeOptimizer setTargetSize(int width, int height) {
		resetResults();
		this.targetWidth = width;
		this.targetHeight = height;
		return this;
	}

	public CameraSizeOptimizer setTargetRecordSize(int width, int height) {
		resetResults();
		this.targetRecordWidth = width;
		this.targetRecordHeight = height;
		return this;
	}

	public CameraSizeOptimizer setMaxSize(int width, int height) {
		resetResults();
		this.maxWidth = width;
		this.maxHeight = height;
		return this;
	}

	public CameraSizeOptimizer setMaxRecordSize(int width, int height) {
		resetResults();
		this.maxRecordWidth = width;
		this.maxRecordHeight = height;
		return this;
	}

	public CameraSizeOptimizer setPreferredVideoSize(Size preferredSize) {
		resetResults();
		this.preferredSize = preferredSize;
		return this;
	}

	/**
	 * Iterates supportedPreviewSizes directly, so that list must not be null.
	 */
	public CameraSizeOptimizer printLog() {
		Log.d(TAG, "Supported preview sizes:");
		for (Size s : supportedPreviewSizes) {
			Log.d(TAG, String.format("    %d x %d", s.width, s.height));
		}

		if (supportedVideoSizes != null) {
			Log.d(TAG, "Supported record sizes:");
			for (Size s : supportedVideoSizes) {
				Log.d(TAG, String.format("    %d x %d", s.width, s.height));
			}
		}

		return this;
	}

	private void resetResults() {
		optimalPreviewSize = null;
		optimalRecordSize = null;
	}

	public Size getOptimalPreviewSize() {
		if (optimalPreviewSize != null) {
			return optimalPreviewSize;
		}

		// Passing usePreview true and isRecord false makes this the only search that uses the
		// preview target rather than the record target.
		optimalPreviewSize = getOptimalSize(supportedPreviewSizes, true, false);

		if (optimalPreviewSize == null) {
			// TODO better exception type?
			throw new RuntimeException("Could not find a valid preview size");
		}

		Log.d(TAG, String.format(
				"Optimal preview size for window (%d x %d): (w: %d) (h: %d)",
				targetWidth, targetHeight, optimalPreviewSize.width,
				optimalPreviewSize.height));

		return optimalPreviewSize;
	}

	public Size getOptimalRecordSize() {
		if (optimalRecordSize != null) {
			return optimalRecordSize;
		}

		if (supportedVideoSizes != null) {
			// A separate video list is tried first. If it is absent or yields nothing, the preview
			// sizes below are searched with the same record target.
			optimalRecordSize = getOptimalSize(supportedVideoSizes, false, true);
		}

		if (optimalRecordSize == null) {
			// This fallback builds its constraints as a preview search, so the max preview size
			// and preferred-size caps also apply to the record size.
			optimalRecordSize = getOptimalSize(supportedPreviewSizes, true, true);
		}
		if (optimalRecordSize == null) {
			// TODO better exception type?
			throw new RuntimeException("Could not find a valid preview size");
		}

		Log.d(TAG, String.format(
				"Optimal record size for window (%d x %d): (w: %d) (h: %d)",
				targetWidth, targetHeight, optimalRecordSize.width,
				optimalRecordSize.height));

		return optimalRecordSize;
	}

	private Size getOptimalSize(List<Size> orig, boolean usePreview,
			boolean isRecord) {

		boolean isTruePreview = usePreview && !isRecord;

		double minDiff = Double.MAX_VALUE;
		Size optimalSize = null;

		List<Size> sizes;

		int targetWidth = isTruePreview ? this.targetWidth
				: targetRecordWidth;
		int targetHeight = isTruePreview ? this.targetHeight
				: targetRecordHeight;

		if (!isRecord) {
			Log.v(TAG, "Trying to match preview size: " + targetWidth + ", "
					+ targetHeight);
		} else {
			Log.v(TAG, "Trying to match record size: " + targetWidth + ", "
					+ targetHeight);
		}
		List<Constraint> constraints = generateConstraints(usePreview, targetWidth, targetHeight);

		boolean didRelax = true;
		// The iterator starts past the end, so the first previous() returns the last-added
		// constraint, and relaxation loosens the caps before the aspect ratio.
		ListIterator<Constraint> listIt = constraints.listIterator(constraints.size());

		// Relax constraints one at a time, starting from the last one, until a size matches
		do {
			// Each round prunes a fresh copy, so the source list is never modified and sizes
			// dropped earlier are tested again under the looser constraints.
			sizes = new ArrayList<Size>(orig);

			pruneList(sizes, constraints);
			if (sizes.size() == 0 && allowRelaxingConstraints) {
				// triesLeft bounds one pass over the constraints. Each try steps back one
				// constraint, wrapping to the end, until one agrees to relax.
				int triesLeft = constraints.size();
				didRelax = false;
				while (triesLeft > 0 && !didRelax) {
					if (!listIt.hasPrevious()) {
						listIt = constraints.listIterator(constraints.size());
					}
					if (listIt.previous().relaxConstraint()) {
						didRelax = true;
					}

					triesLeft--;
				}
			}
		} while (sizes.size() == 0 && didRelax);

		// The distance is the sum of the width and height gaps, and ties keep the earlier size.
		// For a 1280x720 target, 1280x768 scores 48 and beats 1024x576, which scores 400.
		for (Size size : sizes) {
			int diff = Math.abs(size.height - targetHeight)
					+ Math.abs(size.width - targetWidth);
			if (diff < minDiff) {
				optimalSize = size;
				minDiff = diff;
			}
		}

		// If the best preview is smaller than the record target in either dimension, the record
		// size is returned instead. For example, a 960x540 preview with a 1280x720 record target
		// is replaced. Record searches pass isRecord true, so they never re-enter here, and a zero
		// record target never triggers this.
		if (optimalSize != null && !isRecord
				&& (optimalSize.width < targetRecordWidth
				|| optimalSize.height < targetRecordHeight)) {
			// didn't find a big enough video size
			optimalSize = getOptimalRecordSize();
		}

		return optimalSize;
	}

	private void pruneList(List<Size> list, List<Constraint> constraints) {
		Iterator<Size> it = list.iterator();
		while (it.hasNext()) {
			if (!isValid(it.next(), constraints)) {
				it.remove();
			}
		}
	}

	private boolean isValid(Size s, List<Constraint> constraints) {
		for (Constraint c : constraints) {
			if (!c.isValid(s)) {
				return false;
			}
		}
		return true;
	}

	private List<Constraint> generateConstraints(boolean isPreview,
			int targetWidth, int targetHeight) {
		// With no separate video list, recordings come from the preview sizes, so preview searches
		// must also respect the record cap.
		final boolean recordSizeLinked = supportedVideoSizes == null;

		final boolean isRecord = !isPreview;

		boolean hasTargetRecord = targetRecordWidth > 0
				&& targetRecordHeight > 0;

		// The record target's aspect ratio wins whenever it is set, so preview and recording share
		// a shape. For example, 1280x720 gives about 1.78.
		final float aspectToMatch = hasTargetRecord ? (float) targetRecordWidth
				/ (float) targetRecordHeight : (float) targetWidth
				/ (float) targetHeight;

		// The aspect ratio goes first and the caps after, and this order sets which constraint
		// relaxation touches first.
		List<Constraint> constraints = new ArrayList<CameraSizeOptimizer.Constraint>();
		constraints.add(new AspectRatioConstraint(aspectToMatch));

		boolean checkMaxRecordSize = (isRecord || recordSizeLinked)
				&& (maxRecordWidth > 0 && maxRecordHeight > 0);
		if (checkMaxRecordSize) {
			constraints.add(new MaxSizeConstraint(maxRecordWidth,
					maxRecordHeight));
		}

		boolean checkMaxSize = isPreview && (maxWidth > 0 && maxHeight > 0);
		if (checkMaxSize) {
			constraints.add(new MaxSizeConstraint(maxWidth, maxHeight));
		}

		boolean checkPreferredSize = isPreview && preferredSize != null;
		if (checkPreferredSize) {
			// The preferred size becomes a pixel-count cap. For example, 1280x720 allows any size
			// up to 921600 pixels, whatever its shape.
			int maxPixels = preferredSize.width * preferredSize.height;
			constraints.add(new MaxPixelsConstraint(maxPixels));
		}

		return constraints;
	}

	private interface Constraint {
		public boolean isValid(Size size);

		public boolean relaxConstraint();
	}

	private class AspectRatioConstraint implements Constraint {

		final float goalAspect;
		/**
		 * This is the allowed absolute gap between width/height ratios. At 0.05, a 1.78 goal
		 * accepts about 1.73 to 1.83.
		 */
		float tolerance = 0.05f;

		public AspectRatioConstraint(float aspectToMatch) {
			goalAspect = aspectToMatch;
		}

		@Override
		public boolean isValid(Size s) {
			float aspectRatio = (float) s.width / (float) s.height;
			return Math.abs(aspectRatio - goalAspect) <= tolerance;
		}

		@Override
		public boolean relaxConstraint() {
			// Each relaxation doubles the tolerance: 0.05, 0.1, 0.2, 0.4, 0.8, 1.6, then 3.2.
			// After that it refuses to relax further.
			if (tolerance <= 2f) {
				tolerance *= 2;
				Log.v(TAG, "Relaxing aspect constraint: " + tolerance);
				return true;
			}
			return false;
		}
	}

	private class MaxSizeConstraint implements Constraint {

		int maxWidth;
		int maxHeight;

		public MaxSizeConstraint(int maxWidth, int maxHeight) {
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}

		@Override
		public boolean isValid(Size size) {
			return size.width <= maxWidth && size.height <= maxHeight;
		}

		@Override
		public boolean relaxConstraint() {
			if (maxWidth > 0 || maxHeight > 0) {
				// Relaxing does not widen the limit step by step. It removes the size cap
				// entirely.
				maxWidth = Integer.MAX_VALUE;
				maxHeight = Integer.MAX_VALUE;
				Log.v(TAG, "Relaxing max size constraint: " + maxWidth + ", "
						+ maxHeight);
				return true;
			}
			return false;
		}

	}

	private class MaxPixelsConstraint implements Constraint {

		int maxPixels;

		public MaxPixelsConstraint(int maxPixels) {
			this.maxPixels = maxPixels;
		}

		@Override
		public boolean isValid(Size size) {
			return size.width * size.height <= maxPixels;
		}

		@Override
		public boolean relaxConstraint() {
			if (preferredSize != null) {
				preferredSize = null;
				Log.v(TAG, "Relaxing max pixels constraint: " + 0);
				return true;
			}
			return false;
		}
	}
}
