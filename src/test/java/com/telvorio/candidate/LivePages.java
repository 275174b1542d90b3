package com.telvorio.candidate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telvorio.ShadowPageWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The other side of a live interview, for the host runner and the live job tests. WebView runs no page here: for each
 * URL and script the app loads in a WebView (ShadowPageWebView), this plays the part of the page loaded there, the
 * media server's (Erizo) page or the ShareJS page, through the JavaScript interfaces the app registered on it
 * (erizoHandler, AndroidRTCPeerConnectionFactory, androidJS), on a thread of its own as WebView's JavaScript bridge
 * does. Behind the pages it plays the media server's room, the ShareJS server's documents and the interviewer, who
 * acts on typed commands (HELP); what the interviewer receives is printed. The device's readings (the microphone's
 * level, the round-trip time) are what the WebRTC stand-in's stats report to the app.
 */
public class LivePages {
    static final String HELP = "interviewer NAME, start, say TEXT, video off|on, leave, end, force, drop, level N, rtt MS";
    static final String OFFER_TO_RECEIVE = "{\"mandatory\":{\"OfferToReceiveAudio\":\"true\",\"OfferToReceiveVideo\":\"true\"}}";
    static final Pattern CALLBACK = Pattern.compile("(\\w+)\\((.*)\\);", Pattern.DOTALL);
    /** The app's choice between its own stream and another's: if (_localStream.getID() ==|!= STREAM.getID()) {...} else {...} */
    static final Pattern IF_OWN = Pattern.compile("if \\(_localStream\\.getID\\(\\) ([!=])= room\\.remoteStreams\\['(\\w+)'\\]\\.getID\\(\\)\\)"
            + "\\s*\\{(.*?)\\}(?:\\s*else\\s*\\{(.*)\\})?", Pattern.DOTALL);
    static final Pattern HANDLER_CALL = Pattern.compile("erizoHandler\\.(\\w+)\\(\"([^\"]*)\"(?:, JSON\\.stringify\\(room\\.remoteStreams\\['(\\w+)'\\]\\.getID\\(\\)\\))?\\)");
    static final Pattern SUBSCRIBE = Pattern.compile("room\\.subscribe_v2\\(room\\.remoteStreams\\['(\\w+)'\\]\\)");
    static final Pattern DOC_CHANGE = Pattern.compile("androidJS\\.doc\\.at\\('(\\w+)'\\)\\.(set|push)\\(");

    /** WebView's JavaScript bridge: the pages' calls into the app run here, and all the state below is kept here. */
    final ScheduledExecutorService bridge = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "JavaBridge");
        t.setDaemon(true);
        return t;
    });
    final Handler main = new Handler(Looper.getMainLooper());
    final Map<WebView, Page> pages = new HashMap<>();
    // The media server's room: the streams published in it and the pages connected to it.
    final Map<String, Stream> streams = new LinkedHashMap<>();
    final List<Page> room = new ArrayList<>();
    boolean running;
    Stream interviewer;
    int lastId = 100;
    int offers;
    // The ShareJS server's documents.
    final Map<String, JSONObject> docs = new HashMap<>();
    /** The last broadcast or application message of each name the interviewer received. */
    final Map<String, String> received = new ConcurrentHashMap<>();
    /** The first error a page's call into the app threw. */
    volatile Throwable failure;

    LivePages() {
        ShadowPageWebView.listener = (view, url) -> bridge.execute(() -> step(() -> load(view, url)));
        // The device hears the candidate and its network answers in 80 ms, until typed otherwise.
        org.webrtc.PeerConnection.microphoneLevel = 3000;
        org.webrtc.PeerConnection.roundTripTime = 80;
    }

    /** A page loaded in one of the app's WebViews. */
    static class Page {
        final Object js;
        final Object factory;
        /** Erizo: each peer connection and the stream it carries; the offer callback of each connection. */
        final Map<Object, Stream> connections = new LinkedHashMap<>();
        final Map<String, Object> offers = new HashMap<>();
        JSONArray iceServers;
        Stream local;
        Object publisher;
        /** ShareJS: the document it opened, and whether it follows its changes. */
        String doc;
        boolean following;

        Page(Object js, Object factory) {
            this.js = js;
            this.factory = factory;
        }
    }

    /** A stream published in the room. */
    static class Stream {
        final String id;
        final JSONObject attributes;
        final Set<String> kinds = new HashSet<>();

        Stream(int id, JSONObject attributes, boolean audio, boolean video) {
            this.id = String.valueOf(id);
            this.attributes = attributes;
            if (audio)
                kinds.add("audio");
            if (video)
                kinds.add("video");
        }

        /** As Erizo's events name it: its variable in the page and its attributes as text. */
        JSONObject info() throws JSONException {
            return new JSONObject().put("variable", "room.remoteStreams['" + id + "']").put("attributes", attributes.toString());
        }
    }

    interface Step {
        void run() throws Exception;
    }

    void step(Step step) {
        try {
            step.run();
        } catch (Throwable t) {
            Throwable e = t instanceof InvocationTargetException ? t.getCause() : t;
            System.out.println("! " + e);
            if (failure == null)
                failure = e;
        }
    }

    /** A typed command of the interviewer, the media server or the device (HELP); false if cmd is none of them. */
    boolean command(String[] cmd) {
        String arg = String.join(" ", Arrays.copyOfRange(cmd, 1, cmd.length));
        switch (cmd[0]) {
            case "level":
                org.webrtc.PeerConnection.microphoneLevel = Integer.parseInt(arg);
                return true;
            case "rtt":
                org.webrtc.PeerConnection.roundTripTime = Integer.parseInt(arg);
                return true;
            case "interviewer":
            case "start":
            case "say":
            case "video":
            case "leave":
            case "end":
            case "force":
            case "drop":
                bridge.execute(() -> step(() -> act(cmd[0], arg)));
                return true;
            default:
                return false;
        }
    }

    void act(String what, String arg) throws Exception {
        if (what.equals("force") || what.equals("drop")) {
            for (Page p : new ArrayList<>(room)) {
                // The server closes the candidate's connection: the same candidate joined from another place (code 6).
                if (what.equals("force"))
                    call(p.js, "connectionShutdown", "{\"applicationInfo\":{\"code\":6,\"reason\":\"Joined elsewhere\"}}");
                disconnect(p);
            }
            return;
        }
        if (what.equals("interviewer")) {
            interviewer = new Stream(++lastId, new JSONObject().put("isCandidate", false).put("userFullName", arg)
                    .put("audioMuted", false).put("videoMuted", false), true, true);
            streams.put(interviewer.id, interviewer);
            for (Page p : new ArrayList<>(room))
                call(p.js, "streamAdded", new JSONObject().put("stream", interviewer.info()).toString());
            return;
        }
        if (interviewer == null)
            throw new IllegalStateException("no interviewer in the room (interviewer NAME)");
        String name = interviewer.attributes.getString("userFullName");
        switch (what) {
            case "start":
                broadcast("interview-event", "interview-starting-soon");
                // The interviewer's app counts down from 5 a second after, then the interview runs.
                bridge.schedule(() -> step(() -> {
                    running = true;
                    broadcast("interview-event", "interview-started");
                }), 6, TimeUnit.SECONDS);
                break;
            case "say":
                for (String doc : docs.keySet())
                    if (doc.startsWith("chat:"))
                        change(doc, "messages", true, new JSONObject().put("user", name).put("name", name)
                                .put("message", arg).put("timestamp", System.currentTimeMillis()));
                break;
            case "video":
                broadcast("video-mute", new JSONObject().put("enable", !arg.equals("on")).put("changedBy", name).toString());
                break;
            case "leave":
                // Each page closes its subscription to the stream, then hears it was removed.
                for (Page p : new ArrayList<>(room)) {
                    for (Map.Entry<Object, Stream> c : new ArrayList<>(p.connections.entrySet()))
                        if (c.getValue() == interviewer) {
                            call(c.getKey(), "close");
                            p.connections.remove(c.getKey());
                        }
                    call(p.js, "streamRemoved", new JSONObject().put("stream", interviewer.info()).toString());
                }
                streams.remove(interviewer.id);
                interviewer = null;
                break;
            case "end":
                running = false;
                broadcast("interview-event", "interview-stopped");
                break;
        }
    }

    /** A URL or script the app loads in a WebView. */
    void load(WebView view, String url) throws Exception {
        ShadowWebView web = shadowOf(view);
        Object erizo = web.getJavascriptInterface("erizoHandler");
        Object js = erizo != null ? erizo : web.getJavascriptInterface("androidJS");
        if (js == null)
            return;
        if (!url.startsWith("javascript:")) {
            // The page loads, and WebView tells the app's client on the main thread.
            pages.put(view, new Page(js, web.getJavascriptInterface("AndroidRTCPeerConnectionFactory")));
            main.post(() -> web.getWebViewClient().onPageFinished(view, url));
        } else if (pages.containsKey(view)) {
            String script = url.substring("javascript:".length());
            if (erizo != null)
                erizo(pages.get(view), script);
            else
                shareJs(pages.get(view), script);
        }
    }

    /** A script the app runs in the media server's page. */
    void erizo(Page page, String script) throws Exception {
        Matcher m;
        if (script.contains("room.connect(")) {
            page.iceServers = ((JSONObject) value(script, "room.connect(")).getJSONArray("turnServers");
            room.add(page);
            JSONArray others = new JSONArray();
            for (Stream s : streams.values())
                others.put(s.info());
            JSONObject state = new JSONObject().put("interviewState", new JSONObject().put("running", running));
            call(page.js, "roomConnected", new JSONObject().put("applicationInfo", state).put("streams", others).toString());
        } else if (script.contains("room.publish_v2(")) {
            JSONObject options = (JSONObject) value(script, "Erizo.Stream(");
            page.local = new Stream(++lastId, options.getJSONObject("attributes"), options.optBoolean("audio"), options.optBoolean("video"));
            connect(page, page.local, true);
        } else if ((m = IF_OWN.matcher(script)).find()) {
            boolean own = page.local != null && page.local.id.equals(m.group(2));
            String branch = own == m.group(1).equals("=") ? m.group(3) : m.group(4);
            if (branch == null)
                return;
            Matcher call = HANDLER_CALL.matcher(branch);
            if (call.find())
                call(page.js, call.group(1), call.group(3) == null ? new Object[]{call.group(2)} : new Object[]{call.group(2), call.group(3)});
            Matcher subscribe = SUBSCRIBE.matcher(branch);
            if (subscribe.find()) {
                // The server answers a subscription after the script has run.
                Stream stream = streams.get(subscribe.group(1));
                bridge.execute(() -> step(() -> connect(page, stream, false)));
            }
        } else if (script.contains("room.disconnect()")) {
            disconnect(page);
        } else if (script.startsWith("room.broadcast(") || script.startsWith("room.applicationMessage(")) {
            // What the interviewer receives, printed once while it stays the same.
            String message = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
            if (!message.equals(received.put(message.split(",")[0], message)))
                System.out.println("-- the interviewer receives " + script.substring(5, script.indexOf('(')) + " " + message);
        } else if ((m = CALLBACK.matcher(script)).matches() && page.offers.containsKey(m.group(1))) {
            answer(page, page.offers.remove(m.group(1)), new JSONObject(m.group(2)));
        }
    }

    /** Erizo's client publishing its stream or subscribing to one: a peer connection from the app's factory, its offer. */
    void connect(Page page, Stream stream, boolean publish) throws Exception {
        JSONObject config = new JSONObject().put("iceServers", page.iceServers);
        Object pc = call(page.factory, "createPeerConnection", new JSONObject().put("config", config).put("constraints", new JSONObject()).toString());
        page.connections.put(pc, stream);
        String callback = "onOffer" + ++offers;
        page.offers.put(callback, pc);
        if (publish) {
            page.publisher = pc;
            call(pc, "getUserMedia");
        }
        call(pc, "createOffer", callback, "onOfferFailure", publish ? "{}" : OFFER_TO_RECEIVE);
    }

    /**
     * The app's offer goes to the media server, whose answer receives each media section the app sends and sends
     * each it asks for that the stream has. Once the app has both descriptions, the room announces a published stream
     * to each page in it, its publisher's too.
     */
    void answer(Page page, Object pc, JSONObject offer) throws Exception {
        Stream stream = page.connections.get(pc);
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        String kind = "";
        for (String line : offer.getString("sdp").split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2);
                sdp.append(line).append("\r\n");
            } else if (line.startsWith("a=")) {
                boolean receive = line.startsWith("a=send"), send = line.contains("recv") && stream.kinds.contains(kind);
                sdp.append(send ? (receive ? "a=sendrecv" : "a=sendonly") : receive ? "a=recvonly" : "a=inactive").append("\r\n");
            }
        }
        call(pc, "setLocalDescription", offer.toString());
        call(pc, "setRemoteDescription", new JSONObject().put("type", "answer").put("sdp", sdp).toString());
        if (pc == page.publisher)
            main.post(() -> bridge.execute(() -> step(() -> {
                streams.put(stream.id, stream);
                for (Page p : new ArrayList<>(room))
                    call(p.js, "streamAdded", new JSONObject().put("stream", stream.info()).toString());
            })));
    }

    /** Erizo's client leaving the room (disconnect, the network dropped, forced out): its connections close, then the room tells it. */
    void disconnect(Page page) throws Exception {
        for (Object pc : page.connections.keySet())
            call(pc, "close");
        page.connections.clear();
        room.remove(page);
        if (page.local != null)
            streams.remove(page.local.id);
        call(page.js, "roomDisconnected", "{}");
    }

    /** The interviewer's broadcast to each page in the room. */
    void broadcast(String name, String value) throws Exception {
        String message = new JSONObject().put("message", new JSONObject().put("name", name).put("value", value)).toString();
        for (Page p : new ArrayList<>(room))
            call(p.js, "broadcastReceived", message);
    }

    /** A script the app runs in a ShareJS page: open a document, create it if missing, read it, follow it, change it. */
    void shareJs(Page page, String script) throws Exception {
        if (script.startsWith("sharejs.open(")) {
            page.doc = (String) value(script, "sharejs.open(");
            call(page.js, "onOpenResponse", (Object) null);
            return;
        }
        if (script.contains("androidJS.doc.set(") && !docs.containsKey(page.doc))
            docs.put(page.doc, (JSONObject) value(script, "androidJS.doc.set("));
        if (script.contains("androidJS.onGetDocument("))
            call(page.js, "onGetDocument", docs.get(page.doc).toString());
        if (script.contains("androidJS.doc.on(\"change\""))
            page.following = true;
        Matcher m = DOC_CHANGE.matcher(script);
        if (m.find()) {
            Object value = value(script, m.group());
            change(page.doc, m.group(1), m.group(2).equals("push"), value);
            if (m.group(2).equals("push"))
                System.out.println("-- the interviewer reads: " + ((JSONObject) value).optString("name") + ": " + ((JSONObject) value).optString("message"));
        }
    }

    /** A change of a ShareJS document: set a key or push to its list; each page that follows it gets it, its writer's too. */
    void change(String name, String key, boolean push, Object value) throws Exception {
        JSONObject doc = docs.get(name);
        JSONArray path = new JSONArray().put(key);
        JSONObject op = new JSONObject().put("p", path);
        if (push) {
            path.put(doc.getJSONArray(key).length());
            doc.getJSONArray(key).put(value);
            op.put("li", value);
        } else {
            op.putOpt("od", doc.opt(key)).put("oi", value);
            doc.put(key, value);
        }
        for (Page p : pages.values())
            if (p.following && name.equals(p.doc))
                call(p.js, "onChange", new JSONArray().put(op).toString());
    }

    /** The JSON value that follows call in script: the call's first argument. */
    static Object value(String script, String call) throws JSONException {
        return new JSONTokener(script.substring(script.indexOf(call) + call.length())).nextValue();
    }

    /**
     * Calls a method of an interface the app registered, as WebView's bridge does: a public @JavascriptInterface
     * method of that name that takes that many arguments. With none, the page's script stops with an error.
     */
    static Object call(Object js, String method, Object... args) throws Exception {
        for (Method m : js.getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class))
                return m.invoke(js, args);
        throw new NoSuchMethodException("Error: Method not found: " + method + " with " + args.length + " arguments");
    }
}
