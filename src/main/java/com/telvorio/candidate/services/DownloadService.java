/*
 * Fetches an interview description for a host and code, then reports progress and outcome to a
 * ResultReceiver. handleRequest stores the receiver and issues a GET through the API, and its
 * callback maps network events to the STATUS_ codes. On success, validateInterview parses the JSON
 * and downloads the brand logo into private storage, and the interview is sent back as a JSON
 * string. send records each status in AppState before delivering it, and mLock guards mReceiver,
 * which handleRequest, onBind and updateReceiver replace.
 */
package com.telvorio.candidate.services;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.telvorio.api.R;
import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.TelvoRioNetworkService;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Version;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.utils.AppInfoProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;

public class DownloadService extends TelvoRioNetworkService {

	/**
	 * Has no methods of its own; onBind returns one so that binding succeeds, and the only work
	 * done on bind is the receiver swap.
	 */
	public static class LocalBinder extends Binder {}
	
	private static final boolean SAVE_TO_SD_CARD = false;

	private static final String TAG = DownloadService.class.getSimpleName();
	
	private static final int UNKNOWN_ERROR_CODE = -1;
	
	/** Service is waiting for network connection */
	public static final int STATUS_WAITING_FOR_NETWORK = 2000;
	
	/** Service is running */
	public static final int STATUS_RUNNING = 2001;
	
	/** Service finished */
	public static final int STATUS_FINISHED = 2002;
	
	/** Interview download error */
	public static final int STATUS_ERROR = 2003;

    public static final String EXTRA_LOGO_FILEPATH = "logo";
	
	/**
	 * These negative codes travel inside a STATUS_ERROR bundle under "error_code". -1 and -2 share
	 * their values with UNKNOWN_ERROR_CODE and with the raw codes onError forwards unchanged, so a
	 * client cannot tell ERROR_DOWNLOAD_FAILED and ERROR_PARSING apart from those.
	 */
	public static final int ERROR_DOWNLOAD_FAILED	= -1;
	public static final int ERROR_PARSING 			= -2;
	public static final int ERROR_OUT_OF_DATE 		= -3;
	public static final int ERROR_ACCOUNT_MAINTENANCE = -4;
	
	ResultReceiver mReceiver;
	/**
	 * Guards mReceiver so that a receiver swap never splits a send, whose recording and delivery
	 * of a status happen as one step.
	 */
	Object mLock = new Object();

    public DownloadService() {
		super(TAG);
	}
	
	public AppState getState() {
		return AppState.getInstance(this);
	}
	
	/**
	 * Writes the bitmap as a lossless PNG into app-private storage under filename, replacing any
	 * earlier file. Returns the result of compress, or false when opening or closing the stream
	 * fails; validateInterview treats false as an error to report.
	 */
	private boolean saveLogo(Bitmap b, String filename) {
		boolean ret = false;
		FileOutputStream out = null;
		try {
			out = openFileOutput(filename, MODE_PRIVATE);
			ret = b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Could not save logo: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Could not save logo: " + e.getMessage());
		}
		return ret;
	}

	/**
	 * A 4xx status throws IOException, which validateInterview reports to the client. Other
	 * statuses return the decoded image, which may be
	 * null. With no response at all, the bundled logo is returned.
	 */
	private Bitmap downloadLogo(String urlStr) throws IOException {
		Bitmap bitmap = null;
		RestClient rc = AppInfoProvider.getAppInfo().newRestClientInstance();
		GetRequest gr = new GetRequest(urlStr);
		RestClient.Response resp = rc.doGet(this, gr);
		if (resp != null) {
			int status = resp.getCode();
			if (status >= 400 && status < 500) {
				throw new IOException("Received invalid response: " + status);
			} else {
				bitmap = resp.getImage();
				if (bitmap == null) {
					Log.e(TAG, "Logo is null");
				}
			}
		} else {
			// Load default
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hv_logo);
		}
		return bitmap;
	}

	/**
	 * Sends an error to the client (interview code screen)
	 *
	 * @param errorCode
	 * @param msgId
	 */
	void sendError(int errorCode, int msgId) {
		sendError(errorCode, getString(msgId));
	}
	
	/**
	 * Every error goes out as STATUS_ERROR, with the code under "error_code" and the text under
	 * "message". The int overload above only resolves the string resource first.
	 */
	void sendError(int errorCode, String errorMsg) {
		Bundle resultData = new Bundle();
		resultData.putInt("error_code", errorCode);
		resultData.putString("message", errorMsg);

		send(STATUS_ERROR, resultData);

	}

    /**
     * Validates JSON response.  The method will save the logo to the device
     * when the corporate logo is reference in the Brand section of the response.
     *
     * @param response
     * @return
     */
    Interview validateInterview(TelvoRioApi.Response response)
	{
		// Returns null only after an error has been sent, so callers need not report the failure
		// again.
		try {
			Interview ie = new Interview(this, response.text);

			// Get the logo
			if (ie.brand != null && ie.brand.logo != null && !ie.brand.logo.equals("null")) {
				Uri uri = Uri.parse(ie.brand.logo);
				if (uri != null) {
					Bitmap logo = downloadLogo(ie.brand.logo);
					if (logo != null) {
						// Because the name is fixed, each download overwrites the logo saved
						// before it.
						final String filename = "custom_logo.png";
						if (saveLogo(logo, filename)) {
							ie.brand.localLogo = filename;
						} else {
							sendError(UNKNOWN_ERROR_CODE, getString(R.string.errorCouldNotSaveLogo));
							return null;
						}
					} else {
						// A logo that downloads but decodes to nothing is not an error: the
						// interview is still returned, only without a local logo.
						ie.brand.localLogo = null;
					}
				}
			}
			
			
			return ie;
			
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			sendError(UNKNOWN_ERROR_CODE, R.string.errorInvalidServerResponse);

		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			sendError(UNKNOWN_ERROR_CODE, getString(R.string.errorParsingMsg));

		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			sendError(UNKNOWN_ERROR_CODE, R.string.errorInvalidServerResponse);
		}

		return null;
	}


    private ApiProvider apiProvider = new ApiProvider();

    @Override
	protected void handleRequest(ResultReceiver receiver, final String host, final String code, final Intent intent) {
        // The receiver is replaced before the request starts, so every callback below reports to
        // the client that made this request.
        synchronized(mLock) {
            mReceiver = receiver;
        }

        String url = Endpoints.interviewUrl(host, code);

        final AppState state = AppState.getInstance(this);
        state.serverLog("Model: " + Build.MANUFACTURER + "/" + Build.MODEL +
                " Version: " + Version.getVersionName(this) +
                " OS: " + Build.VERSION.RELEASE);

        apiProvider.getInstance().executeRequest(this, new GetRequest(url), code, new TelvoRioApi.Callback()
        {
            @Override
            public void onWaitingForNetwork() {
                send(STATUS_WAITING_FOR_NETWORK, Bundle.EMPTY);
            }

            @Override
            public void onRetry(long backoffAmt) {
            }

            @Override
            public void onBegin(int attemptNumber, int maxAttempts) {
                state.serverLog("+ Download started: " + code);
                send(STATUS_RUNNING, Bundle.EMPTY);
            }

            @Override
            public void onSuccess(TelvoRioApi.Response response) {
                state.serverLog("+ Download success: " + code);

                // For whatever reason we failed to interpret the response body
                if (response.bitmap != null) {
                    sendError(UNKNOWN_ERROR_CODE, R.string.errorInvalidServerResponse);
                    return;
                }

                //
                // Store the requested host if it differs from the saved one
                //
                if (host != null && response.host != null) {
                    // The requested host is saved only when the response also names a host and the
                    // stored host differs from it ignoring case. A stored host that differs only
                    // in letter case is left as it is.
                    AppState appState = AppState.getInstance(DownloadService.this);
                    String h = appState.getHost();
                    if (!host.equalsIgnoreCase(h))
                        appState.setHost(host);
                }

                //
                // Continue by parsing the JSON response so we can extract the logo
                Bundle resultData = new Bundle();
                // Validation sends its own error when it fails, so a null result ends the request
                // here with nothing more sent.
                Interview ie = validateInterview(response);
                if (ie != null)
                {
                    // The bundle carries the interview re-serialised from the parsed object rather
                    // than the raw response text, together with the host the response reported.
                    String json = ie.toJsonString();
                    resultData.putString("interview", json);
                    resultData.putString("host", response.host);

                    send(STATUS_FINISHED, resultData);
                }

            }

            @Override
            public void onError(int httpCode, String message, String error) {
                state.serverLog("- Download failure (" + httpCode + "): reason=" + error + " msg=" + message);

                // 403 and 410 map to the service's own codes. -1 passes through with a
                // connectivity message and -2 with the server's message. A 400 counts as a bad
                // code only when error is "BadCredentials". Anything else gets a generic text with
                // the code appended; for example, 502 gives the unknown-error string followed by "
                // (502)".
                if(httpCode == 403) {
                    sendError(DownloadService.ERROR_OUT_OF_DATE, message);
                } else if(httpCode == 410) {
                    sendError(DownloadService.ERROR_ACCOUNT_MAINTENANCE, message);
                } else if(httpCode == -1) {
                    sendError(httpCode, getString(com.telvorio.candidate.generic.R.string.no_internet_connection));
                } else if(httpCode == -2) {
                    sendError(httpCode, message);
                } else if(httpCode == 400 && "BadCredentials".equals(error)) {
                    sendError(httpCode, getString(R.string.dlgInvalidCodeTitle));
                } else {
                    sendError(httpCode, getString(com.telvorio.candidate.generic.R.string.unknownNetworkError) + " (" + httpCode + ")");
                }
            }

            @Override
            public void onLogout() {
                // Logout is only logged; no status reaches the receiver.
                Log.e(TAG, "onLogout");
                state.serverLog("- Download received logout");
            }
        });
	}


	
	private void send(int status, Bundle r) {
		synchronized(mLock) {
			// Each status is saved in the download state before it is delivered, so the last one
			// sent stays on record.
			getState().getDownloadState().setLastSendStatus(status, r);
			mReceiver.send(status, r);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "Client has bound, send last status information");
		synchronized(mLock) {
			// Only a bind carrying the update-receiver action swaps in the receiver passed as the
			// "receiver" extra; any other bind leaves the current receiver unchanged.
			if (intent.getAction().equals("com.telvorio.candidate.generic.ACTION_UPDATE_RECEIVER")) {
				ResultReceiver rr = intent.getParcelableExtra("receiver");
				updateReceiver(rr);
			}
		}
		return new LocalBinder();
	}
	
	@Override
	protected void updateReceiver(ResultReceiver receiver) {
		Log.v(TAG, "Receiver updated: " + receiver);
		synchronized(mLock) {
			mReceiver = receiver;
		}
	}
	
	/**
	 * Sample interview JSON file used during development
	 * @param json
	 */
	private void writeSampleInterviewToStorage(String json) {
		File root;
		try {
			root = Environment.getExternalStorageDirectory();
			root.mkdirs();
			File jsonFile = new File(root, "sample.json");
			FileWriter writer = new FileWriter(jsonFile);
			writer.append(json);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
