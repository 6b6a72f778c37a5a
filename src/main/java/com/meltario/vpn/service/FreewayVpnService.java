/*
 * Android VpnService whose first onStartCommand does the one-time setup: it restores the stored
 * user, registers the preferences, usage tracker and upload manager with ServiceLocator, routes
 * API stats to the server, opens the tunnel and starts uploads. statsUploadManager doubles as the
 * already-started flag, so repeated start commands only return START_STICKY. onDestroy closes the
 * tunnel and stops uploads only if that setup ran. When the system revokes the VPN, onRevoke calls
 * stopSelf, which leads into onDestroy.
 */
package com.meltario.vpn.service;

import android.content.Intent;
import android.net.VpnService;

import com.common.core.di.ServiceLocator;
import com.meltario.freewaysdk.android.base.SdkPreferences;
import com.meltario.freewaysdk.android.utils.PublicIpFetcher;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.stub.vpn.TunnelDevice;
import com.meltario.vpn.ApiStatsReporter;
import com.meltario.vpn.StatsSink;
import com.meltario.vpn.StatsUploadManager;
import com.meltario.vpn.api.VpnManager;
import com.meltario.vpn.session.VpnSession;
import com.meltario.vpn.settings.Settings;
import com.meltario.vpn.usage.UsageTracker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN: opens the tunnel, registers the SDK services and collects and uploads the usage
 * carried through it while it runs.
 */
public class FreewayVpnService extends VpnService {
    private StatsUploadManager statsUploadManager;
    /** Sends the SDK's API call reports to the server's call log. */
    private static final StatsSink apiStatsSink = new StatsSink() {
        @Override
        public void report(Map<String, Object> properties, String payloadType) {
            try {
                // The payload type is added to the reported properties, and the result is posted
                // to stats/api with no callback.
                RequestExecutor.post("stats/api", new JSONObject(properties).put("payloadType", payloadType), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (statsUploadManager == null) {
            final SdkPreferences preferences = new SdkPreferences(this);
            // Restore runs first so the user id and token are in Settings before any registered
            // service or the upload manager uses them.
            VpnSession.restore(preferences);
            statsUploadManager = new StatsUploadManager(getApplicationContext());
            ServiceLocator.register(new ServiceLocator.Registrar<ServiceLocator.Entry>() {
                @Override
                protected void registerServices() {
                    bind(SdkPreferences.class, preferences, null);
                    bind(UsageTracker.class, new UsageTracker(getApplicationContext()), null);
                    bind(StatsUploadManager.class, statsUploadManager, null);
                }
            });
            ApiStatsReporter.getInstance().setListener(apiStatsSink);
            Map<Integer, Integer> sponsoredUids = Settings.getSponsoredUids();
            // In per-app mode with sponsored uids, the tunnel is limited to those uids; otherwise
            // null is passed.
            TunnelDevice.open(VpnManager.isPerAppMode() && !sponsoredUids.isEmpty() ? sponsoredUids.keySet() : null);
            statsUploadManager.setActive(true);
            PublicIpFetcher.startFetch();
            VpnManager.onServiceStarted();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the null check
        // above keeps a repeated start from doing the setup twice.
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (statsUploadManager != null) {
            TunnelDevice.close();
            statsUploadManager.setActive(false);
        }
        // Called even when the setup never ran, so VpnManager is told of every stop.
        VpnManager.onServiceStopped();
        super.onDestroy();
    }
}
