/*
 * Drives the app through an AppHost against the test server that EntryJobsTest starts. Each test
 * runs an interview link to a section's end, then covers the upload and its retries, the error and
 * help screens, a recording-failure report or the complete page. The server's store holds a
 * fail-answers file and a received.log of requests. A test writes the number of answer posts to
 * refuse into fail-answers, then waits for it to read 0. Waits settle the host in 250 ms steps up
 * to a bound, then assert, so a screen that never comes fails in until.
 */
package com.telvorio.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.telvorio.TelvoRioTestRunner;
import com.telvorio.api.R;
import com.telvorio.candidate.fragments.SubmitSectionConfirmation;
import com.telvorio.candidate.persist.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Submitting a section, uploading its answers, upload errors, the recording-failure report, the complete page. */
@RunWith(TelvoRioTestRunner.class)
public class UploadJobsTest {
    /**
     * CODE names the one-essay interview; ANSWER is the part of the answer post's path that log
     * lines are matched against.
     */
    static final String CODE = "TONESECTION001", ANSWER = "/questions/e1/answer/";
    final AppHost host = new AppHost();
    Path refusals;
    /**
     * Log lines present before the test began; received() skips them so each test sees only its
     * own requests.
     */
    int logStart;

    @Before
    public void freshServerState() throws Exception {
        EntryJobsTest.startServer();
        refusals = EntryJobsTest.store.resolve("fail-answers");
        // Removing the interview's stored state on the server means no answer or section stored by
        // an earlier test carries over.
        Files.deleteIfExists(EntryJobsTest.store.resolve("state/" + CODE + ".json"));
        // Taken after the server is up, so every request logged from here on belongs to this test.
        logStart = received().size();
    }

    @After
    public void noRefusalsLeft() throws Exception {
        // Removes the refusal count this test wrote, whatever it has come down to.
        Files.deleteIfExists(refusals);
    }

    /** From the link through the one-essay section to its end screen; the server refuses the first posts. */
    void answerTheSection(int refused) throws Exception {
        // Written before launch so the very first answer posts are refused: with 2, the first two
        // are refused and the third can succeed.
        Files.writeString(refusals, String.valueOf(refused));
        host.launch("http://localhost/i/" + CODE);
        // The welcome screen is passed with btnAgree, the other two screens with btnBegin.
        for (Class<?> screen : new Class<?>[]{WelcomeActivity.class, InterviewReadyActivity.class, SectionStartActivity.class}) {
            until(screen);
            tap(screen == WelcomeActivity.class ? "btnAgree" : "btnBegin");
        }
        until(EssayActivity.class);
        host.command(new String[]{"type", "txtAnswer", "Because"});
        tap("btnSubmit");
        until(SectionEndActivity.class);
    }

    void tap(String view) throws Exception {
        host.command(new String[]{"tap", view});
    }

    void until(Class<?> screen) throws InterruptedException {
        // At most 120 settles of 250 ms each before the assertion below reports the screen
        // actually on top.
        for (int i = 0; i < 120 && host.top().getClass() != screen; i++)
            host.settle(250);
        assertEquals(screen, host.top().getClass());
    }

    /** The server's request log since the test began. */
    List<String> received() throws Exception {
        Path file = EntryJobsTest.store.resolve("received.log");
        // A log not yet written counts as empty.
        List<String> log = Files.exists(file) ? Files.readAllLines(file) : List.of();
        return log.subList(logStart, log.size());
    }

    int indexOf(String... parts) throws Exception {
        List<String> log = received();
        // Returns the first line containing every part, or -1, so order checks compare first
        // occurrences.
        for (int i = 0; i < log.size(); i++)
            if (List.of(parts).stream().allMatch(log.get(i)::contains))
                return i;
        return -1;
    }

    /** Waits until the server has refused every post it was told to refuse (the app then waits to retry). */
    void untilRefused() throws Exception {
        for (int i = 0; i < 120 && !Files.readString(refusals).equals("0"); i++)
            host.settle(250);
        // The extra half second lets the app handle the last refusal before the test goes on.
        host.settle(500);
    }

    /** With the upload screen: it waits for the answer, "Retry now" skips the back-off, then it moves on. */
    @Test
    public void sectionEndAsksThenFinishesTheSectionOnlyOnceItsAnswerIsIn() throws Exception {
        answerTheSection(2);
        tap("btnBegin");
        // btnBegin on the section end screen opens this confirmation dialog; button1 is the
        // dialog's positive button.
        assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("frag_answer_confirm") instanceof SubmitSectionConfirmation);
        tap("button1");
        until(UploadStatusActivity.class);
        untilRefused();
        // While the answer is still refused, the app has not yet told the server the section
        // finished.
        assertEquals(-1, indexOf("interview section finished"));
        tap("uploadStatusBtnRetryNow");
        until(CompleteActivity.class);
        int answer = indexOf(ANSWER, "\"status\":201"), finished = indexOf("interview section finished");
        // The section's finish is logged only after the answer's successful 201 post.
        assertTrue(answer >= 0 && finished > answer);
    }

    /** The upload retries after its back-off with the waiting notification up; a 409 counts as uploaded. */
    @Test
    public void anAnswerRetriedAfterItsBackOffCountsAsUploadedWhenTheServerAlreadyHoldsIt() throws Exception {
        answerTheSection(1);
        untilRefused();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The waiting-to-retry notification is expected to be the first one posted.
        Notification waiting = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(host.app.getString(R.string.waitingToRetryLater), waiting.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The server stored the refused post after all (its reply was lost): the retry gets 409.
        Files.writeString(EntryJobsTest.store.resolve("state/" + CODE + ".json"),
                "{\"answers\":{\"e1\":{\"type\":\"non-video\",\"answer\":\"Because\"}},\"sections\":{}}");
        // Waits up to 60 settles for the retry's 409 reply to show in the log.
        for (int i = 0; i < 60 && indexOf(ANSWER, "\"status\":409") < 0; i++)
            host.settle(250);
        host.settle(500);
        // Once the 409 counts as uploaded, the waiting notification is taken down.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        tap("btnBegin");
        tap("button1");
        until(CompleteActivity.class);
    }

    /** The error screen, help and the support e-mail; Retry re-sends a section's answer. */
    @Test
    public void anUploadRefusedFiveTimesShowsTheErrorScreenAndItsRetryStoresTheAnswer() throws Exception {
        answerTheSection(5);
        tap("btnBegin");
        tap("button1");
        until(UploadStatusActivity.class);
        // "Retry now" skips each back-off; the fifth refusal ends the upload in an error.
        for (int i = 0; i < 200 && host.find("uploadStatusBtnViewDetails", true) == null; i++) {
            if (host.find("uploadStatusBtnRetryNow", true) != null)
                tap("uploadStatusBtnRetryNow");
            host.settle(250);
        }
        tap("uploadStatusBtnViewDetails");
        until(UploadErrorActivity.class);
        assertEquals(host.app.getString(R.string.oops_), ((TextView) host.find("banner_name", true)).getText().toString());
        // The error row is found by its full text, built from the uploadErrorRow format with the
        // server's 503.
        assertTrue(host.find(String.format(host.app.getString(R.string.uploadErrorRow), "Upload Error (503)"), false) != null);

        tap("uploadErrorButtonEmailSupport");
        until(UploadHelpActivity.class);
        tap("uploadHelpContactSupport");
        // host.outside collects intents sent out of the app; the last one is the support mail.
        assertEquals(Intent.ACTION_SENDTO, host.outside.get(host.outside.size() - 1).getAction());
        String mail = host.outside.get(host.outside.size() - 1).getData().toString();
        // The mail carries the device model, URI-encoded, and the interview code.
        assertTrue(mail.startsWith("mailto:") && mail.contains(android.net.Uri.encode(android.os.Build.MODEL)) && mail.contains(CODE));
        host.command(new String[]{"back"});

        // This retry re-sends the answer, which now gets a 201 because every refusal is spent.
        tap("uploadErrorButtonRetry");
        until(CompleteActivity.class);
        assertTrue(indexOf(ANSWER, "\"status\":201") >= 0);
    }

    @Test
    public void aRecordingFailureShowsTheReportWhoseRetryGoesBackToTheInterview() throws Exception {
        // A fresh state for the video interview, and camera and microphone granted, so the flow
        // reaches the video question.
        Files.deleteIfExists(EntryJobsTest.store.resolve("state/TMAINSECTIONS1.json"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.launch("http://localhost/i/TMAINSECTIONS1");
        for (Class<?> screen : new Class<?>[]{DocumentWarningActivity.class, WelcomeActivity.class, InterviewTipsActivity.class,
                InterviewReadyActivity.class, SectionStartActivity.class, ReadyActivity.class}) {
            until(screen);
            tap(screen == DocumentWarningActivity.class ? "btnContinue" : screen == WelcomeActivity.class ? "btnAgree" : "btnBegin");
        }
        until(VideoQuestionActivity.class);
        // The host's fail command, then confirming, leads to the error screen listing
        // CAMERA_ERROR.
        host.command(new String[]{"fail"});
        tap("button1");
        until(ErrorActivity.class);
        assertTrue(host.find(String.format(host.app.getString(R.string.uploadErrorRow), "CAMERA_ERROR"), false) != null);
        tap("uploadErrorButtonRetry");
        until(SectionStartActivity.class);
    }

    @Test
    public void completePageOpensTheExitLinkWithTheInterviewStateReset() throws Exception {
        answerTheSection(0);
        tap("btnBegin");
        tap("button1");
        until(CompleteActivity.class);
        // Reaching the complete page clears the interview from the app's stored state.
        assertNull(AppState.getInstance(host.app).getInterview());
        tap("completeButtonGoToTelvorio");
        assertEquals("http://localhost/interviews/" + CODE + "/exit/", host.outside.get(host.outside.size() - 1).getData().toString());
        // Opening the exit link leaves no activity of the app on the host's stack.
        assertTrue(host.stack.isEmpty());
    }
}
