/*
 * Parses the sectioned interview's JSON file into an Interview, writes it back with toJsonString
 * and parses that again, then checks both copies for the same sections, question types, options
 * and media ids. Running the same assertions over both objects shows that saving loses none of
 * these fields.
 */
package com.telvorio.api.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvorio.TelvoRioTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

/** The download's JSON (the stand-in server's sectioned interview; see the README) survives parse, save and re-parse. */
@RunWith(TelvoRioTestRunner.class)
public class InterviewParseTest {
    @Test
    public void sectionedInterviewSurvivesTheRoundTrip() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        String json = Files.readString(Path.of("stubs/server/data/interviews/TMAINSECTIONS1.json"));
        Interview parsed = new Interview(RuntimeEnvironment.getApplication(), new JSONObject(json));
        Interview again = new Interview(RuntimeEnvironment.getApplication(), parsed.toJsonString());
        // Both the first parse and the re-parse must pass each check; a field that toJsonString
        // drops fails only on the second pass.
        for (Interview interview : new Interview[]{parsed, again}) {
            assertTrue(interview.hasSections());
            assertEquals(2, interview.sections.length);
            Section written = interview.sections[1];
            assertEquals("s2", written.id);
            Question ranking = written.questions[4];
            assertEquals(Question.Type.RANKING, ranking.type);
            // The option order here is the one the ranking test in AnswerJobsTest relies on for
            // its option indices.
            assertArrayEquals(new String[]{"Speed", "Cost", "Quality"}, ranking.options);
            assertEquals(3, ranking.optionTargets.length);
            assertEquals(Integer.valueOf(1), written.questions[3].minSelections);
            assertEquals("doc1.png", written.questions[5].document.id);
            assertEquals("42", interview.sections[0].questions[2].video.id);
        }
    }
}
