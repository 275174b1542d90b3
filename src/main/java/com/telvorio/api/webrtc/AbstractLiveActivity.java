/*
 * Drives a live video interview screen shared by candidates and interviewers, with subclasses
 * supplying identity, permissions and callbacks through the abstract methods. onCreate builds the
 * views, creates an ErizoClient for media and a candidate or manager MultiSessionClient for room
 * moves, opens the chat clients, and starts the AsyncTask token fetches that let each client
 * connect. Events from the media and room clients reach the UI as Messages on two PauseHandlers,
 * which are paused and resumed with the activity. Managers move between rooms with joinRoom, while
 * candidates follow the room set for them through joinActiveRoom, and both paths end in
 * RefreshTokens and then onTokenRefresh. Layout switches between a side strip in landscape and a
 * bottom strip in portrait, recomputed on configuration change and on each global layout pass.
 */
package com.telvorio.api.webrtc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telvorio.api.R;
import com.telvorio.api.fragments.LiveChatFragment;
import com.telvorio.api.fragments.LiveChatGroupFragment;
import com.telvorio.api.fragments.LiveManagerInfoFragment;
import com.telvorio.api.fragments.LiveOnDemandInfoFragment;
import com.telvorio.api.fragments.LiveScheduleFragment;
import com.telvorio.api.fragments.errors.LiveConnectionErrorWithRetryFragment;
import com.telvorio.api.fragments.errors.LiveForcedOutErrorFragment;
import com.telvorio.api.fragments.errors.LiveStartWithNoCandidateFragment;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.live.TurnServer;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.PauseHandler;
import com.telvorio.api.views.CheckableImageView;
import com.telvorio.api.views.VolumeView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

@TargetApi(13)
public abstract class AbstractLiveActivity extends FragmentActivity
        implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, ChatClient.ChatCallback, FragmentManager.OnBackStackChangedListener, LiveConnectionErrorWithRetryFragment.OnConnectionErrorRetry, com.telvorio.api.TelvoRio.Framework {

    /**
     * Prefix for the verbose log lines written by refreshOverlay and refreshOverlayMultiSession.
     */
    public String TAG = "AbstractLiveActivity";

    /**
     * Owns the video frame and the media connection lifecycle; it receives the activity's create,
     * resume, pause, destroy and configuration events, and the ShareJS token tasks block on its
     * waitUntilReady.
     */
    protected WebRTCActivityHelper activityHelper = new WebRTCActivityHelper();
    /**
     * Holds the host and initial sessions set in onCreate, and maps session codes to ids and
     * display names for the active room.
     */
    LiveInfo liveInfo = new LiveInfo();

    ViewGroup mutedVideoFrame;
    ViewGroup webRTCFrame;
    View buttonGroup;
    TextView activeName;
    /**
     * The four name plates under the video, indexed 0 to 3 in the same order as the arg1 indexes
     * carried by the erizo messages.
     */
    View[] subNameGroups;
    /**
     * Index of the plate that belongs to the main view; -1 means none is known yet, and it is set
     * when an MSG_INFO_AVAILABLE message has arg2 == 1.
     */
    int activeIdx = -1;
    View namesLeft, namesRight;
    LinearLayout parentGroup;
    View mainGroup;
    LinearLayout subGroup;
    ViewGroup subGroupWaiting;
    View liveInfoFrag;
    View liveChatFrag;

    View titleGroup;
    TextView waitingTitle;
    TextView waitingSubtitle;
    View inviteCandidate;
    View beginInterview;

    /**
     * Bottom margin the chat fragment must keep clear of the name strip; onGlobalLayout sets it to
     * the strip height in portrait and to 0 in landscape.
     */
    int requiredChatMarginBottom = 0;

    View countdownGroup;
    TextView countdownText;

    /**
     * Set when the server shuts the connection down, so that the later room disconnect does not
     * open a second dialog on top of the forced-out one.
     */
    boolean isBootedOut = false;
    /**
     * Set when the user confirms leaving; it turns a room disconnect into a normal exit instead of
     * a retry prompt.
     */
    boolean isLeaveRequested = false;
    boolean isInterviewOver = false;
    /**
     * Room whose next disconnect a manager should ignore after switching rooms; "none" is the
     * starting value, which matches no room code a manager has left yet.
     */
    String ignoreDisconnectedFrom = "none";

    View endCallButton;
    /**
     * Kept so that a room disconnect can dismiss the end-call popup if it is still on screen.
     */
    PopupWindow endCallPopupWindow;

    TextView unreadChatMessages;

    // Protected members
    protected ErizoClient erizoClient;
    /**
     * Group chat, reached by everyone in the interview; built lazily by initChat.
     */
    protected ChatClient chatClient;
    /**
     * Chat channel for interviewers only; it stays null for candidates because initChat only
     * builds it when isCandidate() is false.
     */
    protected ChatClient managerOnlyChatClient;
    protected MultiSessionClient multiSessionClient;

    protected abstract String getUsername();

    protected abstract String getUserFullName();

    protected abstract boolean isCandidate();

    protected abstract boolean isAudioOnly();

    protected abstract String getCode();

    protected abstract String getRoomCode();

    protected abstract boolean isChatAllowed();

    public abstract boolean isMaybeAllowed();

    public abstract boolean isRecommendationsAllowed();

    public abstract boolean isRatingsAllowed();

    public abstract boolean isNotesAllowed();

    public abstract int getGradingScale();

    protected abstract String getHost();

    public String getActiveRoom() {
        return multiSessionClient.getActiveRoom();
    }

    public String getActiveRoomId() {
        // Candidates always get null; for managers the active room's session code is looked up in
        // liveInfo.
        return !isCandidate() ? liveInfo.getIdForSessionCode(getActiveRoom()) : null;
    }

    protected abstract com.telvorio.api.model.Session[] getInitialSessions();

    public boolean isMultiSession() {
        return liveInfo.isMultiSession();
    }

    protected abstract boolean isInterviewValid();

    public ChatClient getGroupChatClient() {
        // Builds both chat clients on first use, so callers may ask for a client before onCreate
        // reaches its own initChat call.
        if (chatClient == null) {
            initChat();
        }
        return chatClient;
    }

    public ChatClient getManagerOnlyChatClient() {
        if (chatClient == null) {
            initChat();
        }
        return managerOnlyChatClient;
    }

    public MultiSessionClient getMultiSessionClient() {
        return multiSessionClient;
    }

    public int requiredChatMarginBottom() {
        return requiredChatMarginBottom;
    }

    protected abstract ErizoClient.ServerLogger getServerLogger();

    public LiveInfo getLiveInfo() {
        return liveInfo;
    }

    protected void clearBootedOutStatus() {
        isBootedOut = false;
    }

    /**
     * The two MSG_ values are private what-codes for erizoResponseHandler; the two durations are
     * in milliseconds, used for the delay before the button bar hides and for its fade-out.
     */
    private static final int MSG_HIDE_BUTTON_GROUP = 1000,
            BUTTON_VISIBLE_DURATION = 3000,
            FADE_DURATION = 500,
            MSG_CHAT_REFRESH = 1001;

    /**
     * Runs every ErizoClient event, and the private refresh and hide messages, on the UI; onResume
     * and onPause call resume and pause on it.
     */
    protected PauseHandler erizoResponseHandler = new PauseHandler() {

        @Override
        protected boolean storeMessage(Message message) {
            // Returns true for every message kind, so this handler sets no message apart from the
            // others while paused.
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
                case MSG_CHAT_REFRESH:
                    // The badge shows the sum of unread messages in both chat channels; with 2
                    // group and 3 manager unread it reads 5, and at 0 it is hidden.
                    int numUnread = chatClient.getNumUnreadMessages();
                    numUnread += (managerOnlyChatClient != null) ? managerOnlyChatClient.getNumUnreadMessages() : 0;

                    unreadChatMessages.setVisibility((numUnread > 0) ? View.VISIBLE : View.GONE);
                    unreadChatMessages.setText(String.valueOf(numUnread));

                    break;
                case ErizoClient.MSG_INTERVIEW_EVENT_STOPPED:
                    isInterviewOver = true;
                    disconnectAndComplete();
                    break;
                case MSG_HIDE_BUTTON_GROUP:
                    // Fades the bar to alpha 0; onHideGroup then removes it from the layout once
                    // the fade ends.
                    buttonGroup.animate().setDuration(FADE_DURATION).alpha(0).setListener(onHideGroup);
                    break;
                case ErizoClient.MSG_INTERVIEW_EVENT_STARTING_SOON:
                    // The countdown is drawn only while the media client is still in
                    // STARTING_SOON, so a late tick after the start does not bring the countdown
                    // back.
                    if (erizoClient.getState() == ErizoClient.State.STARTING_SOON ) {
                        countdownGroup.setVisibility(View.VISIBLE);
                        countdownText.setText(String.valueOf(msg.arg1));
                    }
                    break;
                case ErizoClient.MSG_INTERVIEW_EVENT_STARTED:
                    // In a multi-session interview the waiting overlay stays up while the
                    // candidate is in some other room; it is cleared when there is one session, or
                    // the candidate is here, or the candidate has no room.
                    if (!isMultiSession() || multiSessionClient.isCandidateInMyRoom() || multiSessionClient.isCandidateWithoutARoom()) {
                        subGroupWaiting.setVisibility(View.GONE);
                    }
                    countdownGroup.setVisibility(View.GONE);
                    break;
                case ErizoClient.MSG_INFO_AVAILABLE:
                    // arg1: name plate index, obj: display name, arg2 == 1: this plate is the active one
                    TextView name = (TextView) subNameGroups[msg.arg1].findViewById(R.id.sub_name);
                    name.setText((String) msg.obj);
                    // The index tag lets onNameClicked know which stream to make active when this
                    // plate is tapped.
                    subNameGroups[msg.arg1].setTag(msg.arg1);

                    if (msg.arg2 == 1) {
                        activeName.setText((String) msg.obj);
                        activeIdx = msg.arg1;
                    }

                    refreshAllNames();
                    break;
                case ErizoClient.MSG_ROOM_DISCONNECT:

                    // After a forced shutdown the forced-out dialog already owns the screen, so
                    // the disconnect is ignored.
                    if (isBootedOut) { // make sure we do not pop another dialog after kick.
                        break;
                    }

                    if (endCallPopupWindow != null) { // just in case they leave after a disconnect.
                        endCallPopupWindow.dismiss();
                        endCallPopupWindow = null;
                    }

                    // In multi-session mode an unrequested disconnect means a session ended, so
                    // room logic decides the next step; the room that dropped arrives in msg.obj.
                    if (isMultiSession() && !isLeaveRequested) {
                        String disconnectedRoom = (String) msg.obj;
                        onSessionEnded(disconnectedRoom);
                        break;
                    } else if (!isInterviewOver &&(!isCandidate() || !isLeaveRequested || !erizoClient.isInterviewStartedOrStarting())) {
                        if (isLeaveRequested) {
                            onExitWithoutSurvey();
                        } else {
                            LiveConnectionErrorWithRetryFragment.getInstance().show(getSupportFragmentManager(), "frag_retry_fragment");
                        }
                    } else {
                        onInterviewComplete();
                    }

                    break;
                case ErizoClient.MSG_UNRECOVERABLE_ERROR:
                    onWebRTCError(msg.arg1);
                    break;
                case ErizoClient.MSG_STREAM_VIDEO_MUTED:
                    boolean isMuted = msg.arg2 != 0;
                    String connectionName = (String) msg.obj;
                    refreshMuteStatus(isMuted, connectionName);
                    break;
                case ErizoClient.MSG_AUDIO_MUTE_CHANGED:
                    updateMuteIndicator(msg.arg1, msg.arg2 == 1);
                    break;
                case ErizoClient.MSG_CONNECTION_INFO_RECEIVED:
                    // msg.obj carries a Double read here as a 0 to 100 level; the first bar always
                    // shows and one more shows at each of 25, 50 and 75, so 60 shows three bars
                    // and 80 shows four.
                    double volume = (Double) msg.obj;

                    if (Log.isV) {
                        Log.v("AbstractLiveActivity", "Bandwidth for stream: " + msg.arg1 + "  has a value of " + volume);
                    }

                    View conn = subNameGroups[msg.arg1].findViewById(R.id.connection);

                    View conn1 = conn.findViewById(R.id.connection_bar_1);
                    View conn2 = conn.findViewById(R.id.connection_bar_2);
                    View conn3 = conn.findViewById(R.id.connection_bar_3);
                    View conn4 = conn.findViewById(R.id.connection_bar_4);

                    conn1.setVisibility(View.VISIBLE);
                    conn2.setVisibility(volume >= 25 ? View.VISIBLE : View.GONE);
                    conn3.setVisibility(volume >= 50 ? View.VISIBLE : View.GONE);
                    conn4.setVisibility(volume >= 75 ? View.VISIBLE : View.GONE);

                    break;

                case ErizoClient.MSG_VOLUME_CHANGED:
                    // Indexes outside 0 to 3 are dropped instead of reaching the array.
                    if (msg.arg1 >= 0 && msg.arg1 < subNameGroups.length) {
                        double vVal = (Double) msg.obj;
                        VolumeView volView = (VolumeView) subNameGroups[msg.arg1].findViewById(R.id.volume);
                        volView.setVolume((float) vVal);
                    }
                    break;
                case ErizoClient.MSG_CANDIDATE_JOINED:
                case ErizoClient.MSG_CANDIDATE_LEFT:
                case ErizoClient.MSG_INTERVIEWER_JOINED:
                case ErizoClient.MSG_ALL_INTERVIEWERS_LEFT:
                    refreshOverlay(msg.what);
                    // A candidate left alone by every interviewer reports it through the
                    // multi-session client.
                    if (isCandidate() && msg.what == ErizoClient.MSG_ALL_INTERVIEWERS_LEFT) {
                        multiSessionClient.notifyCandidateIsAbandoned();
                    }
                    break;
                case ErizoClient.MSG_ROOM_CONNECT:
                    // A candidate who connects to a room records that room as its current one in
                    // the shared multi-session state.
                    if (isMultiSession() && isCandidate()) {
                        multiSessionClient.setCurrentCandidateRoom();
                    }
                    break;
                case ErizoClient.MSG_CONNECTION_SHUTDOWN:
                    // Set before the dialog is shown so the MSG_ROOM_DISCONNECT that may follow is
                    // skipped by the check above.
                    isBootedOut = true;
                    LiveForcedOutErrorFragment forceOutFrag = LiveForcedOutErrorFragment.getInstance(msg.arg1, (String) msg.obj);
                    forceOutFrag.show(getSupportFragmentManager(), "frag_live_forced_out");
            }
        }
    };

    /**
     * Carries room-level events from the multi-session client; the candidate exit request ends the
     * interview, and every other code redraws the waiting overlay with the room name taken from
     * msg.obj.
     */
    protected PauseHandler multiSessionHandler = new PauseHandler() {
        @Override
        protected boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            if (msg.what == MultiSessionClient.MSG_CANDIDATE_EXIT_REQUESTED) {
                onInterviewComplete();
            } else {
                refreshOverlayMultiSession(msg.what, (String) msg.obj);
            }
        }
    };

    /**
     * Removes the faded bar from the layout once it reaches alpha 0; GONE, unlike a transparent
     * view, also takes it out of touch handling until onScreenClicked shows it again.
     */
    private AnimatorListenerAdapter onHideGroup = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            buttonGroup.setVisibility(View.GONE);
        }
    };

    protected abstract void onTokenRefresh(boolean success, String response);

    protected abstract void onWebRTCError(int error);

    protected abstract void onInterviewComplete();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An invalid interview closes at once, before any view or client is created.
        if (!isInterviewValid()) {
            finish();
            return;
        }

        // liveInfo must hold the host and sessions before the multi-session client is built below,
        // because that client receives liveInfo.
        getLiveInfo().host = getHost();
        getLiveInfo().setInitialSessions(getInitialSessions());

        setContentView(R.layout.live_interview);
        ButterKnife.bind(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        webRTCFrame = (ViewGroup) findViewById(R.id.webrtc_frame);
        mutedVideoFrame = (ViewGroup) findViewById(R.id.muted_video_frame);
        buttonGroup = findViewById(R.id.button_group);


        activeName = (TextView) findViewById(R.id.main_name);

        View subNameGroup1 = findViewById(R.id.sub1_name);
        View subNameGroup2 = findViewById(R.id.sub2_name);
        View subNameGroup3 = findViewById(R.id.sub3_name);
        View subNameGroup4 = findViewById(R.id.sub4_name);
        namesLeft = findViewById(R.id.left_spacer);
        namesRight = findViewById(R.id.right_spacer);
        parentGroup = (LinearLayout) findViewById(R.id.parent_group);
        mainGroup = findViewById(R.id.top_group);
        subGroup = (LinearLayout) findViewById(R.id.bottom_group);
        subGroupWaiting = (ViewGroup) findViewById(R.id.bottom_group_waiting);
        liveInfoFrag = findViewById(R.id.live_info_frag);
        liveChatFrag = findViewById(R.id.live_chat_group_frag);

        countdownGroup = findViewById(R.id.lblCountdown);
        countdownText = (TextView) findViewById(R.id.lblCountdownText);
        beginInterview = findViewById(R.id.begin_interview);
        inviteCandidate = findViewById(R.id.invite_candidate);
        waitingTitle = (TextView) findViewById(R.id.waiting_title);
        waitingSubtitle = (TextView) findViewById(R.id.waiting_subtitle);
        titleGroup = findViewById(R.id.title_group);
        endCallButton = findViewById(R.id.live_btn_end_call);
        unreadChatMessages = (TextView) findViewById(R.id.num_unseen_chats);

        // Both chat views share one rule, so with chat off the button and its spacer both vanish.
        findViewById(R.id.chat_pair).setVisibility(isChatAllowed() ? View.VISIBLE : View.GONE);
        findViewById(R.id.chat_spacer).setVisibility(isChatAllowed() ? View.VISIBLE : View.GONE);

        findViewById(R.id.webrtc_frame).setOnClickListener(this);
        findViewById(R.id.live_btn_mute).setOnClickListener(this);
        findViewById(R.id.live_btn_chat).setOnClickListener(this);
        findViewById(R.id.live_btn_mute_video).setOnClickListener(this);
        findViewById(R.id.live_btn_info).setOnClickListener(this);
        beginInterview.setOnClickListener(this);
        inviteCandidate.setOnClickListener(this);
        endCallButton.setOnClickListener(this);

        activeName.setText(getUserFullName());

        // Only interviewers with video get the button to turn their own camera off.
        if (!isCandidate() && ! isAudioOnly()) {
            findViewById(R.id.mute_spacer).setVisibility(View.VISIBLE);
            findViewById(R.id.live_btn_mute_video).setVisibility(View.VISIBLE);
        }

        // onGlobalLayout recomputes the overlay margins from the strip's measured size on every
        // layout pass.
        ViewTreeObserver treeObserver = subGroup.getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener(this);

        subNameGroups = new View[4];
        subNameGroups[0] = subNameGroup1;
        subNameGroups[1] = subNameGroup2;
        subNameGroups[2] = subNameGroup3;
        subNameGroups[3] = subNameGroup4;

        for (int i = 0; i < subNameGroups.length; i++) {
            subNameGroups[i].setOnClickListener(this);
        }

        // The media client must exist before activityHelper, the multi-session client and
        // updateLayoutParams, all of which read it.
        erizoClient = new ErizoClient(this, getHost(), getUserFullName(), isCandidate(), false, isAudioOnly(), getServerLogger());
        erizoClient.setActivityHandler(erizoResponseHandler);
        activityHelper.onCreate(this, webRTCFrame, erizoClient);

        // Candidates get a client that only follows room assignments; managers get one that can
        // list sessions, which is asked for at once below.
        multiSessionClient = (isCandidate()) ? new CandidateMultiSessionClient(this, liveInfo, getCode()) : new ManagerMultiSessionClient(this, liveInfo, getHost(), getCode());
        multiSessionClient.setActivityHandler(multiSessionHandler);

        if (multiSessionClient instanceof ManagerMultiSessionClient) {
            ((ManagerMultiSessionClient) multiSessionClient).requestSessions(getUsername(), getCode(), null);
        }

        // Chat clients are built here, before the token tasks that need them start below.
        initChat();

        // Seeds the waiting text as though nobody has joined yet; later join events overwrite it.
        refreshOverlay(ErizoClient.MSG_CANDIDATE_LEFT);
        refreshOverlay(ErizoClient.MSG_ALL_INTERVIEWERS_LEFT);

        updateLayoutParams();
        if (isAudioOnly()) {
            initAudioOnlyMode();
        }

        if (!isAudioOnly()) {
            // With video, the button bar hides 3000 ms after launch; audio-only keeps it on
            // screen.
            erizoResponseHandler.sendEmptyMessageDelayed(MSG_HIDE_BUTTON_GROUP, BUTTON_VISIBLE_DURATION);
        }

        // Each ShareJS task fetches its own token in the background; the manager-only task runs
        // only for managers, who alone have that client.
        new RefreshMultiSessionToken().execute();
        new RefreshGroupChatToken().execute();

        if (!isCandidate()) {
            new RefreshManagerOnlyChatToken().execute();
        }
        // A single-session interview fetches media tokens at once; a multi-session manager opens
        // the lobby schedule instead, and a multi-session candidate fetches nothing here and waits
        // until joinActiveRoom is called.
        if (!isMultiSession()) {
            new RefreshTokens().execute();
        } else if(isMultiSession() && !isCandidate()) {
            onManagerJoinedLobby();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Worked example in portrait with a strip 200 px high: the waiting overlay sits 300 px up,
        // and the info frame, muted frame and chat margin are each 200 px up. In landscape the
        // bottom margins drop and each overlay keeps a right margin equal to the strip width
        // instead.
        int actualWidth = subGroup.getWidth(), actualHeight = subGroup.getHeight();
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        RelativeLayout.LayoutParams subParams = (RelativeLayout.LayoutParams) subGroupWaiting.getLayoutParams();
        RelativeLayout.LayoutParams fragParams = (RelativeLayout.LayoutParams) liveInfoFrag.getLayoutParams();
        RelativeLayout.LayoutParams chatParams = (RelativeLayout.LayoutParams) liveChatFrag.getLayoutParams();
        RelativeLayout.LayoutParams muteParams = (RelativeLayout.LayoutParams) mutedVideoFrame.getLayoutParams();

        subParams.bottomMargin = (isLandscape) ? (int) getResources().getDimension(R.dimen.m10) : actualHeight * 3 / 2;
        subParams.rightMargin = (isLandscape) ? actualWidth : 0;
        fragParams.bottomMargin = (isLandscape) ? 0 : actualHeight;
        fragParams.rightMargin = (isLandscape) ? actualWidth : 0;
        requiredChatMarginBottom = (isLandscape) ? 0 : actualHeight;
        chatParams.bottomMargin = 0;
        chatParams.rightMargin = (isLandscape) ? actualWidth : 0;

        muteParams.bottomMargin = (isLandscape) ? 0 : actualHeight;
        muteParams.rightMargin = (isLandscape) ? actualWidth : 0;


        // alert the fragments.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("frag_live_chat");
        // Chat fragments are told to re-measure, since the margin they read through
        // requiredChatMarginBottom may just have changed.
        if (frag != null) {
            if (frag instanceof LiveChatGroupFragment) {
                ((LiveChatGroupFragment) frag).refreshScreenHeight();
            } else if (frag instanceof LiveChatFragment) {
                ((LiveChatFragment) frag).refreshScreenHeight();
            }
        }

        Fragment frag1 = getSupportFragmentManager().findFragmentByTag("frag_live_info");
        if (frag1 != null) {
            if (frag1 instanceof LiveManagerInfoFragment) {
                ((LiveManagerInfoFragment) frag1).onOrientationChange();
            }
        }
    }

    public void onClick(View v) {
        int id = v.getId();

        // A plate tap is matched by reference because the four plates share one click listener; it
        // then also runs through the id checks below.
        for (int i = 0; i < subNameGroups.length; i++) {
            if (subNameGroups[i] == v) {
                onNameClicked(v);
            }
        }

        if (id == R.id.webrtc_frame) {
            onScreenClicked();
        } else if (id == R.id.live_btn_mute) {
            onMuteClicked((CheckableImageView) v);
        } else if (id == R.id.live_btn_info) {
            onInfoClicked();
        } else if (id == R.id.live_btn_chat) {
            onChatClicked();
        } else if (id == R.id.live_btn_end_call) {
            onEndCallButtonPressed();
        } else if (id == R.id.begin_interview) {
            onBeginInterviewClicked();
        } else if (id == R.id.end_interview) {
            showEndInterviewForAllDialog();
        } else if (id == R.id.leave_interview) {
            showLeaveInterviewDialog();
        } else if (id == R.id.invite_candidate) {
            multiSessionClient.inviteCandidateToRoom();
        } else if (id == R.id.live_btn_mute_video) {
            erizoClient.toggleVideoMuted();
            ((CheckableImageView) v).setChecked(!erizoClient.isVideoMuted());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity handles orientation changes itself here, so the helper and the weights are
        // updated in place.
        activityHelper.onConfigurationChanged(this, newConfig, true);
        updateLayoutParams();
    }

    @Override
    public void onMessageReceived(ChatClient.ChatMessage msg) {
        // Chat events only queue a badge refresh on the handler; the button bar is also shown so
        // that the badge is visible.
        erizoResponseHandler.sendEmptyMessage(MSG_CHAT_REFRESH);
        onScreenClicked();
    }

    @Override
    public void onMessagesMarkedRead() {
        erizoResponseHandler.sendEmptyMessage(MSG_CHAT_REFRESH);
    }

    /* Managers should use this method to jump rooms.
     */
    public void joinRoom(String room_id) {

        // Candidates calling this get a RuntimeException; they move only through joinActiveRoom.
        if (isCandidate()) {
            throw new RuntimeException("Candidates should be told where to go.");
        }

        // "lobby" and "exit" are reserved room names; any other value is a session code.
        boolean isLobby = "lobby".equals(room_id);
        boolean isExit = "exit".equals(room_id);
        multiSessionClient.setActiveRoom(room_id);

        if (isLobby) {
            onManagerJoinedLobby();
        } else if (!isExit) {
            String old = erizoClient.room;
            // The room being left will soon report a disconnect; remembering it lets
            // onSessionEnded skip that report and not treat the move as a finished session.
            if (old != null && !old.isEmpty()) {
                ignoreDisconnectedFrom = old;
            }
            // Fetching tokens for the new active room starts the connection there; the two pops
            // close back-stack entries, and onBackStackChanged turns the main view back on if the
            // stack empties.
            new RefreshTokens().execute();
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().popBackStack();
        }
    }

    public boolean isInterviewStarted() {
        return erizoClient.getState() == ErizoClient.State.STARTED;
    }

    /* Candidates use this method to go to the room they were assigned.
     */
    public void joinActiveRoom() {

        // Managers calling this get a RuntimeException; they move through joinRoom.
        if (!isCandidate()) {
            throw new RuntimeException("Managers should choose where to go.");
        }

        String session_id = multiSessionClient.getActiveRoom();

        boolean isLobby = "lobby".equals(session_id);
        boolean isExit = "exit".equals(session_id);

        // Going to the lobby records the candidate's room and shows the waiting overlay, "exit"
        // ends the interview, and any session code fetches tokens for that room.
        if (isLobby) {
            multiSessionClient.setCurrentCandidateRoom();
            subGroupWaiting.setVisibility(View.VISIBLE);
        } else if (isExit) {
            onInterviewComplete();
        } else {
            new RefreshTokens().execute();
        }
    }

    private void onManagerJoinedLobby() {

        if (isCandidate()) {
            throw new RuntimeException("Candidates should be told where to go.");
        }

        // The lobby shows the schedule fragment on the back stack; state loss is allowed so the
        // commit is not rejected if it runs after state was saved, as it may from callbacks.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                .replace(R.id.live_info_frag, LiveScheduleFragment.newInstance(getHost(), getUsername(), getCode(), true))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public void onSessionEnded(String disconnectedRoom) {
        // A candidate whose session ends is always sent back to the lobby.
        if (isCandidate()) {
            multiSessionClient.setActiveRoom("lobby");
            joinActiveRoom();
        } else if (!disconnectedRoom.equals(ignoreDisconnectedFrom)) {
            onSessionEndedCheck();
        }
    }

    private void onSessionEndedCheck() {

        if (isCandidate()) {
            throw new RuntimeException("Candidate should not be checking session completion.");
        }

        ((ManagerMultiSessionClient) getMultiSessionClient()).requestSessions(getUsername(), getCode(), new retrofit.Callback<List<Session>>() {
            @Override
            public void success(List<Session> sessions, Response response) {

                // allDead starts true and is ANDed with each session's finished flag, so an empty
                // list also counts as all dead and leads to "exit".
                boolean allDead = true, isMySessionOver = false;

                for (Session session : sessions) {
                    allDead &= session.isFinished();

                    if (session.code.equals(getMultiSessionClient().getActiveRoom())) {
                        isMySessionOver = session.isFinished();
                    }
                }

                // Example: with two sessions of which only the manager's is finished, the manager
                // goes to the lobby and, because its own session is over, invites the candidate
                // on; once both are finished the manager goes to "exit".
                String desiredRoom = (allDead) ? "exit" : "lobby";
                boolean isInDesiredRoom = desiredRoom.equals(getMultiSessionClient().getActiveRoom());

                // A manager already in the target room does nothing, which keeps repeated checks
                // from joining the same room twice.
                if (!isInDesiredRoom) {
                    joinRoom(desiredRoom);
                    if (isMySessionOver) {
                        multiSessionClient.inviteCandidateToRoom();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed session lookup offers the same retry dialog as a dropped connection.
                LiveConnectionErrorWithRetryFragment.getInstance().show(getSupportFragmentManager(), "frag_retry_fragment");
            }
        });
    }

    public void connectToServer(String server, String token, TurnServer[] turnServers) {
        // The connection always targets the multi-session client's active room, which joinRoom or
        // joinActiveRoom set before the token fetch.
        activityHelper.connectToServer(server, token, getMultiSessionClient().getActiveRoom(), turnServers);
    }

    private void updateLayoutParams() {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The provider gives the main view's share of 100; the strip gets the rest, so a main
        // share of 70 leaves the strip 30.
        int mainPercent = erizoClient.getRendererProvider().getMainViewPercent(!isLandscape);
        int subPercent = 100 - mainPercent;

        // Landscape puts the main view and strip side by side with the plates stacked; portrait
        // stacks main above strip with the plates in a row.
        if (isLandscape) {
            parentGroup.setOrientation(LinearLayout.HORIZONTAL);
            subGroup.setOrientation(LinearLayout.VERTICAL);
        } else {
            parentGroup.setOrientation(LinearLayout.VERTICAL);
            subGroup.setOrientation(LinearLayout.HORIZONTAL);
        }

        updateSingleLayoutParams(mainGroup, isLandscape, mainPercent);
        updateSingleLayoutParams(subGroup, isLandscape, subPercent);
        int count = subGroup.getChildCount();

        for (int i = 0; i < count; i++) {
            // Children use the opposite axis from the parent, because the strip's own orientation
            // is the reverse of the parent group's.
            updateSingleLayoutParams(subGroup.getChildAt(i), !isLandscape, 1f);
        }

        refreshAllNames();
    }

    private void updateSingleLayoutParams(View view, boolean isLandscape, float percent) {
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) view.getLayoutParams();
        // The size along the weighted axis is set to 0 so the weight alone decides it; the other
        // axis fills the parent.
        layout.width = (isLandscape) ? 0 : LinearLayout.LayoutParams.MATCH_PARENT;
        layout.height = (!isLandscape) ? 0 : LinearLayout.LayoutParams.MATCH_PARENT;
        layout.weight = percent;
        view.invalidate();
        view.requestLayout();
    }

    /**
     * Plates and spacers sit in the strip, whose axis is the opposite of the parent's, so the flag
     * is inverted before reuse.
     */
    private void updateNameLayoutParams(View view, boolean isLandscape, float percent) {
        updateSingleLayoutParams(view, !isLandscape, percent);
    }

    /**
     * Updates the waiting overlay texts and buttons for one join or leave event; manager and
     * candidate each react to different events, and the other role ignores them.
     */
    protected void refreshOverlay(int overlay) {

        if (Log.isV) {
            Log.v(TAG, "refreshOverlay: " + overlay);
        }
        switch (overlay) {
            case ErizoClient.MSG_CANDIDATE_JOINED:
                if (!isCandidate()) {
                    // The overlay is hidden only once the interview has started; before that the
                    // manager keeps seeing the begin button.
                    if (erizoClient.getState() == ErizoClient.State.STARTED) {
                        subGroupWaiting.setVisibility(View.GONE);
                    }
                    ((View) inviteCandidate.getParent()).setVisibility(View.GONE);
                    ((View) beginInterview.getParent()).setVisibility(View.VISIBLE);
                    titleGroup.setVisibility(View.GONE);
                    waitingSubtitle.setText(R.string.candidate_ready);
                }
                break;
            case ErizoClient.MSG_CANDIDATE_LEFT:
                if (!isCandidate()) {
                    ((View) beginInterview.getParent()).setVisibility(View.VISIBLE);
                    titleGroup.setVisibility(View.VISIBLE);
                    waitingTitle.setText(R.string.waiting_for_candidate);
                    waitingSubtitle.setText(R.string.candidate_has_not_connected);
                }
                break;
            case ErizoClient.MSG_INTERVIEWER_JOINED:
                if (isCandidate()) {
                    if (erizoClient.getState() == ErizoClient.State.STARTED) {
                        subGroupWaiting.setVisibility(View.GONE);
                    }
                    waitingTitle.setText(R.string.interviewer_has_joined);
                    waitingSubtitle.setText(R.string.waiting_for_interview_to_start);
                }
                break;
            case ErizoClient.MSG_ALL_INTERVIEWERS_LEFT:
                if(isCandidate()) {
                    waitingTitle.setText(R.string.waiting_for_interviewer);
                }
        }
    }

    protected void refreshOverlayMultiSession(int overlay, String room) {
        if (Log.isV) {
            Log.v(TAG, "refreshOverlayMultiSession (" + room + "): " + overlay);
        }
        // The overlay is shown first on every multi-session event, and only the cases below that
        // find the interview running hide it again.
        subGroupWaiting.setVisibility(View.VISIBLE);
        switch (overlay) {
            case MultiSessionClient.MSG_BEGIN_IF_READY:
                if (erizoClient.getState() == ErizoClient.State.STARTED) {
                    subGroupWaiting.setVisibility(View.GONE);
                }
                // If the candidate's stream is already present, the manager's overlay switches
                // straight to the candidate-ready state.
                if (!isCandidate() && erizoClient.hasCandidateStream()) {
                    refreshOverlay(ErizoClient.MSG_CANDIDATE_JOINED);
                }
                break;
            case MultiSessionClient.MSG_CAN_INVITE_CANDIDATE_LOBBY:
            case MultiSessionClient.MSG_CAN_INVITE_CANDIDATE_ALONE:
                if (!isCandidate()) {
                    ((View) beginInterview.getParent()).setVisibility(View.GONE);
                    ((View) inviteCandidate.getParent()).setVisibility(View.VISIBLE);
                    titleGroup.setVisibility(View.GONE);
                    // room is inserted into the string resource and read as HTML, so markup in
                    // that resource is applied.
                    waitingSubtitle.setText(Html.fromHtml(getString(R.string.candidate_is_alone, room)));
                }
                break;
            case MultiSessionClient.MSG_CANDIDATE_BUSY:
                if (!isCandidate()) {
                    ((View) beginInterview.getParent()).setVisibility(View.GONE);
                    ((View) inviteCandidate.getParent()).setVisibility(View.GONE);
                    titleGroup.setVisibility(View.VISIBLE);
                    waitingSubtitle.setText(Html.fromHtml(getString(R.string.candidate_is_busy_in_session, room)));
                }
                break;
            case MultiSessionClient.MSG_WAITING_FOR_CANDIDATE:
                if (!isCandidate()) {
                    // Only a manager still waiting to start sees the waiting prompt; once running,
                    // the overlay is hidden.
                    if (erizoClient.isWaitingToStart()) {
                        ((View) beginInterview.getParent()).setVisibility(View.VISIBLE);
                        ((View) inviteCandidate.getParent()).setVisibility(View.GONE);
                        titleGroup.setVisibility(View.VISIBLE);
                        waitingTitle.setText(R.string.waiting_for_candidate);
                        waitingSubtitle.setText(R.string.candidate_has_not_connected);
                    } else {
                        subGroupWaiting.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    public void refreshAllNames() {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int numActive = erizoClient.getRendererProvider().getCurrentUsedCount();

        // we know that 25% is allocated for each participant.
        // one of them is for the main screen, which is always
        // displayed as a participant.  The other three, however,
        // may be used by no one or fewer than 3 participants.
        // this calculation sets the remaining name plates to be
        // evenly centered.
        // Logically, left followed by right is the same as center.

        int leftover = 100 - (numActive * 25);
        int spacerWeightLeft = leftover / 2;
        int spacerWeightRight = leftover - spacerWeightLeft;

        updateNameLayoutParams(namesLeft, isLandscape, spacerWeightLeft);
        updateNameLayoutParams(namesRight, isLandscape, spacerWeightRight);

        for (int i = 0; i < subNameGroups.length; i++) {
            refreshSingleName(isLandscape, i);
        }
    }

    private void refreshSingleName(boolean isLandscape, int idx) {
        // -1 is the unset activeIdx value and is skipped; the loop in refreshAllNames passes only
        // 0 to 3.
        if (idx != -1) {
            View nameGroup = subNameGroups[idx];
            TextView name = (TextView) nameGroup.findViewById(R.id.sub_name);
            // A plate counts as in use once MSG_INFO_AVAILABLE has given it a name; an empty name
            // hides it.
            boolean isMain = idx == activeIdx, isVisible = !"".equals(name.getText().toString()),
                    isBlack = isAudioOnly() || erizoClient.isVideoMuted();

            if (isVisible && isMain) {
                PeerConnectionFactory pcf = erizoClient.getPeerConnectionFactory();
                // With no peer connection factory yet the main plate is drawn as unpinned.
                boolean isPinned = (pcf != null) ? pcf.isPinned() : false;

                if (isBlack) {
                    nameGroup.setBackgroundResource((isPinned) ? R.drawable.white_square_black_bg : R.drawable.blue_square_black_bg);
                } else {
                    nameGroup.setBackgroundResource((isPinned) ? R.drawable.white_square : R.drawable.blue_square);
                }
                nameGroup.setVisibility(View.VISIBLE);
            } else if (isVisible) {
                nameGroup.setBackgroundColor(((isBlack) ? Color.BLACK : getResources().getColor(android.R.color.transparent)));
                nameGroup.setVisibility(View.VISIBLE);
            } else {
                nameGroup.setVisibility(View.GONE);
            }
            // Every plate has weight 25, matching the 25 per participant that refreshAllNames
            // assumes for the spacers.
            updateNameLayoutParams(nameGroup, isLandscape, 25f);
        }
    }

    private void initAudioOnlyMode() {
        // The overlay is inserted at child index 0 so it is drawn beneath the plate's other
        // children.
        for (int i = 0; i < 4; i++) {
            final View subNameGroup = subNameGroups[i];
            int topPadding = (int) getResources().getDimension(R.dimen.live_mute_sub_top_padding);
            View mutedOverlay = getLayoutInflater().inflate(R.layout.view_live_mute_overlay, (ViewGroup) subNameGroup, false);

            mutedOverlay.setPadding(mutedOverlay.getLeft(), topPadding, mutedOverlay.getRight(), mutedOverlay.getBottom());
            mutedOverlay.findViewById(R.id.mute_title).setVisibility(View.GONE);
            ((TextView) mutedOverlay.findViewById(R.id.mute_subtitle)).setVisibility(View.GONE);
            mutedOverlay.findViewById(R.id.divider).setVisibility(View.GONE);

            ((ViewGroup) subNameGroup).addView(mutedOverlay, 0);

            // This runs from onCreate, where activeIdx is normally still -1, so in that case every
            // plate takes the black background.
            boolean isMain = i == activeIdx;

            if (isMain) {
                PeerConnectionFactory pcf = erizoClient.getPeerConnectionFactory();
                boolean isPinned = (pcf != null) ? pcf.isPinned() : false;

                subNameGroup.setBackgroundResource((isPinned) ? R.drawable.blue_square_black_bg : R.drawable.white_square_black_bg);
            } else {
                subNameGroup.setBackgroundColor(Color.BLACK);
            }
        }

        // The main view gets a full overlay with the icon and the audio-only subtitle, and the
        // video mute button and its spacer are removed.
        final ViewGroup mutedOverlayFrame = mutedVideoFrame;
        int padding = (int) getResources().getDimension(R.dimen.live_mute_main_padding);
        View mutedOverlay = getLayoutInflater().inflate(R.layout.view_live_mute_overlay, mutedOverlayFrame, false);

        mutedOverlay.setPadding(padding, 0, padding, 0);
        mutedOverlay.setBackgroundColor(Color.BLACK);
        mutedOverlay.findViewById(R.id.mute_icon).setVisibility(View.VISIBLE);
        ((TextView) mutedOverlay.findViewById(R.id.mute_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_audio_only_title_size));

        TextView textView = ((TextView) mutedOverlay.findViewById(R.id.mute_subtitle));
        textView.setText(R.string.live_audio_only_subtitle);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_audio_only_sub_title_size));

        mutedOverlayFrame.addView(mutedOverlay);

        findViewById(R.id.live_btn_mute_video).setVisibility(View.GONE);
        findViewById(R.id.mute_spacer).setVisibility(View.GONE);
    }

    // adds or removes the video-muted overlay on each name plate and on the main view
    private void refreshMuteStatus(boolean isMuted, String partnerName) {
        for (int i = 0; i < 4; i++) {
            final View subNameGroup = subNameGroups[i];
            View mutedOverlay = subNameGroup.findViewById(R.id.live_mute_overlay);

            // The overlay is added only when missing and removed only when present, so repeated
            // mute messages with the same state change nothing.
            if (isMuted && mutedOverlay == null) {
                int topPadding = (int) getResources().getDimension(R.dimen.live_mute_sub_top_padding);
                mutedOverlay = getLayoutInflater().inflate(R.layout.view_live_mute_overlay, (ViewGroup) subNameGroup, false);

                mutedOverlay.setPadding(mutedOverlay.getLeft(), topPadding, mutedOverlay.getRight(), mutedOverlay.getBottom());
                mutedOverlay.findViewById(R.id.mute_title).setVisibility(View.GONE);
                ((TextView) mutedOverlay.findViewById(R.id.mute_subtitle)).setVisibility(View.GONE);
                mutedOverlay.findViewById(R.id.divider).setVisibility(View.GONE);

                ((ViewGroup) subNameGroup).addView(mutedOverlay, 0);

                boolean isMain = i == activeIdx;

                if (isMain) {
                    PeerConnectionFactory pcf = erizoClient.getPeerConnectionFactory();
                    boolean isPinned = (pcf != null) ? pcf.isPinned() : false;

                    // The main plate keeps a bordered background chosen by the pinned state; other
                    // plates go black while muted and back to transparent when unmuted.
                    subNameGroup.setBackgroundResource((isPinned) ? R.drawable.blue_square_black_bg : R.drawable.white_square_black_bg);
                } else {
                    subNameGroup.setBackgroundColor(Color.BLACK);
                }
            } else if (!isMuted && mutedOverlay != null) {
                ((ViewGroup) subNameGroup).removeView(mutedOverlay);
                boolean isMain = i == activeIdx;

                if (isMain) {
                    PeerConnectionFactory pcf = erizoClient.getPeerConnectionFactory();
                    boolean isPinned = (pcf != null) ? pcf.isPinned() : false;

                    subNameGroup.setBackgroundResource((isPinned) ? R.drawable.blue_square : R.drawable.white_square);
                } else {
                    subNameGroup.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            }
        }

        final ViewGroup mutedOverlayFrame = mutedVideoFrame;
        View mutedOverlay = mutedOverlayFrame.findViewById(R.id.live_mute_overlay);

        if (isMuted && mutedOverlay == null) {
            int padding = (int) getResources().getDimension(R.dimen.live_mute_main_padding);
            mutedOverlay = getLayoutInflater().inflate(R.layout.view_live_mute_overlay, mutedOverlayFrame, false);

            mutedOverlay.setPadding(padding, 0, padding, 0);
            mutedOverlay.setBackgroundColor(Color.BLACK);
            mutedOverlay.findViewById(R.id.mute_icon).setVisibility(View.VISIBLE);
            ((TextView) mutedOverlay.findViewById(R.id.mute_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_audio_only_title_size));

            TextView textView = ((TextView) mutedOverlay.findViewById(R.id.mute_subtitle));
            // The subtitle names the participant who turned the video off, taken from the
            // message's obj.
            textView.setText(getString(R.string.video_feed_disabled_by, partnerName));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_audio_only_sub_title_size));

            mutedOverlayFrame.addView(mutedOverlay);
        } else if (!isMuted && mutedOverlay != null) {
            mutedOverlayFrame.removeView(mutedOverlay);
        }

        View muteVideoView = findViewById(R.id.live_btn_mute_video);

        // The button is refreshed from the client's own muted state, which also covers changes
        // that did not start from a tap.
        if (muteVideoView != null && muteVideoView instanceof CheckableImageView) {
            ((CheckableImageView) muteVideoView).setChecked(!erizoClient.isVideoMuted());
        }
    }

    public void updateMuteIndicator(int idx, boolean isMuted) {
        // idx comes from msg.arg1 and indexes the plate array directly.
        ImageView muteStatus = (ImageView) subNameGroups[idx].findViewById(R.id.audio_mute);
        muteStatus.setVisibility((isMuted) ? View.VISIBLE : View.GONE);
    }

    public void onScreenClicked() {
        // Removing the pending hide message first restarts the timer, so each tap gives another
        // full 3000 ms before the bar fades.
        erizoResponseHandler.removeMessages(MSG_HIDE_BUTTON_GROUP);
        // Cancelling the running fade keeps onHideGroup from hiding the bar right after it is
        // shown again.
        buttonGroup.animate().cancel();
        buttonGroup.clearAnimation();
        buttonGroup.setVisibility(View.VISIBLE);
        buttonGroup.setAlpha(1);

        if (!isAudioOnly()) {
            erizoResponseHandler.sendEmptyMessageDelayed(MSG_HIDE_BUTTON_GROUP, BUTTON_VISIBLE_DURATION);
        }
    }

    public void onMuteClicked(CheckableImageView ib) {
        erizoClient.toggleMute();
        // The check mark shows the microphone as on, so it is the inverse of isMuted read after
        // the toggle.
        ib.setChecked(!erizoClient.isMuted());
    }

    /**
     * Synchronized so two racing callers cannot build two clients; each client is created only if
     * still null and registers this activity for chat callbacks.
     */
    private synchronized void initChat() {
        if (chatClient == null) {
            chatClient = new ChatClient(this, getCode(), getUsername(), getUserFullName());
            chatClient.register(this);
        }

        if (!isCandidate() && managerOnlyChatClient == null) {
            // The interviewer-only channel uses the interview code plus "-manager" as its name.
            managerOnlyChatClient = new ChatClient(this, getCode() + "-manager", getUsername(), getUserFullName());
            managerOnlyChatClient.register(this);
        }
    }

    public void onChatClicked() {
        // Candidates get the single chat view; managers get the group view that also covers the
        // interviewer-only channel.
        Fragment fragment = (isCandidate()) ? LiveChatFragment.newInstance(true, !isCandidate()) : LiveChatGroupFragment.newInstance(isCandidate());

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                .replace(R.id.live_chat_group_frag, fragment, "frag_live_chat")
                .addToBackStack(null)
                .commit();

        // The main video is turned off while the panel covers it; onBackStackChanged turns it back
        // on when the back stack empties.
        erizoClient.getRendererProvider().setMainViewEnabled(false);
        if (erizoClient.peerConnectionFactory != null) {
            erizoClient.peerConnectionFactory.refreshActiveRenderer();
        }
    }

    public void enableMainView() {
        // Only acts when the main view is off, so extra calls do not refresh the renderer.
        boolean isEnabled = erizoClient.getRendererProvider().isMainViewEnabled();

        if (!isEnabled) {
            erizoClient.getRendererProvider().setMainViewEnabled(true);
            if (erizoClient.peerConnectionFactory != null) {
                erizoClient.peerConnectionFactory.refreshActiveRenderer();
            }
        }
    }

    public void onInfoClicked() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                .replace(R.id.live_info_frag, ((isCandidate()) ? LiveOnDemandInfoFragment.newInstance(true) : LiveManagerInfoFragment.newInstance(getHost(), getUsername(), getCode())), "frag_live_info")
                .addToBackStack(null)
                .commit();

        // Like chat, the info panel turns the main video off until the back stack empties.
        erizoClient.getRendererProvider().setMainViewEnabled(false);
        if (erizoClient.peerConnectionFactory != null) {
            erizoClient.peerConnectionFactory.refreshActiveRenderer();
        }
    }

    public void onEndCallButtonPressed() {
        // Candidates can only leave, through the dialog; managers get a popup that may also offer
        // ending the interview for all.
        if (isCandidate()) {
            showLeaveInterviewDialog();
        } else {
            showLeavePopup();
        }
    }

    private void showLeavePopup() {

        // The button bar must stay visible while the popup is open; the dismiss listener restarts
        // its hide timer.
        erizoResponseHandler.removeMessages(MSG_HIDE_BUTTON_GROUP);
        PeerConnectionFactory pc = erizoClient.getPeerConnectionFactory();

        // Example: before the start only Leave shows; once started with others, Leave and End both
        // show with a divider; started and alone, only End shows. Without a peer connection
        // factory there are assumed to be others.
        boolean isStarted = erizoClient.getState() == ErizoClient.State.STARTED,
                hasOthers = (pc != null) ? pc.hasOtherParticipants() : true,
                showLeave = (!isStarted || hasOthers);

        View root = getLayoutInflater().inflate(R.layout.popup_end_live_interview, null, false);
        TextView leaveTextView = (TextView) root.findViewById(R.id.leave_interview);

        leaveTextView.setText((isMultiSession()) ? R.string.leave_session : R.string.leave_interview);
        leaveTextView.setOnClickListener(this);
        leaveTextView.setVisibility((showLeave) ? View.VISIBLE : View.GONE);

        TextView textView = (TextView) root.findViewById(R.id.end_interview);
        textView.setText((isMultiSession()) ? R.string.end_session : R.string.end_interview);
        textView.setOnClickListener(this);
        textView.setVisibility((isStarted) ? View.VISIBLE : View.GONE);
        boolean showDivider = (leaveTextView.getVisibility() == View.VISIBLE && textView.getVisibility() == View.VISIBLE);
        root.findViewById(R.id.divider).setVisibility((showDivider) ? View.VISIBLE : View.GONE);

        endCallPopupWindow = new PopupWindow(this);
        endCallPopupWindow.setContentView(root);
        endCallPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popout_border));
        endCallPopupWindow.setFocusable(true);
        endCallPopupWindow.setOutsideTouchable(true);
        endCallPopupWindow.setWindowLayoutMode(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        endCallPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!isAudioOnly()) {
                    erizoResponseHandler.sendEmptyMessageDelayed(MSG_HIDE_BUTTON_GROUP, BUTTON_VISIBLE_DURATION);
                }
            }
        });
        endCallPopupWindow.showAsDropDown(endCallButton);
    }

    public void showLeaveInterviewDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.leave_interview_title).setMessage(R.string.leave_interview_msg).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marking the leave before disconnecting lets the MSG_ROOM_DISCONNECT that follows
                // take the exit path and not offer a retry.
                isLeaveRequested = true;
                disconnectAndComplete();
            }

        }).setNegativeButton(R.string.no, null).show();
    }

    private void showEndInterviewForAllDialog() {
        new AlertDialog.Builder(this)
                .setTitle((isMultiSession()) ? R.string.end_session_title : R.string.end_interview_title)
                .setMessage((isMultiSession()) ? R.string.end_session_msg : R.string.end_interview_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endInterviewForAll();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void disconnectAndComplete() {
        erizoClient.disconnect();
    }

    private void endInterviewForAll() {
        erizoClient.endInterviewForAll();
    }

    public void onBeginInterviewClicked() {
        // A missing candidate does not block the start; the manager is asked to confirm through a
        // dialog fragment first.
        boolean candidateReady = erizoClient.hasCandidateStreamOrIsAvailable();

        if (candidateReady) {
            onBeginInterviewIgnoreNoCandidate();
        } else {
            new LiveStartWithNoCandidateFragment().show(getSupportFragmentManager(), "frag_go_no_candidate");
        }
    }

    public void onBeginInterviewIgnoreNoCandidate() {
        // The start carries the display name of the active room's session, looked up in liveInfo.
        erizoClient.startInterview(liveInfo.getNameForSessionCode(multiSessionClient.getActiveRoom()));
    }

    public void onNameClicked(View v) {
        Integer idx = (Integer) v.getTag();

        // Plates without a tag have never received MSG_INFO_AVAILABLE and are ignored.
        if (idx != null) {
            erizoClient.getPeerConnectionFactory().makeActive(idx, true);
            refreshAllNames();
        }
    }

    /**
     * Fetches media tokens for the current active room; the result goes to the subclass through
     * onTokenRefresh, after a log line that on failure also records whether the device has a
     * network.
     */
    public class RefreshTokens extends TokenRefresh {
        protected String getUrl() {
            return Endpoints.fetchTokensUrl(getHost(), multiSessionClient.getActiveRoom());
        }

        @Override
        protected void onPostExecute(Void t) {
            if (success) {
                erizoClient.getServerLogger().log("Token refresh success.  Attempting to connect.");
            } else {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                boolean netConnected = netInfo != null && netInfo.isConnectedOrConnecting();

                erizoClient.getServerLogger().log("Token refresh failed.  Network connected? " + netConnected);
            }
            onTokenRefresh(success, response);
        }
    }

    /**
     * Shared token fetch for the ShareJS-based clients; after the HTTP request the background
     * thread waits on activityHelper before the result is used on the UI thread.
     */
    public abstract class RefreshShareJSToken extends TokenRefresh {
        protected abstract ShareJsClient getClient();

        @Override
        protected Void doInBackground(Void... params) {
            Void v = super.doInBackground(params);
            activityHelper.waitUntilReady();

            return v;
        }

        protected String getUrl() {
            return Endpoints.shareJsAuth(getHost(), getClient().getDocumentName());
        }

        @Override
        protected void onPostExecute(Void t) {
            if (!success) {
                erizoClient.getServerLogger().log("Share JS (" + getClient().getDocumentName() + ") token refresh failed (1).");
            } else {
                // A successful reply must be JSON with "server" and "token" strings; a missing
                // field or bad JSON is logged as failure (2) and the client is not connected.
                try {
                    JSONObject json = new JSONObject(response);
                    String server = json.getString("server");
                    String token = json.getString("token");

                    getClient().connectToServer(server, token);
                } catch (JSONException e) {
                    erizoClient.getServerLogger().log("Share JS (" + getClient().getDocumentName() + ") token refresh failed (2).");
                    e.printStackTrace();
                }
            }
        }
    }

    public class RefreshMultiSessionToken extends RefreshShareJSToken {
        @Override
        protected ShareJsClient getClient() {
            return multiSessionClient;
        }
    }

    public class RefreshGroupChatToken extends RefreshShareJSToken {
        @Override
        protected ChatClient getClient() {
            return chatClient;
        }
    }

    public class RefreshManagerOnlyChatToken extends RefreshShareJSToken {
        @Override
        protected ChatClient getClient() {
            return managerOnlyChatClient;
        }
    }

    /**
     * Base GET task for all token fetches; subclasses give the URL and read success and response
     * in onPostExecute.
     */
    public abstract class TokenRefresh extends AsyncTask<Void, Void, Void> {
        String response = null;
        boolean success = false;

        protected abstract String getUrl();

        @Override
        protected Void doInBackground(Void... v) {
            Context context = AbstractLiveActivity.this;

            String url = getUrl(), code = getCode();

            // With a null URL or code no request is made, so success stays false and response
            // null.
            if (url != null && code != null) {
                TelvoRioApi.Callback networkCallback = new TelvoRioApi.BaseCallback() {
                    @Override
                    public void onSuccess(TelvoRioApi.Response response) {
                        // Only onSuccess changes the fields, so any other outcome leaves the
                        // failure values in place.
                        TokenRefresh.this.response = response.text;
                        TokenRefresh.this.success = true;
                    }
                };

                TelvoRioApi api = new ApiProvider().getInstance();

                // Candidates pass the interview code along with the request; interviewers use the
                // overload without it.
                if (isCandidate()) {
                    api.executeRequest(context, new GetRequest(url), code, networkCallback); // used by candidate
                } else {
                    api.executeRequest(context, new GetRequest(url), networkCallback); // used by interviewer
                }
            }
            return null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        activityHelper.onResume();
        // Both handlers follow the activity lifecycle, resuming after the helper is resumed.
        erizoResponseHandler.resume();
        multiSessionHandler.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityHelper.onPause();
        erizoResponseHandler.pause();
        multiSessionHandler.pause();
    }

    @Override
    protected void onDestroy() {
        // Each client is null-checked because it may not exist if onCreate finished early on an
        // invalid interview; chat clients are unregistered before they disconnect.
        activityHelper.onDestroy();
        if (multiSessionClient != null) {
            multiSessionClient.disconnect();
        }
        if (chatClient != null) {
            chatClient.unregister(this);
            chatClient.disconnect();
        }
        if (managerOnlyChatClient != null) {
            managerOnlyChatClient.unregister(this);
            managerOnlyChatClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        int stackSize = getSupportFragmentManager().getBackStackEntryCount();

        // At the root of the back stack the press does nothing, so back never closes the activity
        // itself.
        if (stackSize > 0) {
            // A multi-session manager whose room is not valid cannot pop the panel; the schedule
            // fragment handles the press instead.
            boolean isBackDisabled = isMultiSession() && !isCandidate() && !getMultiSessionClient().isMyRoomValid();
            if (!isBackDisabled) super.onBackPressed();
            else LiveScheduleFragment.onClickStolenBySchedule(AbstractLiveActivity.this);
        }
    }

    @Override
    public void onBackStackChanged() {
        int stackSize = getSupportFragmentManager().getBackStackEntryCount();
        // Pairs with onChatClicked and onInfoClicked, which turn the main view off; closing the
        // last panel turns it back on.
        if (stackSize == 0 && !erizoClient.getRendererProvider().isMainViewEnabled()) {
            enableMainView();
        }
    }
}
