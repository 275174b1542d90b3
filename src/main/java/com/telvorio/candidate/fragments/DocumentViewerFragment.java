/*
 * Downloads a document and shows it in a full-screen overlay with page navigation and, for
 * non-section documents, a countdown bar. The static open methods reuse or add a single hidden
 * fragment, fill its argument Bundle, then show it through a back-stack transaction with a zoom
 * animation. Loader 0 is a DownloadDocumentTask that fetches an image, a base64 GIF or a PDF,
 * retrying at larger downsampling. It posts progress and errors to the fragment's handler.
 * onLoadFinished stores the DocumentResult and calls loadPage, which runs at most one
 * ChangePageTask at a time to fetch page content off the UI thread and show it in the WebView or
 * the GestureImageView. The fragment, that task and the handler share documentResult, currentPage
 * and changePageTask, and the last is guarded by changePageLock.
 */
package com.telvorio.candidate.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Question;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.AssetLoader;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.FullscreenViewHelper;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.interfaces.ExceptionHandler;
import com.telvorio.api.widgets.gesture.GestureImageView;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.font.BuiltinFont;

import java.io.IOException;

public class DocumentViewerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<DocumentViewerFragment.DocumentResult>, View.OnClickListener,
		GestureImageView.OnScaleChangedListener {

	/**
	 * Keys of the argument Bundle, written by initDocument and updateTime and read in
	 * onCreateView, onCreateLoader, refreshTime and onCloseRequest.
	 */
	public final static String ARG_DOCUMENT_ID = "ARG_DOCUMENT_ID";
	public final static String ARG_SHOW_COUNTDOWN_PROGRESS = "ARG_SHOW_COUNTDOWN_PROGRESS";
	public final static String ARG_TIME = "ARG_TIME";
	public final static String ARG_IS_PREPARE = "ARG_IS_PREPARE";
	public final static String ARG_SECTION_IMAGE = "ARG_SECTION_IMAGE";
	public final static String ARG_ZOOM_FROM_ID = "ARG_ZOOM_FROM_ID";

	/**
	 * Handler message codes: the loader posts the first two from its background thread, and page
	 * navigation posts the last two for delayed show and hide.
	 */
	private final static int MSG_PROGRESS_UPDATE = 0;
	private final static int MSG_DOWNLOAD_ERROR = 1;
	private final static int MSG_SHOW_PAGE_NAVIGATION = 2;
	private final static int MSG_HIDE_PAGE_NAVIGATION = 3;

	/**
	 * Document id that makes initDocument flag the arguments as a section image, so onCreateLoader
	 * uses the section image URL instead of a document URL.
	 */
	private final static String SECTION_DOCUMENT_ID = "SECTION";

	/**
	 * Delay before the page navigation controls hide again after being shown.
	 */
	private final static int MILLISECONDS_UNTIL_UI_HIDES = 3000;

	private static final String TAG = DocumentViewerFragment.class.getSimpleName();
	/**
	 * Fragment tag that findInstance and initDocument use to find the one viewer instance.
	 */
	private static final String FRAG_DOCUMENT_VIEWER = "FRAG_DOCUMENT_VIEWER";

	/**
	 * Saved-state key holding whether root was VISIBLE; onCreateView restores that visibility.
	 */
	public static final String SAVED_IS_VISIBLE = "document_is_visible";

	/**
	 * An activity implementing this receives the loaded document's thumbnail from onLoadFinished.
	 */
	public static interface OnThumbnailDetermined {
		public void onThumbnailDetermined(Bitmap bitmap);
	}

	/**
	 * A loaded document with zero-based pages; ChangePageTask asks for getBase64Image first, which
	 * is shown in the WebView, and falls back to getImage, which is shown as a bitmap.
	 */
	public static interface DocumentResult {
		public abstract void release();

		public abstract Bitmap getThumbnail();

		public abstract int getPageCount();

		public abstract String getBase64Image(int page);

		public abstract Bitmap getImage(int page);
	}

	private WebView webview;
	private GestureImageView documentView;
	private ProgressBar progressBar;
	private TextView pageNumberView;

	private ProgressBar timeRemainingBar;
	private View timerLayout;

	private boolean isIndicatorOn = false;
	private TextView timeRemaining;
	private TextView essayResponseTime;
	/**
	 * Which mode the timer bar currently shows; updateTime resets the bar max and label only when
	 * the requested mode differs from this.
	 */
	private boolean isShowingPrep = true;

	/**
	 * Whether the loader may request base64 data; failoverToNonBase64 clears it after an
	 * out-of-memory error, so later loaders request only bitmaps.
	 */
	private boolean isBase64Able = true;

	/**
	 * Bitmap currently in the image view; it is recycled when another bitmap replaces it and in
	 * onDestroy.
	 */
	private Bitmap currentImageViewBitmap = null;
	private DocumentResult documentResult = null;
	/**
	 * Non-null while a page load runs; creating and clearing it under changePageLock keeps at most
	 * one task running.
	 */
	private ChangePageTask changePageTask = null;
	private Object changePageLock = new Object();

	private View root;
	private final FullscreenViewHelper fullscreenViewHelper = new FullscreenViewHelper();

	/**
	 * Time of the previous logTime call; the first call measures from zero.
	 */
	private long timeToLoad = 0;

	/**
	 * Zero-based index of the page being shown or loaded.
	 */
	private int currentPage = 0;
	
	ApiProvider apiProvider = new ApiProvider();

	/**
	 * Returns null when no fragment has been added under the viewer tag.
	 */
	public final static DocumentViewerFragment findInstance(FragmentActivity act) {
		return (DocumentViewerFragment) act.getSupportFragmentManager().findFragmentByTag(FRAG_DOCUMENT_VIEWER);
	}

	/**
	 * Reuses the existing fragment and changes its arguments in place, or builds a new one. A
	 * section id only sets the section flag and the zoom id, so a reused fragment keeps its
	 * earlier document values. For example, "SECTION" on a fresh fragment leaves the Bundle with
	 * just ARG_SECTION_IMAGE true and ARG_ZOOM_FROM_ID.
	 */
	public static final DocumentViewerFragment initDocument(FragmentActivity actvity, int zoomedFromId, String docId, boolean showCountdown, int time,
			boolean isPrepTime) {
		FragmentManager fm = actvity.getSupportFragmentManager();
		DocumentViewerFragment fragment = (DocumentViewerFragment) fm.findFragmentByTag(FRAG_DOCUMENT_VIEWER);

		Bundle args;
		if (fragment == null) {
			args = new Bundle();
		} else {
			args = fragment.getArguments();
		}

		if (SECTION_DOCUMENT_ID.equals(docId)) {
			args.putBoolean(ARG_SECTION_IMAGE, true);
		} else {
			args.putBoolean(ARG_SECTION_IMAGE, false);
			args.putBoolean(ARG_SHOW_COUNTDOWN_PROGRESS, showCountdown);
			args.putString(ARG_DOCUMENT_ID, docId);
			args.putBoolean(ARG_IS_PREPARE, isPrepTime);
			args.putInt(ARG_TIME, time);
		}
		args.putInt(ARG_ZOOM_FROM_ID, zoomedFromId);

		if (fragment == null) {
			fragment = new DocumentViewerFragment();
			fragment.setArguments(args);

			// Added hidden so the open methods can show it in a separate back-stack transaction;
			// the commit is asynchronous, so root stays null until the view is created.
			fm.beginTransaction().replace(R.id.frag_frame, fragment, FRAG_DOCUMENT_VIEWER).hide(fragment).commit();
		}
		return fragment;
	}

	/**
	 * When the view already exists, root is hidden and the zoom from the tapped view is posted to
	 * run after layout; on a first open root is null and no zoom runs. The show is added to the
	 * back stack so Back pops it.
	 */
	public static final void openDocument(final FragmentActivity activity, final int zoomedFromId, String docId, boolean showCountdown, int time,
			boolean isPrepTime) {
		final DocumentViewerFragment fragment = initDocument(activity, zoomedFromId, docId, showCountdown, time, isPrepTime);
		if (fragment.root != null) {
			fragment.root.setVisibility(View.INVISIBLE);
			fragment.root.post(new Runnable() {
				@Override
				public void run() {
					fragment.fullscreenViewHelper.zoomView(activity.findViewById(zoomedFromId), fragment.root);
				}
			});
		}

		activity.getSupportFragmentManager().beginTransaction().show(fragment).addToBackStack(null).commit();
	}

	/**
	 * Same flow as openDocument for the section image, with no countdown and a time of 0.
	 */
	public static final void openSectionDocument(final FragmentActivity activity, final int zoomedFromId) {
		final DocumentViewerFragment fragment = initDocument(activity, zoomedFromId, SECTION_DOCUMENT_ID, false, 0, false);
		if (fragment.root != null) {
			fragment.root.setVisibility(View.INVISIBLE);
			fragment.root.post(new Runnable() {
				@Override
				public void run() {
					fragment.fullscreenViewHelper.zoomView(activity.findViewById(zoomedFromId), fragment.root);
				}
			});
		}

		activity.getSupportFragmentManager().beginTransaction().show(fragment).addToBackStack(null).commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Needs the view, since root is dereferenced unconditionally.
		outState.putBoolean(SAVED_IS_VISIBLE, root.getVisibility() == View.VISIBLE);
	}

	public String getDocumentId() {
		return getArguments().getString(ARG_DOCUMENT_ID);
	}

	public String getSectionUrl() {
		return Endpoints.sectionImageUrl(getState().getHost(), getState().getSection().id);
	}

	/**
	 * Logs the milliseconds since the previous call; it runs at the end of onCreateView and
	 * onLoadFinished, so the second log covers view creation to loaded document.
	 */
	public void logTime() {
		long lastTime = timeToLoad;
		timeToLoad = System.currentTimeMillis();
		long diff = timeToLoad - lastTime;
		if (Log.isV)
			Log.v(TAG, "Document time to load..." + diff);
	}

	/**
	 * Re-applies the time and mode last stored in the arguments; ARG_TIME reads as 0 if never set.
	 */
	public void refreshTime(Activity ctx) {
		updateTime(ctx, getArguments().getInt(ARG_TIME), getArguments().getBoolean(ARG_IS_PREPARE));
	}

	/**
	 * Stores the values in the arguments so refreshTime can restore them after the view is
	 * recreated. Integer.MAX_VALUE means no limit and hides the timer. Otherwise the bar's
	 * progress is the remaining seconds. Needs the timer views, which onCreateView binds only for
	 * non-section documents.
	 */
	public void updateTime(Activity ctx, int currentTime, boolean isPrepTime) {
		getArguments().putBoolean(ARG_IS_PREPARE, isPrepTime);
		getArguments().putInt(ARG_TIME, currentTime);

		if (currentTime == Integer.MAX_VALUE) {
			timerLayout.setVisibility(View.INVISIBLE);
		} else {
			timerLayout.setVisibility(View.VISIBLE);
			if (isPrepTime != isShowingPrep) {
				Question q = getState().getQuestion();
				timeRemainingBar.setMax(isPrepTime ? q.getSecondsToPrepare(getState().getInterview()) : q.maxDuration);
				essayResponseTime.setText(isPrepTime ? getString(com.telvorio.api.R.string.essayPrepareTime) : getString(com.telvorio.api.R.string.essayResponseTime));
				isShowingPrep = isPrepTime;
			}
			timeRemaining.setText(Utils.formatTime(ctx, currentTime, com.telvorio.api.R.string.unlimited_time));
			timeRemainingBar.setProgress(currentTime);

			// At exactly 10 remaining seconds of response time the bar switches to its 10-second
			// drawable.
			if (currentTime == 10 && !isPrepTime) {
				timeRemainingBar.setProgressDrawable(this.getResources().getDrawable(R.drawable.response_time_progress_10seconds_drawable));
			}
			isIndicatorOn = !isIndicatorOn;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Gives the PDF font class this fragment's resources and package name while attached;
		// onDetach clears them.
		BuiltinFont.setResources(getResources(), "com.telvorio.candidate.generic");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		BuiltinFont.setResources(null, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A reset loader 0 is restarted so a new DownloadDocumentTask is built; otherwise
		// initLoader reuses the existing loader and its cached result, or creates one.
		LoaderManager loaderManager = getLoaderManager();
		Loader<Object> loaderObject = loaderManager.getLoader(0);
		if (loaderObject != null && loaderObject.isReset()) {
			loaderManager.restartLoader(0, null, this);
		} else {
			loaderManager.initLoader(0, null, this);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater origInflater, ViewGroup container, Bundle savedInstanceState) {
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_TelvoRio_Question_Overlay);
		final LayoutInflater localInflater = origInflater.cloneInContext(contextThemeWrapper);

		root = localInflater.inflate(R.layout.document_viewer, container, false);

		// Restores the saved visibility so a viewer that was hidden stays hidden after recreation.
		if (savedInstanceState != null) {
			boolean isVisible = savedInstanceState.getBoolean(SAVED_IS_VISIBLE, false);
			root.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		}

		// onCloseRequest initializes the zoom helper again from the zoom-from view when
		// isInitialized reports false.
		fullscreenViewHelper.resetInitialization();

		Bundle b = getArguments();
		// Defaults used when no arguments exist: countdown shown, not a section image.
		boolean showCountdown = true, isSection = false;
		if (b != null) {
			showCountdown = b.getBoolean(ARG_SHOW_COUNTDOWN_PROGRESS, true);
			isSection = b.getBoolean(ARG_SECTION_IMAGE, false);
		}

		// Releases any web view from an earlier view before binding the new one; the blank grey
		// page shows until the document loads.
		destroyWebview();
		webview = (WebView) root.findViewById(R.id.documentView);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.loadData("<html><body bgcolor=\"#EEEEEE\" /></html>", "text/html", "utf-8");

		documentView = (GestureImageView) root.findViewById(R.id.imageView);
		documentView.setOnClickListener(DocumentViewerFragment.this);
		documentView.setOnScaleChangedListener(DocumentViewerFragment.this);

		pageNumberView = (TextView) root.findViewById(R.id.pageNumber);

		root.findViewById(R.id.nextPage).setOnClickListener(DocumentViewerFragment.this);
		root.findViewById(R.id.prevPage).setOnClickListener(DocumentViewerFragment.this);

		progressBar = (ProgressBar) root.findViewById(R.id.documentProgress);

		// Section images hide the timer frame, leaving timerLayout, timeRemaining and the bar
		// unbound.
		if (isSection) {
			root.findViewById(com.telvorio.api.R.id.timerFrame).setVisibility(View.GONE);
		} else {

			ImageView recordingIndicator = (ImageView) root.findViewById(R.id.recording_indicator);

			// With the countdown off, the download spinner is hidden and the recording indicator
			// is shown instead.
			recordingIndicator.setVisibility(showCountdown ? View.GONE : View.VISIBLE);
			progressBar.setVisibility(showCountdown ? View.VISIBLE : View.GONE);

			// With a null secondsToPrepare (the interview's prepare time) the timer starts in
			// response mode; refreshTime below switches it to the prepare time.
			isShowingPrep = getState().getQuestion().secondsToPrepare != null;
			int max = isShowingPrep ? getState().getQuestion().secondsToPrepare : getState().getQuestion().maxDuration;

			timeRemaining = (TextView) root.findViewById(R.id.timeRemainingLabel);
			timeRemaining.setText(Utils.formatTime(getActivity(), max, com.telvorio.api.R.string.unlimited_time));

			essayResponseTime = (TextView) root.findViewById(R.id.essayResponseTime);
			essayResponseTime.setText(getString(isShowingPrep ? com.telvorio.api.R.string.essayPrepareTime : com.telvorio.api.R.string.essayResponseTime));

			timeRemainingBar = (ProgressBar) root.findViewById(R.id.elapsedTimeBar);
			timeRemainingBar.setMax(max);
			timeRemainingBar.setProgress(max);
			timerLayout = root.findViewById(R.id.timerLayout);

			// Integer.MAX_VALUE marks an unlimited time, so the timer is hidden.
			if (max == Integer.MAX_VALUE) {
				timerLayout.setVisibility(View.INVISIBLE);
			}
			refreshTime(getActivity());
		}

		root.findViewById(R.id.btnClose).setOnClickListener(this);
		root.findViewById(R.id.uploadErrorButtonRetry).setOnClickListener(this);

		// Starts with page navigation hidden; the UI-thread path applies a hide request directly.
		showPageNavigation(true, false, 0);

		logTime();

		String localLogo = getState().getInterview().brand.localLogo;
		int primaryColor = getState().getInterview().brand.primaryColor;
		CustomTheme customTheme = new CustomTheme(localLogo, primaryColor);
		customTheme.applyTheme(root);

		return root;
	}

	@Override
	public void onDestroy() {
		// The image view is cleared before its bitmap is recycled, so it never draws a recycled
		// bitmap; the result's own bitmaps are released after.
		Log.v(TAG, "onDestroy");
		super.onDestroy();

		if (this.documentView != null) {
			this.documentView.setImageBitmap(null);
		}

		if (this.currentImageViewBitmap != null) {
			this.currentImageViewBitmap.recycle();
			currentImageViewBitmap = null;
		}

		if (documentResult != null) {
			this.documentResult.release();
			documentResult = null;
		}

		destroyWebview();
	}

	private void destroyWebview() {
		if (webview != null) {
			// Loads a blank page before destroy so the current content is dropped first.
			webview.loadUrl("about:blank");
			webview.destroy();
			webview = null;
		}
	}

	/**
	 * Runs from the handler after the loader's onError; it swaps the spinner for the error text
	 * and retry button.
	 */
	private void onDownloadError() {
		progressBar.setVisibility(View.GONE);
		root.findViewById(R.id.errorText).setVisibility(View.VISIBLE);
		root.findViewById(R.id.uploadErrorButtonRetry).setVisibility(View.VISIBLE);
	}

	/**
	 * restartLoader discards the current task and its cached result and starts a fresh download.
	 */
	private void retryDownload() {
		getLoaderManager().restartLoader(0, null, this);
		progressBar.setVisibility(View.VISIBLE);
		root.findViewById(R.id.errorText).setVisibility(View.GONE);
		root.findViewById(R.id.uploadErrorButtonRetry).setVisibility(View.GONE);
	}

	/**
	 * document.html is used as a format template whose single %s receives the base64 data; an
	 * unreadable template yields an empty string and so an empty page. An out-of-memory error
	 * while building this large string switches to bitmap loading.
	 */
	private void initWebView(String bitmap64) {
		try {
			String docViewerHtml = getDocumentViewerHtml(getActivity());
			String formattedHtml = String.format(docViewerHtml, bitmap64);
			WebSettings settings = webview.getSettings();
			settings.setBuiltInZoomControls(true);
			settings.setSupportZoom(true);
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
			settings.setAllowFileAccess(true);

			webview.loadData(formattedHtml, "text/html", "utf-8");
		} catch (OutOfMemoryError ex) {
			Log.w(TAG, "Out of memory formatting base64.  Revert to android bitmap.");
			failoverToNonBase64();
		}
	}

	/**
	 * Destroying loader 0 before initLoader forces a new DownloadDocumentTask, now with tryBase64
	 * false, so it starts at downsample 2 and never requests base64.
	 */
	private void failoverToNonBase64() {
		isBase64Able = false;
		documentResult = null;
		System.gc();
		getLoaderManager().destroyLoader(0);
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Returns an empty string when the asset cannot be read.
	 */
	protected String getDocumentViewerHtml(Context context) {
		String html = "";
		try {
			html = AssetLoader.LoadAssetAsString(context, "document.html");
		} catch (IOException e) {
			Log.e(TAG, "Error loading document viewer");
		}

		return html;
	}

	/**
	 * Loader that is also its own API callback. loadInBackground reads result and hasError right
	 * after executeRequest, so it expects onSuccess or onError to have run by then. If neither has
	 * run, it doubles the downsampling and tries again.
	 */
	public static class DownloadDocumentTask extends AsyncTaskLoader<DocumentResult> implements ExceptionHandler, TelvoRioApi.Callback {
		private final String url;
		private final String code;
		/**
		 * Read and rethrown by onLoadFinished; setException is the ExceptionHandler hook for
		 * storing it.
		 */
		private RuntimeException exception;
		private DocumentResult result;
		private boolean hasError = false;
		private Handler handler;
		private final boolean tryBase64;
		final ApiProvider apiProvider;

		public DownloadDocumentTask(Context context, ApiProvider apiProvider, String url, String code, boolean tryBase64) {
			super(context);
			this.url = url;
			this.code = code;
			this.tryBase64 = tryBase64;
			this.apiProvider = apiProvider; 
		}

		public void setProgressHandler(Handler handler) {
			this.handler = handler;
		}

		public void setException(RuntimeException e) {
			this.exception = e;
		}

		public RuntimeException getException() {
			return exception;
		}

		@Override
		public DocumentResult loadInBackground() {
			// Downsampling doubles each pass: with base64 allowed the tries are 1, 2, 4, 8, 16 and
			// 32, and without it they are 2 through 32. The loop ends on a result, an error, or a
			// factor of 64.
			int downsample = tryBase64 ? 1 : 2;
			while (downsample <= 32 && result == null && !hasError) {
				RestClient.ImageType imageType;

				boolean tryGif = (url.endsWith(".gif") || url.endsWith(".gif/")) && Build.VERSION.SDK_INT >= 11;

				// Base64 is requested only for GIF URLs on API 11 or later, and only on the first,
				// full-size pass.
				if (tryGif && tryBase64 && (downsample == 1)) {
					imageType = new RestClient.ImageType(RestClient.ImageTypeEnum.BASE64, downsample);
				} else {
					imageType = new RestClient.ImageType(RestClient.ImageTypeEnum.ANDROID_BITMAP, downsample);
				}

				Request getRequest = new GetRequest(url).setImageType(imageType);
				apiProvider.getInstance().executeRequest(getContext(), getRequest, code, this);
				if (result == null && !hasError) {
					downsample = downsample * 2;
					Log.i(TAG, "No result, downsampling request: " + downsample);
					System.gc();
				}
			}

			return result;
		}

		/**
		 * Results arriving after a reset are dropped; otherwise the result is cached for
		 * onStartLoading.
		 */
		@Override
		public void deliverResult(DocumentResult data) {
			if (isReset()) {
				return;
			}
			this.result = data;
			super.deliverResult(data);
		}

		@Override
		protected void onStartLoading() {
			if (result != null) {
				deliverResult(result);
			}
			if (takeContentChanged() || result == null) {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		/**
		 * Releases the cached result's bitmaps and clears the error flag, so the next start
		 * downloads again.
		 */
		@Override
		protected void onReset() {
			super.onReset();

			onStopLoading();

			hasError = false;

			if (result != null) {
				result.release();
			}

			result = null;
		}

		@Override
		public void onWaitingForNetwork() {
			Log.v(TAG, "onWaitingForNetwork...");
		}

		@Override
		public void onRetry(long backoffAmount) {
		}

		@Override
		public void onBegin(int attemptNumber, int maxAttempts) {
			Log.v(TAG, "onBegin...");
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(MSG_PROGRESS_UPDATE, 0, 0));
		}

		@Override
		public void onError(int status, String reason, String body) {
			Log.e(TAG, "Document error on download.");
			hasError = true;
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_ERROR, 0, 0));
		}

		@Override
		public void onSuccess(TelvoRioApi.Response response) {
			if (response.bitmap == null && (response.text == null || response.text.length() == 0) && response.extra == null) {
				onError(-1, "No valid image data returned", "response.bitmap was null and response.text was empty");
				return;
			}

			if (response.text != null) {
				final String base64Bitmap = response.text;
				final Bitmap thumb = response.bitmap;
				result = new DocumentViewerFragment.WebImageDocumentResult(base64Bitmap, thumb);
			} else if (response.extra instanceof PDFFile) {
				final PDFFile pdfFile = (PDFFile) response.extra;
				result = new DocumentViewerFragment.PdfDocumentResult(pdfFile, response.bitmap);
			} else if (response.bitmap != null) {
				result = new DocumentViewerFragment.ImageDocumentResult(response.bitmap);
			}
		}

		@Override
		public void onLogout() {
			Log.e(TAG, "onLogout");
		}
	}

	@Override
	public Loader<DocumentResult> onCreateLoader(int id, Bundle args) {
		boolean isSection = getArguments().getBoolean(ARG_SECTION_IMAGE, false);
		final String url;
		if (isSection) {
			url = getSectionUrl();
		} else {
			url = Endpoints.documentsUrl(getState().getHost(),getDocumentId());
		}

		Log.v(TAG, "Creating document loader... " + url);

		DownloadDocumentTask task = new DownloadDocumentTask(getActivity(), apiProvider, url, getState().getCode(), isBase64Able);
		task.setProgressHandler(handler);
		return task;
	}

	/**
	 * One-page document whose single bitmap serves as page and thumbnail; release recycles it.
	 */
	static class ImageDocumentResult implements DocumentResult {
		Bitmap image;

		public ImageDocumentResult(Bitmap thumb) {
			this.image = thumb;
		}

		@Override
		public Bitmap getImage(int page) {
			return image;
		}

		@Override
		public String getBase64Image(int page) {
			return null;
		}

		@Override
		public Bitmap getThumbnail() {
			return image;
		}

		@Override
		public int getPageCount() {
			return 1;
		}

		@Override
		public void release() {
			if (image != null) {
				image.recycle();
				image = null;
			}
		}
	}

	/**
	 * Base64 document with content only for page 0; getImage is always null, so other pages show
	 * nothing. release recycles only the thumbnail.
	 */
	static class WebImageDocumentResult implements DocumentResult {
		final Bitmap thumbnail;
		final String base64Image;

		public WebImageDocumentResult(String base64, Bitmap thumb) {
			this.thumbnail = thumb;
			this.base64Image = base64;
		}

		@Override
		public Bitmap getThumbnail() {
			return thumbnail;
		}

		@Override
		public Bitmap getImage(int page) {
			return null;
		}

		@Override
		public String getBase64Image(int page) {
			return page == 0 ? base64Image : null;
		}

		@Override
		public int getPageCount() {
			return 1;
		}

		@Override
		public void release() {
			if (thumbnail != null) {
				thumbnail.recycle();
			}
		}
	}

	/**
	 * Renders PDF pages on demand, on the ChangePageTask background thread.
	 */
	static class PdfDocumentResult implements DocumentResult {
		final PDFFile pdfFile;
		Bitmap thumb;

		public PdfDocumentResult(PDFFile pdfFile, Bitmap thumb) {
			this.pdfFile = pdfFile;
			this.thumb = thumb;
		}

		/**
		 * The PDF library numbers pages from 1, hence page + 1. The longer side is 2048: an aspect
		 * of 1.5 gives 2048 by 1365, and 0.75 gives 1536 by 2048. Each out-of-memory error halves
		 * both sides, down to one thirty-second (64 px for the long side), then it returns null.
		 */
		private Bitmap getBitmap(int page) {
			PDFPage pdfPage = pdfFile.getPage(page + 1, true);
			float aspectRatio = pdfPage.getAspectRatio();
			int w, h;

			if (aspectRatio > 1) {
				w = 2048;
				h = (int) (w / aspectRatio + 0.5f);
			} else {
				h = 2048;
				w = (int) (h * aspectRatio + 0.5f);
			}

			for (int i = 1; i <= 32; i = i * 2) {
				try {
					return pdfPage.getImage(w / i, h / i, null, false, true);
				} catch (OutOfMemoryError ex) {
					// Just try the next one
				}
			}

			return null;
		}

		@Override
		public Bitmap getImage(int page) {
			return getBitmap(page);
		}

		@Override
		public Bitmap getThumbnail() {
			return thumb;
		}

		@Override
		public int getPageCount() {
			// A count of 0 makes onLoadFinished treat the load as failed.
			return pdfFile != null ? pdfFile.getNumPages() : 0;
		}

		@Override
		public String getBase64Image(int page) {
			return null;
		}

		@Override
		public void release() {
			if (thumb != null) {
				thumb.recycle();
				thumb = null;
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<DocumentResult> loader, final DocumentResult d) {
		if (loader instanceof ExceptionHandler) {
			final RuntimeException e = ((ExceptionHandler) loader).getException();
			if (e != null) {
				throw e;
			}
		}

		Log.v(TAG, "Document loading finished...");

		if (d != null && d.getPageCount() > 0) {
			documentResult = d;
			loadPage();

			final Activity act = getActivity();
			final Bitmap thumb = d.getThumbnail();
			if (act instanceof OnThumbnailDetermined && thumb != null) {
				((OnThumbnailDetermined) act).onThumbnailDetermined(thumb);
			}

			progressBar.setVisibility(View.GONE);
		} else {
			Log.e(TAG, "Document failure to download...");
		}

		// Posts a show message only for multi-page documents, otherwise a hide message.
		showPageNavigation(d != null && d.getPageCount() > 1, 0);

		Log.v(TAG, "Document processing finished...");

		logTime();
	}

	public DocumentResult getDocumentResult() {
		return this.documentResult;
	}

	/**
	 * Public entry that always goes through the handler, since callers may not be on the UI
	 * thread.
	 */
	public void showPageNavigation(final boolean show, long delayMs) {
		showPageNavigation(false, show, delayMs);
	}

	/**
	 * Updates views directly only on the UI thread with no delay; anything else is posted. Hide
	 * requests always apply, while show requests apply only to multi-page documents. Each show
	 * removes any pending hide and schedules a new one, restarting the three-second timeout.
	 */
	private void showPageNavigation(final boolean isUiThread, final boolean show, long delayMs) {
		if (delayMs == 0 && isUiThread) {
			if (!show || (documentResult != null && documentResult.getPageCount() > 1)) {
				Log.v(TAG, "Changing page visibility: " + show);
				root.findViewById(R.id.nextPage).setVisibility(show ? View.VISIBLE : View.GONE);
				root.findViewById(R.id.prevPage).setVisibility(show ? View.VISIBLE : View.GONE);
				root.findViewById(R.id.pageNumber).setVisibility(show ? View.VISIBLE : View.GONE);

				if (show) {
					handler.removeMessages(MSG_HIDE_PAGE_NAVIGATION);
					handler.sendEmptyMessageDelayed(MSG_HIDE_PAGE_NAVIGATION, MILLISECONDS_UNTIL_UI_HIDES);
				}
			} else {
				Log.v(TAG, "Ignore show button request.  Not multi-page.");
			}
		} else {
			handler.sendEmptyMessageDelayed(show ? MSG_SHOW_PAGE_NAVIGATION : MSG_HIDE_PAGE_NAVIGATION, delayMs);
		}
	}

	@Override
	public void onLoaderReset(Loader<DocumentResult> loader) {
		Log.v(TAG, "Document loading reset...");
	}

	public boolean isDocumentVisible() {
		return root.getVisibility() == View.VISIBLE;
	}

	/**
	 * Only acts while visible. If the zoom helper was not initialized, for example because the
	 * first open had no root to zoom, it is initialized from the zoom-from view before zooming
	 * back.
	 */
	public void onCloseRequest() {
		if (isDocumentVisible()) {
			if (!fullscreenViewHelper.isInitialized()) {
				final Activity act = getActivity();
				final View viewToAnimateFrom = (act != null) ? act.findViewById(getArguments().getInt(DocumentViewerFragment.ARG_ZOOM_FROM_ID)) : null;
				if (viewToAnimateFrom != null) {
					fullscreenViewHelper.initialize(root);
					fullscreenViewHelper.refreshStartValues(viewToAnimateFrom);
				}
			}

			fullscreenViewHelper.zoomBack(root);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevPage:
			onPrevPage();
			showPageNavigation(true, true, 0);
			break;
		case R.id.nextPage:
			onNextPage();
			showPageNavigation(true, true, 0);
			break;
		case R.id.uploadErrorButtonRetry:
			retryDownload();
			break;
		case R.id.btnClose:
			onCloseRequest();
			break;
		case R.id.imageView:
			showPageNavigation(true, true, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps currentPage within 0 to pageCount - 1.
	 */
	public void onNextPage() {
		if (documentResult != null && currentPage < documentResult.getPageCount() - 1) {
			currentPage++;
			loadPage();
		}
	}

	public void onPrevPage() {
		if (currentPage > 0) {
			currentPage--;
			loadPage();
		}
	}

	/**
	 * Sets the label, e.g. "2/5" for currentPage 1 of five pages, or "1" with no document. A task
	 * starts only if none is running; a running task starts another on finish if the page moved.
	 */
	private void loadPage() {
		int pageCount = 0;
		if (documentResult != null) {
			pageCount = documentResult.getPageCount();
		}

		final String s = (pageCount > 0) ? ("/" + pageCount) : "";
		pageNumberView.setText((currentPage + 1) + s);

		synchronized (changePageLock) {
			if (changePageTask == null) {
				changePageTask = new ChangePageTask();
				changePageTask.execute();
			}
		}
	}

	/**
	 * Captures currentPage at construction, so the page rendered is the one current when the task
	 * began.
	 */
	public class ChangePageTask extends AsyncTask<Void, Void, Object> {
		final int pageToLoad = currentPage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			// Reads documentResult once so the whole fetch uses the same document.
			final DocumentResult doc = documentResult;
			if (doc == null) {
				return null;
			}
			Object ret = doc.getBase64Image(pageToLoad);
			if (ret == null) {
				ret = doc.getImage(pageToLoad);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			final WebView webview = DocumentViewerFragment.this.webview;
			final GestureImageView documentView = DocumentViewerFragment.this.documentView;
			final boolean hasValidUI = webview != null && documentView != null;

			// Content is applied only if the page is still current and the views exist; a null
			// result leaves both views hidden.
			if (currentPage == pageToLoad && hasValidUI) {
				webview.setVisibility(View.GONE);
				documentView.setVisibility(View.GONE);

				if (result instanceof String) {
					webview.setVisibility(View.VISIBLE);
					initWebView((String) result);
				} else if (result instanceof Bitmap) {
					documentView.setVisibility(View.VISIBLE);
					// Detaches the old bitmap before recycling it, and a bitmap equal to the
					// current one is never recycled.
					documentView.setImageBitmap(null);

					if (currentImageViewBitmap != null && result != currentImageViewBitmap) {
						currentImageViewBitmap.recycle();
					}

					currentImageViewBitmap = (Bitmap) result;
					documentView.setImageBitmap(currentImageViewBitmap);
				}
			}

			boolean loadNow = false;
			// Clearing the task and comparing pages under the lock lets a later loadPage start a
			// task at once.
			synchronized (changePageLock) {
				changePageTask = null;
				loadNow = currentPage != pageToLoad;
			}

			// The page changed while this task ran, so load the newest one
			if (loadNow)
				loadPage();
		}
	}

	@Override
	public void onScaleChanged(float scaleFactory) {
		showPageNavigation(true, 0);
	}

	/**
	 * Handler bound to the looper of the thread that built the fragment; loader callbacks post
	 * here from the background. The navigation messages re-enter the UI-thread path with no delay.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS_UPDATE:
				progressBar.setVisibility(View.VISIBLE);
				break;
			case MSG_DOWNLOAD_ERROR:
				onDownloadError();
				break;
			case MSG_SHOW_PAGE_NAVIGATION:
				showPageNavigation(true, true, 0);
				break;
			case MSG_HIDE_PAGE_NAVIGATION:
				showPageNavigation(true, false, 0);
				break;
			}
		}
	};
}
