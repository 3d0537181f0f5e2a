/*
 * Shows one web page whose URL arrives as an intent extra. It offers pull-to-refresh, a reload
 * action on the loading view, and a header title copied from the page. Every load path (onCreate,
 * a refresh, a reload) sets loading and calls loadUrl with the same extra. The web view client's
 * error hook clears loading and shows the failed state. onPageFinished closes the refresh
 * indicator and marks success only while loading is still set.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.ParamHolder;
import com.nornenix.ebook.app.widget.LoadingView;
import com.nornenix.ebook.app.widget.browse.CustomWebViewClient;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;

import java.util.Map;

/**
 * 网页阅读
 */

public class WebViewActivity extends BaseActivity implements ProgressBarWebView.WebViewTitleListener{

    /**标题*/
    private TextView titleText;
    /**浏览器*/
    private ProgressBarWebView webView;
    /**刷新布局*/
    private PtrClassicFrameLayout refreshLayout;
    /**加载提示*/
    private LoadingView loadingView;

    /**UI线程绑定*/
    private Handler handler = new Handler();
    /**是否正在加载*/
    private boolean loading;

    @Override
    protected void onEventCallback(ParamHolder ph) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    /**
     * The URL travels in the WEBVIEW_URL_KEY extra that getUrl reads back.
     */
    public static void start(Context context, String url){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("WEBVIEW_URL_KEY", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initView();
        // Set before loading so onPageFinished marks success. A load error clears it, so a later
        // finish does not replace the failed state.
        loading = true;
        webView.loadUrl(getUrl());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the inner WebView that ProgressBarWebView exposes through getWebView, and only
        // when that view exists.
        if(webView.getWebView() != null){
            webView.getWebView().destroy();
        }
    }

    private void initView() {
        // The header title starts empty; onReceivedTitle later fills it with the page's own title.
        initTopBarOnlyTitle(R.id.webview_actionbar, "");
        titleText = findViewById(R.id.webview_title_txt);
        webView = findViewById(R.id.activity_webview);
        webView.setWebViewTitleListener(this);
        refreshLayout = findViewById(R.id.activity_webview_refresh_layout);
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (webView != null) {
                    loading = true;
                    webView.loadUrl(getUrl());
                }
                // The refresh indicator is closed after 2000 ms even if the page has not finished.
                // onPageFinished may close it sooner.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        refreshLayout.refreshComplete();
                    }
                }, 2000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull check runs against the inner WebView, the view that actually scrolls,
                // rather than the ProgressBarWebView wrapper.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, webView.getWebView(), header);
            }
        });
        webView.setWebViewClient(new CustomWebViewClient(webView.getWebView()) {
            @Override
            public String onLoadError(String failUrl) {
                loadingView.setType(LoadingView.LoadingState.failed);
                loadingView.setVisibility(View.VISIBLE);
                loading = false;
                return null;
            }

            @NonNull
            @Override
            public Map<String, String> getExtraHeaders(String url) {
                return null;
            }
        });
        loadingView = findViewById(R.id.view_loadingview);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                // Reload puts the view back into the loading state and raises loading again, so
                // the next onPageFinished can mark success.
                loadingView.setType(LoadingView.LoadingState.loading);
                loading = true;
                webView.loadUrl(getUrl());
            }
        });
    }

    @Override
    public void onPageFinished() {
        if(refreshLayout != null){
            refreshLayout.refreshComplete();
        }
        if(loading){
            loadingView.setType(LoadingView.LoadingState.success);
        }
    }

    @Override
    public void onReceivedTitle(String title) {
        // Each title the page reports replaces the header text, so navigating inside the page
        // updates it too.
        titleText.setText(title);
    }

    private String getUrl(){
        // The extra is read again on every call, so refresh and reload always return to the
        // starting URL, not to pages navigated to afterwards. A missing extra yields null.
        return getIntent().getStringExtra("WEBVIEW_URL_KEY");
    }
}
