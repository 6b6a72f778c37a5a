/*
 * In onCreate everything is read from the launching intent: the shouldFinishOnBack flag, the title
 * text and the URL, which is loaded at once. onBackPressed then chooses between that flag and the
 * WebView's own history.
 */
package com.meltario.freeway.android.ui.settings;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.meltario.freeway.android.ui.UiState;
import com.meltario.freeway.ui.R;

/**
 * Shows a web page (extra url) under its title (extra type). Back steps back through the pages
 * visited, unless shouldFinishOnBack closes the screen at once.
 */
public class WebViewActivity extends UiState {

    public static final String EXTRA_URL = "com.meltario.freeway.android.extra.url";
    public static final String EXTRA_TITLE = "com.meltario.freeway.android.extra.type";

    private WebView webView;
    private boolean shouldFinishOnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // This key is a plain string, not one of the EXTRA constants; when it is absent the
        // default false lets back walk the history.
        shouldFinishOnBack = getIntent().getBooleanExtra("shouldFinishOnBack", false);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        webView = findViewById(R.id.web_view);
        // With a WebViewClient set, links the page follows load inside this WebView instead of
        // going to another app, which builds the history that back walks.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        // With no earlier page, or with the flag set, the default handling finishes the activity.
        if (!shouldFinishOnBack && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
