/*
 * Downloads a document from a subclass-supplied URL and shows it in a dialog fragment, one page at
 * a time, either as a base64 image in a WebView or as a bitmap in a zoomable image view.
 * onActivityCreated starts loader 0, a DownloadDocumentTask that repeats GET requests at growing
 * downsample factors until a callback yields a DocumentResult. onLoadFinished stores that result
 * and calls loadPage, which runs a ChangePageTask to fetch the page off the main thread and then
 * swap the visible view. Loader progress and errors reach the UI as messages on the fragment's
 * Handler, which also hides the page navigation 3000 ms after it is shown. The three
 * DocumentResult classes cover PDFs, plain bitmaps and base64 images, and release() frees their
 * bitmaps on destroy or loader reset.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.exceptions.ExceptionHandler;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.AssetLoader;
import com.telvorio.api.widgets.gesture.GestureImageView;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.font.BuiltinFont;

import java.io.IOException;

/**
 * Subclasses supply the URL and an optional progress drawable. The fragment is registered under
 * FRAG_DOCUMENT_VIEWER, the tag that findInstance and initDocument look up.
 */
public abstract class AbstractDocumentViewerFragment extends DialogFragment
		implements LoaderManager.LoaderCallbacks<AbstractDocumentViewerFragment.DocumentResult>, View.OnClickListener,
		GestureImageView.OnScaleChangedListener {

	/**
	 * Pages are zero-based. getBase64Image returns null when a page has no base64 form, and
	 * ChangePageTask then falls back to getImage.
	 */
	interface DocumentResult {
		Bitmap getThumbnail();
		Bitmap getImage(int page);
		String getBase64Image(int page);
		int getPageCount();
		void release();
	}

	/**
	 * onLoadFinished calls this when the hosting activity implements it and the loaded document
	 * has a non-null thumbnail.
	 */
	public static interface OnThumbnailDetermined {
		void onThumbnailDetermined(Bitmap thumbnail);
	}

	/**
	 * onCreateView reads this to decide whether the progress bar starts visible; it defaults to
	 * true when the argument is absent.
	 */
	public static final String ARG_SHOW_COUNTDOWN_PROGRESS = "ARG_SHOW_COUNTDOWN_PROGRESS";
	public static final String TAG = "AbstractDocumentViewerFragment";
	protected static final String FRAG_DOCUMENT_VIEWER = "FRAG_DOCUMENT_VIEWER";
	/**
	 * Message codes for the handler below. The loader's callbacks send them from its background
	 * thread, and showPageNavigation sends them for delayed toggles.
	 */
	private static final int MSG_PROGRESS_UPDATE = 0;
	private static final int MSG_DOWNLOAD_ERROR = 1;
	private static final int MSG_SHOW_PAGE_NAVIGATION = 2;
	private static final int MSG_HIDE_PAGE_NAVIGATION = 3;
	private boolean isIndicatorOn = false;
	private boolean isShowingPrep = true;
	/**
	 * Passed to each new DownloadDocumentTask. It is cleared after an OutOfMemoryError in
	 * initWebView, so the reload asks for Android bitmaps only, starting at downsample 2.
	 */
	private boolean isBase64Able = true;
	private Handler handler;
	/**
	 * The bitmap currently shown in documentView, kept so it can be recycled when it is replaced
	 * or when the fragment is destroyed.
	 */
	private Bitmap currentImageViewBitmap = null;
	private DocumentResult documentResult = null;
	/**
	 * Non-null while a page render is running. Reads and writes go through changePageLock, so at
	 * most one task runs, and page changes made meanwhile are picked up in its onPostExecute.
	 */
	private ChangePageTask changePageTask = null;
	private Object changePageLock = new Object();

	private long timeToLoad = 0;
	/**
	 * Zero-based index of the page on display; the label shows it plus one.
	 */
	private int currentPage = 0;

	private ImageView recordIndicator;
	private TextView essayResponseTime;
	private WebView webview;
	private GestureImageView documentView;
	private TextView pageNumberView;
	private TextView filename;
	private View timerLayout;
	private TextView timeRemaining;
	private ProgressBar timeRemainingBar;
	private ProgressBar progressBar;
	private View root;

	ApiProvider apiProvider = new ApiProvider();

	@SuppressWarnings("HandlerLeak")
	public AbstractDocumentViewerFragment() {

		super();
		// The no-argument Handler binds to the constructing thread's Looper. Loader callbacks
		// running in the background can therefore post UI changes to that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_PROGRESS_UPDATE:
					progressBar.setVisibility(View.VISIBLE);
					break;
				case MSG_DOWNLOAD_ERROR:
					AbstractDocumentViewerFragment.this.onDownloadError();
					break;
				case MSG_HIDE_PAGE_NAVIGATION:
					AbstractDocumentViewerFragment.this.showPageNavigation(true, false, 0);
					break;
				case MSG_SHOW_PAGE_NAVIGATION:
					AbstractDocumentViewerFragment.this.showPageNavigation(true, true, 0);
					break;
				}
			}
		};

	}

	/**
	 * Returns null when no viewer fragment is registered with the activity.
	 */
	public final static AbstractDocumentViewerFragment findInstance(FragmentActivity activity) {
		return (AbstractDocumentViewerFragment) activity.getSupportFragmentManager().findFragmentByTag(
				FRAG_DOCUMENT_VIEWER);
	}
	
	/**
	 * Reuses a registered fragment if one exists. fragInstance and showProgressBar only matter on
	 * the first call, when the instance is put into frameId hidden. On a second call the first
	 * fragment comes back and the new instance is ignored.
	 */
	public final static AbstractDocumentViewerFragment initDocument(FragmentActivity activity,
			AbstractDocumentViewerFragment fragInstance, boolean showProgressBar, int frameId) {

		FragmentManager fm = activity.getSupportFragmentManager();
		AbstractDocumentViewerFragment frag = (AbstractDocumentViewerFragment) fm.findFragmentByTag(FRAG_DOCUMENT_VIEWER);

		if (frag == null) {
			final Bundle args = new Bundle();
			args.putBoolean(ARG_SHOW_COUNTDOWN_PROGRESS, showProgressBar);

			frag = fragInstance;
			frag.setArguments(args);

			fm.beginTransaction().replace(frameId, frag, FRAG_DOCUMENT_VIEWER).hide(frag).commit();
		}

		return frag;
	}

	/**
	 * The show goes on the back stack, so back navigation reverses it and hides the viewer again.
	 */
	public final static void openDocument(FragmentActivity activity,
			AbstractDocumentViewerFragment fragInstance, boolean showProgressBar, int frameId) {

		AbstractDocumentViewerFragment f = initDocument(activity, fragInstance, showProgressBar, frameId);

		activity.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.document_in, R.anim.document_in, R.anim.document_out,
				R.anim.document_out).show(f).addToBackStack(null).commit();

	}

	/**
	 * Logs the milliseconds since the previous call. The call in onLoadFinished measures the time
	 * from view creation to load completion.
	 */
	public void logTime() {
		long last = timeToLoad;
		timeToLoad = System.currentTimeMillis();
		long d = timeToLoad - last;
		if (Log.isD) Log.d(TAG, "Document time to load..." + d);
	}

	/**
	 * Subclasses return true to show the filename overlay whenever the navigation is shown.
	 */
	protected boolean showFilename() {
		return false;
	}
	
	protected abstract String getDocumentUrl();

	protected abstract Drawable getCustomProgressDrawable();
	
	/**
	 * The upper bound is the page count minus one. With 3 pages and currentPage 2, nothing
	 * changes.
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
	 * Updates the label first and then starts a render only if none is running. Because int
	 * addition happens before string concatenation, currentPage 1 of 3 pages gives "2/3", and with
	 * no pages known it gives "1".
	 */
	private void loadPage() {
		int total = 0;
		if (documentResult != null) {
			total = documentResult.getPageCount();
		}
		String denom = total > 0 ? "/" + total : "";
		pageNumberView.setText(1 + currentPage + denom);
		synchronized (changePageLock) {
			if (changePageTask == null) {
				changePageTask = new ChangePageTask();
				changePageTask.execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Gives the PDF library's built-in font class this app's resources while the fragment is
		// attached; onDetach clears them.
		BuiltinFont.setResources(getResources(), activity.getPackageName());
	}

	public void onDetach() {
		super.onDetach();
		BuiltinFont.setResources(null, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A loader that exists but was reset has lost its result, so it is restarted to download
		// again. Otherwise initLoader either reuses the existing loader's result or creates a new
		// loader.
		LoaderManager lm = getLoaderManager();
		Loader<DocumentResult> doc = lm.getLoader(0);
		if (doc != null && doc.isReset()) {
			lm.restartLoader(0, null, this);
		} else {
			lm.initLoader(0, null, this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates with the fragment's dialog theme, so the layout picks up its styling.
		final ContextThemeWrapper theme = new ContextThemeWrapper(getActivity(), getTheme());
		LayoutInflater localInflater = inflater.cloneInContext(theme);
		root = localInflater.inflate(R.layout.document_viewer, container, false);
		boolean showCountdown = true;

		final Bundle args = getArguments();
		if (args != null) {
			showCountdown = args.getBoolean(ARG_SHOW_COUNTDOWN_PROGRESS, true);
		}

		// Tears down any WebView left from an earlier view creation before looking up the new one.
		destroyWebview();
		webview = (WebView) root.findViewById(R.id.documentView);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Shows a blank grey page until content arrives.
		webview.loadData("<html><body bgcolor=\"#EEEEEE\" /></html>", "text/html", "utf-8");

		documentView = (GestureImageView) root.findViewById(R.id.imageView);
		documentView.setOnClickListener(this);
		documentView.setOnScaleChangedListener(this);

		pageNumberView = (TextView) root.findViewById(R.id.pageNumber);

		Drawable progressDrawable = getCustomProgressDrawable();
		progressBar = (ProgressBar) root.findViewById(R.id.documentProgress);
		if (progressDrawable != null) {
			progressBar.setProgressDrawable(progressDrawable);
		}
		progressBar.setVisibility(showCountdown ? View.VISIBLE : View.GONE);

		root.findViewById(R.id.nextPage).setOnClickListener(this);
		root.findViewById(R.id.prevPage).setOnClickListener(this);
		root.findViewById(R.id.btnClose).setOnClickListener(this);
		root.findViewById(R.id.uploadErrorButtonRetry).setOnClickListener(this);

		// Hides the navigation immediately, because no document is loaded yet.
		showPageNavigation(true, false, 0);

		logTime();
		return root;
	}

	/**
	 * The image view is cleared before the bitmap is recycled, so it never draws a recycled
	 * bitmap. Resetting the loader lets its onReset release the loader's own result.
	 */
	public void onDestroy() {
		if (Log.isD) Log.d(TAG, "onDestroy");
		super.onDestroy();
		if (documentView != null) {
			documentView.setImageBitmap(null);
		}
		if (currentImageViewBitmap != null) {
			currentImageViewBitmap.recycle();
			currentImageViewBitmap = null;
		}
		if (documentResult != null) {
			documentResult.release();
			documentResult = null;
		}
		Loader<DocumentResult> loader = getLoaderManager().getLoader(0);
		if (loader != null) {
			loader.reset();
		}
		destroyWebview();
	}

	/**
	 * Loading about:blank before destroy() stops any content still loading in the old WebView.
	 */
	private void destroyWebview() {
		if (webview != null) {
			webview.loadUrl("about:blank");
			webview.destroy();
			webview = null;
		}
	}

	/**
	 * Runs on the handler's thread in response to MSG_DOWNLOAD_ERROR.
	 */
	private void onDownloadError() {
		progressBar.setVisibility(View.GONE);
		root.findViewById(R.id.errorText).setVisibility(View.VISIBLE);
		root.findViewById(R.id.uploadErrorButtonRetry).setVisibility(View.VISIBLE);
	}

	/**
	 * restartLoader discards the failed loader and starts a fresh download; the error views are
	 * hidden until the next failure.
	 */
	private void retryDownload() {
		getLoaderManager().restartLoader(0, null, this);
		progressBar.setVisibility(View.VISIBLE);
		root.findViewById(R.id.errorText).setVisibility(View.GONE);
		root.findViewById(R.id.uploadErrorButtonRetry).setVisibility(View.GONE);
	}

	/**
	 * The HTML asset is a format string that takes the base64 image in place of its specifier. A
	 * large image can run out of memory while the string is formatted, and in that case the whole
	 * document is reloaded as bitmaps.
	 */
	private void initWebView(final String bitmap64) {
		
		try {
			final Context context = getActivity();
			final String documentHtml = getDocumentViewerHtml(context);
			final String formatted = String.format(documentHtml, bitmap64);
			WebSettings webSettings = webview.getSettings();
			webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setAllowFileAccess(true);
	
			webview.loadData(formatted, "text/html", "utf-8");
		} catch (OutOfMemoryError e) {
			// try again with android bitmap
			if (Log.isW) Log.w(TAG, "Out of memory formatting base64.  Revert to android bitmap.");
			failoverToNonBase64();
		}
	}

	/**
	 * Drops the current result and destroys loader 0, whose reset releases that loader's result.
	 * The new loader then reads isBase64Able as false.
	 */
	private void failoverToNonBase64() {
		isBase64Able = false;
		documentResult = null;
		System.gc();
		getLoaderManager().destroyLoader(0);
		getLoaderManager().initLoader(0, null, this);
	}
	
	/**
	 * Returns an empty string when the asset cannot be read, so initWebView then loads an empty
	 * page.
	 */
	protected String getDocumentViewerHtml(Context context) {
		String s = "";
		try {
			s = AssetLoader.LoadAssetAsString(context, "document.html");
		} catch (IOException e) {
			if (Log.isE) Log.e(TAG, "Error loading document viewer");
		}
		return s;
	}

	/**
	 * Each new loader copies the current isBase64Able and the fragment's handler for progress and
	 * error messages.
	 */
	@Override
	public Loader<DocumentResult> onCreateLoader(int loaderId, Bundle bundle) {
		final String url = getDocumentUrl();
		if (Log.isD) Log.d(TAG, "Creating document loader... " + url);
		DownloadDocumentTask d = new DownloadDocumentTask(getActivity(), apiProvider, url, isBase64Able);
		d.setProgressHandler(handler);

		return d;
	}

	@Override
	public void onLoadFinished(Loader<DocumentResult> bitmapLoader, DocumentResult documentResult) {

		// An exception stored by the loader is rethrown here, on the main thread.
		if (bitmapLoader instanceof ExceptionHandler) {
			RuntimeException exception = ((ExceptionHandler) bitmapLoader).getException();
			if (exception != null) {
				throw exception;
			}
		}

		if (Log.isD) Log.d(TAG, "Document loading finished...");
		// A null or empty result keeps any earlier document. The error UI comes separately,
		// through MSG_DOWNLOAD_ERROR.
		if (documentResult != null && documentResult.getPageCount() > 0) {
			this.documentResult = documentResult;
			loadPage();

			Activity activity = getActivity();
			Bitmap thumb = documentResult.getThumbnail();
			if (activity instanceof OnThumbnailDetermined && thumb != null) {
				((OnThumbnailDetermined) activity).onThumbnailDetermined(thumb);
			}
			progressBar.setVisibility(View.GONE);
		} else {
			if (Log.isE) Log.e(TAG, "Document failure to download...");
		}
		// Shows the navigation now that the page count is known; the immediate path then schedules
		// its auto-hide.
		showPageNavigation(true, 0);
		if (Log.isD) Log.d(TAG, "Document processing finished...");
		logTime();
	}


	@Override
	public void onScaleChanged(float scale) {
		showPageNavigation(true, 0);
	}

	/**
	 * This public variant always posts through the handler, even with a delay of 0.
	 */
	public void showPageNavigation(boolean show, long delay) {
		showPageNavigation(false, show, delay);
	}
	
	/**
	 * Toggle the page navigation, or delay its toggle
	 * @param show - should page navigation be shown or not
	 * @param immediate - modify nav visibility on this thread
	 * @param delay - delay visibility change of page navigation by this amt of time
	 */
	private void showPageNavigation(boolean immediate, boolean show, long delay) {

		// The views are changed directly only when immediate and with no delay. Every other case
		// posts a message, and the handler turns it into an immediate call.
		if (delay == 0 && immediate) {
			boolean isMultiPage = (documentResult != null && documentResult.getPageCount() > 1);
			boolean nav = show && isMultiPage;
			boolean fil = show && showFilename();
			root.findViewById(R.id.nextPage).setVisibility(nav ? View.VISIBLE : View.GONE);
			root.findViewById(R.id.prevPage).setVisibility(nav ? View.VISIBLE : View.GONE);
			root.findViewById(R.id.pageNumber).setVisibility(nav ? View.VISIBLE : View.GONE);

			View filename = root.findViewById(R.id.filename);
			filename.setVisibility(fil ? View.VISIBLE : View.GONE);
			
			// A single-page document has its filename pinned to the bottom; a multi-page one
			// places it above the page number. A rule value of 0 removes that rule.
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) filename.getLayoutParams();
			if (!isMultiPage) {
				p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
				p.addRule(RelativeLayout.ABOVE, 0);
			} else {
				p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				p.addRule(RelativeLayout.ABOVE, R.id.pageNumber);
			}
			// Pushes the hide back to 3000 ms from now each time something is shown, so repeated
			// taps keep the navigation up.
			if (nav || fil) {
				handler.removeMessages(MSG_HIDE_PAGE_NAVIGATION);
				handler.sendEmptyMessageDelayed(MSG_HIDE_PAGE_NAVIGATION, MILLISECONDS_UNTIL_UI_HIDES);
			}
		} else {
			// sendEmptyMessageDelayed takes a delay from now. A delay of 0 means the message is
			// handled on the next pass of the main loop.
			handler.sendEmptyMessageDelayed(show ? MSG_SHOW_PAGE_NAVIGATION : MSG_HIDE_PAGE_NAVIGATION, delay);
		}
	}

	private static final int MILLISECONDS_UNTIL_UI_HIDES = 3000;

	@Override
	public void onLoaderReset(Loader<DocumentResult> bitmapLoader) {
		if (Log.isD) Log.d(TAG, "Document loading reset...");
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id. Paging and tapping the image both show the navigation again and
		// restart its hide timer.
		int id = v.getId();
		if (id == R.id.btnClose) {
			AbstractDocumentViewerFragment.this.dismiss();
		} else if (id == R.id.uploadErrorButtonRetry) {
			retryDownload();
		} else if (id == R.id.nextPage) {
			onNextPage();
			showPageNavigation(true, true, 0);
		} else if (id == R.id.prevPage) {
			onPrevPage();
			showPageNavigation(true, true, 0);
		} else if (id == R.id.imageView) {
			showPageNavigation(true, true, 0);
		}
	}

	/**
	 * A loader that blocks in loadInBackground on API requests. It receives each response through
	 * the callback methods, which set result or hasError.
	 */
	public static class DownloadDocumentTask extends AsyncTaskLoader<DocumentResult> implements ExceptionHandler,
			TelvoRioApi.Callback {

		private final String url;
		private final boolean tryBase64;
		private DocumentResult result;
		final ApiProvider apiProvider;
		private Handler handler;
		private boolean hasError = false;
		private RuntimeException exception;

		public DownloadDocumentTask(Context context, ApiProvider apiProvider, String url, boolean tryBase64) {
			super(context);
			this.url = url;
			this.tryBase64 = tryBase64;
			this.apiProvider = apiProvider;
		}

		public void setProgressHandler(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void setException(RuntimeException e) {
			this.exception = e;
		}

		@Override
		public RuntimeException getException() {
			return exception;
		}

		@Override
		public DocumentResult loadInBackground() {
			// With tryBase64 the factors run 1, 2, 4, 8, 16, 32 (six attempts); without it they
			// run 2 to 32 (five). Base64 is requested only for GIF URLs on API 11 or later, and
			// only at factor 1.
			int downsample = tryBase64 ? 1 : 2;
			while (downsample <= 32 && result == null && !hasError) {

				boolean isGif = url.endsWith(".gif") || url.endsWith(".gif/");
				isGif = Build.VERSION.SDK_INT >= 11 && isGif;
				RestClient.ImageType iType = null;
				if (isGif && tryBase64 && downsample == 1) {
					iType = new RestClient.ImageType(RestClient.ImageTypeEnum.BASE64, downsample);
				} else {
					iType = new RestClient.ImageType(RestClient.ImageTypeEnum.ANDROID_BITMAP, downsample);
				}
				Request getRequest = new GetRequest(url).setImageType(iType);
				apiProvider.getInstance().executeRequest(getContext(), getRequest, this);
				// Reads result and hasError right after executeRequest, so it relies on the
				// callbacks having run by then. If neither was set, it retries at double the
				// factor.
				if (result == null && !hasError) {
					downsample = downsample * 2;
					if (Log.isI) Log.i(TAG, "No result, downsampling request: " + downsample);
					System.gc();
				}
			}
			return result;
		}

		/**
		 * Caches the delivered result so onStartLoading can redeliver it without another download.
		 */
		public void deliverResult(DocumentResult data) {
			if (isReset()) {
				// An async query came in while the loader is stopped.  We
				// don't need the result.
				return;
			}
			this.result = data;
			super.deliverResult(data);
		}

		@Override
		protected void onStartLoading() {
			// Delivers a cached result at once, and starts a new load only if the content changed
			// or nothing is cached.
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
		 * Clears hasError so a restarted loader runs its loop again, and releases the cached
		 * result's bitmaps.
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
		public void onLogout() {
		}

		@Override
		public void onWaitingForNetwork() {
			if (Log.isD) Log.d(TAG, "onWaitingForNetwork...");
		}

		@Override
		public void onRetry(long waitTimeFromResponseMS) {
		}

		/**
		 * Each attempt asks the UI thread to show the progress bar.
		 */
		@Override
		public void onBegin(int attemptNumber, int maxAttemptNumber) {
			if (Log.isD) Log.d(TAG, "onBegin...");
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(MSG_PROGRESS_UPDATE, 0, 0));
			}
		}

		/**
		 * Setting hasError ends the downsampling loop and shows the retry UI.
		 */
		@Override
		public void onError(int statusCode, String responseText, String statusError) {
			if (Log.isE) Log.e(TAG, "Document error on download.");
			hasError = true;
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_ERROR, 0, 0));
			}
		}

		/**
		 * Text means a base64 image, a PDFFile extra means a PDF, and a bitmap alone means a plain
		 * image. Any other response leaves result null, so the loop tries the next factor.
		 */
		@Override
		public void onSuccess(TelvoRioApi.Response result) {
			if (result.text != null) {
				final String base64Bitmap = result.text;
				final Bitmap thumb = result.bitmap;
				this.result = new WebImageDocumentResult(base64Bitmap, thumb);
			} else {
				if (result.extra instanceof PDFFile) {
					final PDFFile pdfFile = (PDFFile) result.extra;
					this.result = new PdfDocumentResult(pdfFile, result.bitmap);
				} else if (result.bitmap != null) {
					this.result = new ImageDocumentResult(result.bitmap);
				}
			}
		}

	}

	/**
	 * Captures the requested page when it is built. It fetches that page in the background and
	 * shows it on the main thread only if the page is still current.
	 */
	public class ChangePageTask extends AsyncTask<Void, Void, Object> {

		final int pageToLoad;

		public ChangePageTask() {
			pageToLoad = currentPage;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			final DocumentResult doc = documentResult;
			if (doc == null) {
				return null;
			}
			// Base64 is preferred; the PDF and plain-image results return null here, which sends
			// them down the bitmap path.
			Object result = doc.getBase64Image(pageToLoad);
			if (result == null) {
				result = doc.getImage(pageToLoad);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (getActivity() != null) {
				// A result for a page the user has already left is not shown.
				if (currentPage == pageToLoad) {
					webview.setVisibility(View.GONE);
					documentView.setVisibility(View.GONE);
					if (result instanceof String) {
						webview.setVisibility(View.VISIBLE);
						initWebView((String) result);
					} else if (result instanceof Bitmap) {
						documentView.setVisibility(View.VISIBLE);
						documentView.setImageBitmap(null);
						// The old bitmap is recycled only when it differs from the new one.
						// ImageDocumentResult returns the same bitmap for every call, and
						// recycling it would break the image being shown.
						if (currentImageViewBitmap != null && result != currentImageViewBitmap) {
							currentImageViewBitmap.recycle();
						}
						currentImageViewBitmap = (Bitmap) result;
						documentView.setImageBitmap(currentImageViewBitmap);
					}
				}
				// Clears the running task and, if the page changed during the render, starts
				// another. This way the last page requested is the one that ends up shown.
				synchronized (changePageLock) {
					changePageTask = null;
					if (currentPage != pageToLoad) {
						loadPage();
					}
				}
			}
		}
	}

	/**
	 * Renders PDF pages on demand and holds only the thumbnail bitmap.
	 */
	static class PdfDocumentResult implements DocumentResult {

		final PDFFile pdfFile;
		Bitmap thumb;

		public PdfDocumentResult(PDFFile pdfFile, Bitmap thumb) {
			super();
			this.pdfFile = pdfFile;
			this.thumb = thumb;
		}

		private Bitmap getBitmap(int pageNum) {
			// The PDF library numbers pages from 1, hence the plus one.
			PDFPage page = pdfFile.getPage(pageNum + 1, true);

			// The longer side is set to 2048. A portrait aspect of 0.75 gives h 2048 and w 1536; a
			// landscape aspect of 1.5 gives w 2048 and h (int)(1365.33 + 0.5) = 1365.
			float aspect = page.getAspectRatio();
			final int maxSize = 2048;
			int w, h;
			if (aspect > 1) {
				w = maxSize;
				h = (int) (w / aspect + 0.5f);
			} else {
				h = maxSize;
				w = (int) (h * aspect + 0.5f);
			}

			int downsample = 1;

			// Each OutOfMemoryError halves both sides, down to 64 px on the long side at factor
			// 32. After six failures it returns null.
			while (downsample <= 32) {
				try {
					return page.getImage(w / downsample, h / downsample, null, false, true);
				} catch (OutOfMemoryError e) {
					downsample = downsample * 2;
					if (Log.isI) Log.i(TAG, "Pdf downsample request... " + downsample);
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
		public String getBase64Image(int page) {
			return null;
		}

		@Override
		public int getPageCount() {
			return pdfFile != null ? pdfFile.getNumPages() : 0;
		}

		@Override
		public void release() {
			if (thumb != null) {
				thumb.recycle();
				thumb = null;
			}
		}
	};

	/**
	 * A single page whose one bitmap serves as both the image and the thumbnail.
	 */
	static class ImageDocumentResult implements DocumentResult {

		Bitmap image;

		public ImageDocumentResult(Bitmap image) {
			super();
			this.image = image;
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
	};

	/**
	 * A single base64 page. Any page other than 0, and every getImage call, returns null, so
	 * ChangePageTask shows nothing for those. Only the thumbnail needs releasing.
	 */
	static class WebImageDocumentResult implements DocumentResult {

		final Bitmap thumbnail;
		final String base64Image;

		public WebImageDocumentResult(String base64Image, Bitmap thumbnail) {
			super();
			this.thumbnail = thumbnail;
			this.base64Image = base64Image;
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
	};

}
