/*
 * Opens the comment service's authorize page in a WebView and captures the token from the
 * redirect. The page URL comes from the "url" extra, passed through Config.url, with client_id,
 * redirect_uri and response_type=token appended, and platform_id when the caller passed one. The
 * WebViewClient checks each navigation; once a URL starts with the registered redirect, the token
 * from its query is handed to CyanSdk and written to the "accesstoken" preferences, and the
 * activity finishes with its result.
 */
package com.sohu.cyan.android.sdk.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sohu.cyan.android.sdk.api.Config;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.AccessToken;
import com.sohu.cyan.android.sdk.util.StringUtils;

/**
 * Sign-in on the comment service's authorize page (extras "url" and, for one platform,
 * "platform_id"). When the page sends the browser to the registered redirect URL with
 * access_token and expired_in, the token is kept as after an SSO sign-in and RESULT_OK is returned;
 * a redirect without a token returns RESULT_CANCELED.
 */
public class OAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String redirectUrl = CyanSdk.getRedirectUrl(this);
        Uri.Builder url = Uri.parse(Config.url(getIntent().getStringExtra("url"))).buildUpon()
                .appendQueryParameter("client_id", CyanSdk.getAppId(this))
                .appendQueryParameter("redirect_uri", redirectUrl)
                .appendQueryParameter("response_type", "token");
        if (getIntent().hasExtra("platform_id")) {
            url.appendQueryParameter("platform_id", String.valueOf(getIntent().getIntExtra("platform_id", 0)));
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When the redirect setting is empty, or the URL is any other page, the WebView
                // loads it normally.
                if (!StringUtils.hasText(redirectUrl) || !url.startsWith(redirectUrl)) {
                    return false;
                }
                Uri uri = Uri.parse(url);
                String accessToken = uri.getQueryParameter("access_token");
                if (StringUtils.hasText(accessToken)) {
                    AccessToken token = new AccessToken();
                    token.access_token = accessToken;
                    String expiredIn = uri.getQueryParameter("expired_in");
                    // A missing expired_in is stored as 0.
                    token.expired_in = StringUtils.hasText(expiredIn) ? Long.parseLong(expiredIn) : 0;
                    CyanSdk.getInstance(OAuthActivity.this).setAccessToken(token);
                    // The token is also persisted in private preferences; commit writes
                    // synchronously on the UI thread.
                    SharedPreferences.Editor ed = getSharedPreferences("accesstoken", MODE_PRIVATE).edit();
                    ed.putString("access_token", token.access_token);
                    ed.putLong("expired_in", token.expired_in);
                    ed.commit();
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
                // Returning true keeps the WebView from loading the redirect URL itself.
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(url.toString());
    }
}
