package com.nornenix.ebook.app.widget.browse;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * The client of a {@link ProgressBarWebView}: a screen says what to do when a page fails and which
 * headers its requests carry.
 */
public abstract class CustomWebViewClient extends WebViewClient {
    private final WebView webView;
    ProgressBarWebView owner;

    public CustomWebViewClient(WebView webView) {
        this.webView = webView;
    }

    /** The page failed; returns the url to show instead, or null. */
    public abstract String onLoadError(String url);

    @NonNull
    public abstract Map<String, String> getExtraHeaders(String url);

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return owner != null && owner.openLink(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (owner != null) {
            owner.setProgress(0);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (owner != null) {
            owner.onPageFinished();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String page = onLoadError(failingUrl);
        if (page != null) {
            webView.loadUrl(page);
        }
    }
}
