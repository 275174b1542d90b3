/*
 * Runs as a JUnit test so that Robolectric's runner builds the Android environment, and main wraps
 * that run so it can be launched as a program whose exit code reports success. start wires up the
 * context, event emitter and modules. run then feeds each input line to command, which dispatches
 * wait, back or a reflective module call and then lets the main looper settle. settle also catches
 * activities the modules start and keeps the latest as the open tab, which back later hides.
 * ModulesTest drives the same start, command and events on its own instance.
 */
package com.telvorio.reactnative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telvorio.TelvoRioTestRunner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The React Native host of the modules (not a test): Robolectric stands in for the device. It makes the React
 * context over the application, with a current activity and an event emitter that prints each event, asks
 * TelvoRioPackage for its modules, initializes them and reads calls from standard input (see HELP). A Promise
 * parameter is the host's: it prints what it is resolved with. The device's browser takes custom-tab sessions;
 * `back` closes the open tab.
 */
@RunWith(TelvoRioTestRunner.class)
public class ModulesHost {
    static final String HELP = "commands: MODULE.METHOD [ARG...], wait [SECONDS], back, quit";

    /**
     * Insertion-ordered, so the modules line lists the modules as the package created them. A
     * later module with the same name replaces the earlier one in its original place.
     */
    final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /**
     * Copy-on-write, so a test can iterate the list while events are still being added.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Application app;
    ReactApplicationContext context;
    /**
     * The last started activity that settle caught; it is null before any tab opens and after
     * back.
     */
    Intent tab;

    public static void main(String[] args) {
        // JUnitCore runs run() under the Robolectric runner, which a plain main could not provide.
        Result result = new JUnitCore().run(ModulesHost.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        System.out.println("modules: " + modules.keySet());
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // An empty or blank line becomes one empty token, which the next check skips.
            String[] cmd = line.trim().split("\\s+");
            if (cmd[0].isEmpty())
                continue;
            if (cmd[0].equals("quit"))
                break;
            try {
                command(cmd);
            } catch (Exception e) {
                // Reflection wraps a module's own exception, so its cause is printed instead. The
                // loop carries on after a failed command.
                System.out.println("! " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
        }
    }

    void start() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // The device: music at 7 of 15, and a browser with the custom-tabs service.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Binding to this component hands back the Browser's binder, so a module's custom-tabs
        // connection succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.chrome", "Browser"),
                new Browser().onBind(null));
        context = new ReactApplicationContext(app);
        // A real, set-up activity, for modules that start intents from getCurrentActivity.
        context.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            // Map data prints in HashMap form, such as "onTick {}"; ModulesTest compares these
            // exact strings.
            String event = name + " " + (data instanceof WritableMap ? ((WritableMap) data).toHashMap() : data);
            events.add(event);
            System.out.println("event " + event);
        });
        for (NativeModule module : new TelvoRioPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
            // Each module is initialized right after it is registered, in package order.
            module.initialize();
        }
        // Even settle(0) goes through the loop once, because the end check comes after the body.
        settle(0);
    }

    /** Runs one command; a call's Promise (null if it takes none) is returned. */
    Answer command(String... cmd) throws Exception {
        Answer answer = null;
        if (cmd[0].equals("wait")) {
            // Seconds may be fractional: "wait 0.35" settles 350 ms, and with no argument it
            // settles 1000 ms. This branch returns before the shared 100 ms settle below.
            settle(cmd.length > 1 ? (long) (Double.parseDouble(cmd[1]) * 1000) : 1000);
            return null;
        } else if (cmd[0].equals("back")) {
            if (tab == null)
                throw new IllegalStateException("no tab is open");
            // The tab's session callback is told TAB_HIDDEN; this is what lets the browser module
            // resolve its promise.
            CustomTabsSessionToken.getSessionTokenFromIntent(tab).getCallback().onNavigationEvent(CustomTabsCallback.TAB_HIDDEN, null);
            tab = null;
        } else {
            answer = call(cmd);
        }
        // Every command except wait gives the looper 100 ms, so posted work and events land before
        // the next command.
        settle(100);
        return answer;
    }

    Answer call(String[] cmd) throws Exception {
        // Splits only at the first dot. With no dot, the whole word serves as both module and
        // method name.
        String[] name = cmd[0].split("\\.", 2);
        NativeModule module = modules.get(name[0]);
        // An unknown module yields no methods and falls through to the exception. The first public
        // @ReactMethod with the name is invoked, so overloads are not told apart.
        for (Method method : module == null ? new Method[0] : module.getClass().getMethods()) {
            if (!method.getName().equals(name[name.length - 1]) || !method.isAnnotationPresent(ReactMethod.class))
                continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            Answer answer = null;
            for (int i = 0; i < types.length; i++) {
                // Each parameter reads cmd[i + 1], so a Promise also uses up a position: a
                // (String, Promise) method reads only cmd[1]. Too few words throws
                // ArrayIndexOutOfBoundsException. parseBoolean turns any word but "true" into
                // false, and other parameter types get the raw String.
                if (types[i] == Promise.class)
                    args[i] = answer = new Answer(cmd[0]);
                else if (types[i] == int.class)
                    args[i] = Integer.parseInt(cmd[i + 1]);
                else if (types[i] == boolean.class)
                    args[i] = Boolean.parseBoolean(cmd[i + 1]);
                else
                    args[i] = cmd[i + 1];
            }
            method.invoke(module, args);
            // Returns null when the method takes no Promise.
            return answer;
        }
        throw new IllegalArgumentException("no method " + cmd[0] + " in " + modules.keySet());
    }

    /** Runs the main looper for ms; an activity the modules start is the browser's tab. */
    void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Only one started intent is taken per pass, and each replaces tab, so the latest one
            // is kept.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                tab = started;
                // The colour is masked to its RGB bits, so 0xFFEB263B prints #EB263B; an intent
                // with no colour extra prints #000000.
                System.out.printf("tab shows %s, toolbar #%06X%n", started.getData(),
                        started.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0) & 0xFFFFFF);
            }
            // The 10 ms sleep paces the loop against the wall clock that sets its end.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** The host's side of a JavaScript call's promise. */
    static class Answer implements Promise {
        final String call;
        /**
         * Volatile, so a test reading the fields sees a resolve made on any thread.
         */
        volatile boolean resolved;
        volatile Object value;

        Answer(String call) {
            this.call = call;
        }

        @Override
        public void resolve(Object value) {
            this.value = value;
            // value is written before resolved, so a reader that sees resolved as true also sees
            // the value.
            resolved = true;
            System.out.println(call + " resolved " + value);
        }

        @Override
        public void reject(String code, String message) {
            // A rejection is only printed; resolved stays false.
            System.out.println(call + " rejected " + code + ": " + message);
        }
    }

    /** The device's browser (Chrome's custom-tabs service): it takes every session and asks nothing more. */
    static class Browser extends CustomTabsService {
        @Override
        protected boolean warmup(long flags) {
            return true;
        }

        @Override
        protected boolean newSession(CustomTabsSessionToken session) {
            return true;
        }

        @Override
        protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) {
            return false;
        }

        @Override
        protected Bundle extraCommand(String command, Bundle args) {
            return null;
        }

        @Override
        protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) {
            return false;
        }

        @Override
        protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) {
            return false;
        }

        @Override
        protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) {
            // An int result, so refusal is given as a failure code.
            return RESULT_FAILURE_DISALLOWED;
        }

        @Override
        protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) {
            return false;
        }
    }
}
