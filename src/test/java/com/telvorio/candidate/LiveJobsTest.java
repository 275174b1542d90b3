package com.telvorio.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvorio.TelvoRioTestRunner;
import com.telvorio.api.R;
import com.telvorio.api.webrtc.ChatClient;
import com.telvorio.api.webrtc.ErizoClient;
import com.telvorio.api.webrtc.ErizoEventHandler;
import com.telvorio.api.webrtc.PeerConnection;
import com.telvorio.api.webrtc.PeerConnectionFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The live interview (C33-C35) from its link. WebView runs no JavaScript here, so where the Erizo or ShareJS page
 * would act, the test calls the JavaScript interfaces the app registered, on a thread of its own as WebView's
 * bridge does; where a device's media engine would measure (microphone level, round-trip time), the test hands
 * such stats reports to the app's stats observers.
 */
@RunWith(TelvoRioTestRunner.class)
public class LiveJobsTest {
    static final String OFFER_TO_RECEIVE = "{\"mandatory\":{\"OfferToReceiveAudio\":\"true\",\"OfferToReceiveVideo\":\"true\"}}";
    final AppHost host = new AppHost();

    /** The token requests the app started (AsyncTasks, run in order) end in this test, not in the next one. */
    @After
    public void finishBackgroundWork() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        while (!done.await(20, TimeUnit.MILLISECONDS))
            host.settle(20);
        host.settle(200);
    }

    @Test
    public void connectionTestPassesAndContinueOpensTheInterview() throws Exception {
        enterInterview();
        assertTrue(received().contains("\"query\":\"room=TLIVEINTERVW01-test\""));
    }

    @Test
    public void slowConnectionAsksBeforeContinuing() throws Exception {
        ErizoClient erizo = openConnectionTest();
        measure(testCall(erizo), 3000, 700);
        until(() -> host.top().findViewById(R.id.enter_interview_lobby).isShown());
        assertTrue(host.top().findViewById(R.id.contact_support).isShown());
        assertEquals(host.top().getString(R.string.liveBadConnectionWarning1), text(R.id.warning_text));
        host.command(new String[]{"tap", "enter_interview_lobby"});
        host.command(new String[]{"tap", "button1"});
        page(() -> handler(erizo).roomDisconnected("{}"));
        assertEquals(LiveInterviewActivity.class, host.top().getClass());
        assertTrue(received().contains("Bad network ignored."));
    }

    @Test
    public void noSignalFailsAndOffersSupport() throws Exception {
        testCall(openConnectionTest());
        until(() -> host.top().findViewById(R.id.contact_support).isShown());
        assertTrue(!host.top().findViewById(R.id.enter_interview_lobby).isShown());
        assertEquals(host.top().getString(R.string.connection_error), text(R.id.warning_text));
        host.command(new String[]{"tap", "contact_support"});
        host.command(new String[]{"tap", "email"});
        assertTrue(received().contains("Email support clicked"));
    }

    @Test
    public void liveInterviewJoinsWaitsMutesChatsAndLeavesToTheSurvey() throws Exception {
        LiveInterviewActivity live = enterInterview();
        assertEquals(live.getString(R.string.waiting_for_interviewer), text(R.id.waiting_title));
        ErizoClient erizo = erizo(live);
        ErizoEventHandler erizoPage = joinRoom(erizo);
        String log = received();
        assertTrue(log.contains("\"query\":\"room=room-live-1\""));
        assertTrue(log.contains("document=logistics:TLIVEINTERVW01&") && log.contains("document=chat:TLIVEINTERVW01&"));
        String ivy = streamInfo("202", false, "Ivy Interviewer");
        page(() -> erizoPage.streamAdded(ivy));
        assertEquals(live.getString(R.string.interviewer_has_joined), text(R.id.waiting_title));

        page(() -> erizoPage.broadcastReceived("{\"message\":{\"name\":\"interview-event\",\"value\":\"interview-starting-soon\"}}"));
        host.settle(1000);
        assertTrue(host.top().findViewById(R.id.lblCountdown).isShown());
        page(() -> erizoPage.broadcastReceived("{\"message\":{\"name\":\"interview-event\",\"value\":\"interview-started\"}}"));
        assertTrue(!host.top().findViewById(R.id.bottom_group_waiting).isShown());
        WebView view = erizo.getWebView();
        page(() -> erizoPage.noStreamAddedJava("room.remoteStreams['101']", "101"));
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("room.subscribe_v2(room.remoteStreams['202'])"));
        page(() -> erizoPage.addStreamToJava("room.remoteStreams['202']", "202"));
        stream(view, false, "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendonly\r\na=msid:s202 a202\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=sendonly\r\na=msid:s202 v202\r\n");
        assertEquals("Ivy Interviewer", text(R.id.main_name));

        host.command(new String[]{"tap", "webrtc_frame"});
        host.command(new String[]{"tap", "live_btn_mute"});
        assertTrue(erizo.isMuted());
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("\"audioMuted\":true"));
        assertTrue(received().contains("Mute toggled, now = muted"));
        page(() -> erizoPage.broadcastReceived("{\"message\":{\"name\":\"video-mute\",\"value\":\"{\\\"enable\\\":true,\\\"changedBy\\\":\\\"Ivy Interviewer\\\"}\"}}"));
        assertEquals(live.getString(R.string.video_feed_disabled_by, "Ivy Interviewer"),
                ((TextView) live.findViewById(R.id.muted_video_frame).findViewById(R.id.mute_subtitle)).getText().toString());

        ChatClient chat = ReflectionHelpers.getField(live, "chatClient");
        WebView chatView = ReflectionHelpers.getField(chat, "webView");
        loaded(chatView);
        page(() -> chat.onOpenResponse(null));
        page(() -> chat.onChange("[{\"p\":[\"messages\",0],\"li\":{\"user\":\"ivy\",\"name\":\"Ivy Interviewer\",\"message\":\"Can you hear me?\",\"timestamp\":1}}]"));
        assertEquals("1", text(R.id.num_unseen_chats));
        host.command(new String[]{"tap", "webrtc_frame"});
        host.command(new String[]{"tap", "live_btn_chat"});
        assertTrue(host.find("Can you hear me?", false) != null);
        host.command(new String[]{"type", "chat_input", "Yes, clearly."});
        host.command(new String[]{"tap", "chat_send"});
        assertTrue(shadowOf(chatView).getLastLoadedUrl().contains(".at('messages').push({"));
        assertTrue(shadowOf(chatView).getLastLoadedUrl().contains("Yes, clearly."));
        host.command(new String[]{"back"});
        host.command(new String[]{"tap", "webrtc_frame"});
        host.command(new String[]{"tap", "live_btn_info"});
        assertEquals("Compiler Engineer", text(R.id.position));
        host.command(new String[]{"back"});

        host.command(new String[]{"tap", "webrtc_frame"});
        host.command(new String[]{"tap", "live_btn_end_call"});
        host.command(new String[]{"tap", "button1"});
        assertEquals("javascript:room.disconnect();", shadowOf(view).getLastLoadedUrl());
        page(() -> erizoPage.roomDisconnected("{}"));
        assertEquals(VideoQualitySurveyActivity.class, host.top().getClass());
    }

    @Test
    public void lostConnectionOffersToRetryTheConnectionTest() throws Exception {
        ErizoEventHandler erizoPage = loadPage(erizo(enterInterview()));
        page(() -> erizoPage.roomDisconnected("{}"));
        host.command(new String[]{"tap", "button1"});
        assertEquals(LiveConnectionTestActivity.class, host.top().getClass());
    }

    @Test
    public void forcedOutShowsWhyAndReturnsToTheStart() throws Exception {
        ErizoEventHandler erizoPage = loadPage(erizo(enterInterview()));
        page(() -> erizoPage.connectionShutdown("{\"applicationInfo\":{\"code\":6,\"reason\":\"Joined elsewhere\"}}"));
        page(() -> erizoPage.roomDisconnected("{}"));
        TextView message = host.dialog().findViewById(android.R.id.message);
        assertEquals(host.top().getString(R.string.live_another_location), message.getText().toString());
        host.command(new String[]{"tap", "button1"});
        assertEquals(GettingStartedActivity.class, host.top().getClass());
    }

    @Test
    public void callQualitySurveyPostsThatItShowedAndTheScore() throws Exception {
        ErizoEventHandler erizoPage = loadPage(erizo(enterInterview()));
        page(() -> erizoPage.broadcastReceived("{\"message\":{\"name\":\"interview-event\",\"value\":\"interview-stopped\"}}"));
        page(() -> erizoPage.roomDisconnected("{}"));
        assertEquals(VideoQualitySurveyActivity.class, host.top().getClass());
        until(() -> received().contains("{\"isParticipant\":false,\"interviewCode\":\"TLIVEINTERVW01\",\"shown\":true}"));
        host.command(new String[]{"tap", "4"});
        host.command(new String[]{"type", "comments", "Clear picture."});
        host.command(new String[]{"tap", "submit"});
        assertTrue(received().contains("\"score\":3,\"comments\":\"Clear picture.\""));
        assertEquals(CompleteActivity.class, host.top().getClass());
    }

    /** The Erizo page, once the interview's tokens came: loaded in the app's WebView. */
    ErizoEventHandler loadPage(ErizoClient erizo) throws Exception {
        WebView view = erizo.getWebView();
        until(() -> shadowOf(view).getLastLoadedUrl() != null);
        assertEquals("http://localhost/mobile/webrtc/", shadowOf(view).getLastLoadedUrl());
        loaded(view);
        return handler(erizo);
    }

    /** The Erizo page of the interview: loaded, room connected (interview not running), own stream published and announced. */
    ErizoEventHandler joinRoom(ErizoClient erizo) throws Exception {
        ErizoEventHandler erizoPage = loadPage(erizo);
        WebView view = erizo.getWebView();
        page(() -> erizoPage.roomConnected("{\"applicationInfo\":{\"interviewState\":{\"running\":false}},\"streams\":[]}"));
        stream(view, true, "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=recvonly\r\nm=video 9 UDP/TLS/RTP/SAVPF 100\r\na=recvonly\r\n");
        String own = streamInfo("101", true, "Grace Hopper");
        page(() -> erizoPage.streamAdded(own));
        return erizoPage;
    }

    /** Erizo's stream-added event for a participant. */
    static String streamInfo(String id, boolean candidate, String name) throws JSONException {
        JSONObject attributes = new JSONObject().put("isCandidate", candidate).put("userFullName", name)
                .put("audioMuted", false).put("videoMuted", false);
        return new JSONObject().put("stream", new JSONObject().put("variable", "room.remoteStreams['" + id + "']")
                .put("attributes", attributes.toString())).toString();
    }

    /** Passes the connection test (the media engine measures a good level and 80 ms) and continues to the interview. */
    LiveInterviewActivity enterInterview() throws Exception {
        ErizoClient erizo = openConnectionTest();
        measure(testCall(erizo), 3000, 80);
        until(() -> host.top().findViewById(R.id.enter_interview_lobby).isShown());
        assertTrue(!host.top().findViewById(R.id.contact_support).isShown());
        host.command(new String[]{"tap", "enter_interview_lobby"});
        page(() -> handler(erizo).roomDisconnected("{}"));
        assertEquals(LiveInterviewActivity.class, host.top().getClass());
        return (LiveInterviewActivity) host.top();
    }

    /** Launches the link and goes through the welcome and tips screens to the connection test. */
    ErizoClient openConnectionTest() throws Exception {
        EntryJobsTest.startServer();
        host.launch("http://localhost/i/TLIVEINTERVW01");
        // The candidate allowed the camera and microphone before (asking for them is C15's).
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.command(new String[]{"tap", "btnAgree"});
        host.command(new String[]{"tap", "btnBegin"});
        assertEquals(LiveConnectionTestActivity.class, host.top().getClass());
        ErizoClient erizo = erizo(host.top());
        assertEquals("http://localhost/mobile/webrtc/", shadowOf(erizo.getWebView()).getLastLoadedUrl());
        return erizo;
    }

    /** The Erizo page of the connection test: loaded, room connected, own stream published and subscribed back. */
    PeerConnection testCall(ErizoClient erizo) throws Exception {
        WebView view = erizo.getWebView();
        loaded(view);
        page(() -> handler(erizo).roomConnected("{}"));
        stream(view, true, "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=recvonly\r\nm=video 9 UDP/TLS/RTP/SAVPF 100\r\na=recvonly\r\n");
        page(() -> handler(erizo).streamAdded("{\"stream\":{\"variable\":\"room.remoteStreams['101']\",\"attributes\":\"{}\"}}"));
        return stream(view, false, "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendonly\r\na=msid:s101 a101\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=sendonly\r\na=msid:s101 v101\r\n");
    }

    /**
     * What Erizo's client does for a stream it publishes or subscribes to: a peer connection from the app's factory,
     * the app's offer set as the local description, then the media server's answer with the given media sections.
     */
    PeerConnection stream(WebView view, boolean publish, String answerMedia) throws Exception {
        PeerConnectionFactory factory = (PeerConnectionFactory) shadowOf(view).getJavascriptInterface("AndroidRTCPeerConnectionFactory");
        PeerConnection[] pc = new PeerConnection[1];
        page(() -> {
            pc[0] = factory.createPeerConnection("{\"config\":{\"iceServers\":[]},\"constraints\":{}}");
            if (publish)
                pc[0].getUserMedia();
            pc[0].createOffer("onOffer", "onFailure", publish ? "{}" : OFFER_TO_RECEIVE);
        });
        String call = shadowOf(view).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:onOffer("));
        String offer = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
        String answer = "{\"type\":\"answer\",\"sdp\":\"v=0\\r\\no=- 1 1 IN IP4 127.0.0.1\\r\\ns=-\\r\\nt=0 0\\r\\n"
                + answerMedia.replace("\r\n", "\\r\\n") + "\"}";
        page(() -> {
            pc[0].setLocalDescription(offer);
            pc[0].setRemoteDescription(answer);
        });
        return pc[0];
    }

    /** A device's media engine reporting the microphone's level and the round-trip time of the active candidate pair. */
    void measure(PeerConnection echo, int level, int rttMs) {
        PeerConnectionFactory.PeerTestConnectionFactory factory = ReflectionHelpers.getField(echo, "peerConnectionFactory");
        factory.getLocalAudioStats().onComplete(new StatsReport[]{new StatsReport("ssrc_1", "ssrc",
                new StatsReport.Value[]{new StatsReport.Value("audioInputLevel", String.valueOf(level))})});
        StatsObserver stats = ReflectionHelpers.getField(echo, "logStatsReporter");
        stats.onComplete(new StatsReport[]{new StatsReport("Conn-1", "googCandidatePair", new StatsReport.Value[]{
                new StatsReport.Value("googActiveConnection", "true"), new StatsReport.Value("googRtt", String.valueOf(rttMs)),
                new StatsReport.Value("googTransportType", "udp"), new StatsReport.Value("googLocalCandidateType", "relay")})});
    }

    String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** What the server received so far. */
    static String received() {
        try {
            return Files.readString(EntryJobsTest.store.resolve("received.log"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** WebView telling the app's client that the page it loads has loaded. */
    void loaded(WebView view) throws Exception {
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        host.settle(100);
    }

    static ErizoClient erizo(Activity live) {
        return ReflectionHelpers.getField(live, "erizoClient");
    }

    static ErizoEventHandler handler(ErizoClient erizo) {
        return (ErizoEventHandler) shadowOf(erizo.getWebView()).getJavascriptInterface("erizoHandler");
    }

    /** Runs what the page does on a thread of its own, as WebView's JavaScript bridge does, while the app's main thread runs. */
    void page(Runnable step) throws Exception {
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        while (thread.isAlive())
            host.settle(20);
        host.settle(300);
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    /** Runs the app until the condition holds (the connection test's stats take ten seconds), at most 20 s. */
    void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            host.settle(200);
        assertTrue(condition.getAsBoolean());
    }
}
