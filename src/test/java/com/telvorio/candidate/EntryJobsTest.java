/*
 * Exercises each way a candidate gets into an interview (a link, the interviewCode extra, a typed
 * code, a scanned QR code, the install referrer, the deferred deep link and the sample interview),
 * plus refusals and notifications, by driving the app through AppHost commands against an
 * InterviewServer started in this JVM. startServer runs the server once per JVM and records its
 * store in a system property, so later test classes reuse it. Each test notes the length of the
 * server's received.log in @Before, so arrived() shows only that test's requests. Waits settle the
 * app in 200 ms steps before asserting on the top screen, dialogs, AppState or the log. Tests that
 * change server files put them back in finally blocks.
 */
package com.telvorio.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.okhttp.OkHttpClient;
import com.telvorio.TelvoRioTestRunner;
import com.telvorio.api.R;
import com.telvorio.api.model.Question;
import com.telvorio.candidate.persist.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Getting into an interview, each started as a user starts the app, against the stand-in server. */
@RunWith(TelvoRioTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryJobsTest {
    /**
     * Static so it is shared with LiveJobsTest, which reads received.log from it; startServer sets
     * it again on every call.
     */
    static Path store;
    /**
     * JUnit makes a new instance for each test, so each test drives its own AppHost.
     */
    final AppHost host = new AppHost();
    /**
     * Character offset into received.log at the start of the test; arrived() cuts the log here.
     */
    int logMark;

    /** The stand-in server on this machine's ports 80 and 443 (links drop their port), once per JVM. */
    static synchronized void startServer() throws Exception {
        // The system property is the once-per-JVM flag. It is set only after main returns, so a
        // start that throws leaves it unset and the next call tries again.
        if (System.getProperty("test.server.store") == null) {
            store = Files.createTempDirectory("server-store");
            // Typed codes, the interviewCode extra and the deep-link probe go to the server's TLS port: trust the key
            // pair it makes at start.
            System.setProperty("javax.net.ssl.trustStore", store.resolve("truststore.jks").toString());
            server.InterviewServer.main(new String[]{"--data", "stubs/server/data", "--store", store.toString()});
            System.setProperty("test.server.store", store.toString());
        }
        // Read back from the JVM-wide property rather than the static field, so a call that finds
        // the server already running still sets store.
        store = Path.of(System.getProperty("test.server.store"));
        // The JVM's TLS (Conscrypt) and OkHttp keep the trust they made at first use, which may have been before the
        // server's trust store existed: they make it again.
        ReflectionHelpers.setStaticField(Class.forName("org.conscrypt.SSLParametersImpl"), "defaultX509TrustManager", null);
        // Both fields are cleared on every call, not only the first, so each test builds its TLS
        // trust after the trust store exists.
        ReflectionHelpers.setStaticField(OkHttpClient.class, "defaultSslSocketFactory", null);
    }

    @Before
    public void startTheServer() throws Exception {
        startServer();
        // Taken after the server start. If the log does not exist yet, received() gives an empty
        // string and the mark is 0.
        logMark = received().length();
    }

    /**
     * Returns the whole log, or an empty string while the file is absent. IOException is rethrown
     * unchecked so this can be called inside BooleanSupplier lambdas.
     */
    String received() {
        Path log = store.resolve("received.log");
        try {
            return Files.exists(log) ? Files.readString(log) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What the server received since the test began. */
    String arrived() {
        // With a mark of 120 and a log of 180 characters, this returns the last 60.
        return received().substring(logMark);
    }

    AppState state() {
        // Looked up on every call, so assertions see the state the app holds at that moment.
        return AppState.getInstance(RuntimeEnvironment.getApplication());
    }

    void run(String... commands) throws Exception {
        for (String command : commands)
            host.command(command.split(" ", 3));
    }

    /** Settles until done holds (the network round trips of a download take a while). */
    void waitUntil(BooleanSupplier done) throws Exception {
        // At most 150 rounds of 200 ms, which is 30 s of settled app time. This asserts nothing;
        // callers check the condition again themselves.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
            host.settle(200);
    }

    void waitForScreen(Class<?> screen) throws Exception {
        // Compares the exact class, so a subclass of the expected screen does not count.
        waitUntil(() -> host.top().getClass() == screen);
        assertEquals(screen, host.top().getClass());
    }

    String dialogMessage() throws Exception {
        waitUntil(() -> host.dialog() != null);
        assertNotNull("no dialog", host.dialog());
        // Reads the dialog's standard message view, which the expected strings are compared
        // against.
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Launches TMAINSECTIONS1 and leaves an answer saved and not yet uploaded, as a stopped app leaves it; after reopen
     * the answer has to arrive. The server's state of the interview is put back (other tests download it as it was).
     */
    void reopenWithAnAnswerLeftBehind(String answer, ThrowingRunnable reopen) throws Throwable {
        host.launch("http://localhost/i/TMAINSECTIONS1");
        // Reaching the document warning shows the download finished and AppState holds the
        // interview.
        waitForScreen(DocumentWarningActivity.class);
        // The second section's first question. The assertion below expects its upload under q4.
        Question essay = state().getInterview().sections[1].questions[0];
        essay.answer = answer;
        essay.isUploaded = false;
        // Clearing isUploaded and marking the interview dirty leaves the answer saved locally but
        // pending upload.
        state().markInterviewDirty();
        Path serverState = store.resolve("state/TMAINSECTIONS1.json");
        // Null means the server had no state file, so finally deletes whatever the test created
        // instead of restoring.
        byte[] before = Files.exists(serverState) ? Files.readAllBytes(serverState) : null;
        try {
            reopen.run();
            // The answer text must reach the server, and it must go to q4's answer path.
            waitUntil(() -> arrived().contains(answer));
            assertTrue(arrived().contains("/questions/q4/answer/"));
        } finally {
            // Runs even when the reopen fails, so the next test downloads TMAINSECTIONS1
            // unchanged.
            if (before != null)
                Files.write(serverState, before);
            else
                Files.deleteIfExists(serverState);
        }
    }

    @Test
    public void reopeningTheAppResumesTheSavedPageAndUploadsAnswersLeftBehind() throws Throwable {
        reopenWithAnAnswerLeftBehind("Left behind", () -> {
            // "open" with no argument reopens the app without a link, so it must resume the saved
            // page.
            run("home", "open");
            assertEquals(DocumentWarningActivity.class, host.top().getClass());
        });
    }

    @Test
    public void anInterviewSavedUnreadablyIsDownloadedAgainOnReopen() throws Exception {
        host.launch("http://localhost/i/TMAINSECTIONS1");
        waitForScreen(DocumentWarningActivity.class);
        run("home");
        // Leaves truncated JSON under the interview key with a saved section. commit() writes it
        // before the reopen reads it.
        host.app.getSharedPreferences("telvorio.candidate", Context.MODE_PRIVATE).edit()
                .putString("interview", "{\"code\":").putString("section", "s1").commit();
        run("open");
        waitForScreen(DocumentWarningActivity.class);
        // The code comes from a fresh download, because the saved JSON cannot be parsed.
        assertEquals("TMAINSECTIONS1", state().getInterview().code);
    }

    @Test
    public void aLinkToAnotherInterviewAsksWhetherToKeepTheOneInProgress() throws Throwable {
        reopenWithAnAnswerLeftBehind("Kept in progress", () -> {
            // Opening another code while one is in progress asks first. Yes keeps TMAINSECTIONS1,
            // whose left-behind answer must still upload.
            run("home", "open PEXPLICITTERM1");
            assertEquals(host.top().getString(R.string.interviewInProgressMsg), dialogMessage());
            run("tap Yes");
            assertEquals(DocumentWarningActivity.class, host.top().getClass());
            assertEquals("TMAINSECTIONS1", state().getCode());
        });

        // Runs after the helper put the server state back. No gives up the current interview and
        // downloads PEXPLICITTERM1 to its welcome screen.
        run("home", "open PEXPLICITTERM1", "tap No");
        waitForScreen(WelcomeActivity.class);
        // This candidate value comes from PEXPLICITTERM1's data, which proves the switch happened.
        assertEquals("Alan Turing", state().getInterview().candidate);
    }

    @Test
    public void anInterviewCodeExtraDownloadsThatInterview() throws Exception {
        // A bare code rather than a link goes to the app as the interviewCode extra, which uses
        // the https host and the API path logged below.
        host.launch("PMAINSECTIONS1");
        waitForScreen(DocumentWarningActivity.class);
        assertEquals("https://app.interviews.example", state().getInterview().host);
        assertTrue(arrived().contains("\"scheme\":\"https\",\"method\":\"GET\",\"path\":\"/api/v1/candidates/interviews/PMAINSECTIONS1/\""));
    }

    @Test
    public void typedCodeOfTheWrongFormShowsTheInvalidCodeDialog() throws Exception {
        // An empty launch opens the start screen with no code.
        host.launch("");
        // ABC does not match the code form, so the invalid-code dialog appears without a download.
        run("type txtInterviewCode ABC", "tap btnBeginInterview");
        assertEquals(host.top().getString(R.string.dlgInvalideCodeMsg), dialogMessage());
    }

    @Test
    public void aTypedCodeBeginsThatInterview() throws Exception {
        host.launch("");
        run("type txtInterviewCode PEXPLICITTERM1", "tap btnBeginInterview");
        waitForScreen(WelcomeActivity.class);
        assertEquals(AppState.LoginMethod.MANUAL, state().getLoginMethod());
        assertEquals("PEXPLICITTERM1", state().getInterview().code);
    }

    @Test
    public void aCodeTypedAfterARefusedOneLogsInWithItself() throws Exception {
        host.launch("");
        // The server refuses this code. dialogMessage() only waits for the dialog.
        run("type txtInterviewCode PTAKEN00000001", "tap btnBeginInterview");
        dialogMessage();
        run("tap OK", "type txtInterviewCode PUNKNOWN000001", "tap btnBeginInterview");
        // The dialog must be the unknown code's, which shows the second code was sent rather than
        // the first.
        assertEquals(host.app.getString(R.string.dlgInvalidCodeTitle), dialogMessage());
    }

    @Test
    @Config(qualifiers = "w411dp-h914dp")
    public void theStartScreenFindsTheDeferredDeepLinkOfThisDevice() throws Exception {
        // The other launch("") tests stay on the start screen. This one, run with these screen
        // qualifiers, goes straight to the interview with the DEEP_LINK method.
        host.launch("");
        waitForScreen(DocumentWarningActivity.class);
        assertEquals(AppState.LoginMethod.DEEP_LINK, state().getLoginMethod());
        assertEquals("PMAINSECTIONS1", state().getCode());
    }

    @Test
    public void theStoresInstallReferrerBeginsItsInterview() throws Exception {
        host.launch("");
        // Delivers the store's install referrer string, whose interview_code value starts the
        // download.
        run("referrer interview_code:PMAINSECTIONS1");
        waitForScreen(DocumentWarningActivity.class);
        assertEquals(AppState.LoginMethod.REFERRER_CODE, state().getLoginMethod());
        assertEquals("PMAINSECTIONS1", state().getCode());
    }

    @Test
    public void aTypedCodeIsStillThereWhenTheAppIsOpenedAgain() throws Exception {
        host.launch("");
        // The code is typed but not submitted. After home and reopen, the start screen must still
        // show it.
        run("type txtInterviewCode PMAINSECTIONS1", "home", "open");
        assertEquals(GettingStartedActivity.class, host.top().getClass());
        assertEquals("PMAINSECTIONS1", ((EditText) host.top().findViewById(com.telvorio.candidate.generic.R.id.txtInterviewCode)).getText().toString());
    }

    /** A PNG of a QR code of the text, as the camera would see it. */
    static File qrCode(String text) throws Exception {
        // A 300×300 module matrix. Each cell becomes an opaque black or white pixel in the bitmap
        // below.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                image.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        File png = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not change the image.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    @Test
    public void aScannedQrCodeFillsInTheCodeAndHost() throws Exception {
        host.launch("");
        // Starts the scanner, grants the camera, then feeds the PNG as a frame. The code and host
        // are filled in, and the app stays on the start screen.
        run("call readQrCode", "allow", "frame " + qrCode("https://app.interviews.example/i/PMAINSECTIONS1"));
        waitForScreen(GettingStartedActivity.class);
        assertEquals("PMAINSECTIONS1", ((EditText) host.top().findViewById(com.telvorio.candidate.generic.R.id.txtInterviewCode)).getText().toString());
        assertEquals("https://app.interviews.example", state().getHost());
    }

    @Test
    public void aScannedLinkWithoutACodeIsUnrecognized() throws Exception {
        host.launch("");
        run("call readQrCode", "allow", "frame " + qrCode("https://example.com/x"));
        // startsWith, because the message may go on after the standard text.
        assertTrue(dialogMessage().startsWith(host.top().getString(R.string.qrCodeUnrecognizedMessage)));
    }

    @Test
    public void theSampleInterviewRunsToItsOwnCompletePage() throws Exception {
        host.launch("");
        // Plays the sample interview to its end. Each "wait 7" lets a recording run between the
        // two record taps, and "allow" grants the permission asked before recording.
        run("tap btnBeginSample", "tap btnAgree", "tap btnBegin", "tap btnBegin", "tap btnBegin", "allow",
                "tap btnRecord", "wait 7", "tap btnRecord", "tap btnSubmit",
                "tap btnBegin", "tap btnRecord", "wait 7", "tap btnRecord", "tap btnSubmit",
                "tap btnBegin", "type txtAnswer I like it.", "tap btnSubmit", "tap OK");
        assertEquals(CompleteActivity.class, host.top().getClass());
        assertTrue(host.top().findViewById(com.telvorio.candidate.generic.R.id.sampleInterviewComplete).isShown());
        // The sample's answers never reach the server.
        assertFalse(arrived().contains("/answer/"));
    }

    @Test
    public void eachRefusalShowsItsDialogAndADownloadKeepsTheLogo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Pairs each refused code with the message its dialog must show.
        String[][] refusals = {
                {"PTAKEN00000001", app.getString(com.telvorio.candidate.generic.R.string.errorDownloadInterviewTakenMsg)},
                {"PCANCELED00001", app.getString(R.string.errorDownloadCanceledMessage)},
                {"PPASTDUE000001", app.getString(R.string.errorInterviewPastDueMsg)},
                {"PNOTREADY00001", app.getString(R.string.interview_not_ready_message)},
                {"POUTOFDATE0001", app.getString(R.string.errorDownloadOldVersionMsg)},
                {"PUNKNOWN000001", app.getString(R.string.dlgInvalidCodeTitle)}};
        host.launch("");
        for (String[] refusal : refusals) {
            run("home", "open " + refusal[0]);
            // The code is the assertion message, so a failure names the refusal. Back closes the
            // dialog and returns to the start screen for the next code.
            assertEquals(refusal[0], refusal[1], dialogMessage());
            run("back");
            waitForScreen(GettingStartedActivity.class);
        }

        // After all refusals, a normal download still saves the brand logo into the app's files.
        run("home", "open http://localhost/i/TMAINSECTIONS1");
        waitForScreen(DocumentWarningActivity.class);
        assertEquals("custom_logo.png", state().getInterview().brand.localLogo);
        assertTrue(new File(host.app.getFilesDir(), "custom_logo.png").length() > 0);
    }

    @Test
    public void aDocumentWarningAndOutOfStorageScreenComeBeforeTheWelcome() throws Exception {
        host.launch("http://localhost/i/TMAINSECTIONS1");
        waitForScreen(DocumentWarningActivity.class);
        run("tap btnContinue");
        assertEquals(WelcomeActivity.class, host.top().getClass());

        // "storage 10" limits the device's free storage. Opening another interview and declining
        // to keep the current one then leads to the out-of-storage screen instead of a download.
        run("home", "storage 10", "open PEXPLICITTERM1", "tap No");
        waitForScreen(OutOfStorageActivity.class);
        run("tap btnExitInterview");
        assertEquals(GettingStartedActivity.class, host.top().getClass());
    }

    /** The title of the latest notification, or null. */
    String notificationTitle() {
        // Shadow notifications are taken in posting order, so the last one is the latest.
        List<Notification> posted = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Null when none are posted. This expects every posted notification to carry a title.
        return posted.isEmpty() ? null : posted.get(posted.size() - 1).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void aDownloadLeftForTheBackgroundNotifiesItsEndAndTheNotificationContinues() throws Exception {
        Path slow = store.resolve("slow-download");
        // While this file exists the server's download is slow, so the app is still downloading
        // when it goes home. finally removes the file so later tests are not slowed.
        Files.writeString(slow, "6000");
        try {
            host.launch("PMAINSECTIONS1");
            run("home");
            // Checked right after home, while the download is still running.
            assertEquals(host.app.getString(R.string.downloadingInterview), notificationTitle());
            waitUntil(() -> host.app.getString(R.string.downloadSuccess).equals(notificationTitle()));
            assertEquals(host.app.getString(R.string.downloadSuccess), notificationTitle());
            // Tapping the success notification continues to the document warning.
            run("notification");
            assertEquals(DocumentWarningActivity.class, host.top().getClass());
        } finally {
            Files.deleteIfExists(slow);
        }
    }

    @Test
    public void leavingAnInterviewForTheBackgroundPostsTheResumeNotification() throws Exception {
        host.launch("http://localhost/i/TMAINSECTIONS1");
        waitForScreen(DocumentWarningActivity.class);
        // After four seconds in the background, exactly one notification is posted: the resume
        // notification.
        run("home", "wait 4");
        List<Notification> posted = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(host.top().getString(R.string.resumeInterviewNotificationTitle), posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
