/*
 * Screen that shows a single web page. It builds a WebView in code and inserts it first into the
 * drawer layout inherited from SubActivity. It then loads the url extra from the starting intent
 * when one is given.
 */
package com.beldario.cityguides204.web_module;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldario.cityguides204.helper.SubActivity;

public class WebActivity extends SubActivity {

    WebView webView;

    @Override
    public void setTag() {
        TAG = "WebActivity";
    }

    @Override
    public void setActionBarTitle() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        mDrawer.addView(webView, 0);

        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
