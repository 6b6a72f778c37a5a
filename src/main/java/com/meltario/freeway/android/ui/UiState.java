/*
 * Subclasses call super.onCreate first and then use the fields it sets. onCreate registers the
 * finish-self receiver and onDestroy unregisters it, so the receiver lives as long as the
 * activity. onResume checks connectivity on every return to the foreground and hands a failure to
 * onNetworkUnavailable, which subclasses may override.
 */
package com.meltario.freeway.android.ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.NetworkStateListener;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.SdkWrapper;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.manager.ConnectionSetup;
import com.meltario.freeway.res.Messages;

/**
 * Base of the app's screens: its dialogs, preferences, catalogue and UI-thread handler. It closes
 * itself on the finish-self broadcast that BaseFreewayApplication sends on logout.
 */
public class UiState extends FragmentActivity {

    /**
     * Created per activity in onCreate; it is null before that runs.
     */
    public DialogBuilder dialogBuilder;
    protected AppPreferences preferences;
    protected PurchaseManager catalogManager;
    protected SdkWrapper sdkManager;
    protected final NetworkStateListener networkState = new NetworkStateListener();
    // Request settings for the registration requests, which go out before a token exists.
    protected RequestExecutor.ApiResponseHandler responseListener;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    protected final ConnectionSetup connectivity = new ConnectionSetup();
    /**
     * Holds this activity; the local broadcast manager registers it and releases it along with the
     * activity.
     */
    private final FinishSelfReceiver finishSelfReceiver = new FinishSelfReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogBuilder = new DialogBuilder(this);
        // Fetched before responseListener is built, because that handler takes the preferences.
        preferences = ServiceLocator.get(AppPreferences.class);
        catalogManager = ServiceLocator.get(PurchaseManager.class);
        sdkManager = ServiceLocator.get(SdkWrapper.class);
        responseListener = new RequestExecutor.ApiResponseHandler(preferences, false, false);
        // Registered in onCreate rather than onResume, so a screen already in the back stack also
        // closes when the broadcast arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishSelfReceiver,
                new IntentFilter("com.meltario.freeway.android.action.finish.self_freeway_2.0.zronet"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so the dialog can appear again every time the screen returns
        // without a connection.
        if (!AppUtils.isInternetAvailable()) {
            onNetworkUnavailable();
        }
    }

    /** Tells the user there is no connection (dialog 503). */
    protected void onNetworkUnavailable() {
        dialogBuilder.showDialog(getString(Messages.StringKeys.dialog_no_internet_connection_heading),
                getString(Messages.StringKeys.dialog_no_internet_connection_message), 503);
    }

    /** Called when the offer pager's container is clicked; screens with offer tabs override it. */
    public void onPagerContainerClicked() {
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the broadcast manager would keep
        // holding this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishSelfReceiver);
        super.onDestroy();
    }
}
