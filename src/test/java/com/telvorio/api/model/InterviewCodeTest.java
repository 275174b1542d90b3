/*
 * Checks how InterviewCode reads a code and a host from a link, which codes it accepts, and which
 * host a typed code's first letter picks; each case is one assertion on the public API.
 */
package com.telvorio.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.telvorio.TelvoRioTestRunner;

@RunWith(TelvoRioTestRunner.class)
public class InterviewCodeTest {
    @Test
    public void linkGivesLastValidCodeAndHostWithoutPort() {
        // The trailing "extra" segment is not a valid code, so the code before it is the one kept,
        // and the port 8080 is dropped from the host.
        InterviewCode t = new InterviewCode(Uri.parse("http://localhost:8080/i/TLOCAL00000001/extra"));
        assertEquals("TLOCAL00000001", t.getCode());
        assertEquals("http://localhost", t.getHost());

        InterviewCode p = new InterviewCode(Uri.parse("http://app.interviews.example/x/PABCDEFGHIJKLM"));
        // The link is http, yet the host comes back as https for this domain, unlike localhost
        // above.
        assertEquals("https://app.interviews.example", p.getHost());
    }

    @Test
    public void codesNeedLengthFourteenAndAKnownLetter() {
        assertTrue(InterviewCode.isValidInterviewCode("EABCDEFGHIJKLM"));
        assertFalse(InterviewCode.isValidInterviewCode("XABCDEFGHIJKLM"));
        assertFalse(InterviewCode.isValidInterviewCode("PABC"));
        // A link whose only code is too short yields no code at all rather than the short one.
        assertNull(new InterviewCode(Uri.parse("https://a.example/PABC")).getCode());
    }

    @Test
    public void typedCodeLetterPicksTheFixedHost() {
        assertEquals("https://eu.interviews.example", InterviewCode.getHostByInterviewCode("EABCDEFGHIJKLM"));
        // A T code has no fixed host by its letter, though a link can carry one, as in the first
        // test.
        assertNull(InterviewCode.getHostByInterviewCode("TABCDEFGHIJKLM"));
        assertNull(InterviewCode.getHostByInterviewCode(""));
    }
}
