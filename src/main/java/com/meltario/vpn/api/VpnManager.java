/*
 * All state is static and shared across the process. startService moves the state from IDLE to
 * CONNECTING. It becomes CONNECTED when the service reports its tunnel up, DISCONNECTING in
 * disconnect, and IDLE again when the service reports it down. connect stores the token and
 * callbacks before anything else, so they are in place before the service can call back. Only the
 * application context is kept, so no activity is held beyond its life.
 */
package com.meltario.vpn.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.vpn.sdk.VpnClient;
import com.meltario.vpn.service.FreewayVpnService;
import com.meltario.vpn.settings.Settings;
import com.meltario.vpn.settings.VpnServiceCallback;
import com.meltario.vpn.settings.VpnStateCallback;

import java.util.Map;

/**
 * Entry point of the VPN SDK: consent, start and stop of FreewayVpnService, and its state.
 */
public class VpnManager {
    private static final String TAG = LogTag.create(LogTag.Module.VPN_LIB, "VpnManager");

    /**
     * volatile so readers on any thread see the latest state.
     */
    private static volatile VpnState state = VpnState.IDLE;
    /**
     * Per-app mode is on until setPerAppMode turns it off.
     */
    private static volatile boolean perAppMode = true;
    private static Context appContext;
    private static VpnServiceCallback serviceCallback;
    private static VpnConnectCallback connectCallback;

    public static VpnState getState() {
        return state;
    }

    public static boolean isPrepared(Context context) {
        // VpnService.prepare returns null once the user has granted consent.
        return VpnService.prepare(context) == null;
    }

    /**
     * Starts the VPN at once when consent was given before; otherwise hands the consent intent to
     * connectCallback, whose result goes to startService.
     */
    public static void connect(Context context, int requestCode, String authToken, VpnServiceCallback serviceCb,
            VpnConnectCallback connectCb, VpnStateCallback stateCb) {
        appContext = context.getApplicationContext();
        Settings.authToken = authToken;
        serviceCallback = serviceCb;
        connectCallback = connectCb;
        Intent consent = VpnService.prepare(context);
        if (stateCb != null) {
            // true means the consent screen must be passed before the VPN can start.
            stateCb.onSystemDialogRequired(consent != null);
        }
        if (consent == null) {
            startService(context);
        } else if (connectCb != null && context instanceof Activity) {
            connectCb.onConsentRequired(consent, (Activity) context, requestCode);
        } else {
            // Without an Activity to host the consent screen nothing starts and the state stays
            // IDLE, so the caller gets no further callback.
            Logger.debug(TAG, "consent required but no activity to ask it");
        }
    }

    public static void startService(Context context) {
        appContext = context.getApplicationContext();
        // CONNECTING is set before the start request, so a disconnect sent before the tunnel is up
        // still stops the service.
        state = VpnState.CONNECTING;
        context.startService(new Intent(context, FreewayVpnService.class));
    }

    public static void disconnect() {
        // Returns when neither connect nor startService has run, or the state is IDLE, which
        // includes waiting for consent.
        if (appContext == null || state == VpnState.IDLE) {
            return;
        }
        state = VpnState.DISCONNECTING;
        appContext.stopService(new Intent(appContext, FreewayVpnService.class));
    }

    /** Called by FreewayVpnService once its tunnel is up. */
    public static void onServiceStarted() {
        state = VpnState.CONNECTED;
        if (serviceCallback != null) {
            serviceCallback.onServiceStarted();
        }
        if (connectCallback != null) {
            connectCallback.onConnectFinished();
            // Cleared so a later service start without a new connect does not report the same
            // connect twice; serviceCallback stays for every start and stop.
            connectCallback = null;
        }
    }

    /** Called by FreewayVpnService once its tunnel is down. */
    public static void onServiceStopped() {
        state = VpnState.IDLE;
        if (serviceCallback != null) {
            serviceCallback.onServiceStopped();
        }
    }

    public static void reportProductInfo(Map<String, String> info) {
        // Both report methods pass their map unchanged to VpnClient.updateParams; they differ only
        // in name.
        VpnClient.updateParams(info);
    }

    public static void reportPerAppMetaData(Map<String, String> metaData) {
        VpnClient.updateParams(metaData);
    }

    /** Per-app mode tunnels only the sponsored apps; otherwise the whole device is tunnelled. */
    public static void setPerAppMode(boolean enabled) {
        perAppMode = enabled;
    }

    public static boolean isPerAppMode() {
        return perAppMode;
    }
}
