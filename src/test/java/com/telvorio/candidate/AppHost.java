/*
 * Runs the app under Robolectric as an interactive device. main runs this class's test once for
 * each app process, and run launches the app, then loops over typed lines, turning each into a
 * touch, a key, a lifecycle step or a device event, and printing the screen after it. System
 * properties carry what one process leaves behind (data directory, granted permissions, free
 * storage, next launch argument) into the next sandbox, whose AppHost starts with fresh statics.
 * settle plays the system's part after every command and idle pass: it pumps the main looper,
 * starts the activities and services the app asks for, tears down finished ones and creates
 * surfaces. The stack list is the task from bottom to top, and top, find, print and most commands
 * read its last element.
 */
package com.telvorio.candidate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.telvorio.ShadowFileMediaRecorder;
import com.telvorio.TelvoRioTestRunner;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.candidate.persist.AppState;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.SandboxClassLoader;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

/**
 * The host of ./run.sh (not a test): Robolectric stands in for the device. It launches ActivityDispatcher with
 * the intent a user's tap gives (no argument: the launcher; a link: ACTION_VIEW with it; a code: the
 * interviewCode extra), starts each activity and service the app starts in turn, prints each screen and takes
 * typed commands from standard input (see HELP).
 */
@RunWith(TelvoRioTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * Printed when the first process starts and whenever a command is known neither to command nor
     * to the live pages; the live-interview part comes from LivePages so both lists stay in one
     * line.
     */
    static final String HELP = "commands: tap ID|TEXT, type ID TEXT, back, wait [SECONDS], clip FILE, fail, png DIR, quit,"
            + " allow|deny (a permission request), pinch ID FACTOR, home, notification, open [link|code], storage MEGABYTES, referrer TEXT, frame IMAGE, call METHOD;"
            + " in a live interview: " + LivePages.HELP;

    /** Typed lines, read on a thread of their own for every process of the app; meanwhile the device runs on. */
    public static final BlockingQueue<String> LINES = new LinkedBlockingQueue<>();

    /** Runs the app's processes in turn, each in a sandbox of its own (TelvoRioTestRunner): open ends one, starts the next. */
    @SuppressWarnings({"deprecation", "removal"})
    public static void main(String[] args) {
        // The reader belongs to the system class loader's AppHost, not to any sandbox, so it
        // outlives every process and keeps filling the same queue.
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; )
                    LINES.add(line);
            } catch (IOException e) {
                System.out.println("! " + e);
            }
            // End of input or a read error turns into a quit, so the run loop ends and main exits
            // instead of polling forever.
            LINES.add("quit");
        });
        // A daemon thread, so a reader still blocked on standard input does not keep the JVM alive
        // after System.exit or the last process.
        reader.setDaemon(true);
        reader.start();
        // An empty string means a plain launcher tap; the loop runs as long as the property is
        // set, and run sets it again only when an open command asks for a new process.
        System.setProperty("apphost.open", args.length > 0 ? args[0] : "");
        for (int process = 1; System.getProperty("apphost.open") != null; process++) {
            // The argument is moved into apphost.arg and cleared from apphost.open, so the loop
            // stops after this process unless run sets apphost.open again.
            System.setProperty("apphost.arg", System.clearProperty("apphost.open"));
            // The 1-based number of the process about to start, e.g. 2 after the first open.
            System.setProperty("apphost.process", String.valueOf(process));
            // Each JUnit run builds a new Robolectric sandbox for the test class, which is what
            // gives each app process fresh statics.
            Result result = new JUnitCore().run(AppHost.class);
            for (Failure failure : result.getFailures())
                System.err.println(failure.getTrace());
            // A failed run exits with status 1; a run that ended with quit, and so set no
            // apphost.open, exits with 0.
            if (!result.wasSuccessful() || System.getProperty("apphost.open") == null)
                System.exit(result.wasSuccessful() ? 0 : 1);
            // The process is gone: none of its threads runs on.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Threads whose context class loader is a sandbox's were started by the ended
                // process (looper, executors, players); each one is stopped.
                if (t.getContextClassLoader() instanceof SandboxClassLoader) {
                    // The empty handler keeps the ThreadDeath that stop throws from printing a
                    // trace for each stopped thread.
                    t.setUncaughtExceptionHandler((thread, e) -> { });
                    t.stop();
                }
            }
        }
    }

    /**
     * The task's screens, oldest first; top() is the last one. settle and startActivity alone add
     * and remove entries, keeping each one's lifecycle in step.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * One running instance for each service class, which startService reuses for later starts of
     * the same class.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Every player the app creates, filled by the create listener; print drops those that reached
     * END.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Intents meant for other apps (browser, share, store), kept after being printed.
     */
    final List<Intent> outside = new ArrayList<>();
    /**
     * Copies of messages sent to the placeholder binding before a real service bound; startService
     * forwards them in order.
     */
    final List<Message> waiting = new ArrayList<>();
    Application app;
    /**
     * The last permission request the user answered, compared by identity so the same request is
     * not offered again.
     */
    ShadowActivity.PermissionsRequest answered;
    /**
     * The text of the last toast printed, so print shows a toast once and not on every later
     * print.
     */
    String lastToast;
    /**
     * Counts PNGs written in this process and numbers the file names, e.g. 03-....
     */
    int pngs;
    final Set<Notification> shownNotifications = Collections.newSetFromMap(new IdentityHashMap<>());
    boolean inBackground;
    /**
     * 1 << 20 is 1,048,576 blocks.
     */
    int freeBlocks = 1 << 20; // of 4 KB: 4 GB free
    /** Lengths of the sounds given by file descriptor, under the names the player knows them by. */
    static final Map<String, Integer> fdLengths = new HashMap<>();
    /**
     * Each SurfaceHolder callback already given a surface, by identity, so makeSurfaces gives each
     * callback one surfaceCreated call only.
     */
    final Set<SurfaceHolder.Callback> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The other side of a live interview: the pages the app loads, the interviewer, the device's readings. */
    final LivePages pages = new LivePages();

    /**
     * The single test is the whole process: it ends on quit (main exits) or on open (main starts a
     * new process).
     */
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // The device keeps what the app's earlier process left: its files, the permissions given, its free storage.
        String data = System.getProperty("apphost.data");
        // Only set for a second or later process; the first starts from an empty device and prints
        // HELP.
        if (data != null) {
            Path from = Paths.get(data), to = RuntimeEnvironment.getTempDirectory().getBasePath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    // Paths are resolved through their string form, so the copy maps the old temp
                    // directory's tree onto the new one, e.g. from/files/a.txt becomes
                    // to/files/a.txt.
                    Path copy = to.resolve(from.relativize(f).toString());
                    if (Files.isDirectory(f))
                        Files.createDirectories(copy);
                    else
                        Files.copy(f, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Restores the permissions the user had given; launch then adds the normal ones again.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(System.getProperty("apphost.granted").split(","));
            // The free block count the previous process left, e.g. 25600 after "storage 100".
            freeBlocks = Integer.getInteger("apphost.storage");
        }
        launch(System.getProperty("apphost.arg", ""));
        print();
        if (data == null)
            System.out.println(HELP);
        // The sandbox loads its own AppHost class with its own empty LINES; the reader thread
        // fills the copy loaded by the system class loader, so the queue is looked up there by
        // reflection.
        BlockingQueue<String> lines = (BlockingQueue<String>) ClassLoader.getSystemClassLoader().loadClass(AppHost.class.getName()).getDeclaredField("LINES").get(null);
        while (true) {
            // poll does not block: with no typed line the device keeps running.
            String line = lines.poll();
            if (line == null) {
                // Compares the top screen and dialog objects only, so a new screen or dialog is
                // printed at once while changes inside a screen show after the next command.
                List<Object> before = screen();
                settle(100);
                if (!screen().equals(before))
                    print();
                continue;
            }
            // At most three parts, so in "type ID TEXT" the text keeps its spaces.
            String[] cmd = line.trim().split("\\s+", 3);
            if (cmd[0].isEmpty())
                continue;
            if (cmd[0].equals("quit"))
                break;
            if (cmd[0].equals("open")) {
                // The app is opened again after its process ended: main starts a new process with what the device keeps.
                if (!inBackground && !stack.isEmpty())
                    stack.get(stack.size() - 1).pause().stop();
                // Each permission the manifest requests that is now granted, e.g. CAMERA after an
                // allow, so the next process starts with it.
                List<String> granted = new ArrayList<>();
                for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                    if (app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED)
                        granted.add(p);
                System.setProperty("apphost.granted", String.join(",", granted));
                System.setProperty("apphost.storage", String.valueOf(freeBlocks));
                System.setProperty("apphost.data", RuntimeEnvironment.getTempDirectory().getBasePath().toString());
                System.setProperty("apphost.open", cmd.length > 1 ? cmd[1] : "");
                // Ends this process's test successfully with apphost.open set, so main stops the
                // process's threads and runs the next one with the argument given.
                return;
            }
            try {
                // A failing command prints its exception and the loop goes on; the screen is
                // printed anyway.
                command(cmd);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            print();
        }
    }

    /** What the user sees: the top screen and its dialog. */
    List<Object> screen() {
        // Arrays.asList accepts null elements, so an empty stack or no dialog still gives a
        // comparable list.
        return Arrays.asList(stack.isEmpty() ? null : top(), dialog());
    }

    /** Installs the app (its normal permissions are granted) and launches it as a tap on arg would. */
    void launch(String arg) throws InterruptedException {
        // Set before anything else, since freeStorage and the remaining setup read app.
        app = RuntimeEnvironment.getApplication();
        // The device's screen, e.g. w411dp-h914dp (QUALIFIERS=... ./run.sh).
        if (!System.getProperty("apphost.qualifiers", "").isEmpty())
            RuntimeEnvironment.setQualifiers(System.getProperty("apphost.qualifiers"));
        // A new process: the sandbox keeps statics from an earlier launch.
        ReflectionHelpers.setStaticField(AppState.class, "mInstance", null);
        // Each reset makes the next access create a new singleton, as in a freshly started
        // process.
        ReflectionHelpers.setStaticField(ApiProvider.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // These are granted without asking on a device; dangerous permissions wait for allow or
        // deny.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.VIBRATE);
        // The device: a back and a front camera, and a microphone.
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT, PackageManager.FEATURE_MICROPHONE})
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        // Registers the free space before any screen is created, so the app's first check already
        // sees it.
        freeStorage();
        // Camera ids 0 and 1 match CameraInfo.CAMERA_FACING_BACK and CAMERA_FACING_FRONT; back
        // sensor at 90 degrees, front at 270.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
            // Each records 640x480 H.264 with AAC sound.
            for (int quality : new int[]{CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P})
                ShadowCamcorderProfile.addProfile(facing, quality, ShadowCamcorderProfile.createProfile(30, quality,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000000, 30, 640, 480,
                        MediaRecorder.AudioEncoder.AAC, 96000, 1, 44100));
        }
        // The device's player: Robolectric's must be told each source's length.
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
        // A sound given by file descriptor (a raw resource): its length is read there, while the app holds it open.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // The name is the key that mediaInfo later finds in fdLengths, e.g. a descriptor at
            // offset 1024 gives "FileDescriptor@...@1024".
            String name = fd + "@" + offset;
            try {
                // The stream stays unclosed: closing a FileInputStream made from a descriptor
                // closes that descriptor, which the app still uses.
                FileChannel channel = new FileInputStream(fd).getChannel();
                // At most 64 KB from the offset, enough for a header near the start; a source
                // shorter than that reads its remaining size.
                ByteBuffer b = ByteBuffer.allocate((int) Math.min(channel.size() - offset, 1 << 16));
                // A positional read: it leaves the channel's position unchanged, so the app's own
                // reads start where they would have.
                channel.read(b, offset);
                fdLengths.put(name, length(b.array()));
            } catch (IOException e) {
                System.out.println("-- media: " + e);
            }
            return name;
        });
        // Each player the app creates is recorded here, so print can list its state and source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A binding made before any service runs (flags 0 create none) waits for one; what the app sends meanwhile waits too.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class),
                new Messenger(new Handler(Looper.getMainLooper(), msg -> waiting.add(Message.obtain(msg)))).getBinder());
        Intent intent;
        // Anything with a scheme separator counts as a link; any other argument is an interview
        // code.
        if (arg.contains("://")) {
            // The system sends a link to the activity whose manifest filter matches it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE);
            // The manifest's intent filters decide the target; no match means the link opens
            // nothing in this app.
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null)
                throw new IllegalArgumentException("no activity opens " + arg);
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            if (!arg.isEmpty())
                intent.putExtra("interviewCode", arg);
            intent.setClassName(app, ActivityDispatcher.class.getName());
        }
        // Goes through startActivity like any later start, so the dispatcher's own starts and
        // finishes are handled by settle.
        startActivity(intent);
        // Two seconds of device time, so the dispatcher's redirects and first network calls finish
        // before the first print.
        settle(2000);
    }

    void command(String[] cmd) throws Exception {
        // The first argument, or an empty string when a command has none.
        String a1 = cmd.length > 1 ? cmd[1] : "";
        // These commands act on the device or process rather than on a screen, so they also work
        // after the app's last screen has closed.
        if (stack.isEmpty() && !Arrays.asList("open", "wait", "storage", "referrer", "notification").contains(cmd[0]))
            throw new IllegalStateException("no screen is open");
        switch (cmd[0]) {
            case "tap":
                // Joins the two arguments back, so a tap on text with a space, e.g. "tap Start
                // interview", matches the whole text.
                View v = find(a1 + (cmd.length > 2 ? " " + cmd[2] : ""), false);
                if (v == null)
                    throw new IllegalArgumentException("no view " + a1);
                View item = v;
                // Climbs from a non-clickable view to the child of its list or grid, or to the
                // root when there is none; for a clickable view it stays put.
                while (!v.isClickable() && item.getParent() instanceof View && !(item.getParent() instanceof AdapterView))
                    item = (View) item.getParent();
                if (v.isClickable()) {
                    v.performClick();
                } else if (item.getParent() instanceof AdapterView) { // an item of a list or grid
                    AdapterView<?> list = (AdapterView<?>) item.getParent();
                    // The row's position in the adapter, e.g. the third shown row of an unscrolled
                    // list gives 2, passed on with that position's item id.
                    int position = list.getPositionForView(item);
                    list.performItemClick(item, position, list.getItemIdAtPosition(position));
                } else { // a touch at its middle, through its window: what lies there takes it (a video, a panel)
                    // Window coordinates, so the touch reaches whatever lies at that point, even a
                    // view other than v.
                    int[] at = new int[2];
                    v.getLocationInWindow(at);
                    long t = SystemClock.uptimeMillis();
                    // Down and up at the same time and place make a tap, not a long press or a
                    // drag.
                    for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
                }
                break;
            case "pinch":
                // Two fingers on the view move apart (or together) until their distance is FACTOR times what it was.
                View view = find(a1, true);
                // Example: a 400x200 view gives centre (200, 100) and r0 = 50, so the fingers
                // start at x 150 and 250.
                float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, r0 = Math.min(cx, cy) / 2;
                // FACTOR defaults to 2; with r0 = 50 the fingers end 100 from the centre, at x 100
                // and 300.
                float r1 = r0 * Float.parseFloat(cmd.length > 2 ? cmd[2] : "2");
                long t = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, r0));
                // The second finger's down event carries pointer index 1 in its action bits, as a
                // real second touch does.
                view.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, cx, cy, r0));
                // Ten moves, 10 ms apart, each bringing the distance a tenth nearer the target,
                // e.g. 55, 60, ... 100.
                for (int i = 1; i <= 10; i++)
                    view.dispatchTouchEvent(fingers(t, t + 10 * i, MotionEvent.ACTION_MOVE, 2, cx, cy, r0 + (r1 - r0) * i / 10));
                // The second finger lifts first, 10 ms after the last move, then the first finger.
                view.dispatchTouchEvent(fingers(t, t + 110, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, cx, cy, r1));
                view.dispatchTouchEvent(fingers(t, t + 110, MotionEvent.ACTION_UP, 1, cx, cy, r1));
                break;
            case "type":
                ((EditText) find(a1, true)).setText(cmd.length > 2 ? cmd[2] : "");
                break;
            case "back":
                // The Back key, down and up, to the dialog on top (its own back handling) or else the screen.
                Dialog dialog = dialog();
                // Both key events go to one target, chosen before the down event, so a dialog
                // dismissed on down still gets its up.
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                    if (dialog != null)
                        dialog.dispatchKeyEvent(key);
                    else
                        top().dispatchKeyEvent(key);
                }
                break;
            case "clip":
                // Searches the top screen's own fields, and fields of app objects they hold, for
                // the recorder.
                MediaRecorder recorder = findIn(top(), MediaRecorder.class, new IdentityHashMap<>(), 0);
                ShadowFileMediaRecorder shadow = recorder != null ? Shadow.extract(recorder) : null;
                // A recorder counts as recording only once the app gave it an output descriptor or
                // path.
                if (shadow == null || shadow.outputFd == null && shadow.getOutputPath() == null)
                    throw new IllegalStateException("nothing is recording");
                if (shadow.outputFd != null) {
                    // Written as the recorder writes, through the descriptor the app gave it (left open).
                    Files.copy(new File(a1).toPath(), new FileOutputStream(shadow.outputFd));
                    System.out.println("clip written to the recorder's file descriptor");
                    // Returns without settle or print, so the app notices the clip only when
                    // recording stops.
                    return;
                }
                File target = new File(shadowOf(recorder).getOutputPath());
                // Replaces whatever the recorder's output file holds with FILE.
                Files.copy(new File(a1).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("clip copied to " + target);
                return;
            case "fail":
                // The device's recorder reports an error, as a failing camera or microphone does.
                MediaRecorder failing = findIn(top(), MediaRecorder.class, new IdentityHashMap<>(), 0);
                if (failing == null)
                    throw new IllegalStateException("no recorder");
                // Unheard where the app set no error listener.
                if (shadowOf(failing).getErrorListener() != null)
                    shadowOf(failing).getErrorListener().onError(failing, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
                break;
            case "png":
                View root = top().getWindow().getDecorView();
                // createBitmap rejects a zero width or height, so a screen not yet laid out still
                // gives a 1x1 image.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // Under DIR, named by counter and screen class, e.g. 03-InterviewActivity.png.
                File file = new File(a1, String.format("%02d-%s.png", ++pngs, top().getClass().getSimpleName()));
                // Creates DIR and any missing parents first.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("wrote " + file);
                // No settle or print: drawing changes nothing the user sees.
                return;
            case "allow":
            case "deny":
                // The system's permission screen: the app pauses, gets the answer, resumes. A denied permission
                // asks for a rationale from then on.
                ShadowActivity.PermissionsRequest request = permissionRequest();
                if (request == null)
                    throw new IllegalStateException("no permission request");
                // Remembered before the answer goes out, so a new request made while handling the
                // result is still shown.
                answered = request;
                boolean allow = cmd[0].equals("allow");
                // A granted permission stays granted for this and later processes; a denied one
                // makes shouldShowRequestPermissionRationale return true.
                for (String p : request.requestedPermissions) {
                    if (allow)
                        shadowOf(app).grantPermissions(p);
                    else
                        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
                }
                // The same answer for every permission asked in the one request.
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // The system's dialog covered the screen, so it is paused while the answer arrives
                // and resumed after, as on a device.
                stack.get(stack.size() - 1).pause();
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                stack.get(stack.size() - 1).resume();
                break;
            case "wait":
                // Nothing to do; the settle below lets the device run, for SECONDS or 1.5 s.
                break;
            case "home":
                // The app goes to the background.
                stack.get(stack.size() - 1).pause().stop();
                // While this is set, startActivity brings the task back on the next start instead
                // of pausing a screen.
                inBackground = true;
                break;
            case "notification":
                // The user taps the latest notification: the system sends its content intent.
                List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                if (shown.isEmpty())
                    throw new IllegalStateException("no notification");
                // The latest posted notification is the last in the list; what its intent starts
                // is handled by the settle below.
                shown.get(shown.size() - 1).contentIntent.send();
                break;
            case "open":
                // The app is opened again after its process ended: its screens and services are gone.
                if (!inBackground && !stack.isEmpty())
                    stack.get(stack.size() - 1).pause().stop();
                // Destroys every screen from bottom to top, without pausing or stopping any but
                // the top.
                for (ActivityController<? extends Activity> c : stack)
                    c.destroy();
                stack.clear();
                for (Service s : services.values())
                    s.onDestroy();
                services.clear();
                inBackground = false;
                // Relaunches in this same sandbox, with the statics reset by launch.
                launch(a1);
                return;
            case "storage":
                // The device's free storage becomes MEGABYTES.
                freeBlocks = Integer.parseInt(a1) * 256;
                freeStorage();
                break;
            case "referrer":
                // The store's install referrer broadcast.
                app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", a1));
                break;
            case "frame":
                // IMAGE, in the middle of the camera's view, is its next preview frame (NV21).
                Camera camera = findIn(top(), Camera.class, new IdentityHashMap<>(), 0);
                if (camera == null)
                    throw new IllegalStateException("no camera is open");
                // The frame matches the size the app set for its preview, which its callback
                // expects.
                Camera.Size size = camera.getParameters().getPreviewSize();
                byte[] png = Files.readAllBytes(new File(a1).toPath());
                Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
                Bitmap seen = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(seen);
                canvas.drawColor(Color.WHITE);
                // IMAGE fills a centred square half the shorter side wide; on a 640x480 preview
                // that is 240 pixels, at (200, 120) to (440, 360), on white.
                int side = Math.min(size.width, size.height) / 2;
                canvas.drawBitmap(image, null, new Rect((size.width - side) / 2, (size.height - side) / 2, (size.width + side) / 2, (size.height + side) / 2), null);
                int[] pixels = new int[size.width * size.height];
                seen.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
                // NV21 is a full-size luma plane followed by interleaved chroma at a quarter of
                // the pixels, so 640x480 needs 307200 + 153600 = 460800 bytes.
                byte[] frame = new byte[pixels.length * 3 / 2];
                // 128 is neutral chroma, so the frame is greyscale; only the luma plane is written
                // below.
                Arrays.fill(frame, (byte) 128);
                for (int i = 0; i < pixels.length; i++)
                    frame[i] = (byte) ((Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000);
                // The frame goes to the app's preview callback, as a real camera delivers it.
                shadowOf(camera).invokePreviewCallback(frame);
                break;
            case "call":
                // A screen's method that no view leads to (e.g. readQrCode).
                for (Class<?> c = top().getClass(); c != null; c = c.getSuperclass())
                    for (Method m : c.getDeclaredMethods())
                        if (m.getName().equals(a1) && m.getParameterCount() == 0) {
                            m.setAccessible(true);
                            m.invoke(top());
                            // Settles here and returns, so the settle below does not run a second
                            // time.
                            settle(1500);
                            return;
                        }
                throw new IllegalArgumentException("no method " + a1);
            default:
                // Commands of a live interview; an unknown command prints the help and skips
                // settle.
                if (!pages.command(cmd)) {
                    System.out.println(HELP);
                    return;
                }
        }
        // e.g. "wait 2.5" runs 2500 ms; every other command runs 1.5 s, long enough for short
        // animations and network replies.
        settle(cmd[0].equals("wait") && !a1.isEmpty() ? (long) (Double.parseDouble(a1) * 1000) : 1500);
    }

    /**
     * Runs the main looper, the services and activities the app starts and the ones it finishes, for ms. The device's
     * clock goes with the real one (timers, animations, playback).
     */
    void settle(long ms) throws InterruptedException {
        // The whole run lasts ms of real time, and tick marks how far the device clock has been
        // moved.
        long tick = System.currentTimeMillis(), end = tick + ms;
        // A do loop: even for 0 ms the app gets one full pass.
        do {
            boolean moved = true;
            // Repeats until one pass changes nothing, since a started screen or service can start,
            // finish or post more.
            while (moved) {
                moved = false;
                // Runs every message now due on the main looper; later ones wait for the clock to
                // advance.
                shadowOf(Looper.getMainLooper()).idle();
                Intent next;
                while ((next = shadowOf(app).getNextStartedService()) != null) {
                    // Robolectric lists bindService calls here too; the app binds (flags 0, a bare intent)
                    // only to a service that runs, so those start nothing.
                    if (next.getExtras() == null && next.getAction() == null)
                        continue;
                    // A started service gets created once per class and then onStartCommand on
                    // each start.
                    startService(next);
                    moved = true;
                }
                if (!stack.isEmpty())
                    moved |= makeSurfaces(top().getWindow().getDecorView());
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    startActivity(next);
                    moved = true;
                }
                // From the top down, so removing an entry does not shift the ones still to check.
                for (int i = stack.size() - 1; i >= 0; i--) {
                    ActivityController<? extends Activity> c = stack.get(i);
                    if (c.get().isFinishing() || c.get().isDestroyed()) {
                        boolean wasTop = i == stack.size() - 1;
                        stack.remove(i);
                        // An activity already destroyed by the app's own code only leaves the
                        // stack; the top one is paused before it stops.
                        if (!c.get().isDestroyed())
                            (wasTop ? c.pause() : c).stop().destroy();
                        if (wasTop && !stack.isEmpty())
                            stack.get(stack.size() - 1).restart().resume();
                        moved = true;
                    }
                }
                // Iterates over a copy, since services are removed inside the loop.
                for (Map.Entry<Class<?>, Service> s : new ArrayList<>(services.entrySet())) {
                    if (shadowOf(s.getValue()).isStoppedBySelf()) {
                        services.remove(s.getKey());
                        s.getValue().onDestroy();
                    }
                }
            }
            // Lets the app's own threads (network, players, timers) run before the clock moves on.
            Thread.sleep(20);
            // The device's clock runs as the wall clock does, so delayed posts and timers come due.
            long now = System.currentTimeMillis();
            // Advances the device clock by real elapsed time, e.g. about 20 ms per pass, so a 1500
            // ms settle moves it about 1.5 s.
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - tick));
            tick = now;
        } while (System.currentTimeMillis() < end);
    }

    void freeStorage() {
        // Storage is checked against the root, internal files and external files, so each of these
        // reports the same free space.
        for (File dir : new File[]{new File("/"), app.getFilesDir(), app.getExternalFilesDir(null)})
            ShadowStatFs.registerStats(dir, 1 << 21, freeBlocks, freeBlocks);
    }

    /**
     * The device's compositor makes a surface for each SurfaceView shown once it has a size, and for each shown
     * TextureView (Robolectric makes none). True if it made one.
     */
    boolean makeSurfaces(View v) {
        // A hidden view and all its children get no surface until shown.
        if (!v.isShown())
            return false;
        boolean made = false;
        // A GL view draws with a renderer, which this device lacks (no OpenGL).
        if (v instanceof SurfaceView && !(v instanceof GLSurfaceView) && v.getWidth() > 0) {
            SurfaceHolder holder = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())
                if (surfaces.add(callback)) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
                    made = true;
                }
        }
        // A texture view gets one texture only once the app has set a listener; after that
        // getSurfaceTexture is non-null, so it is not made again.
        if (v instanceof TextureView && ((TextureView) v).getSurfaceTexture() == null
                && ((TextureView) v).getSurfaceTextureListener() != null) {
            SurfaceTexture texture = new SurfaceTexture(0);
            ((TextureView) v).setSurfaceTexture(texture);
            ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, v.getWidth(), v.getHeight());
            made = true;
        }
        // Children are visited even when a parent made a surface, so every shown surface in the
        // tree gets one in the same pass.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                made |= makeSurfaces(((ViewGroup) v).getChildAt(i));
        return made;
    }

    void startActivity(Intent intent) {
        // No screen is added and no stack entry changes; permissionRequest finds the request
        // through the top screen.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            // The system's permission dialog: print shows it until the user answers it (allow, deny).
            return;
        }
        ComponentName component = intent.getComponent();
        // Only classes in the app's own package are built; any other target, or an implicit
        // intent, is another app's.
        if (component == null || !component.getClassName().startsWith("com.telvorio.")) {
            // A chooser's own intent is the one the user's pick receives.
            Intent picked = intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            System.out.println("-> outside the app: " + intent + (picked.getData() != null ? " " + Uri.decode(picked.getData().toString()) : ""));
            // Kept after printing, with its data decoded for reading.
            outside.add(picked);
            return;
        }
        if (inBackground) {
            // The app's task comes to the front. An intent like its root screen's (filterEquals) starts no new
            // screen: the one on top comes back.
            inBackground = false;
            // filterEquals compares action, data, type, class, package and categories but not
            // extras, so the launcher intent again brings back the top screen unchanged.
            if (!stack.isEmpty() && intent.filterEquals(stack.get(0).get().getIntent())) {
                stack.get(stack.size() - 1).restart().resume();
                return;
            }
        } else if (!stack.isEmpty() && top().isResumed()) {
            // A screen not yet resumed, e.g. one starting another from onCreate, is not paused a
            // second time.
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ActivityController<? extends Activity> started;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            // Created only; start, resume and the rest follow once it is known not to be
            // finishing.
            started = Robolectric.buildActivity(cls, intent).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // finish() in onCreate, as a screen that only redirects does, adds nothing to the stack.
        if (started.get().isFinishing()) {
            // finish() in onCreate: the system destroys it at once, unseen; the one below comes back unless it
            // started another.
            started.destroy();
            // The screen below stays paused when a start is still pending, since the new screen
            // will cover it.
            if (below != null && !below.get().isFinishing() && shadowOf(app).peekNextStartedActivity() == null)
                (stopped(below) ? below.restart() : below).resume();
            return;
        }
        // The new screen is put on top before the one below stops, matching the order of a real
        // task.
        stack.add(started.start().postCreate(null).resume().visible());
        // The one below is covered now and stops; if it is finishing, settle stops and destroys it.
        if (below != null && !below.get().isFinishing() && !stopped(below))
            below.stop();
    }

    /**
     * Reads Activity's private mStopped flag, which tells restart from resume when a screen comes
     * back.
     */
    static boolean stopped(ActivityController<? extends Activity> c) {
        return ReflectionHelpers.getField(c.get(), "mStopped");
    }

    void startService(Intent intent) {
        try {
            // The intent must name its service class; an intent without a component throws here.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(cls);
            if (service == null) {
                @SuppressWarnings("unchecked")
                Service created = Robolectric.buildService((Class<Service>) cls, intent).create().get();
                service = created;
                services.put(cls, service);
                // onBind runs once, when the service is created; a later start of the same class
                // binds nothing new.
                IBinder binder = service.onBind(intent);
                // Later bindService calls for this component get its binder, instead of the
                // placeholder set in launch.
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
                if (binder != null) {
                    // Messages sent before the service ran reach it now, in the order they were
                    // sent.
                    for (Message m : waiting)
                        new Messenger(binder).send(m);
                    waiting.clear();
                }
            }
            // The start id passed is the number of services now running, e.g. 1 for the first.
            service.onStartCommand(intent, 0, services.size());
        } catch (ClassNotFoundException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    Activity top() {
        // Assumes a non-empty stack; callers check it first.
        return stack.get(stack.size() - 1).get();
    }

    /** The top screen's permission request that the user has not answered yet, or null. */
    ShadowActivity.PermissionsRequest permissionRequest() {
        // Robolectric keeps only the last request, so an older unanswered one is replaced by a
        // newer one.
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        return request != answered ? request : null;
    }

    Dialog dialog() {
        // A dismissed dialog stays the latest until another one shows, so isShowing decides
        // whether it is on screen.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    View find(String key, boolean byIdOnly) {
        // A dialog takes every touch while it shows.
        Dialog d = dialog();
        // With a dialog showing, the screen and other windows behind it are not searched.
        if (d != null)
            return find(d.getWindow().getDecorView(), key, byIdOnly);
        View v = null;
        // The first match among the app's extra windows wins, then the screen itself is searched.
        for (View w : windows())
            v = v != null ? v : find(w, key, byIdOnly);
        return v != null ? v : find(top().getWindow().getDecorView(), key, byIdOnly);
    }

    /** A touch event of n fingers on a line through (cx, cy), r from it on either side. */
    static MotionEvent fingers(long down, long t, int action, int n, float cx, float cy, float r) {
        // Pointer ids match indices, so pointer 0 is always the left finger.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 is at cx - r and pointer 1 at cx + r, on the same horizontal line.
            coords[i].x = i == 0 ? cx - r : cx + r;
            coords[i].y = cy;
            coords[i].pressure = coords[i].size = 1;
        }
        // Meta, button, device, edge, source and flags are 0 and precision 1, as a plain touch
        // screen reports them.
        return MotionEvent.obtain(down, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Windows the app adds over its screen itself (a media controller, a popup). */
    List<View> windows() {
        List<View> windows = new ArrayList<>();
        Dialog d = dialog();
        // The views added through the top screen's window manager, kept only when shown, owned by
        // the top screen, and neither its decor view nor the dialog's.
        for (View w : ((ShadowWindowManagerImpl) Shadow.extract(top().getWindowManager())).getViews())
            if (w.isShown() && activityOf(w.getContext()) == top() && w != top().getWindow().getDecorView()
                    && (d == null || w != d.getWindow().getDecorView()))
                windows.add(w);
        return windows;
    }

    static Activity activityOf(Context c) {
        // Unwraps themed or other wrapping contexts, e.g. a ContextThemeWrapper around an
        // activity, until an activity or a plain context is reached.
        while (!(c instanceof Activity) && c instanceof ContextWrapper)
            c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    View find(View v, String key, boolean byIdOnly) {
        // A hidden view hides its whole subtree from lookups.
        if (!v.isShown())
            return null;
        // An id matches exactly; text matches ignoring case and surrounding spaces, so "next"
        // finds a button labelled " Next".
        if (key.equals(idName(v)) || (!byIdOnly && v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString().trim())))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), key, byIdOnly);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A source's (URL, file or descriptor) length in ms. */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // The player's name for the source: a URL, a path, or a descriptor name made in launch.
        String name = ReflectionHelpers.getField(source, "dataSource");
        if (fdLengths.containsKey(name))
            return new ShadowMediaPlayer.MediaInfo(fdLengths.get(name), 0);
        // One second when the source cannot be read or has no known header.
        int ms = 1000;
        // A URL is downloaded whole; anything else is read as a local file.
        try (InputStream in = name.contains("://") ? new URL(name).openStream() : new FileInputStream(name)) {
            ms = length(in.readAllBytes());
        } catch (IOException | RuntimeException e) {
            System.out.println("-- media: " + e);
        }
        return new ShadowMediaPlayer.MediaInfo(ms, 0);
    }

    /** From an MP4 header (version 0 "mvhd": timescale, duration) or a WAV one (byte rate, data size); else 1 s. */
    static int length(byte[] bytes) {
        // The buffer starts big-endian, as MP4 boxes are.
        ByteBuffer b = ByteBuffer.wrap(bytes);
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int i = text.indexOf("mvhd");
        // Version 0 keeps 32-bit fields: 4 bytes of version and flags, creation and modification
        // times, then timescale at +16 and duration at +20.
        if (i >= 0 && b.get(i + 4) == 0)
            return (int) (1000L * b.getInt(i + 20) / b.getInt(i + 16));
        i = text.indexOf("data");
        // WAV fields are little-endian, so the order changes before they are read.
        b.order(ByteOrder.LITTLE_ENDIAN);
        if (text.startsWith("RIFF") && i > 0)
            return (int) (1000L * b.getInt(i + 4) / b.getInt(28));
        return 1000;
    }

    static <T> T findIn(Object o, Class<T> type, Map<Object, Boolean> seen, int depth) throws IllegalAccessException {
        // Stops at null, beyond four levels of nesting, or at an object already searched, so
        // reference cycles end.
        if (o == null || depth > 4 || seen.put(o, true) != null)
            return null;
        // Only fields declared by app classes are read, so framework superclasses such as Activity
        // are not searched.
        for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("com.telvorio."); c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                // Static fields are skipped, as they belong to no one screen.
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive())
                    continue;
                f.setAccessible(true);
                Object value = f.get(o);
                // The first matching field met is returned, before any deeper search.
                if (type.isInstance(value))
                    return type.cast(value);
                // Only app objects are searched further, e.g. a screen's helper that holds the
                // camera.
                if (value != null && value.getClass().getName().startsWith("com.telvorio.")) {
                    T r = findIn(value, type, seen, depth + 1);
                    if (r != null)
                        return r;
                }
            }
        return null;
    }

    String idName(View v) {
        try {
            // Views with no id, or an id not in the resources such as one from generateViewId,
            // give null instead of throwing.
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    void print() {
        if (stack.isEmpty()) {
            // Printed when the last screen has finished; the device, and the commands that need no
            // screen, go on.
            System.out.println("== no screen: the app has closed");
            return;
        }
        Activity a = top();
        // The title appears in parentheses when the screen has one.
        System.out.println("== " + a.getClass().getSimpleName() + (a.getTitle() != null ? " (" + a.getTitle() + ")" : ""));
        dump(a.getWindow().getDecorView(), "  ");
        Dialog d = dialog();
        if (d != null) {
            System.out.println("-- dialog");
            dump(d.getWindow().getDecorView(), "  ");
        }
        for (View w : windows()) {
            System.out.println("-- window");
            dump(w, "  ");
        }
        // Released players drop out here, so the list shows only live ones with their state and
        // source.
        players.removeIf(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END);
        for (MediaPlayer p : players)
            System.out.println("-- media player: " + shadowOf(p).getState() + " " + shadowOf(p).getSourceUri());
        ShadowActivity.PermissionsRequest request = permissionRequest();
        if (request != null)
            System.out.println("-- permission request (allow | deny): " + String.join(", ", request.requestedPermissions));
        String toast = ShadowToast.getTextOfLatestToast();
        // A toast with the same text as the last printed one is not printed again.
        if (toast != null && !toast.equals(lastToast))
            System.out.println("-- toast: " + toast);
        lastToast = toast;
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Each one posted since, also one that replaced another under its id.
        for (Notification n : posted)
            if (shownNotifications.add(n))
                System.out.println("-- notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    void dump(View v, String indent) {
        // Hidden views and their children are left out of the print.
        if (!v.isShown())
            return;
        String id = idName(v);
        String tag = id != null ? " [" + id + "]" : "";
        // Only the first matching kind prints a line for a view; its children follow at the same
        // indent, so the print is flat.
        if (v instanceof EditText) {
            System.out.println(indent + "field" + tag + ": " + ((EditText) v).getText() + (((EditText) v).getHint() != null ? " (" + ((EditText) v).getHint() + ")" : ""));
        } else if (v instanceof CompoundButton) {
            System.out.println(indent + (((CompoundButton) v).isChecked() ? "(x) " : "( ) ") + ((CompoundButton) v).getText() + tag);
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Any clickable text view is shown as a button; line breaks become spaces so each view
            // stays on one line.
            System.out.println(indent + (v.isClickable() ? "button" + tag + ": " : "") + ((TextView) v).getText().toString().replace('\n', ' '));
        } else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadData() != null) {
            String page = shadowOf((WebView) v).getLastLoadData().data;
            // Inline base64 data is cut to "base64,..." and whitespace runs collapsed, so a loaded
            // page prints as one short line.
            System.out.println(indent + "web page" + tag + ": " + page.replaceAll("base64,[^\"']+", "base64,...").replaceAll("\\s+", " "));
        } else if (v instanceof VideoView) {
            ShadowVideoView video = Shadow.extract(v);
            String source = video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString();
            System.out.println(indent + "video" + tag + ": " + source + (((VideoView) v).isPlaying() ? " (playing)" : " (not playing)"));
        } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            System.out.println(indent + "progress" + tag + ": " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax());
        } else if (v.isClickable() && id != null) {
            System.out.println(indent + "button" + tag);
        }
        // Children are dumped even under views printed above, e.g. the rows of a list.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i), indent);
    }
}
