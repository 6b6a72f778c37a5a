/*
 * Checks SDK helpers while the VPN runs: the masked request blob and CSP authorization headers
 * that MeltarioUtils builds, the public IP fetched on VPN start, host resolution, and FreewayLog
 * levels and long-message splitting. Before each test the user is set in VpnSession and
 * FreewayVpnService is started through VpnManager; after it the service is destroyed and the
 * static xor-key choice, log level and VPN state are reset. readBlob unpacks a blob by its own
 * reading of the format, and authHeader builds the expected header from the same inputs the calls
 * get.
 */
package com.meltario.freewaysdk.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freewaysdk.android.LogLevel;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.vpn.api.VpnManager;
import com.meltario.vpn.api.VpnState;
import com.meltario.vpn.service.FreewayVpnService;
import com.meltario.vpn.session.VpnSession;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest extends AppTestSupport {

    /**
     * Uid passed as the calling app; the UID line in the request text carries the user id 42, not
     * this value.
     */
    private static final int APP_UID = 10123;

    private Application app;
    private ServiceController<FreewayVpnService> vpn;

    /** The signed-in user as the registration hands it to the SDK; the VPN is up, so the SDK services are bound. */
    @Before
    public void startVpn() {
        app = RuntimeEnvironment.getApplication();
        VpnSession.setUserId("42");
        VpnSession.setAuthToken("tok-42");
        // publicIp is static; clearing it makes the fetch test see an address fetched by this VPN
        // start.
        ReflectionHelpers.setStaticField(PublicIpFetcher.class, "publicIp", null);
        VpnManager.startService(app);
        // Runs create and the start command on the intent startService queued, which brings the
        // VPN up.
        vpn = Robolectric.buildService(FreewayVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        vpn.destroy();
        MeltarioUtils.setShouldUseFreewayXorKey(true);
        FreewayLog.setLogLevel(LogLevel.ERROR);
        ReflectionHelpers.setStaticField(VpnManager.class, "state", VpnState.IDLE);
    }

    private static byte[] keyBytes(int key) {
        // The key as 4 big-endian bytes, the order in which readBlob xors the length and random
        // fields.
        return ByteBuffer.allocate(4).putInt(key).array();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes from formatting as eight hex digits.
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    private static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /** Reads a request blob by its rule: [length ^ key][random ^ key][base64 text ^ random][SHA-1 of the rest], hex, "version:v2". */
    private static String readBlob(String blob, int key) throws Exception {
        assertTrue(blob.endsWith("version:v2"));
        String hexPart = blob.substring(0, blob.length() - "version:v2".length());
        // Two hex digits per byte; re-encoding and comparing below rejects uppercase digits or an
        // odd length.
        byte[] frame = new byte[hexPart.length() / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) Integer.parseInt(hexPart.substring(2 * i, 2 * i + 2), 16);
        }
        assertEquals(hex(frame), hexPart);
        byte[] k = keyBytes(key);
        byte[] length = new byte[4];
        byte[] random = new byte[4];
        for (int i = 0; i < 4; i++) {
            length[i] = (byte) (frame[i] ^ k[i]);
            random[i] = (byte) (frame[4 + i] ^ k[i]);
        }
        // After the xor with the key, the first field must equal the whole frame length in bytes,
        // header and digest included.
        assertEquals(frame.length, ByteBuffer.wrap(length).getInt());
        // The last 20 bytes must be the SHA-1 of everything before them.
        assertArrayEquals(sha1(Arrays.copyOf(frame, frame.length - 20)), Arrays.copyOfRange(frame, frame.length - 20, frame.length));
        byte[] data = Arrays.copyOfRange(frame, 8, frame.length - 20);
        for (int i = 0; i < data.length; i++) {
            // Each text byte is xored with the random bytes in turn; byte 5, for example, uses
            // random[1].
            data[i] ^= random[i % 4];
        }
        return new String(data, StandardCharsets.US_ASCII);
    }

    @Test
    public void secureRequestBlobAndAuthHeadersFollowTheirRules() throws Exception {
        String text = "Token: tok-42\r\nHost: example.org\r\nPort: 443\r\nMode: UDP\r\nUID: 42\r\n\n";
        // Base64 in 76-character lines, each ended by a newline.
        String base64 = Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(text.getBytes()) + "\n";
        // With the xor flag set the blob decodes with getFreewayKey; after it is cleared, with
        // getAlternateKey.
        assertEquals(base64, readBlob(MeltarioUtils.JavaSecureRequest("example.org", 443, true, APP_UID).xmlData, SdkUtils.getFreewayKey()));
        MeltarioUtils.setShouldUseFreewayXorKey(false);
        assertEquals(base64, readBlob(MeltarioUtils.JavaSecureRequest("example.org", 443, true, APP_UID).xmlData, SdkUtils.getAlternateKey()));
        MeltarioUtils.setShouldUseFreewayXorKey(true);
        // Requests built on two threads at once each carry the key that their own text was masked with.
        ExecutorService threads = Executors.newFixedThreadPool(2);
        List<Future<String>> blobs = new ArrayList<>();
        // 400 requests on two threads must all decode to the same text with the same key, so no
        // request takes state from another built at the same moment.
        for (int i = 0; i < 400; i++) {
            blobs.add(threads.submit(() -> MeltarioUtils.JavaSecureRequest("example.org", 443, true, APP_UID).xmlData));
        }
        for (Future<String> blob : blobs) {
            assertEquals(base64, readBlob(blob.get(), SdkUtils.getFreewayKey()));
        }
        threads.shutdown();

        String key = hex(keyBytes(SdkUtils.getFreewayKey()));
        // The header holds the current second, so the expected header is built for the times
        // before and after the calls and either may match.
        String before = httpDate();
        String connect = MeltarioUtils.javaConnectCSPAuthorizationHeader("127.0.0.1", 8080, "proxy.example", "http", 5, "42", APP_UID).getAuthorizationHeader();
        String post = MeltarioUtils.javaPostCSPAuthorizationHeader("proxy.example", 8080, "http", 5, "42", APP_UID).getAuthorizationHeader();
        String after = httpDate();
        // CONNECT hashes host, port and proxy host joined with no separator, such as
        // "127.0.0.18080proxy.example"; POST hashes only the proxy host and port.
        assertTrue(connect, connect.equals(authHeader(key, before, "127.0.0.1" + 8080 + "proxy.example"))
                || connect.equals(authHeader(key, after, "127.0.0.1" + 8080 + "proxy.example")));
        assertTrue(post, post.equals(authHeader(key, before, "proxy.example" + 8080)) || post.equals(authHeader(key, after, "proxy.example" + 8080)));
    }

    /** "basic " + Base64 of the Token, Date, hash and UseOldUDPHeader lines; hash = SHA-1 hex of key, token, date, address, protocol, app id, key. */
    private static String authHeader(String key, String date, String address) throws Exception {
        // For POST the hashed text reads key hex, then "tok-42", the date, "proxy.example8080",
        // "http5", and key hex again.
        String hash = hex(sha1((key + "tok-42" + date + address + "http" + 5 + key).getBytes(StandardCharsets.UTF_8)));
        // The hash line has an empty name before its colon, ": " followed by the hash.
        String lines = "Token: tok-42\r\nDate: " + date + "\r\n: " + hash + "\r\nUseOldUDPHeader: true\r\n";
        return "basic " + Base64.getEncoder().encodeToString(lines.getBytes());
    }

    private static String httpDate() {
        // GMT date with US day and month names, in the form HTTP Date headers use.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    @Test
    public void publicIpIsFetchedFromTheServerWhenTheVpnStarts() throws Exception {
        // The fetch runs off the test thread when the VPN starts; up to 50 polls 100 ms apart,
        // about 5 seconds.
        for (int i = 0; i < 50 && PublicIpFetcher.getPublicIp() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("127.0.0.1", PublicIpFetcher.getPublicIp());
        // No answer: nothing is returned and the last address is kept.
        System.setProperty("freeway.public_ip_url", "http://127.0.0.1:1/ip");
        assertNull(PublicIpFetcher.fetchPublicIp());
        assertEquals("127.0.0.1", PublicIpFetcher.getPublicIp());
    }

    @Test
    public void hostIsResolved() throws Exception {
        assertEquals("127.0.0.1", HostAddressResolver.resolveHost("localhost", DomainCacheManager.SERVER_TYPE.CSP));
        assertEquals(InetAddress.getAllByName("localhost")[0].getHostAddress(), HostAddressResolver.resolveHost("localhost"));
        // An unresolvable host and empty input both give an empty string, not null.
        assertEquals("", HostAddressResolver.resolveHost("no-such-host.invalid", DomainCacheManager.SERVER_TYPE.CSP));
        assertEquals("", HostAddressResolver.resolveHost(""));
    }

    @Test
    public void sdkLogWritesAtItsLevel() {
        // At the ERROR level set as the default in tearDown, this info line is dropped and does
        // not count toward the three logs.
        FreewayLog.logInfo("SDK:vpn", "", "quiet");
        FreewayLog.setLogLevel(LogLevel.DEBUG);
        FreewayLog.logInfo("SDK:vpn", "", "hello");
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 4500; i++) {
            longText.append('x');
        }
        FreewayLog.logError("SDK:vpn", longText.toString());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SDK:vpn");
        assertEquals(3, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        // The empty middle argument leaves a leading space before the message.
        assertEquals(" hello", logs.get(0).msg);
        // The 4500-character error is split into one line of 4000 characters and one of 500.
        assertEquals(4000, logs.get(1).msg.length());
        assertEquals(500, logs.get(2).msg.length());
    }
}
