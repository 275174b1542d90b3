package com.telvorio.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.telvorio.TelvoRioTestRunner;
import com.telvorio.candidate.persist.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;

/** Getting into an interview, started as a user starts the app (the launcher, a link, a typed code). */
@RunWith(TelvoRioTestRunner.class)
public class StartTest {
    static Path store;
    final AppHost host = new AppHost();

    /** The stand-in server on this machine's ports 80 and 443 (links drop their port), once per JVM. */
    static synchronized void startServer() throws Exception {
        if (System.getProperty("test.server.store") == null) {
            store = Files.createTempDirectory("server-store");
            // Typed codes go to the server's TLS port: trust the key pair it makes at start.
            System.setProperty("javax.net.ssl.trustStore", store.resolve("truststore.jks").toString());
            server.InterviewServer.main(new String[]{"--data", "stubs/server/data", "--store", store.toString()});
            System.setProperty("test.server.store", store.toString());
            // Typed codes, the interviewCode extra and the deep-link probe reach its TLS side.
            System.setProperty("javax.net.ssl.trustStore", store.resolve("truststore.jks").toString());
        }
        store = Path.of(System.getProperty("test.server.store"));
        // The JVM's TLS (Conscrypt) and OkHttp keep the trust they made at first use, which may have been before the
        // server's trust store existed: they make it again.
        ReflectionHelpers.setStaticField(Class.forName("org.conscrypt.SSLParametersImpl"), "defaultX509TrustManager", null);
        ReflectionHelpers.setStaticField(OkHttpClient.class, "defaultSslSocketFactory", null);
    }

    @Test
    public void launcherOpensTheGettingStartedScreen() throws Exception {
        host.launch("");
        assertEquals(GettingStartedActivity.class, host.top().getClass());
    }

    @Test
    public void typedCodeOfTheWrongFormShowsTheInvalidCodeDialog() throws Exception {
        host.launch("");
        host.command(new String[]{"type", "txtInterviewCode", "ABC"});
        host.command(new String[]{"tap", "btnBeginInterview"});
        TextView message = host.dialog().findViewById(android.R.id.message);
        assertEquals(host.top().getString(com.telvorio.api.R.string.dlgInvalideCodeMsg), message.getText().toString());
    }

    @Test
    public void linkDownloadsTheInterviewFromTheServer() throws Exception {
        startServer();
        host.launch("http://localhost/i/TMAINSECTIONS1");
        host.settle(1000);
        assertEquals(DocumentWarningActivity.class, host.top().getClass());
        AppState state = AppState.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("TMAINSECTIONS1", state.getCode());
        assertEquals("Ada Lovelace", state.getInterview().candidate);
        assertTrue(Files.readString(store.resolve("received.log")).contains("TMAINSECTIONS1"));
    }
}
