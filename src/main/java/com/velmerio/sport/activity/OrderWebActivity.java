/*
 * Shows one fixed web page full screen in a WebView with JavaScript and a wide viewport, and
 * finishes when the page navigates to the site's root address.
 */
package com.velmerio.sport.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OrderWebActivity extends MyBasicActivity {
    private WebView wView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wView = new WebView(this);

        wView.getSettings().setJavaScriptEnabled(true);
        wView.getSettings().setUseWideViewPort(true);
        wView.getSettings().setLoadWithOverviewMode(true);
        setContentView(wView);

        wView.loadUrl("https://www.fitness-app.example/Course/BookCourseOnLine");

        wView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equalsIgnoreCase("https://www.fitness-app.example/")) {
                    finish();
                } else if (url.startsWith("http")) {
                    view.loadUrl(url);
                }
                // The WebView never handles navigation itself: http and https links are loaded
                // again in this view, the root address closes the screen, and any other scheme is
                // dropped.
                return true;
            }
        });

    }
}
