/*
 * Swipe-to-refresh handler that reloads the current page of WebViewOfferActivity's web view on
 * each pull.
 */
package com.meltario.freeway.android.ui;

import android.support.v4.widget.SwipeRefreshLayout;

class WebViewRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final WebViewOfferActivity activity;

    WebViewRefreshListener(WebViewOfferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.webView.reload();
    }
}
