/*
 * Runs a ShareJS session inside a hidden WebView. connectToServer exposes this object to the page
 * as androidJS and loads the ShareJS page; when loading finishes, openDocument calls sharejs.open
 * for the subclass's document, and the JavaScript callback stores the result on androidJS.doc.
 * getDoc returns that expression so later scripts can reach the document. connectToServer must set
 * server and token before a page load triggers openDocument.
 */
package com.telvorio.api.webrtc;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvorio.api.javascript.JavascriptWrapper;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ShareJsClient {

    WebView webView;
    JavascriptWrapper jsWrapper;
    /**
     * A Handler made without a Looper binds to the constructing thread, so the client must be
     * created on a thread that has one.
     */
    Handler handler = new Handler();

    String server;
    String token;

    public ShareJsClient(Context applicationContext) {
        init(applicationContext);
    }

    /**
     * Produces "AndroidApp/" followed by manufacturer-model and the application version.
     */
    public String getUserAgent(Context applicationContext) {
        return "AndroidApp/" + Build.MANUFACTURER + "-" + Build.MODEL + "/" + TelvoRioApi.getAppInfo().getApplicationVersion(applicationContext);
    }

    public void init(Context applicationContext) {
        webView = new WebView(applicationContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(getUserAgent(applicationContext));

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (Log.isD) { Log.d(getLogTag(), "ShareJS console: " + consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber()); }
                // Returning false keeps the WebView's default console handling as well.
                return false;
            }
        };

        // Loading page is an async call.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                if (Log.isE) { Log.e(getLogTag(), "ShareJS error: " + errorCode + " in " + failingUrl + ", desc: " + description); }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                openDocument();
            }
        });
        webView.setWebChromeClient(webChromeClient);
        jsWrapper = new JavascriptWrapper(webView, handler);
    }

    public void connectToServer(String server, String token) {
        if (Log.isV) { Log.v(getLogTag(), "connectToServer: server=" + server); }
        // Removes one trailing slash so that server + "/channel" does not contain a double slash.
        this.server = server.endsWith("/") ? server.substring(0,server.length()-1) : server;
        this.token = token;
        // The name must match the androidJS references in the callback built by openDocument.
        webView.addJavascriptInterface(this, "androidJS");
        webView.loadUrl(Endpoints.shareJs(this.server, this.token));
    }

    public void disconnect() {
    }

    public void openDocument() {
        if (Log.isV) { Log.v(getLogTag(), "openDocument"); }
        try {
            JSONObject sharejsOptions = new JSONObject();
            sharejsOptions.put("origin", server + "/channel");
            sharejsOptions.put("authentication", token);
            // The name and type are wrapped as JavaScript strings; the options JSON is inserted
            // raw as an object literal.
            String arg1 = jsWrapper.wrapString(getDocumentName());
            String arg2 = jsWrapper.wrapString("json");
            String arg3 = sharejsOptions.toString();

            // The sharejs callback doesn't tell us what doc is being requested.  So we
            // must have the callback set an androidJS.doc item here so that we can access the doc later.
            //
            String arg4 = "function(error, doc) { androidJS.doc = doc; androidJS.onOpenResponse(error); }";
            if (Log.isV) { Log.v(getLogTag(), "jsWrapper: arg1=" + arg1 + " arg2=" + arg2 + " arg4=" + arg4); }
            // The positional placeholders receive the four arguments in order.
            jsWrapper.addRaw("sharejs.open(%1$s, %2$s, %3$s, %4$s);", arg1, arg2, arg3, arg4).execute();

        } catch (JSONException e) {
            if (Log.isE) { Log.e(getLogTag(), "openDocument Error", e); }
            throw new RuntimeException("Bad json creation sharejs.");
        }
    }

    protected abstract String getDocumentName();

    protected abstract String getLogTag();

    /**
     * Returns a JavaScript expression rather than the document itself; it only resolves in scripts
     * run in this WebView after the open callback has fired.
     */
    public String getDoc() {
        return "androidJS.doc";
    }

    /**
     * Called from the open callback; the error, if any, is only logged.
     */
    @JavascriptInterface
    public void onOpenResponse(String error) {
        Log.v(getLogTag(), "onOpenResponse: " + error);
    }
}
