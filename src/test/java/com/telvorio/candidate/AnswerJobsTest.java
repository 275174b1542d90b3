/*
 * Drives the whole app through AppHost from a launched interview link, with the server's state
 * file for the code written beforehand, and checks the screens reached, the toasts shown and the
 * posts the server logged. start resets the server state and marks where received.log ends, run
 * sends text commands and grants any permission prompt, pass advances the main looper's clock, and
 * received polls the log for a question's latest post. Each test calls start first, since log and
 * received read from the offset it records.
 */
package com.telvorio.candidate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvorio.TelvoRioTestRunner;
import com.telvorio.api.R;
import com.telvorio.candidate.persist.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** Answering questions and the timers, each from the app's start against the server. */
@RunWith(TelvoRioTestRunner.class)
public class AnswerJobsTest {
    /**
     * Its bytes are compared with the uploaded file, so the clip given to the recorder is exactly
     * what must reach the server.
     */
    static final String CLIP = "stubs/server/data/media/scenario.mp4";
    /**
     * The taps from the opening screen up to the first question of an interview already started;
     * tests that need another path spell out their own.
     */
    static final String[] TO_FIRST_QUESTION = {"tap btnContinue", "tap btnAgree", "tap btnBegin", "tap btnBegin", "tap btnBegin"};
    /** Server state of a candidate who has submitted section 1 of TMAINSECTIONS1. */
    static final String SECTION_1_DONE = "{\"answers\":{\"q1\":{\"answer\":\"q1.mp4\"},\"q2\":{\"answer\":\"q2.m4a\"},"
            + "\"q3\":{\"answer\":\"q3.mp4\"}},\"sections\":{\"s1\":{\"started\":1,\"finished\":true}}}";
    final AppHost host = new AppHost();
    /**
     * Byte length of received.log when the test started, so earlier tests' posts are skipped.
     */
    long logStart;

    /** Opens the link of code, the server holding state (or nothing) for it, then runs the commands. */
    void start(String code, String state, String... commands) throws Exception {
        EntryJobsTest.startServer();
        Path file = EntryJobsTest.store.resolve("state/" + code + ".json");
        // Deleting first keeps one test's server state from leaking into the next when state is
        // null.
        Files.deleteIfExists(file);
        if (state != null) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, state);
        }
        Path log = EntryJobsTest.store.resolve("received.log");
        // An absent log counts as empty, so the whole file is read later.
        logStart = Files.exists(log) ? Files.size(log) : 0;
        host.launch("http://localhost/i/" + code);
        host.settle(1000);
        run(commands);
    }

    void run(String... commands) throws Exception {
        for (String command : commands) {
            host.command(command.split(" ", 3));
            // The candidate allows the camera and microphone when asked.
            if (host.permissionRequest() != null)
                host.command(new String[]{"allow"});
        }
    }

    /** Lets seconds pass on the device's clock. */
    void pass(int seconds) throws Exception {
        // Runs every main-looper task due within the time, which is what lets preparation timers
        // and section timers expire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle(100);
    }

    /** Starts recording at once (the countdown), the recorder's file gets the clip, stops after seconds. */
    void record(int seconds) throws Exception {
        // Four seconds pass before the clip is handed over, matching the countdown, so the
        // recorder is already writing when its file is filled.
        run("tap btnRecord");
        pass(4);
        run("clip " + CLIP);
        pass(seconds);
        run("tap btnRecord");
    }

    /** What the server received since this test started. */
    String log() throws Exception {
        // The whole file is read and then decoded from logStart onward; the offset is a byte
        // count, so it is applied before decoding.
        byte[] all = Files.readAllBytes(EntryJobsTest.store.resolve("received.log"));
        return new String(all, (int) logStart, all.length - (int) logStart, StandardCharsets.UTF_8);
    }

    /** The server's record of the last post answering qid in this test, once it has arrived. */
    JsonObject received(String qid) throws Exception {
        // Checks at once, then settles 100 ms between tries, giving up after 100 tries; the settle
        // sits in the update clause so the first check does not wait.
        for (int i = 0; i < 100; i++, host.settle(100)) {
            JsonObject found = null;
            String log = log();
            // Only text up to the last newline is split, so a line the server is still writing is
            // never parsed; the last match wins, so a question posted twice yields its latest
            // post.
            for (String line : log.substring(0, log.lastIndexOf('\n') + 1).split("\n"))
                if (line.contains("\"question\":\"" + qid + "\"") && line.contains("/answer/"))
                    found = JsonParser.parseString(line).getAsJsonObject();
            if (found != null)
                return found;
        }
        throw new AssertionError("no answer to " + qid);
    }

    void assertBody(String json, String qid) throws Exception {
        // Comparing parsed trees makes whitespace and key order in json irrelevant.
        assertEquals(JsonParser.parseString(json), received(qid).get("body"));
    }

    String text(String id) {
        return ((TextView) host.find(id, true)).getText().toString();
    }

    String question() {
        return AppState.getInstance(RuntimeEnvironment.getApplication()).getQuestion().id;
    }

    String toast(int id, Object... args) {
        // Formatting from the top activity's resources makes the expected text match whatever
        // locale the app shows.
        return host.top().getString(id, args);
    }

    @Test
    public void videoAnswerIsRecordedReviewedAndUploaded() throws Exception {
        start("TMAINSECTIONS1", null, TO_FIRST_QUESTION);
        run("tap btnBegin");
        assertEquals(VideoQuestionActivity.class, host.top().getClass());
        pass(30 + 4); // the preparation runs out, then the countdown
        run("clip " + CLIP);
        pass(2);
        // Stopping after two seconds of recording is refused with a toast, and recording goes on
        // until the later tap.
        run("tap btnRecord");
        assertEquals(toast(R.string.videoQuestionCannotStopRecording), ShadowToast.getTextOfLatestToast());
        pass(4);
        run("tap btnRecord");
        assertEquals(VideoRetryActivity.class, host.top().getClass());
        run("tap btnSubmit");
        assertEquals(ReadyActivity.class, host.top().getClass());
        assertEquals("q2", question());
        JsonObject post = received("q1");
        assertEquals("q1.mp4 (video/mp4, 1643 bytes)", post.getAsJsonObject("parts").get("video").getAsString());
        // The post's file must hold the clip byte for byte, so nothing was cut or re-encoded on
        // the way.
        assertArrayEquals(Files.readAllBytes(Path.of(CLIP)), Files.readAllBytes(Path.of(post.get("file").getAsString())));
    }

    /** The question panel over the camera: with a document it opens over the whole camera view when tapped, and closes again. */
    @Test
    public void questionPanelOpensAndClosesWhenTapped() throws Exception {
        // d1 to d3 are already answered, so the taps land on the question with a document, whose
        // panel over the camera can open.
        start("PDOCUMENTS0001", "{\"answers\":{\"d1\":{\"answer\":\"A\"},\"d2\":{\"answer\":\"B\"},\"d3\":{\"answer\":\"Two\"}},\"sections\":{}}",
                "tap btnContinue", "tap btnAgree", "tap btnAgree", "tap btnBegin", "tap btnBegin", "tap btnBegin");
        View panel = host.find("question_group", true);
        int closed = panel.getHeight(), camera = ((View) panel.getParent()).getHeight();
        assertTrue(closed < camera);
        run("tap questionNumber");
        // Open, the panel reaches its parent's full height rather than just its content's.
        assertEquals(camera, panel.getHeight());
        run("tap questionNumber");
        assertEquals(closed, panel.getHeight());
    }

    @Test
    public void practiceRecordingIsReviewedRecordedAgainAndNotUploaded() throws Exception {
        start("TMAINSECTIONS1", null, "tap btnContinue", "tap btnAgree", "tap btnBegin", "tap btnPracticeQuestion", "tap btnBegin");
        record(6);
        assertEquals(PracticeVideoPlaybackActivity.class, host.top().getClass());
        run("tap btnReRecord");
        assertEquals(ReadyActivity.class, host.top().getClass());
        // Re-recording returns to the same practice question instead of moving on.
        assertTrue(AppState.getInstance(RuntimeEnvironment.getApplication()).getQuestion().isPractice);
        run("tap btnBegin");
        record(6);
        run("tap btnContinueSetup");
        assertEquals(InterviewReadyActivity.class, host.top().getClass());
        // No practice take, neither the first nor the second, was posted as an answer.
        assertFalse(log().contains("/answer/"));
    }

    /** TTIMEDSECTION1: one timed section that forces answers: an unlimited audio answer, a minimum, a limit. */
    @Test
    public void audioAnswerThenTheTimedSectionRunsOut() throws Exception {
        start("TTIMEDSECTION1", null, "tap btnAgree", "tap btnBegin", "tap btnBegin");
        assertEquals(AudioQuestionActivity.class, host.top().getClass());
        record(5);
        assertEquals(MultipleSelectionActivity.class, host.top().getClass());
        assertEquals("u1.m4a (video/m4a, 1643 bytes)", received("u1").getAsJsonObject("parts").get("verbal").getAsString());
        // button1 is the dialog's positive button, confirming the submit; one choice is below the
        // minimum of two named in the toast.
        run("tap A. North", "tap btnSubmit", "tap button1");
        assertEquals(toast(R.string.multipleSelectionActivityNotEnoughAnswers, 2), ShadowToast.getTextOfLatestToast());
        run("tap D. West", "tap btnSubmit", "tap button1");
        // Choices are posted as their indices as strings: North and West are options 0 and 3.
        assertBody("{\"answers\":[\"0\",\"3\"],\"type\":\"multiple-selection\"}", "u2");
        run("type txtAnswer Far too long", "tap btnSubmit", "tap button1");
        assertEquals(toast(R.string.essayAnswerTooLong), ShadowToast.getTextOfLatestToast());
        assertEquals(EssayActivity.class, host.top().getClass());
        // The too-long essay is still on screen when the section's time runs out, and it is then
        // posted as typed and the section ends.
        pass(60);
        assertEquals(SectionEndActivity.class, host.top().getClass());
        assertBody("{\"answer\":\"Far too long\",\"type\":\"non-video\"}", "u3");
    }

    @Test
    public void writtenAndChosenAnswersArePostedInTheServersShapes() throws Exception {
        // With section 1 finished on the server, the first question reached is q4 of section 2.
        start("TMAINSECTIONS1", SECTION_1_DONE, TO_FIRST_QUESTION);
        run("type txtAnswer I like <b>tools</b> & people");
        // The typed text has 28 characters, so 2000 - 28 = 1972 remain; the markup counts as its
        // raw characters.
        assertEquals("1972/2000", text("lblRemainingCharacters"));
        run("tap btnSubmit", "type txtAnswer 7", "tap btnSubmit", "tap B. Green", "tap btnSubmit", "tap A. Java", "tap C. C",
                "tap btnSubmit", "tap Tap to select", "back", "tap Tap to select", "tap Quality", "tap Tap to select", "tap Speed", "tap Tap to select", "tap Cost",
                "tap btnSubmit");
        assertEquals("q9", question());
        // Markup and the ampersand are posted escaped as HTML entities, not as typed.
        assertBody("{\"answer\":\"I like &lt;b&gt;tools&lt;/b&gt; &amp; people\",\"type\":\"non-video\"}", "q4");
        assertBody("{\"answer\":\"7\",\"type\":\"non-video\"}", "q5");
        assertBody("{\"answer\":\"Green\",\"type\":\"non-video\"}", "q6");
        assertBody("{\"answers\":[\"0\",\"2\"],\"type\":\"multiple-selection\"}", "q7");
        assertBody("{\"answers\":[{\"optionTarget\":0,\"option\":2},{\"optionTarget\":1,\"option\":0},{\"optionTarget\":2,\"option\":1}],"
                + "\"type\":\"ranking\"}", "q8");
    }

    @Test
    public void freeSectionGoesBackSkipsAndReturnsToASkippedQuestion() throws Exception {
        start("TMAINSECTIONS1", SECTION_1_DONE, TO_FIRST_QUESTION);
        // Submitting q4 empty and confirming skips it; after q5 is answered, btnPrev returns to q5
        // with its answer still filled in.
        run("tap btnSubmit", "tap button1", "type txtAnswer 5", "tap btnSubmit", "tap btnPrev");
        assertEquals("q5", question());
        assertEquals("5", text("txtAnswer"));
        assertEquals(host.top().getString(R.string.x_skipped_questions, 1), text("unansweredQuestionsButton"));
        // Question 1 in the list of skipped questions is q4, the first of the section.
        run("tap unansweredQuestionsButton", "tap Question 1");
        assertEquals("q4", question());
        run("type txtAnswer Because", "tap btnSubmit");
        assertEquals("q5", question());
        assertBody("{\"answer\":\"Because\",\"type\":\"non-video\"}", "q4");
    }

    @Test
    public void scenarioVideoIsWatchedBeforeItsQuestion() throws Exception {
        // q1 and q2 are answered and section 1 is started but not finished, so the next question
        // is q3, the one with video 42.
        start("TMAINSECTIONS1", "{\"answers\":{\"q1\":{\"answer\":\"q1.mp4\"},\"q2\":{\"answer\":\"q2.m4a\"}},\"sections\":{\"s1\":{\"started\":1}}}",
                TO_FIRST_QUESTION);
        run("tap btnBegin");
        assertEquals(VideoScenarioIntroActivity.class, host.top().getClass());
        run("tap btnBegin");
        pass(2);
        assertEquals(VideoQuestionActivity.class, host.top().getClass());
        assertEquals("q3", question());
        // The video is fetched from the server by its id.
        assertTrue(log().contains("/api/v1/videos/42/"));
    }
}
