/*
 * Plays a live interview from its link through the connection test, the lobby, the room, chat and
 * controls, and on to the call-quality survey and the complete page. It reuses EntryJobsTest's
 * server and its received.log, with the same per-test mark. AppHost's page player (host.pages)
 * records what the app sent to the media and ShareJS pages and any error the app threw there.
 * Device readings and the interviewer's and server's actions are typed as commands. After each
 * test, the AsyncTask queue is drained and page failures are raised.
 */
package com.telvorio.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.TextView;

import com.telvorio.TelvoRioTestRunner;
import com.telvorio.api.R;
import com.telvorio.api.webrtc.ErizoClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The live interview from its link, as ./run.sh plays it: the host's page player (LivePages) plays the
 * media server's and ShareJS pages the app loads, and the interviewer, the server and the device act on typed
 * commands.
 */
@RunWith(TelvoRioTestRunner.class)
public class LiveJobsTest {
    /**
     * A fresh AppHost for each test instance.
     */
    final AppHost host = new AppHost();
    /**
     * Offset into the shared received.log at test start, as in EntryJobsTest.
     */
    int logMark;

    @Before
    public void startTheServer() throws Exception {
        // Starts the shared server or reuses it. Either way EntryJobsTest.store is set before
        // log() reads it.
        EntryJobsTest.startServer();
        logMark = log().length();
    }

    /**
     * The token requests the app started (AsyncTasks, run in order) end in this test, not in the next one; an error
     * the app threw in a page's call fails it.
     */
    @After
    public void finishBackgroundWork() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countdown runs only after every token
        // request queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        while (!done.await(20, TimeUnit.MILLISECONDS))
            host.settle(20);
        // An extra 200 ms so results posted back from those tasks are handled in this test.
        host.settle(200);
        if (host.pages.failure != null)
            throw new AssertionError(host.pages.failure);
    }

    @Test
    public void slowConnectionWarnsBeforeContinuing() throws Exception {
        // A 700 ms round-trip reading is given before the test. The warning still allows
        // continuing, and the confirmation is logged.
        openConnectionTest("rtt 700");
        until(() -> shown(R.id.enter_interview_lobby));
        assertTrue(shown(R.id.contact_support));
        assertEquals(host.top().getString(R.string.liveBadConnectionWarning1), text(R.id.warning_text));
        run("tap enter_interview_lobby", "tap button1");
        until(() -> host.top() instanceof LiveInterviewActivity);
        assertTrue(arrived().contains("Bad network ignored."));
    }

    @Test
    public void silentMicrophoneFailsAndOffersSupport() throws Exception {
        // A microphone level of 0 fails the test: the lobby button stays hidden and only support
        // is offered.
        openConnectionTest("level 0");
        until(() -> shown(R.id.contact_support));
        assertFalse(shown(R.id.enter_interview_lobby));
        assertEquals(host.top().getString(R.string.liveAudioNoSignal), text(R.id.warning_text));
        run("tap contact_support", "tap email");
        assertTrue(arrived().contains("Email support clicked"));
    }

    @Test
    public void liveInterviewJoinsWaitsMutesChatsAndLeavesToTheSurvey() throws Exception {
        LiveInterviewActivity live = enterInterview();
        // The media server was asked to join the room derived from the interview code.
        assertTrue(arrived().contains("\"query\":\"room=TLIVEINTERVW01-test\""));
        assertTrue(arrived().contains("Connection test success."));
        assertEquals(live.getString(R.string.waiting_for_interviewer), text(R.id.waiting_title));
        inRoom(live);
        // The room opened both the logistics and the chat documents for this interview.
        assertTrue(arrived().contains("document=logistics:TLIVEINTERVW01&") && arrived().contains("document=chat:TLIVEINTERVW01&"));
        run("interviewer Ivy Interviewer");
        assertEquals(live.getString(R.string.interviewer_has_joined), text(R.id.waiting_title));
        // The countdown appears at once; the waiting group then hides and the interviewer's name
        // becomes the main name.
        run("start");
        assertTrue(shown(R.id.lblCountdown));
        until(() -> !shown(R.id.bottom_group_waiting));
        until(() -> text(R.id.main_name).equals("Ivy Interviewer"));

        // The frame is tapped before each control tap to bring the controls up.
        run("tap webrtc_frame", "tap live_btn_mute");
        // received is keyed by message type. Muting sends audioMuted true to the media page.
        assertTrue(host.pages.received.get("\"attributes-updated\"").contains("\"audioMuted\":true"));
        assertTrue(arrived().contains("Mute toggled, now = muted"));
        run("video off");
        assertEquals(live.getString(R.string.video_feed_disabled_by, "Ivy Interviewer"),
                ((TextView) live.findViewById(R.id.muted_video_frame).findViewById(R.id.mute_subtitle)).getText().toString());

        run("say Can you hear me?");
        // A chat arriving while the panel is closed counts as one unseen message.
        assertEquals("1", text(R.id.num_unseen_chats));
        run("tap webrtc_frame", "tap live_btn_chat");
        assertTrue(host.find("Can you hear me?", false) != null);
        // The candidate's message shows once it comes back from the chat's document.
        run("type chat_input Yes, clearly.", "tap chat_send");
        assertTrue(host.find("Yes, clearly.", false) != null);
        run("back", "tap webrtc_frame", "tap live_btn_info");
        assertEquals("Compiler Engineer", text(R.id.position));

        // button1 confirms leaving, which leads to the quality survey.
        run("back", "tap webrtc_frame", "tap live_btn_end_call", "tap button1");
        assertEquals(VideoQualitySurveyActivity.class, host.top().getClass());
    }

    @Test
    public void lostConnectionOffersToRetryTheConnectionTest() throws Exception {
        inRoom(enterInterview());
        // When the room drops, confirming returns to the connection test to try again.
        run("drop", "tap button1");
        assertEquals(LiveConnectionTestActivity.class, host.top().getClass());
    }

    @Test
    public void aConnectionLostBeforeJoiningOffersACallToSupport() throws Exception {
        openConnectionTest();
        until(() -> shown(R.id.enter_interview_lobby));
        // The device goes offline; it has a dialer.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.DialtactsActivity";
        // Registers a dialer so the dial intent resolves. host.outside records intents that leave
        // the app, and the last one is checked below.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:18005550199")), dialer);
        run("tap enter_interview_lobby");
        until(() -> host.dialog() != null);
        TextView message = host.dialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith(host.top().getString(R.string.connection_failure)));
        // Two confirmations lead from the failure dialog to the dial intent.
        run("tap button1", "tap button1");
        assertEquals("tel:18005550199", host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void forcedOutShowsWhyAndReturnsToTheStart() throws Exception {
        inRoom(enterInterview());
        run("force");
        // The force command shows its dialog at once, so there is no wait here.
        TextView message = host.dialog().findViewById(android.R.id.message);
        assertEquals(host.top().getString(R.string.live_another_location), message.getText().toString());
        run("tap button1");
        assertEquals(GettingStartedActivity.class, host.top().getClass());
    }

    @Test
    public void callQualitySurveyPostsThatItShowedAndTheScore() throws Exception {
        inRoom(enterInterview());
        run("interviewer Ivy Interviewer", "end");
        assertEquals(VideoQualitySurveyActivity.class, host.top().getClass());
        // Ending the call posts that the survey was shown, for a candidate who is not a
        // participant.
        until(() -> arrived().contains("{\"isParticipant\":false,\"interviewCode\":\"TLIVEINTERVW01\",\"shown\":true}"));
        run("tap submit");
        // Submitting with no score keeps the survey open.
        assertEquals(VideoQualitySurveyActivity.class, host.top().getClass());
        run("tap 4", "type comments Clear picture.", "tap submit");
        // Tapping option 4 posts a score of 3 along with the comments.
        assertTrue(arrived().contains("\"score\":3,\"comments\":\"Clear picture.\""));
        assertEquals(CompleteActivity.class, host.top().getClass());
    }

    /** Launches the link and goes through the welcome and tips screens to the connection test, the device's readings given first. */
    void openConnectionTest(String... readings) throws Exception {
        host.launch("http://localhost/i/TLIVEINTERVW01");
        // The candidate allowed the camera and microphone before (the question intro asks for them).
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Readings must come before the connection test starts so it measures them.
        run(readings);
        until(() -> host.top() instanceof WelcomeActivity);
        run("tap btnAgree", "tap btnBegin");
        assertEquals(LiveConnectionTestActivity.class, host.top().getClass());
    }

    /** Passes the connection test (the stats take ten seconds) and continues to the interview. */
    LiveInterviewActivity enterInterview() throws Exception {
        openConnectionTest();
        // The lobby button shows once the test finishes, which the stats make take about ten
        // seconds.
        until(() -> shown(R.id.enter_interview_lobby));
        assertFalse(shown(R.id.contact_support));
        run("tap enter_interview_lobby");
        until(() -> host.top() instanceof LiveInterviewActivity);
        return (LiveInterviewActivity) host.top();
    }

    /** Waits until the interview's media page has joined the room and publishes the candidate's stream. */
    void inRoom(LiveInterviewActivity live) throws Exception {
        // Reads the activity's private erizoClient field to learn when the stream is published.
        ErizoClient erizo = ReflectionHelpers.getField(live, "erizoClient");
        until(erizo::hasCandidateStream);
        // An extra second so pages opened after joining, such as the room's documents, get going.
        host.settle(1000);
    }

    void run(String... commands) throws Exception {
        for (String command : commands)
            host.command(command.split(" ", 3));
    }

    boolean shown(int id) {
        // Looks in the current top activity; an id missing there throws instead of returning
        // false.
        return host.top().findViewById(id).isShown();
    }

    String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /**
     * Static and reading EntryJobsTest's store, so both classes share one log file.
     */
    static String log() {
        Path log = EntryJobsTest.store.resolve("received.log");
        try {
            return Files.exists(log) ? Files.readString(log) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What the server received since the test began. */
    String arrived() {
        return log().substring(logMark);
    }

    /** Runs the app until the condition holds, at most 20 s. */
    void until(BooleanSupplier condition) throws Exception {
        // At most 100 rounds of 200 ms. Unlike EntryJobsTest.waitUntil, this asserts the condition
        // when the loop ends.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            host.settle(200);
        assertTrue(condition.getAsBoolean());
    }
}
