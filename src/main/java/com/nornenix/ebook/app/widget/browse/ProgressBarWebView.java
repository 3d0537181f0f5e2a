/*
 * Stacks a 3dp horizontal ProgressBar above a WebView with JavaScript enabled, in a vertical
 * layout. A WebChromeClient feeds the load progress into the bar and the page title to the title
 * listener. A CustomWebViewClient passed to setWebViewClient gets this view as its owner, then
 * calls back into setProgress, onPageFinished and openLink. loadUrl asks that client for extra
 * request headers for each url.
 */
package com.nornenix.ebook.app.widget.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nornenix.ebook.app.ui.activity.WebViewActivity;

import java.util.Map;

/**
 * A web view with a thin progress bar above it; tells a listener the page's title and its end.
 */
public class ProgressBarWebView extends LinearLayout {

    public interface WebViewTitleListener {
        void onPageFinished();

        void onReceivedTitle(String title);
    }

    private final ProgressBar progressBar;
    private final WebView webView;
    private WebViewTitleListener titleListener;
    private CustomWebViewClient client;
    /**
     * false until setInterceptUrl(true), so by default links load inside this same web view.
     */
    private boolean interceptUrl;

    public ProgressBarWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // The bar's height is 3dp converted to pixels with the screen density.
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (3 * getResources().getDisplayMetrics().density)));
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // This calls this class's setProgress, not ProgressBar's, so the bar is hidden
                // once progress reaches 100.
                setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (titleListener != null) {
                    titleListener.onReceivedTitle(title);
                }
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        // With no client set, or a client that returns null, the url loads without extra headers.
        Map<String, String> headers = client == null ? null : client.getExtraHeaders(url);
        if (headers != null) {
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    /** With true, a link tapped in the page opens in its own web screen. */
    public void setInterceptUrl(boolean interceptUrl) {
        this.interceptUrl = interceptUrl;
    }

    public void setWebViewTitleListener(WebViewTitleListener listener) {
        this.titleListener = listener;
    }

    public void setWebViewClient(CustomWebViewClient client) {
        this.client = client;
        // The owner link has to be set before the web view can call the client; without it the
        // client's callbacks skip the progress bar and link interception. A null client throws
        // NullPointerException here.
        client.owner = this;
        webView.setWebViewClient(client);
    }

    /**
     * Returning true tells the WebView the url was handled, so the current page stays and the link
     * opens in a new WebViewActivity. Returning false lets the WebView load it itself.
     */
    boolean openLink(String url) {
        if (!interceptUrl) {
            return false;
        }
        WebViewActivity.start(getContext(), url);
        return true;
    }

    void setProgress(int progress) {
        progressBar.setProgress(progress);
        // Any value below 100 shows the bar again, for example when onPageStarted sets it to 0 for
        // the next page.
        progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
    }

    void onPageFinished() {
        // Forcing 100 hides the bar even if the last progress report was lower.
        setProgress(100);
        if (titleListener != null) {
            titleListener.onPageFinished();
        }
    }
}
