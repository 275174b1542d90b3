package com.telvorio;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BiConsumer;

/**
 * Robolectric's WebView, which loads no page and runs no script, but also hands each URL and script the app loads
 * to a listener: the host's page player (com.telvorio.candidate.LivePages), which plays the page's part.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    public static BiConsumer<WebView, String> listener;
    @RealObject
    WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (listener != null)
            listener.accept(view, url);
    }
}
