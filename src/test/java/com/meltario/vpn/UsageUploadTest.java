/*
 * Follows VPN usage from the stub tunnel to the server: traffic carried by TunnelDevice is
 * totalled per uid, saved to a pending file when the upload fails, uploaded by StatsUploadManager
 * on its interval, and flushed when the service is destroyed. Tests sign in through the app's
 * registration handler, which fills Settings, and then start FreewayVpnService; stopVpn does
 * nothing when no service runs, so tearDown can call it after any test. Other tests cover usage
 * credited to the offer of an app's package, dropping non-sponsored feeds, clearing a revoked
 * token, and the API call stats whose request and response bodies are gzipped and base64-encoded.
 */
package com.meltario.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.common.core.di.ServiceLocator;
import com.core.lib.net.NetworkCallback;
import com.core.lib.net.model.Response;
import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.android.PurchaseManager;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.android.registration.RegistrationResponseHandler;
import com.meltario.freewaysdk.android.base.SdkPreferences;
import com.meltario.stub.vpn.TunnelDevice;
import com.meltario.vpn.api.VpnManager;
import com.meltario.vpn.api.VpnState;
import com.meltario.vpn.service.FreewayVpnService;
import com.meltario.vpn.settings.Settings;
import com.platform.common.net.ApiResult;
import com.platform.common.net.NetworkCall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsageUploadTest extends AppTestSupport {

    /**
     * Uid the stub tunnel carries traffic for in most tests; trackedBytes and uploads are keyed by
     * it.
     */
    private static final int APP_UID = 10123;

    private Application app;
    private ServiceController<FreewayVpnService> vpn;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        stopVpn();
        // Settings fields are static; the user, token and timings a test changes are restored to
        // null, 60 and 300 seconds here.
        Settings.userId = null;
        Settings.authToken = null;
        Settings.uploadDelaySeconds = 60;
        Settings.uploadIntervalSeconds = 300;
        ReflectionHelpers.setStaticField(VpnManager.class, "state", VpnState.IDLE);
    }

    /** Signs in as the app does with the reply to its device authentication. */
    private void signIn() throws Exception {
        RequestExecutor.post("auth/authenticate", new JSONObject().put("userGUID", "vpn-device"), new NetworkCallback<JSONObject>(null) {
            @Override
            protected void onSuccess(int statusCode, Response<JSONObject> response) {
                // Hands the authentication reply to the handler registration uses, which fills the
                // Settings.authToken and userId checked below.
                new RegistrationResponseHandler().handleRegistrationResponse(response.data);
            }
        });
        settle();
        assertNotNull(Settings.authToken);
        assertNotNull(Settings.userId);
    }

    /** The consent was given: the VPN service starts as the system starts it. */
    private void startVpn() {
        VpnManager.startService(app);
        // The service is created and started from the intent VpnManager queued; only then is the
        // state CONNECTED.
        vpn = Robolectric.buildService(FreewayVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(VpnState.CONNECTED, VpnManager.getState());
    }

    /** The VPN goes down, which flushes the usage. */
    private void stopVpn() {
        if (vpn != null) {
            // Nulling the controller makes a second call do nothing, so a test and tearDown can
            // both stop.
            vpn.destroy();
            vpn = null;
        }
    }

    /** Waits while time passes (the stats thread's intervals run on the Robolectric clock). */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds, each advancing the main looper by 500 ms of clock time and sleeping
        // 100 ms for the stats thread, so about 50 seconds of clock time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private long trackedBytes(int uid) {
        // Totals live in the vpn_usage_totals preferences under the uid as text; 0 when absent.
        return app.getSharedPreferences("vpn_usage_totals", Context.MODE_PRIVATE).getLong(String.valueOf(uid), 0);
    }

    @Test
    public void usageIsCollectedSavedUploadedAndFlushed() throws Exception {
        signIn();
        // With uploads answered 503 the usage cannot be sent and must be saved.
        server.forceStatus("usage/upload", 503);
        startVpn();
        // An interval of 1 makes collection run often enough for the 2000 bytes (1500 down plus
        // 500 up) to show while connected.
        ServiceLocator.get(StatsUploadManager.class).setInterval(1);
        assertTrue(TunnelDevice.carry(APP_UID, 1500, 500));
        waitFor("usage not collected while connected", () -> trackedBytes(APP_UID) == 2000);
        stopVpn();

        waitFor("upload not tried", () -> !server.recorded("stats/api").isEmpty());
        // Gives the failed upload time to write the pending file, whose name starts with the user
        // id.
        Thread.sleep(300);
        assertTrue("usage not saved", app.getFileStreamPath(Settings.userId + "_pending_usage_feeds").length() > 0);
        // Nothing has reached the server for campaign 0 yet.
        assertEquals(0, server.usageFor(0));

        // The next VPN start loads the saved usage and uploads it when the upload interval is due.
        server.forceStatus("usage/upload", 0);
        // A delay and interval of 1 second let the saved usage go out soon after the next start.
        Settings.uploadDelaySeconds = 1;
        Settings.uploadIntervalSeconds = 1;
        startVpn();
        waitFor("usage not uploaded", () -> server.usageFor(0) == 2000);
        // The server's total from the reply is stored per campaign.
        waitFor("server total not taken", () -> Settings.getLastTotalForCampaign(0) == 2000);

        // Going down flushes what is left at once, though no upload is due.
        Settings.uploadIntervalSeconds = 300;
        Thread.sleep(200);
        assertTrue(TunnelDevice.carry(APP_UID, 100, 100));
        stopVpn();
        waitFor("usage not flushed", () -> server.usageFor(0) == 2200);
        assertEquals(2200, trackedBytes(APP_UID));
    }

    private void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void usageCountsForTheOfferOfItsApp() throws Exception {
        // Registers apps on the server under campaigns 1 and 2 and installs packages of the same
        // names under uids 10200 and 10300, so usage by uid can be matched to each offer.
        int music = server.addApp(1, "com.example.music", "Music"), maps = server.addApp(2, "com.example.maps", "Maps");
        install("com.example.music", 10200);
        install("com.example.maps", 10300);
        signIn();
        // The user claims the free offer and buys the data pack, which the operator bills; the catalogue is reloaded.
        RequestExecutor.post("offers/claim", new JSONObject().put("campaignId", 1).put("token", Settings.authToken), null);
        RequestExecutor.post("billing/validate", new JSONObject().put("serviceId", "pack-1gb").put("id", 2).put("token", Settings.authToken), null);
        settle();
        server.markPaid(server.purchaseIdFor(2));
        PurchaseManager catalogue = ServiceLocator.get(PurchaseManager.class);
        catalogue.refreshCatalog();
        settle();
        try {
            startVpn();
            assertTrue(TunnelDevice.carry(10200, 1000, 200));
            assertTrue(TunnelDevice.carry(10300, 300, 100));
            // Uid 10400 has no installed package and no offer, so the tunnel refuses its traffic.
            assertFalse("an app with no offer tunnelled", TunnelDevice.carry(10400, 10, 10));
            stopVpn();
            // Music: 1000 plus 200 gives 1200 on its content and on campaign 1; maps: 300 plus 100
            // gives 400 on campaign 2.
            waitFor("music usage not uploaded", () -> server.usageForContent(music) == 1200 && server.usageFor(1) == 1200);
            waitFor("maps usage not uploaded", () -> server.usageForContent(maps) == 400 && server.usageFor(2) == 400);
            JSONObject upload = new JSONObject(gunzip(server.recorded("stats/api").get(0).getString("request")));
            // Usage for the paid campaign carries its purchase id in the upload.
            assertTrue("no purchase id", upload.toString().contains("\"purchaseId\":" + server.purchaseIdFor(2)));
        } finally {
            // Clearing the catalogue must also empty the sponsored uids and campaign map, checked
            // after the finally.
            catalogue.clearCatalog();
        }
        assertTrue(Settings.getSponsoredUids().isEmpty() && Settings.getCampaignIdMap().isEmpty());
    }

    @Test
    public void usageOfNoSponsorIsNotKeptForUpload() throws Exception {
        signIn();
        UsageStatsUploader uploader = new UsageStatsUploader(app);
        uploader.cachedUserId = Settings.userId;
        UsageStatsUploader.UsageFeed feed = new UsageStatsUploader.UsageFeed(APP_UID, 1500, 500, Category.SPONSORED, "c1", "wlan", "-1", "-1", false);
        // The feed is built as sponsored and then re-typed as non-sponsored; after addFeed and
        // flush no feed is kept.
        feed.feedType = Category.NONSPONSORED;
        uploader.addFeed(feed);
        uploader.flush();
        assertTrue(uploader.feeds.isEmpty());
    }

    @Test
    public void revokedTokenUploadClearsTheToken() throws Exception {
        signIn();
        startVpn();
        assertTrue(TunnelDevice.carry(APP_UID, 1500, 500));
        // Revoking before the stop makes the flush upload meet a revoked token, which must clear
        // the token in Settings and in SdkPreferences while no usage is counted.
        server.revoke(Settings.authToken);
        stopVpn();

        waitFor("token kept", () -> Settings.authToken == null);
        assertNull(new SdkPreferences(app).getString(SdkPreferences.Key.AUTH_TOKEN));
        assertEquals(0, server.usageFor(0));
    }

    @Test
    public void uploadCallStatsReachTheServerLog() throws Exception {
        signIn();
        startVpn();
        assertTrue(TunnelDevice.carry(APP_UID, 1500, 500));
        stopVpn();

        waitFor("no call stats", () -> !server.recorded("stats/api").isEmpty());
        JSONObject call = server.recorded("stats/api").get(0);
        assertEquals("SET_USAGE_STATS", call.getString("payloadType"));
        assertEquals("setUsageStats", call.getString("api"));
        assertEquals(200, call.getInt("responseCode"));
        // The recorded host name is the resolved address and the read timeout is 30000 ms.
        assertEquals("127.0.0.1", call.getString("hostName"));
        assertEquals(30000, call.getInt("apiReadTimeOut"));
        assertTrue(call.getLong("responseTimeEnd") >= call.getLong("responseTimeStart"));
        JSONObject request = new JSONObject(gunzip(call.getString("request")));
        // Sponsored usage is keyed by campaign id as text, here campaign 0.
        JSONObject usage = request.getJSONObject("campaignUsage").getJSONArray("sponsoredUsage").getJSONObject(0).getJSONObject("usage").getJSONObject("0");
        assertEquals(1500, usage.getLong("downlinkBytes"));
        assertEquals(500, usage.getLong("uplinkBytes"));
        // The response body is gzipped as well; the server's reply gives the total of 2000 for
        // campaign 0.
        assertEquals(2000, new JSONObject(gunzip(call.getString("response"))).getJSONObject("usage").getLong("0"));
    }

    @Test
    public void callStatsKeepTheirKeysAndNeedASink() throws Exception {
        final List<Map<String, Object>> reports = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        ApiStatsReporter reporter = ApiStatsReporter.getInstance();
        // Reports go to this listener; once it is null, reports are dropped, as the final size
        // check shows.
        reporter.setListener((properties, payloadType) -> {
            reports.add(properties);
            types.add(payloadType);
        });
        try {
            // reportApiResponse names the call by the last URL path segment and stores the request
            // body gzipped and base64-encoded.
            reporter.reportApiResponse(null, 200, "http://127.0.0.1/catalog", "{}", 1, 2, "false");
            assertEquals("API", types.get(0));
            assertEquals("false", reports.get(0).get("cancelByUser"));
            assertEquals("catalog", reports.get(0).get("api"));
            assertEquals("{}", gunzip((String) reports.get(0).get("request")));

            reporter.reportApiResult(new ApiResult<JSONObject>(NetworkCall.Status.ERROR, 500, null, "HTTP 500"),
                    "http://127.0.0.1/catalog", null, 1, 2, "catalog", -1);
            assertEquals("API", types.get(1));
            assertEquals("HTTP 500", reports.get(1).get("apiException"));
            assertEquals(500, reports.get(1).get("responseCode"));
            // Given -1 as the last argument, the report has no apiReadTimeOut key.
            assertTrue(!reports.get(1).containsKey("apiReadTimeOut"));
        } finally {
            reporter.setListener(null);
        }
        // With no listener this report goes nowhere, so reports keeps its 2 entries.
        reporter.reportApiResponse(null, 200, "http://127.0.0.1/catalog", "{}", 1, 2, "false");
        assertEquals(2, reports.size());
    }

    private static String gunzip(String base64) throws Exception {
        // Bodies are base64 without line breaks around gzip data, so they are decoded with NO_WRAP
        // before inflating.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(base64, Base64.NO_WRAP)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return out.toString("UTF-8");
    }
}
