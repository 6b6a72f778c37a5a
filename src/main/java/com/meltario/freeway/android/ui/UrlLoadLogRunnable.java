/*
 * Runnable that shows a short toast with a loaded URL and whether it was allowed; both values are
 * fixed when the runnable is built.
 */
package com.meltario.freeway.android.ui;

import android.widget.Toast;

import com.meltario.freeway.android.AppUtils;

class UrlLoadLogRunnable implements Runnable {
    final WebViewOfferActivity activity;
    final String url;
    final boolean isUrlAllowed;

    UrlLoadLogRunnable(WebViewOfferActivity activity, String url, boolean isUrlAllowed) {
        this.activity = activity;
        this.url = url;
        this.isUrlAllowed = isUrlAllowed;
    }

    @Override
    public void run() {
        String msg = "Loaded Url ==> " + url + "\nIsUrlAllowed ==> " + isUrlAllowed;
        AppUtils.showToast(msg, Toast.LENGTH_SHORT, true);
    }
}
