/*
 * Hosts a web page whose address and title come from AppSettings, with a toolbar search action,
 * pull-to-refresh and a loading view that shows failure or success. Every load goes through
 * loadPage, which sets isPageLoading; the client's onLoadError shows the failed state and clears
 * the flag, and onPageFinished shows success only while the flag is still set. So a load that
 * errors and then finishes keeps the failed state. The reload button and the pull gesture both
 * call loadPage again.
 */
package com.nornenix.ebook.app.ui.bookcity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.config.AppSettings;
import com.nornenix.ebook.app.config.ImmersiveHelper;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.BaseFragment;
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
 * 发现
 */
public class DiscoverFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener, ProgressBarWebView.WebViewTitleListener {

    private Toolbar toolbar;
    private ProgressBarWebView webView;
    private TextView titleText;
    private PtrClassicFrameLayout refreshLayout;
    private LoadingView loadingView;
    private boolean isPageLoading;

    /**
     * Sets isPageLoading, so a finished page shows success; a pull-to-refresh reload goes here too.
     */
    private void loadPage() {
        isPageLoading = true;
        webView.loadUrl(getDiscoverUrl());
    }

    private void initViews() {
        toolbar = getView().findViewById(R.id.fragment_discover_toolbar);
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.toolbar_menu_public);
        toolbar.setOnMenuItemClickListener(this);
        titleText = getView().findViewById(R.id.fragment_discover_title_txt);
        titleText.setText(AppSettings.getInstance().getDiscoverTitle());
        webView = getView().findViewById(R.id.fragment_discover_webview);
        webView.setInterceptUrl(true);
        webView.setWebViewTitleListener(this);
        webView.setWebViewClient(new CustomWebViewClient(webView.getWebView()) {
            @Override
            public String onLoadError(String url) {
                // Clearing the flag here keeps the later onPageFinished for the same load from
                // covering the failure with the success state.
                loadingView.setType(LoadingView.LoadingState.failed);
                loadingView.setVisibility(View.VISIBLE);
                isPageLoading = false;
                return null;
            }

            @Override
            @NonNull
            public Map<String, String> getExtraHeaders(String url) {
                return null;
            }
        });
        refreshLayout = getView().findViewById(R.id.fragment_discover_refresh_layout);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (webView != null) {
                    loadPage();
                }
                // This runs 2000 ms after the pull, whatever the outcome of the load.
                // onPageFinished also calls refreshLayout.refreshComplete().
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.refreshComplete();
                    }
                }, 2000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Passes the inner WebView rather than the wrapper, so the library's pull-down
                // test looks at the view that actually scrolls the page.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, webView.getWebView(), header);
            }
        });
        loadingView = getView().findViewById(R.id.view_loadingview);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                // Shows the loading state before retrying so the failed screen is replaced while
                // the page loads again.
                loadingView.setType(LoadingView.LoadingState.loading);
                loadPage();
            }
        });
    }

    private String getDiscoverUrl() {
        return AppSettings.getInstance().getDiscoverUrl();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discover, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run before loadPage, since loading uses the web view and the error and
        // finish handlers use loadingView.
        initViews();
        loadPage();
        SampleApplicationLike.getAppClient().refreshResources((AppCompatActivity) getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys the inner WebView together with the fragment's view, after the base class has
        // finished its own teardown.
        if (webView.getWebView() != null) {
            webView.getWebView().destroy();
        }
    }

    @Override
    protected void onEventCallback(ParamHolder event) {

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the search item is handled; the return value comes from the base fragment's
        // onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.activity_public_toolbar_search:
                ImmersiveHelper.openSearch(getContext());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageFinished() {
        // This call or the 2000 ms timer from onRefreshBegin ends the refresh animation, whichever
        // comes first.
        if (refreshLayout != null) refreshLayout.refreshComplete();
        if (isPageLoading) {
            loadingView.setType(LoadingView.LoadingState.success);
        }
        // The same resource refresh as in onActivityCreated runs again after every finished page.
        SampleApplicationLike.getAppClient().refreshResources((AppCompatActivity) getActivity());
    }

    @Override
    public void onReceivedTitle(String title) {}
}
