/*
 * Drives the candidate app through an AppHost by key taps and commands, then checks the top
 * activity, visible text, media players, outside intents and what the server logged. Each test
 * calls start first: it starts EntryJobsTest's server, can write the interview's saved answers
 * into the server's store, launches on a code or link and taps through the opening screens. The
 * helpers that follow all read the one host, so they only make sense after start has run.
 * sectionStarts reads the server's received log from the same store that start writes state into.
 */
package com.telvorio.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvorio.TelvoRioTestRunner;
import com.telvorio.api.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

/** From the welcome screen to the first question and a question's documents, on the stand-in server. */
@RunWith(TelvoRioTestRunner.class)
public class WelcomeJobsTest {
    /**
     * JUnit makes a new instance for each test method, so each test launches into a fresh host.
     */
    final AppHost host = new AppHost();

    /** Launches the app on a code or link (its interview on the server with just these answers, unless null), then taps. */
    void start(String code, String answered, String... taps) throws Exception {
        // The server is started before the state file is written because that file goes under
        // EntryJobsTest.store.
        EntryJobsTest.startServer();
        // With null, no state file is written. With an empty string, the file still has an empty
        // answers object, {"answers":{},"sections":{}}, so the interview starts with nothing
        // answered.
        if (answered != null) {
            // The file is named after the code, such as PDOCUMENTS0001.json. The test that
            // launches on a link passes null, so no file is named after a link.
            Path state = EntryJobsTest.store.resolve("state").resolve(code + ".json");
            Files.createDirectories(state.getParent());
            // answered is spliced in raw, so it must be comma-separated JSON members of the
            // answers object, like "d1":{"answer":"A"}.
            Files.writeString(state, "{\"answers\":{" + answered + "},\"sections\":{}}");
        }
        host.launch(code);
        host.settle(1000);
        tap(taps);
    }

    void tap(String... keys) throws Exception {
        // Keys are tapped in order, one command each. A key is either a view's key or a control's
        // visible text, as the terms and retry taps show.
        for (String key : keys)
            host.command(new String[]{"tap", key});
    }

    boolean shows(String text) {
        // This class passes false when looking up visible text and true when looking up a view by
        // its key.
        return host.find(text, false) != null;
    }

    int sectionStarts() throws Exception {
        String log = Files.readString(EntryJobsTest.store.resolve("received.log"));
        // Counts matches by splitting the log on the quoted event record, with limit -1 so
        // trailing empty pieces are kept. A log holding the record twice splits into three pieces,
        // giving 2. Pattern.quote is needed because the record's braces are regex syntax. If the
        // log file is absent, readString throws rather than giving 0.
        return log.split(Pattern.quote("\"code\":\"PMAINSECTIONS1\",\"body\":{\"event\":\"interview section started\",\"interviewSection\":\"s1\"}"), -1).length - 1;
    }

    String banner() {
        // Works only on screens whose layout has banner_name; elsewhere findViewById gives null
        // and getText throws.
        return ((TextView) host.top().findViewById(com.telvorio.candidate.generic.R.id.banner_name)).getText().toString();
    }

    MediaPlayer player() {
        // Takes the most recently created player; with no players, get(-1) throws.
        return host.players.get(host.players.size() - 1);
    }

    Bitmap image() {
        // Assumes imageView holds a BitmapDrawable. The PDF check compares the returned bitmaps by
        // identity to see a page change.
        return ((BitmapDrawable) ((ImageView) host.find("imageView", true)).getDrawable()).getBitmap();
    }

    @Test
    public void welcomeShowsTheInterviewAndHelpAndTheEulaFollows() throws Exception {
        start("PDOCUMENTS0001", "", "btnContinue");
        assertEquals(WelcomeActivity.class, host.top().getClass());
        assertTrue(shows("Welcome, Mary Somerville! This is your interview for Editor with Example Corp."));
        tap("btnHelp");
        // Help leaves the app, so it is checked as the last intent the host sent outside, not as a
        // new top activity.
        Intent help = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(host.top().getString(R.string.androidHelpUrl), help.getDataString());
        tap("btnAgree");
        assertEquals(TermsAgreementActivity.class, host.top().getClass());
        assertTrue(shows("End-user licence: your answers are used for this interview only."));
    }

    @Test
    public void explicitTermsGoOnOnlyWithEveryBoxChecked() throws Exception {
        // Agree is tapped with only one of the boxes checked. The terms screen stays on top until
        // the contact box is checked too.
        start("PEXPLICITTERM1", null, "btnAgree", "btnAgree", "I agree that my recorded answers are kept for 90 days.", "btnAgree");
        assertEquals(TermsAgreementActivity.class, host.top().getClass());
        tap("I agree to be contacted about other positions.", "btnAgree");
        assertEquals(InterviewReadyActivity.class, host.top().getClass());
    }

    @Test
    public void openingVideoPlaysTheServersVideoUnderItsController() throws Exception {
        start("POPENCLOSEVID1", null, "btnContinue", "btnAgree");
        assertEquals(IntroClosingVideoActivity.class, host.top().getClass());
        assertEquals("https://app.interviews.example/media/opening.mp4", shadowOf(player()).getSourceUri().toString());
        // Playback has to be running already, without any play tap.
        assertTrue(player().isPlaying());
        // The video surface is tapped before pause, so the pause control is reached through the
        // video's controller.
        tap("video_scenario_texture", "pause");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        tap("btnBegin");
        assertEquals(InterviewTipsActivity.class, host.top().getClass());
    }

    @Test
    public void closingVideoFollowsTheLastAnswerAndLeadsToTheCompletePage() throws Exception {
        // All of d1 to d4 are answered, so after the intro taps the app goes on to the closing
        // video.
        start("PDOCUMENTS0001", "\"d1\":{\"answer\":\"A\"},\"d2\":{\"answer\":\"B\"},\"d3\":{\"answer\":\"Two\"},\"d4\":{\"answer\":\"d4.mp4\"}",
                "btnContinue", "btnAgree", "btnAgree", "btnBegin", "btnBegin");
        assertTrue(shows(host.top().getString(R.string.closingVideo)));
        assertEquals("https://app.interviews.example/media/closing.mp4", shadowOf(player()).getSourceUri().toString());
        assertTrue(player().isPlaying());
        tap("btnBegin");
        assertEquals(CompleteActivity.class, host.top().getClass());
    }

    @Test
    public void tipsPageOnAndLeadToTheReadyScreen() throws Exception {
        start("http://localhost/i/TMAINSECTIONS1", null, "btnContinue", "btnAgree", "next_tip");
        // One next_tip tap has to leave the pager on item 1.
        assertEquals(1, ((ViewPager) host.find("view_pager", true)).getCurrentItem());
        tap("btnBegin");
        assertEquals(InterviewReadyActivity.class, host.top().getClass());
    }

    @Test
    public void readyScreenOffersThePracticeQuestion() throws Exception {
        start("POPENCLOSEVID1", null, "btnContinue", "btnAgree", "btnBegin", "btnBegin");
        assertTrue(shows("Questions in this interview: 4."));
        tap("btnPracticeQuestion");
        assertEquals(ReadyActivity.class, host.top().getClass());
        assertEquals(host.top().getString(R.string.practice_question), banner());
    }

    @Test
    public void questionIntroAsksForTheCameraAndRetryAfterADenialAsksAgain() throws Exception {
        // Three of the four answers are given, so the question intro that comes up is for question
        // 4.
        start("PDOCUMENTS0001", "\"d1\":{\"answer\":\"A\"},\"d2\":{\"answer\":\"B\"},\"d3\":{\"answer\":\"Two\"}",
                "btnContinue", "btnAgree", "btnAgree", "btnBegin", "btnBegin");
        assertEquals("Question 4 of 4", banner());
        tap("btnBegin");
        // deny and allow answer the pending permission request.
        host.command(new String[]{"deny"});
        assertTrue(shows(host.top().getString(R.string.permissions_reason_title)));
        ShadowActivity.PermissionsRequest denied = shadowOf(host.top()).getLastRequestedPermission();
        tap(host.top().getString(R.string.retry));
        // Retry has to issue a new request, not leave the denied one as the last.
        assertNotSame(denied, shadowOf(host.top()).getLastRequestedPermission());
        host.command(new String[]{"allow"});
        assertEquals(VideoQuestionActivity.class, host.top().getClass());
    }

    @Test
    public void sectionStartTellsTheServerAndShowsTheSectionImage() throws Exception {
        start("PMAINSECTIONS1", "", "btnContinue", "btnAgree", "btnBegin", "btnBegin", "btnViewImage");
        assertEquals(64, image().getWidth());
        // The count is read after the image is viewed and before begin, so only the begin tap may
        // add a section-start event.
        int before = sectionStarts();
        tap("btnClose", "btnBegin");
        assertEquals(before + 1, sectionStarts());
        assertEquals("Question 1 of 3", banner());
    }

    @Test
    public void questionDocumentsShowAnImageAGifAndPdfPagesWithZoomAndPrepareTime() throws Exception {
        start("PDOCUMENTS0001", "", "btnContinue", "btnAgree", "btnAgree", "btnBegin", "btnBegin", "btnBegin", "lblDocumentLink");
        // Compares MSCALE_X of the image matrix before and after a 2x pinch. Requiring more than
        // 1.4 times the fitted scale leaves room for the zoom to stop short of 2; for example, a
        // fitted 0.5 must exceed 0.7.
        float[] fitted = new float[9], zoomed = new float[9];
        ((ImageView) host.find("imageView", true)).getImageMatrix().getValues(fitted);
        host.command(new String[]{"pinch", "imageView", "2"});
        ((ImageView) host.find("imageView", true)).getImageMatrix().getValues(zoomed);
        assertTrue(zoomed[Matrix.MSCALE_X] > 1.4 * fitted[Matrix.MSCALE_X]);
        host.command(new String[]{"type", "txtAnswer", "A test card"});
        // Each question is answered, its document closed, the answer submitted and confirmed, then
        // the next question begun and its document opened.
        tap("btnClose", "btnSubmit", "OK", "btnBegin", "lblDocumentLink");
        assertTrue(shadowOf((WebView) host.find("documentView", true)).getLastLoadData().data.contains("data:image/gif;base64,R0lGOD"));
        host.command(new String[]{"type", "txtAnswer", "Squares"});
        tap("btnClose", "btnSubmit", "OK", "btnBegin", "lblDocumentLink");
        TextView page = host.top().findViewById(com.telvorio.candidate.generic.R.id.pageNumber);
        // A two-page PDF shows its counter as 1/2, then 2/2 after nextPage.
        assertEquals("1/2", page.getText().toString());
        Bitmap first = image();
        tap("imageView", "nextPage");
        assertEquals("2/2", page.getText().toString());
        assertNotSame(first, image());
        tap("btnClose", "B. Two", "btnSubmit", "OK", "btnBegin");
        // The question after the multiple choice needs the camera, so permission is granted before
        // its document link is tapped.
        host.command(new String[]{"allow"});
        tap("lblDocumentLink");
        assertTrue(shows(host.top().getString(R.string.essayPrepareTime)));
        // An essay document shows its prepare time; this question's bar goes up to 20.
        assertEquals(20, ((ProgressBar) host.find("elapsedTimeBar", true)).getMax());
    }
}
