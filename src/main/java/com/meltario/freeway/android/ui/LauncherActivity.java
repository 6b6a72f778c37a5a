/*
 * Launch screen that decides where the app goes first. routeFromIntent posts message 1008 when an
 * auth token is stored; otherwise it opens sign-in on request or signs the device in through
 * Authenticator. Message 1008 marks the token as loaded and, for a supported country, runs
 * handleCatalogState, which also runs on every catalog change through LauncherCatalogCallback.
 * Once the token is loaded, the catalog and SDK are ready and a token is stored, the first such
 * update opens either the intro or the offer screen. A fetch failure while online is retried once
 * through retryPending before an error dialog appears.
 */
package com.meltario.freeway.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.common.core.di.ServiceLocator;
import com.client.sdk.service.state.StateCallback;
import com.client.sdk.service.state.StateHolder;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.net.NetworkUtils;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Authenticator;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.LocationRequester;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.analytics.ErrorReporter;
import com.meltario.freeway.android.sms.SmsRetrieverHelper;
import com.meltario.freeway.base.R;

public class LauncherActivity extends UiState implements Handler.Callback,
        SmsRetrieverHelper.SmsCallback, Authenticator.AuthListener {


    
    private static final String TAG = LogTag
            .create(LogTag.Module.SPON_LIB, "BaseLauncherActivity");

    /**
     * this handler is for handling all events occurs on this activity.
     */
    protected Handler handler;

    /**
     * Set the first time handleCatalogState routes onward, so later NO_CHANGE, UI_UPDATE or
     * AVAILABLE callbacks return early instead of starting another screen.
     */
    protected boolean catalogHandled;
    protected Context context;
    /**
     * Callback to receive changes in Catalog.
     */
    private final StateCallback<PurchaseManager.CatalogState> catalogCallback = new LauncherCatalogCallback(this);
    /**
     * Set only by message 1008; until then catalog updates are ignored even when the catalog is
     * ready.
     */
    private boolean tokenLoaded;
    /**
     * True once the single automatic retry of the catalog fetch is spent; the next online fetch
     * failure then shows the server-error dialog instead of fetching again.
     */
    boolean retryPending;

    public LauncherActivity() {
        retryPending = false;
        // The handler uses this activity as its callback, so messages sent to it arrive in
        // handleMessage.
        handler = new Handler(this);
    }

    /**
     * Static entry that lets RetryClickListener reach the private onVerified.
     */
    static void retryVerification(LauncherActivity activity) {
        activity.onVerified();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // From here on every catalog state change reaches handleCatalogState through
        // catalogCallback.
        catalogManager.catalogState.register(catalogCallback);
    }

    /**
     * Continues with the catalog when an auth token exists, otherwise opens
     * the sign-in screen if it was requested, or signs the device in on a brand that registers the
     * phone number later.
     */
    public void routeFromIntent() {
        // The first-run flag is cleared before any routing, whichever branch is taken.
        preferences.put(AppPreferences.PreferenceKey.IS_FIRST_RUN, false, true);

        // A non-empty token posts 1008. Without one, sign-in opens only if the intent extra asks
        // for it; otherwise only a brand that signs the device in first does so.
        if(!TextUtils.isEmpty(preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true)))
            handler.obtainMessage(1008).sendToTarget();
        else if(getIntent().getBooleanExtra("com.meltario.freeway.android.extra.sign.in.request", false)){
            Intent intent = new Intent();
            intent.setAction("com.meltario.sponsered.open.authenticate.zronet");
            // FORWARD_RESULT passes any result meant for this activity on to the sign-in screen;
            // this activity does not finish here.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
        } else if (BrandConfig.isPhoneRegistrationRequired()) {
            // The listener is set before authenticate is called, so the outcome reaches
            // onAuthenticated or onAuthFailed.
            Authenticator.getInstance().setListener(this);
            Authenticator.getInstance().authenticate();
        }
    }

    /** The device is signed in: the catalogue is fetched and the routing goes on as with a token. */
    @Override
    public void onAuthenticated() {
        Authenticator.getInstance().clearListener();
        onVerified();
        // routeFromIntent runs again so the next step is chosen from whatever token is now stored.
        routeFromIntent();
    }

    /** The device sign-in failed: the fetch-failure dialog, with no retry of a fetch that needs a token. */
    @Override
    public void onAuthFailed() {
        Authenticator.getInstance().clearListener();
        // Setting the flag first makes handleFetchFailure show the error dialog when online rather
        // than calling fetchCatalog.
        retryPending = true;
        handleFetchFailure();
    }

    /**
     * Fetches the catalog when online, otherwise shows the no-internet dialog.
     */
    private void onVerified() {
        if(NetworkUtils.isConnected())
          fetchCatalog();
        else  showNoInternetDialog();
    }

    private void fetchCatalog() {
        // Without a stored token nothing is fetched and no progress dialog appears.
        if (!TextUtils.isEmpty(preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true))) {
            dialogBuilder.showProgressDialog(this.getResources().getString(R.string.dialog_laucher_activity_loading_header),
                    this.getResources().getString(R.string.dialog_laucher_activity_loading_message),
                    502);
            // Progress dialog 502 is closed by a NETWORK_FETCH_FAILED state or by onDestroy; the
            // refresh result arrives through catalogCallback.
            catalogManager.refreshCatalog();
        }
    }

    private void showNoInternetDialog() {
        // Id 503 is what onNetworkUnavailable checks and what RetryClickListener dismisses.
        dialogBuilder.showDialog(this.getResources().getString(R.string.dialog_no_internet_connection_heading),
                this.getResources().getString(R.string.dialog_no_internet_connection_message),
                this.getResources().getString(R.string.retry),
                new RetryClickListener(this),
                this.getResources().getString(R.string.exit_app),
                new ExitClickListener(this),
                503);

        //Logging
        ErrorReporter
                .getInstance()
                .report(R.string.dialog_no_internet_connection_message,
                        R.string.error_cause_no_catalog_network_failure);


    }


    @Override
    protected void onNetworkUnavailable() {
        // While the no-internet dialog is showing, the inherited handling is skipped so a second
        // notice is not added on top.
        if (dialogBuilder.isDialogShowing(503)) {
            // Ignore
        } else {
            super.onNetworkUnavailable();
        }
    }

    /**
     * Update UI when catalog updates.
     */
    protected void handleCatalogState(
            final StateHolder<PurchaseManager.CatalogState> state) {
        final PurchaseManager.CatalogState catalogState = state.getState();
        Logger.debug(TAG, "handleCatalogState callback is called state: " + catalogState);
        if (catalogState != null) {
            switch (catalogState) {
                case NO_CHANGE:
                case UI_UPDATE:
                case AVAILABLE:
                    // All three states route the same way, and only after message 1008 and once
                    // isReadyToProceed holds; a later state change or the 1008 message checks
                    // again.
                    if (!tokenLoaded
                            || !isReadyToProceed()) {
                        return;
                    }

                    // Only a missing token stops here.
                    if (preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true) == null) {
                        return;
                    }
                    if (catalogHandled) {
                        return;
                    }
                    // Set before navigating so a callback arriving during startActivity or finish
                    // cannot route a second time.
                    catalogHandled = true;

                    // Show the intro only for roam-free users of a supported operator who have not seen it yet
                    if ((!BrandConfig.isPhilippinesBrand() && !AppUtils.isRoamFreeEnabled(preferences))
                            || preferences.getInt(AppPreferences.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true) <= 0
                            || !preferences.getBoolean(AppPreferences.PreferenceKey.SHOW_INTRO, true)) {
                        // e.g. an operator id of 0 skips the intro even when roam-free is on, and
                        // the offer screen opens directly.
                        launchNextScreen();
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.meltario.freeway.android.ui.intro.activity.zronet");
                    // The intro screen replaces this activity; launchNextScreen is not called on
                    // this path.
                    startActivity(intent);
                    finish();
                    return;


                case NOT_AVAILABLE:
                    switch (catalogState.getReason()) {
                        // A fetch failure closes the progress dialog and goes through the
                        // one-retry logic in handleFetchFailure.
                        case NETWORK_FETCH_FAILED:
                            if (dialogBuilder != null) {
                                dialogBuilder.dismissDialog(502);
                            }
                            handleFetchFailure();
                            break;
                        case NO_LOCATION:
                            // A missing location only triggers a location request here; no dialog
                            // or navigation follows.
                            ServiceLocator.get(LocationRequester.class)
                                    .requestLocation();
                            break;
                        default:
                            // Ignore.
                            break;
                    }
                    return;

                default:
                    return;

            }
        }
    }

    /**
     * Ready when the catalog is available or fetched, and the SDK is initialized or the cached
     * operator is the same; e.g. a fetched catalog with an uninitialised SDK but the same cached
     * operator counts as ready.
     */
    private boolean isReadyToProceed() {
        boolean iSdkInitilized = sdkManager.isInitialized();
        boolean isCachedOperatorSame = sdkManager.isCachedOperatorSame();
        boolean isCatalogAvailable = catalogManager.isCatalogAvailable();
        boolean isCatalogFetched = catalogManager.isCatalogFetched();
        Logger.debug(TAG, "isSdkInitilized = " + iSdkInitilized +
                " , isCachedOperatorSame = " + isCachedOperatorSame +
                " , isCatalogAvailable = " + isCatalogAvailable +
                " , isCatalogFetched = " + isCatalogFetched);
        return (isCatalogAvailable || isCatalogFetched) && (iSdkInitilized || isCachedOperatorSame);
    }


    @Override
    public void onDestroy() {
        // The progress dialog is closed before teardown, and the callback is unregistered after
        // super.onDestroy.
        dialogBuilder.dismissDialog(502);
        super.onDestroy();
        catalogManager.catalogState.unregister(catalogCallback);
    }

    protected void handleFetchFailure() {
        // Offline failures always show the no-internet dialog, whatever retryPending holds.
        if (!NetworkUtils.isConnected()) {
            showNoInternetDialog();
        } else {
            if (this.retryPending) {
                // Second failure while online: an error dialog with only an exit button, shown
                // under id 502, the same id as the progress dialog.
                dialogBuilder.showDialog(this.getResources().getString(R.string.dialog_heading_error),
                        this.getResources().getString(R.string.dialog_server_error_message),
                        null,
                        null,
                        this.getResources().getString(R.string.exit_app),
                        new DismissErrorClickListener(this),
                        502);
                //Logging
                ErrorReporter
                        .getInstance()
                        .report(R.string.dialog_server_error_message,
                                R.string.error_cause_no_catalog_retry_failure);

            } else {
                // First failure while online: the retry is marked as used and the fetch runs
                // again, which shows the progress dialog again.
                this.retryPending = true;
                fetchCatalog();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only 1008 is acted on, but every message is reported as handled by returning true.
        switch (msg.what) {
            case 1008:
                this.tokenLoaded = true;
                Logger.debug(TAG, "mHandler : Token Loaded");
                // For an unsupported country the catalog is skipped and the offer screen opens
                // directly.
                if (preferences.getBoolean(AppPreferences.PreferenceKey.IS_COUNTRY_SUPPORTED, true)) {
                    // The current state is checked at once because the catalog may have become
                    // ready before the token was loaded.
                    this.handleCatalogState(catalogManager.catalogState);
                } else
                    launchNextScreen();
                break;
        }
        return true;
    }

    /**
     * Opens the offer screen, passing on notification or offer link details.
     */
    private void launchNextScreen() {
        Intent origIntent = getIntent();
        // When relaunched from history, the old "from" extra and offer link are ignored so a past
        // notification or link is not opened again.
        boolean fromHistory = (origIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        String from = fromHistory ? null : origIntent.getStringExtra("from");
        String action = origIntent.getAction();
        String data = origIntent.getDataString();
        Logger.debug(TAG, String.format(
                "action = %s, data = %s, from = %s",
                action, data, from));
        Intent intent = new Intent();
        intent.setAction("com.meltario.sponsered.open.freeway.category_freeway_2.0.zronet");
        // A "from" value matching NOTIFICATION, in any letter case, forwards the campaign id
        // (default 0) and the reward flag.
        if (!TextUtils.isEmpty(from)
                && from.equalsIgnoreCase(AppUtils.OfferTabType.NOTIFICATION.toString())) {
            intent.putExtra("from", from);
            intent.putExtra("campaignId", origIntent.getIntExtra("campaignId", 0));
            intent.putExtra("isReward", origIntent.getBooleanExtra("isReward", false));
        } else if (!fromHistory && Intent.ACTION_VIEW.equals(action)
                && !TextUtils.isEmpty(data) &&
                data.contains("freeway://offer")) {
            // Offer link - the offer id is the last path segment
            int offerId = 0;
            String urlString = data;
            String offerIdText = urlString.substring(urlString.lastIndexOf("/") + 1);
            String target = AppUtils.OfferTabType.OFFER_LINK_NOTIFICATION.toString();
            try {
                offerId = Integer.parseInt(offerIdText);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            intent.putExtra("from", target);
            intent.putExtra("campaignId", offerId);
        } else { // Normal Launch.
            intent.putExtra("from_launcher", true);
        }
        // If the offer screen is already in the task, CLEAR_TOP brings it forward and closes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The intent starts only if some activity handles the action; this activity finishes
        // either way.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
        finish();
    }

    /**
     * Empty hook for subclasses; onOtpReceived passes each received code here with status true.
     */
    protected void onSmsCodeReceived(String otp, boolean status) {

    }

    /**
     * @see com.meltario.freeway.android.sms.SmsRetrieverHelper.SmsCallback
     */
    @Override
    public void onOtpReceived(String sms) {
        Logger.debug(TAG, "onSmsReceived called.");
        onSmsCodeReceived(sms, true);
    }

}
