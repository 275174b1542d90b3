/*
 * Open handling comes from ShareJsClient. Once opened, the script creates the document if it has
 * none, sends the whole document to onGetDocument, and sends each later change to onChange. Both
 * parse the JSON and pass each message to addMessage, which builds a ChatMessage and posts the
 * update of the transcript, the unread count and the callbacks to the handler. sendMessage only
 * pushes to the document, so the transcript grows when the push comes back as a change.
 * markAllAsRead resets the count and tells every callback.
 */
package com.telvorio.api.webrtc;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat over the shared "chat:<code>" document, whose "messages" list holds every message sent.
 * Messages are taken from the document (including our own, which come back as a change) and
 * handed to the registered callbacks on the main thread. Unread counts the messages from others
 * since the last markAllAsRead.
 */
public class ChatClient extends ShareJsClient {
    public static final String TAG = "ChatClient";

    /**
     * Interview code; it names the document, so a code of "ab12" gives "chat:ab12".
     */
    final String code;
    /**
     * Null for the candidate, whose messages carry no user.
     */
    final String user;
    final String name;

    /**
     * Plain ArrayList; it is changed only inside runnables posted by addMessage.
     */
    final List<ChatMessage> transcript = new ArrayList<ChatMessage>();
    /**
     * Copy-on-write, so a callback can register or unregister while the others are being notified.
     */
    final List<ChatCallback> callbacks = new CopyOnWriteArrayList<ChatCallback>();
    int numUnread = 0;

    public ChatClient(Context context, String code, String user, String name) {
        super(context);
        this.code = code;
        this.user = user;
        this.name = name;
    }

    public void register(ChatCallback callback) {
        // A callback registered twice is kept once, so it hears each message once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregister(ChatCallback callback) {
        callbacks.remove(callback);
    }

    public int getNumUnreadMessages() {
        return numUnread;
    }

    /**
     * Read on the main thread only, where messages are added.
     */
    public List<ChatMessage> getTranscript() {
        return transcript;
    }

    public void sendMessage(String message) {
        // Null, empty and whitespace-only text is dropped; other text is sent untrimmed.
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // org.json's put with a null value removes the key, so the candidate's messages carry
            // no "user" key at all.
            json.put("user", user);
            json.put("name", name);
            json.put("message", message);
            // Timestamp from this device's clock, in milliseconds since the epoch.
            json.put("timestamp", System.currentTimeMillis());
            jsWrapper.add(getDoc()).add(".at('messages').push(%1$s)", json).execute();
        } catch (JSONException e) {
            throw new RuntimeException("Json creation exception (CC2)");
        }
    }

    public void markAllAsRead() {
        numUnread = 0;
        for (ChatCallback callback : callbacks) {
            callback.onMessagesMarkedRead();
        }
    }

    @Override
    protected String getDocumentName() {
        return "chat:" + code;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @JavascriptInterface
    @Override
    public void onOpenResponse(String error) {
        super.onOpenResponse(error);
        try {
            JSONObject data = new JSONObject();
            // Initial content, written only when doc.get() is empty: version 1 and an empty
            // messages list.
            data.put("version", 1);
            data.put("messages", new JSONArray());
            // Like the logistics document: created if missing, read in full, then followed.
            jsWrapper.add("if(!androidJS.doc.get()) { androidJS.doc.set(%1$s); }", data)
                    .add("androidJS.onGetDocument(JSON.stringify(androidJS.doc.get()));")
                    .add("androidJS.doc.on(\"change\", function(ops) { androidJS.onChange(JSON.stringify(ops)); });")
                    .execute();
        } catch (JSONException e) {
            throw new RuntimeException("Json creation exception (CC1)");
        }
    }

    @JavascriptInterface
    public void onGetDocument(String msg) {
        if (Log.isV) Log.v(TAG, "onGet: " + msg);
        try {
            // A document without a messages list adds nothing; a bad element ends the loop with a
            // JSONException, and the messages before it stay added.
            JSONArray messages = new JSONObject(msg).optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                addMessage(messages.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A message sent by anyone arrives as a list insert, {"p":["messages",index],"li":message}.
     */
    @JavascriptInterface
    public void onChange(String msg) {
        if (Log.isV) Log.v(TAG, "onChange: " + msg);
        try {
            JSONArray ops = new JSONArray(msg);
            for (int i = 0; i < ops.length(); i++) {
                JSONObject op = ops.getJSONObject(i);
                JSONArray path = op.optJSONArray("p");
                // For example, {"p":["messages",3],"li":{...}} adds one message; ops on other
                // paths, or ops without "li", such as deletes, are ignored.
                if (path != null && "messages".equals(path.optString(0)) && op.has("li")) {
                    addMessage(op.getJSONObject("li"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * JavaScript calls arrive off the main thread, so the message is added there.
     */
    private void addMessage(JSONObject json) {
        // Parsing happens on the calling thread; only the shared state is changed on the handler's
        // thread.
        final ChatMessage message = new ChatMessage(json, user);
        handler.post(new Runnable() {
            @Override
            public void run() {
                transcript.add(message);
                // For example, three messages from others and one of our own raise numUnread by 3.
                if (!message.isMessageFromMe) {
                    numUnread++;
                }
                for (ChatCallback callback : callbacks) {
                    callback.onMessageReceived(message);
                }
            }
        });
    }

    public static class ChatMessage {
        public final String name;
        public final String message;
        /**
         * Milliseconds since the epoch.
         */
        public final long timestamp;
        public final boolean isMessageFromMe;

        ChatMessage(JSONObject json, String myUser) {
            // isNull is true both for a missing key and for JSON null, so in either case user is
            // null, as myUser is for the candidate.
            String user = json.isNull("user") ? null : json.optString("user");
            name = json.optString("name");
            message = json.optString("message");
            // A missing timestamp becomes 0.
            timestamp = json.optLong("timestamp");
            isMessageFromMe = Utils.equalsWithNullsAsEmpty(user, myUser);
        }
    }

    /**
     * Both methods run on the handler's thread: onMessageReceived after the message is in the
     * transcript and the count is updated, onMessagesMarkedRead after the count is reset.
     */
    public interface ChatCallback {
        void onMessageReceived(ChatMessage message);

        void onMessagesMarkedRead();
    }
}
