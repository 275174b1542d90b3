/*
 * Builds one "javascript:" URL by appending formatted script fragments, then execute hands that
 * URL to the WebView's loadUrl on the handler's thread and starts a fresh buffer. String arguments
 * are quoted as JSON string literals, and JSONObject arguments are inserted as object literal
 * text.
 */
package com.telvorio.api.javascript;

import android.os.Handler;
import android.webkit.WebView;

import com.telvorio.api.logging.Log;

import org.json.JSONObject;

public class JavascriptWrapper {
    public static final String TAG = "JavascriptWrapper";

    final WebView webView;
    final Handler handler;
    StringBuilder sb;

    public JavascriptWrapper(WebView webView, Handler handler) {
        this.webView = webView;
        this.handler = handler;
        reset();
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * JSONObject.quote adds surrounding quotes and escapes quotes and backslashes, so
     * add("f(%s);", "a\"b") appends f("a\"b"); to the script.
     */
    public String wrapString(String str) {
        return JSONObject.quote(str);
    }

    public void reset() {
        sb = new StringBuilder();
        sb.append("javascript:");
    }

    public JavascriptWrapper add(String command) {
        sb.append(command);
        return this;
    }

    public JavascriptWrapper add(String command, String arg1) {
        sb.append(String.format(command, wrapString(arg1)));
        return this;
    }

    public JavascriptWrapper add(String command, String arg1, String arg2) {
        sb.append(String.format(command, wrapString(arg1), wrapString(arg2)));
        return this;
    }

    public JavascriptWrapper add(String command, JSONObject obj) {
        sb.append(String.format(command, obj.toString()));
        return this;
    }

    public JavascriptWrapper add(String command, String arg1, JSONObject arg2) {
        sb.append(String.format(command, wrapString(arg1), arg2.toString()));
        return this;
    }

    /**
     * Unlike the add overloads, arguments are formatted as given with no quoting, so string values
     * must already be valid script.
     */
    public JavascriptWrapper addRaw(String command, Object... args) {
        sb.append(String.format(command, args));
        return this;
    }

    public void execute() {
        // The text is copied into a final local before the post, because reset at the end replaces
        // sb while the Runnable may not have run yet.
        final String command = sb.toString();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Log.isV) {
                    Log.v(TAG, "Execute JS: " + command);
                }
                webView.loadUrl(command);
            }
        });
        // Clears the buffer right after posting, so the next add calls build a new script and do
        // not resend this one.
        reset();
    }
}
