/*
 * Runs a pre-interview connection test screen. On create it builds an ErizoClient and hands it,
 * with the video frame, to WebRTCActivityHelper. Each resume hides the result views and starts a
 * RefreshTokens task, whose outcome the subclass receives through onTokenRefresh. Test results
 * arrive as messages on erizoResponseHandler, which calls refresh to show the continue button,
 * failure title, support link and warning text. Continuing disconnects the client, and the lobby
 * is entered only when the disconnect message arrives with hasClickedContinue set; mediaPlayer is
 * shared across playback, completion and destroy under mediaPlayerLock.
 */
package com.telvorio.api.webrtc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvorio.api.R;
import com.telvorio.api.fragments.errors.LiveContactSupportOptionsFragment;
import com.telvorio.api.fragments.errors.LiveWarningDialogFragment;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.live.TurnServer;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.utils.Constants;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.views.AspectRatioLayout;
import com.telvorio.api.views.VolumeView;

import java.io.IOException;

public abstract class AbstractLiveTestActivity extends FragmentActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener {

    private static final String TAG = "LiveTestActivity";
    ViewGroup rootLayout;
    ViewGroup videoFrame;
    AspectRatioLayout webRTCFrame;
    SeekBar volumeSeekBar;
    VolumeView volumeView;
    View enterLobby;
    View connectionTitle;
    View connectionFailed;
    TextView warningText;
    ViewGroup volumeGroup;
    LinearLayout controlsGroup;
    View contactSupport;
    protected ErizoClient erizoClient;
    /**
     * The seek bar range, the AudioManager volume writes and the test sound all use this one
     * stream, so the slider controls exactly what the test sound plays through.
     */
    int audioStream = AudioManager.STREAM_VOICE_CALL;
    WebRTCActivityHelper activityHelper = new WebRTCActivityHelper();
    MediaPlayer mediaPlayer;
    /**
     * Guards every read and replacement of mediaPlayer in onPlaySound, its completion listener and
     * onDestroy.
     */
    final Object mediaPlayerLock = new Object();
    /**
     * Set by refresh from the connection requirements; when true, Enter Lobby opens a confirmation
     * dialog instead of continuing directly.
     */
    boolean hasWarning = false;
    /**
     * Set just before disconnect so that the MSG_ROOM_DISCONNECT which follows is taken as the
     * user leaving for the lobby; any other disconnect is ignored.
     */
    boolean hasClickedContinue = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An invalid interview finishes before any view or client is set up, and the return is
        // needed because every later line touches those views.
        if (!isInterviewValid()) {
            this.finish();
            return;
        }

        setContentView(R.layout.live_connection_test);
        ButterKnife.bind(this);
        webRTCFrame = (AspectRatioLayout) findViewById(R.id.webrtc_frame);
        volumeGroup = (ViewGroup) findViewById(R.id.volume_group);
        volumeSeekBar = (SeekBar) findViewById(R.id.volume);
        controlsGroup = (LinearLayout) findViewById(R.id.controls_group);
        rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
        enterLobby = findViewById(R.id.enter_interview_lobby);
        connectionTitle = findViewById(R.id.connection_title);
        connectionFailed = findViewById(R.id.connection_title_failed);
        contactSupport = findViewById(R.id.contact_support);
        warningText = (TextView) findViewById(R.id.warning_text);
        videoFrame = (RelativeLayout) findViewById(R.id.video_frame);
        volumeView = (VolumeView) findViewById(R.id.volume_view);

        findViewById(R.id.enter_interview_lobby).setOnClickListener(this);
        findViewById(R.id.contact_support).setOnClickListener(this);
        findViewById(R.id.play_sound).setOnClickListener(this);

        // The handler is attached right after construction, and activityHelper.onCreate then
        // receives this same client together with the frame it renders into.
        erizoClient = new ErizoClient(this, getHost(), getUserFullName(), isCandidate(), true, isAudioOnly(),
                getServerLogger());
        erizoClient.setActivityHandler(erizoResponseHandler);
        activityHelper.onCreate(this, webRTCFrame, erizoClient);

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The seek bar range is the stream's maximum index and its start is the current index, so
        // progress values can go straight to setStreamVolume in onProgressChanged.
        int maxVolume = audio.getStreamMaxVolume(audioStream);
        volumeSeekBar.setMax(maxVolume);
        int currentVolume = audio.getStreamVolume(audioStream);
        volumeSeekBar.setProgress(currentVolume);
        // The listener is attached after setProgress, so setting the initial position does not
        // write the volume back.
        volumeSeekBar.setOnSeekBarChangeListener(this);

        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Starts at 4:3 in landscape and 3:4 in portrait; onConfigurationChanged inverts whatever
        // ratio is current (0.75 becomes 1.333), and MSG_CAMERA_CONFIGURED replaces it with the
        // camera's ratio.
        final double initialAspect = isLandscape ? 4.0f / 3.0f : 3.0f / 4.0f;
        webRTCFrame.setAspectRatio(initialAspect);
        // Portrait keeps the inflated arrangement; landscape needs the controls laid out
        // horizontally and the video frame given full height.
        if (isLandscape) {
            updateLayoutParams();
        }

        // Audio-only sessions cover the video with a black overlay that shows the mute icon and an
        // audio-only subtitle, using larger title and subtitle sizes.
        if (isAudioOnly()) {
            int margin = (int) this.getResources().getDimension(R.dimen.live_mute_main_padding);
            // webRTCFrame only supplies layout parameters; attachToRoot is false because the
            // overlay is added to videoFrame at index 1 below, drawing above the child at index 0.
            View overlay = this.getLayoutInflater().inflate(R.layout.view_live_mute_overlay, this.webRTCFrame, false);
            overlay.setPadding(margin, 0, margin, 0);
            overlay.findViewById(R.id.mute_icon).setVisibility(View.VISIBLE);
            ((TextView) overlay.findViewById(R.id.mute_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    this.getResources().getDimension(R.dimen.live_audio_only_title_size));
            TextView subTitle = (TextView) overlay.findViewById(R.id.mute_subtitle);
            subTitle.setText(R.string.live_audio_only_subtitle);
            subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    this.getResources().getDimension(R.dimen.live_audio_only_sub_title_size));
            overlay.setBackgroundColor(0xff000000);
            this.videoFrame.addView(overlay, 1);
        }
    }

    /**
     * Builds the text given to the warning dialog and the support options, e.g. "Failed connection
     * test.\nJust a warning? yes\nReason? " followed by the warning text currently shown, which is
     * empty if refresh never set it.
     */
    public String getWarningOrErrorReason() {
        return "Failed connection test.\nJust a warning? " + (hasWarning ? "yes" : "no") + "\nReason? "
                + warningText.getText().toString();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With a warning, the user goes through a confirmation dialog first. Without one, continue
        // is marked and the client disconnected, and the lobby is entered later from the
        // disconnect message.
        if (id == R.id.enter_interview_lobby) {
            if (hasWarning) {
                LiveWarningDialogFragment.getInstance(getCode(), getWarningOrErrorReason()).show(
                        getSupportFragmentManager(), "frag_live_confirm_enter");
            } else {
                hasClickedContinue = true;
                erizoClient.disconnect();
            }
        } else if (id == R.id.contact_support) {
            onContactSupport(getWarningOrErrorReason());
        } else if (id == R.id.play_sound) {
            onPlaySound();
        }
    }

    /**
     * Runs after a warning is accepted: it logs that choice, then takes the same continue steps as
     * the no-warning branch of onClick.
     */
    public void onConfirmEnterInterviewLobby() {
        getServerLogger().log("Bad network ignored.  Continuing to enter lobby.");
        hasClickedContinue = true;
        erizoClient.disconnect();
    }

    /**
     * Forwards to the helper with null as its third argument.
     */
    public void connectToServer(String host, String token, TurnServer[] turnServers) {
        activityHelper.connectToServer(host, token, null, turnServers);
    }

    /**
     * Landscape puts the controls side by side and gives the video frame full height with zero
     * width; portrait stacks the controls and gives it full width with zero height.
     */
    private void updateLayoutParams() {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            controlsGroup.setOrientation(LinearLayout.HORIZONTAL);
            videoFrame.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
            videoFrame.getLayoutParams().width = 0;
        } else {
            controlsGroup.setOrientation(LinearLayout.VERTICAL);
            videoFrame.getLayoutParams().height = 0;
            videoFrame.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Receives the ErizoClient's messages; once the activity is finishing, every message is
     * dropped so no views are updated on a closing screen.
     */
    protected Handler erizoResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (AbstractLiveTestActivity.this.isFinishing()) {
                return;
            }

            switch (msg.what) {
            case ErizoClient.MSG_CONNECTION_TEST_RESPONSE: {
                // arg1 of 1 means the test passed; obj carries the connection requirements, which
                // refresh also accepts as null.
                boolean isSuccess = msg.arg1 == 1;
                refresh(isSuccess, (LogStatsReporter.ConnectionRequirements) msg.obj);
                // Removing queued test responses after handling this one drops any duplicates that
                // were already waiting behind it.
                AbstractLiveTestActivity.this.erizoResponseHandler.removeMessages(ErizoClient.MSG_CONNECTION_TEST_RESPONSE);
            }
                break;
            case ErizoClient.MSG_VOLUME_CHANGED: {
                double currentLevel = (Double) msg.obj; // 0 - 100
                volumeView.setVolume((float) currentLevel);
            }
                break;
            case ErizoClient.MSG_CAMERA_CONFIGURED: {
                Double ratio = (Double) msg.obj;
                webRTCFrame.setAspectRatio(ratio);
            }
                break;
            // A disconnect the user did not ask for by continuing is ignored here.
            case ErizoClient.MSG_ROOM_DISCONNECT:
                // no interviewer in this activity -- this is a test
                if (hasClickedContinue) {
                    onEnterLobbyClicked();
                }
                break;
            case ErizoClient.MSG_UNRECOVERABLE_ERROR:
                // Shows the failure state with no requirements, so warningText keeps whatever it
                // showed before.
                refresh(false, null);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Visibility by case: success without warning shows only continue; success with warning shows
     * continue, failure title, support and warning text; failure hides continue and shows failure
     * and support, with error text only if requirements are present. A null requirements object
     * counts as no warning, and the connecting title is hidden in every case.
     */
    private void refresh(boolean isSuccess, LogStatsReporter.ConnectionRequirements connectionRequirements) {
        hasWarning = connectionRequirements != null ? connectionRequirements.hasWarnings() : false;

        enterLobby.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
        connectionFailed.setVisibility((isSuccess && !hasWarning) ? View.GONE : View.VISIBLE);
        contactSupport.setVisibility((isSuccess && !hasWarning) ? View.GONE : View.VISIBLE);
        if ((!isSuccess || hasWarning) && connectionRequirements != null) {
            String str = hasWarning ? connectionRequirements.getWarningString(this)
                    : connectionRequirements.getErrorString(this);
            warningText.setText(str);
        }

        connectionTitle.setVisibility(View.GONE);
    }

    /**
     * Puts the screen back into its connecting state, with every result view hidden and the
     * connecting title shown, until refresh reports again.
     */
    private void restartAttempt() {
        getServerLogger().log("Restarting connection attempt");
        enterLobby.setVisibility(View.GONE);
        connectionFailed.setVisibility(View.GONE);
        contactSupport.setVisibility(View.GONE);
        connectionTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Flips the current ratio for the new orientation, e.g. 0.75 becomes 1.333, before the
        // helper and the layout parameters are updated.
        webRTCFrame.setAspectRatio(1.0 / webRTCFrame.getAspectRatio());
        activityHelper.onConfigurationChanged(this, newConfig, false);
        updateLayoutParams();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume resets the view and fetches fresh test tokens, so the test runs again each
        // time the activity returns to the foreground.
        activityHelper.onResume();
        restartAttempt();
        new RefreshTokens().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        // The helper is shut down first, then the player is released under the lock so the
        // completion listener cannot release it at the same time; super runs last.
        activityHelper.onDestroy();

        synchronized (mediaPlayerLock) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        super.onDestroy();
    }

    /* class to refresh the token and try to regain the connection to erizo */
    public class RefreshTokens extends AsyncTask<Void, Void, Void> {
        /**
         * Written by the request callback inside doInBackground and read in onPostExecute; an
         * error of 0 means no error was reported.
         */
        String response = null;
        boolean success = false;
        int error = 0;
        String errorMessage = null;
        String errorReason = null;

        @Override
        protected Void doInBackground(Void... v) {
            String base = getHost();
            String authCode = getAuthCode();
            String code = getCode();
            // The token request uses the auth code with "-test" appended.
            authCode += "-test";

            String url = Endpoints.fetchTokensUrl(base, authCode);
            TelvoRioApi.Callback listener = new TelvoRioApi.BaseCallback() {
                @Override
                public void onSuccess(TelvoRioApi.Response response) {
                    RefreshTokens.this.response = response.text;
                    success = true;
                }

                @Override
                public void onError(final int code, final String msg, final String errorMsg) {
                    super.onError(code, msg, errorMsg);
                    erizoClient.getServerLogger().log("Test token refresh error: " + code + " msg=" + msg + " reason=" + errorMsg);
                    error = code;
                    errorMessage = msg;
                    errorReason = errorMsg;
                }
            };

            final ApiProvider apiProvider = new ApiProvider();
            TelvoRioApi api = apiProvider.getInstance();
            // The interview code is sent with the request when present; otherwise the overload
            // without it is used.
            if (code != null) {
                api.executeRequest(AbstractLiveTestActivity.this, new GetRequest(url), code, listener);
            } else {
                api.executeRequest(AbstractLiveTestActivity.this, new GetRequest(url), listener);
            }
            // Blocks the background thread until the helper is ready, so onPostExecute runs only
            // after that.
            activityHelper.waitUntilReady();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (success) {
                erizoClient.getServerLogger().log("Test token refresh success.  Attempting to connect.");
            } else {
                // On failure, logs whether the device has an active network; a null NetworkInfo
                // counts as not connected.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo ();
                boolean connected = netInfo == null ? false : netInfo.isConnectedOrConnecting();
                erizoClient.getServerLogger().log("Test token refresh failed.  Network connected? " + connected);
            }

            // The subclass is told the outcome in every case, before any already-taken dialog
            // appears.
            onTokenRefresh(success, response);

            // An already-taken interview gets a non-cancelable dialog whose OK button calls
            // onInterviewTaken; it is skipped while the activity is finishing.
            if (!success && error == Constants.TOKEN_REFRESH_ALREADY_TAKEN_ERROR && !isFinishing()) {
                new AlertDialog.Builder(AbstractLiveTestActivity.this).setTitle(R.string.errorDownloadInterviewTakenTitle)
                        .setMessage(R.string.errorDownloadInterviewTakenMsg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onInterviewTaken();
                            }
                        }).setCancelable(false).show();
            }
        }
    }

    // MEDIA PLAYING FUNCTIONS
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Applies the slider position as the stream volume for user and programmatic changes
        // alike; flags of 0 show no system volume UI.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(audioStream, progress, 0 /* flags */);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void onContactSupport(String reason) {
        LiveContactSupportOptionsFragment.getInstance(getCode(), reason).show(getSupportFragmentManager(),
                "frag_live_contact_support");
    }

    /**
     * Any player still present is stopped and released first, so repeated taps restart the sound
     * instead of overlapping it.
     */
    public void onPlaySound() {
        synchronized (mediaPlayerLock) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            try {
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ascending);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed right after setDataSource.
                afd.close();

                if (mediaPlayer != null) {
                    mediaPlayer.setAudioStreamType(audioStream);
                    mediaPlayer.prepare();
                    // On completion the same lock is taken and the field cleared, so a later tap
                    // or onDestroy finds no player to release.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            synchronized (mediaPlayerLock) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }
                    });
                    mediaPlayer.start();
                }

            } catch (IOException ex) {
                // Failures to open, configure or prepare the sound are only logged.
                if (Log.isE) Log.d(TAG, "Play sound failed:", ex);
            } catch (IllegalArgumentException ex) {
                if (Log.isE) Log.d(TAG, "Play sound failed:", ex);
            } catch (SecurityException ex) {
                if (Log.isE) Log.d(TAG, "Play sound failed:", ex);
            }
        }
    }

    /**
     * Called from the disconnect message once the user has chosen to continue.
     */
    protected abstract void onEnterLobbyClicked();

    protected abstract void onTokenRefresh(boolean success, String response);

    protected abstract void onInterviewTaken();

    protected abstract boolean isInterviewValid();

    protected abstract String getHost();

    protected abstract String getAuthCode();

    protected abstract String getCode();

    protected abstract boolean isAudioOnly();

    protected abstract String getUserFullName();

    protected abstract ErizoClient.ServerLogger getServerLogger();

    protected abstract boolean isCandidate();
}
