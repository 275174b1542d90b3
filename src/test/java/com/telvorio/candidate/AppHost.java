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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvorio.ShadowFileMediaRecorder;
import com.telvorio.TelvoRioTestRunner;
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
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host of ./run.sh (not a test): Robolectric stands in for the device. It launches ActivityDispatcher with
 * the intent a user's tap gives (no argument: the launcher; a link: ACTION_VIEW with it; a code: the
 * interviewCode extra), starts each activity and service the app starts in turn, prints each screen and takes
 * typed commands from standard input (see HELP).
 */
@RunWith(TelvoRioTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    static final String HELP = "commands: tap ID|TEXT, type ID TEXT, back, wait [SECONDS], clip FILE, png DIR, quit";

    public static void main(String[] args) {
        System.setProperty("apphost.arg", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final Map<Class<?>, Service> services = new HashMap<>();
    final Set<View> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
    Application app;
    String lastToast;
    int notifications, pngs;

    @Test
    public void run() throws Exception {
        launch(System.getProperty("apphost.arg", ""));
        print();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] cmd = line.trim().split("\\s+", 3);
            if (cmd[0].isEmpty())
                continue;
            if (cmd[0].equals("quit"))
                break;
            try {
                command(cmd);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            print();
        }
    }

    /** Installs the app (its normal permissions are granted) and launches it as a tap on arg would. */
    void launch(String arg) throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // A new process: the sandbox keeps statics from an earlier launch.
        ReflectionHelpers.setStaticField(AppState.class, "mInstance", null);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.VIBRATE);
        // The device: a back and a front camera that record 480p, and a microphone.
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT, PackageManager.FEATURE_MICROPHONE})
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        // 4 GB of free storage.
        for (File dir : new File[]{new File("/"), app.getFilesDir(), app.getExternalFilesDir(null)})
            ShadowStatFs.registerStats(dir, 1 << 21, 1 << 20, 1 << 20);
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
            for (int quality : new int[]{CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P})
                ShadowCamcorderProfile.addProfile(facing, quality, ShadowCamcorderProfile.createProfile(0, quality, MediaRecorder.OutputFormat.MPEG_4,
                        MediaRecorder.VideoEncoder.H264, 2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
        }
        // The device plays whatever media it is given (Robolectric's player must know each source): 1 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Intent intent;
        if (arg.contains("://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            if (!arg.isEmpty())
                intent.putExtra("interviewCode", arg);
        }
        startActivity(intent.setClassName(app, ActivityDispatcher.class.getName()));
        settle(2000);
    }

    void command(String[] cmd) throws Exception {
        String a1 = cmd.length > 1 ? cmd[1] : "";
        switch (cmd[0]) {
            case "tap":
                View v = find(a1 + (cmd.length > 2 ? " " + cmd[2] : ""), false);
                if (v == null)
                    throw new IllegalArgumentException("no view " + a1);
                View item = v;
                while (!v.isClickable() && item.getParent() instanceof View && !(item.getParent() instanceof AdapterView))
                    item = (View) item.getParent();
                if (!v.isClickable() && item.getParent() instanceof AdapterView) {
                    // An item of a list or grid.
                    AdapterView<?> list = (AdapterView<?>) item.getParent();
                    int position = list.getPositionForView(item);
                    list.performItemClick(item, position, list.getItemIdAtPosition(position));
                } else {
                    v.performClick();
                }
                break;
            case "type":
                ((EditText) find(a1, true)).setText(cmd.length > 2 ? cmd[2] : "");
                break;
            case "back":
                Dialog dialog = dialog();
                if (dialog != null)
                    dialog.cancel();
                else
                    top().onBackPressed();
                break;
            case "clip":
                MediaRecorder recorder = findRecorder(top(), new IdentityHashMap<>(), 0);
                ShadowFileMediaRecorder shadow = recorder != null ? Shadow.extract(recorder) : null;
                if (shadow == null || shadow.outputFd == null && shadow.getOutputPath() == null)
                    throw new IllegalStateException("nothing is recording");
                FileDescriptor fd = shadow.outputFd;
                if (fd != null) {
                    // Written as the recorder writes, through the descriptor the app gave it (left open).
                    Files.copy(new File(a1).toPath(), new FileOutputStream(fd));
                    System.out.println("clip written to the recorder's file descriptor");
                    return;
                }
                File target = new File(shadowOf(recorder).getOutputPath());
                Files.copy(new File(a1).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("clip copied to " + target);
                return;
            case "png":
                View root = top().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File(a1, String.format("%02d-%s.png", ++pngs, top().getClass().getSimpleName()));
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("wrote " + file);
                return;
            case "wait":
                break;
            default:
                System.out.println(HELP);
                return;
        }
        settle(cmd[0].equals("wait") && !a1.isEmpty() ? (long) (Double.parseDouble(a1) * 1000) : 1500);
    }

    /** Runs the main looper, the services and activities the app starts and the ones it finishes, for ms. */
    void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            boolean moved = true;
            while (moved) {
                moved = false;
                shadowOf(Looper.getMainLooper()).idle();
                Intent next;
                while ((next = shadowOf(app).getNextStartedService()) != null) {
                    // Robolectric lists bindService calls here too; the app binds (flags 0, a bare intent)
                    // only to a service that runs, so those start nothing.
                    if (next.getExtras() == null && next.getAction() == null)
                        continue;
                    startService(next);
                    moved = true;
                }
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    startActivity(next);
                    moved = true;
                }
                for (int i = stack.size() - 1; i >= 0; i--) {
                    ActivityController<? extends Activity> c = stack.get(i);
                    if (c.get().isFinishing() || c.get().isDestroyed()) {
                        boolean wasTop = i == stack.size() - 1;
                        stack.remove(i);
                        if (!c.get().isDestroyed())
                            (wasTop ? c.pause() : c).stop().destroy();
                        if (wasTop && !stack.isEmpty())
                            stack.get(stack.size() - 1).restart().resume();
                        moved = true;
                    }
                }
                if (!stack.isEmpty())
                    moved |= showTextures(top().getWindow().getDecorView());
                if (!stack.isEmpty())
                    moved |= makeSurfaces(top().getWindow().getDecorView());
                for (Map.Entry<Class<?>, Service> s : new ArrayList<>(services.entrySet())) {
                    if (shadowOf(s.getValue()).isStoppedBySelf()) {
                        services.remove(s.getKey());
                        s.getValue().onDestroy();
                    }
                }
            }
            Thread.sleep(20);
            // The device's clock runs as the wall clock does, so delayed posts and timers come due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    /** The display makes the surface of each SurfaceView once it is laid out. */
    boolean makeSurfaces(View v) {
        boolean made = false;
        if (v instanceof SurfaceView && v.getWidth() > 0 && surfaces.add(v)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks()))
                c.surfaceCreated(holder);
            holder.emitSurfaceChanged(PixelFormat.RGBX_8888, v.getWidth(), v.getHeight());
            made = true;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                made |= makeSurfaces(((ViewGroup) v).getChildAt(i));
        return made;
    }

    void startActivity(Intent intent) {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            // The system's permission dialog, where the user allows: the app sees them on resuming.
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(app).grantPermissions(names);
            System.out.println("-> permissions allowed: " + String.join(", ", names));
            stack.get(stack.size() - 1).pause().resume();
            return;
        }
        ComponentName component = intent.getComponent();
        if (component == null || !component.getClassName().startsWith("com.telvorio.")) {
            System.out.println("-> outside the app: " + intent);
            return;
        }
        // The one on top pauses first; if it is finishing, settle stops and destroys it.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
            if (!top().isFinishing())
                stack.get(stack.size() - 1).stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    void startService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(cls);
            if (service == null) {
                @SuppressWarnings("unchecked")
                Service created = Robolectric.buildService((Class<Service>) cls, intent).create().get();
                service = created;
                services.put(cls, service);
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
            }
            service.onStartCommand(intent, 0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    View find(String key, boolean byIdOnly) {
        Dialog d = dialog();
        View v = d != null ? find(d.getWindow().getDecorView(), key, byIdOnly) : null;
        return v != null ? v : find(top().getWindow().getDecorView(), key, byIdOnly);
    }

    View find(View v, String key, boolean byIdOnly) {
        if (!v.isShown())
            return null;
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

    /** The device's compositor: a shown TextureView gets its surface (Robolectric makes none). */
    static boolean showTextures(View v) {
        boolean shown = false;
        if (v instanceof TextureView && v.isShown() && ((TextureView) v).getSurfaceTexture() == null
                && ((TextureView) v).getSurfaceTextureListener() != null) {
            SurfaceTexture texture = new SurfaceTexture(0);
            ((TextureView) v).setSurfaceTexture(texture);
            ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, v.getWidth(), v.getHeight());
            shown = true;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                shown |= showTextures(((ViewGroup) v).getChildAt(i));
        return shown;
    }

    static MediaRecorder findRecorder(Object o, Map<Object, Boolean> seen, int depth) throws IllegalAccessException {
        if (o == null || depth > 4 || seen.put(o, true) != null)
            return null;
        for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("com.telvorio."); c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive())
                    continue;
                f.setAccessible(true);
                Object value = f.get(o);
                if (value instanceof MediaRecorder)
                    return (MediaRecorder) value;
                if (value != null && value.getClass().getName().startsWith("com.telvorio.")) {
                    MediaRecorder r = findRecorder(value, seen, depth + 1);
                    if (r != null)
                        return r;
                }
            }
        return null;
    }

    String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    void print() {
        Activity a = top();
        System.out.println("== " + a.getClass().getSimpleName() + (a.getTitle() != null ? " (" + a.getTitle() + ")" : ""));
        dump(a.getWindow().getDecorView(), "  ");
        Dialog d = dialog();
        if (d != null) {
            System.out.println("-- dialog");
            dump(d.getWindow().getDecorView(), "  ");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast))
            System.out.println("-- toast: " + toast);
        lastToast = toast;
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification n : posted.subList(Math.min(notifications, posted.size()), posted.size()))
            System.out.println("-- notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        notifications = posted.size();
    }

    void dump(View v, String indent) {
        if (!v.isShown())
            return;
        String id = idName(v);
        String tag = id != null ? " [" + id + "]" : "";
        if (v instanceof EditText) {
            System.out.println(indent + "field" + tag + ": " + ((EditText) v).getText() + (((EditText) v).getHint() != null ? " (" + ((EditText) v).getHint() + ")" : ""));
        } else if (v instanceof CompoundButton) {
            System.out.println(indent + (((CompoundButton) v).isChecked() ? "(x) " : "( ) ") + ((CompoundButton) v).getText() + tag);
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + (v.isClickable() ? "button" + tag + ": " : "") + ((TextView) v).getText().toString().replace('\n', ' '));
        } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            System.out.println(indent + "progress" + tag + ": " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax());
        } else if (v.isClickable() && id != null) {
            System.out.println(indent + "button" + tag);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i), indent);
    }
}
