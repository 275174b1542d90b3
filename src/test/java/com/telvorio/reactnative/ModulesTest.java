/*
 * Each test gets a fresh ModulesHost, started in @Before, and sends it the same text commands its
 * input loop accepts. Calls go through the host's reflective lookup and looper settling, and the
 * tests check the printed events, Promise answers, the open tab or the files left behind. Timing
 * checks depend on the wait durations given between commands.
 */
package com.telvorio.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;

import androidx.browser.customtabs.CustomTabsIntent;

import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.telvorio.TelvoRioTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The five modules, called by name through TelvoRioPackage as the React Native host calls them. */
@RunWith(TelvoRioTestRunner.class)
public class ModulesTest {
    final ModulesHost host = new ModulesHost();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @Test
    public void outputVolumeIsTheMusicStreamsFraction() throws Exception {
        host.app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // A music volume of 6 out of the stream's 15 steps gives 0.4.
        assertEquals(6 / 15f, host.command("HVOutputVolume.get").value);
    }

    @Test
    public void audioRecorderSendsLevelsAndTheFileWhenStopped() throws Exception {
        // All arguments are strings; call parses each one by the method's parameter type.
        host.command("HVAudioRecorder.prepareRecordingAtPath", "/tmp/answer.m4a", "44100", "1", "high", "true");
        host.command("wait", "0.35");
        host.command("HVAudioRecorder.stopRecording");
        host.command("HVAudioRecorder.reset");
        host.command("HVAudioRecorder.startRecording");
        host.command("wait", "0.25");
        host.command("HVAudioRecorder.stopRecording");
        String levels = "onLevelsUpdate {currentMetering=0.0}", stopped = "onRecordingStopped {file=file:///tmp/answer.m4a}";
        // Consecutive duplicate events are folded, so the timing-dependent number of level updates
        // does not matter. What must hold is the order: levels then stopped, twice, which shows
        // that reset and a second start record again.
        List<String> runs = new ArrayList<>();
        for (String event : host.events)
            if (runs.isEmpty() || !runs.get(runs.size() - 1).equals(event))
                runs.add(event);
        assertEquals(Arrays.asList(levels, stopped, levels, stopped), runs);
        assertTrue(host.events.toString(), host.events.size() >= 6);
    }

    @Test
    public void clearDataKeepsOnlyScriptsDotFilesAndFirstRun() throws Exception {
        // Writes a row into React Native's async-storage table, so the cleared storage shows up as
        // the RKStorage database being gone.
        ReactDatabaseSupplier.getInstance(host.app).getWritableDatabase()
                .execSQL("INSERT INTO catalystLocalStorage VALUES ('token', 'abc')");
        File dir = host.app.getFilesDir();
        // videos/1.mp4 needs its directory created first. The expected listing shows the videos
        // directory has to go as well.
        for (String name : new String[]{"index.android.js", ".config", "FirstRun.txt", "answer.m4a", "videos/1.mp4"}) {
            new File(dir, name).getParentFile().mkdirs();
            new File(dir, name).createNewFile();
        }
        host.command("HVClearData.clearData");
        assertFalse(host.app.getDatabasePath("RKStorage").exists());
        String[] left = dir.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList(".config", "FirstRun.txt", "index.android.js"), Arrays.asList(left));
    }

    @Test
    public void nativeBrowserOpensACustomTabAndResolvesWhenItIsHidden() throws Exception {
        ModulesHost.Answer answer = host.command("HVNativeBrowser.openUrl", "https://example.com/help", "false");
        Intent tab = host.tab;
        assertEquals("https://example.com/help", tab.getDataString());
        assertEquals(Color.rgb(235, 38, 59), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        // Unresolved while the tab is open; back sends TAB_HIDDEN, and the promise then resolves
        // with null.
        assertFalse(answer.resolved);
        host.command("back");
        assertTrue(answer.resolved);
        assertNull(answer.value);
    }

    @Test
    public void nativeTimerTicksEverySecondUntilStopped() throws Exception {
        // Stopping before any start must not fail, and starting twice must not double the ticks:
        // 2.5 s gives two ticks, at about 1 s and 2 s.
        host.command("HVNativeTimer.stopTimer");
        host.command("HVNativeTimer.startTimerWithInterval", "1");
        host.command("HVNativeTimer.startTimerWithInterval", "1");
        host.command("wait", "2.5");
        assertEquals(Arrays.asList("onTick {}", "onTick {}"), host.events);
        host.command("HVNativeTimer.stopTimer");
        host.command("wait", "1.2");
        // No third tick arrives in the 1.2 s after stop.
        assertEquals(2, host.events.size());
    }
}
