/*
 * Builds the credentials the SDK attaches to its proxy connections. A static initializer turns two
 * integer keys from SdkUtils into byte and encoded-string forms, and the useFreewayKey flag picks
 * which pair each call uses. JavaSecureRequest assembles a header block and Base64-encodes it. It
 * then masks the block with a fresh random 4-byte key and frames it with a length, the masked key
 * and a SHA-1 digest. The two CSP methods instead hash a concatenation of the chosen key string,
 * the stored token, the date and the connection details, and return the digest inside a "basic"
 * authorization header.
 */
package com.meltario.freewaysdk.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.common.core.app.CoreApplication;
import com.common.core.di.ServiceLocator;
import com.core.lib.util.HashUtils;
import com.core.lib.util.LogTag;
import com.meltario.freewaysdk.android.DateProvider;
import com.meltario.freewaysdk.android.EligibilityManager;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.meltario.freewaysdk.android.base.AuthTokenProvider;
import com.meltario.freewaysdk.android.base.SdkPreferences;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Random;

public class MeltarioUtils {
	public static final String rLOgMessage = "";
	private static final String logTag = LogTag.create(LogTag.Module.SDK_LIB, SdkUtils.deobfuscate(""));
	
	/**
	 * SecureRandom supplies the per-request 4-byte masking key in JavaSecureRequest.
	 */
	private static final Random random = new SecureRandom();
    private static String freewayKeyString = "";
    private static String alternateKeyString = "";
	/**
	 * Defaults to the Freeway key; setShouldUseFreewayXorKey changes it, and each request method
	 * reads it once at entry.
	 */
	private static boolean useFreewayKey = true;
	/**
	 * When true, JavaSecureRequest sends AuthTokenProvider's custom token instead of the stored
	 * AUTH_TOKEN; the CSP header methods always use the stored token.
	 */
	private static boolean customAuthToken;
    private static final byte[] freewayKeyBytes;
    private static final byte[] alternateKeyBytes;
    static {
        int freewayBaseKey = SdkUtils.getFreewayKey();
        int freewayAlternateKey = SdkUtils.getAlternateKey();
        // putInt writes the key big-endian into the first 4 of the 32 bytes and leaves the rest
        // zero; later code reads only indices 0 to 3.
        ByteBuffer byteBuffer = ByteBuffer.allocate(32);
        byteBuffer.putInt(freewayBaseKey);
        freewayKeyBytes = byteBuffer.array();

        byteBuffer = ByteBuffer.allocate(32);
        byteBuffer.putInt(freewayAlternateKey);
        alternateKeyBytes = byteBuffer.array();

        // A 4-byte buffer holds just the int, so the encoded strings cover exactly the key bytes
        // with no zero padding.
        byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.putInt(freewayBaseKey);
        freewayKeyString = HashUtils.encodeBytes(byteBuffer.array());

        byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.putInt(freewayAlternateKey);
        alternateKeyString = HashUtils.encodeBytes(byteBuffer.array());
    }

	/**
	 * Bound to the main looper, so ProxyFailNotifier runs on the UI thread whichever thread calls
	 * ProxyConnectResult.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Result of JavaSecureRequest, which fills only xmlData, so isBlocked keeps its default false.
	 */
	public static class SecureRequestData {
		public String xmlData;
		public boolean isBlocked;
	}

	// String: xmlData
	// boolean: isBlocked
	public static SecureRequestData JavaSecureRequest(String endpoint, int endpointPort, boolean udp, int userId) {
		FreewayLog.logInfo(logTag, rLOgMessage, "should use Freeway key: " + useFreewayKey);
		byte[] xorKeyBytes = useFreewayKey ? freewayKeyBytes : alternateKeyBytes;

		SdkPreferences config = ServiceLocator.get(SdkPreferences.class);
		int appId = config.getInt(SdkPreferences.Key.APP_ID);
		String uid = EligibilityManager.uid;
		
		SecureRequestData returnData = new SecureRequestData();
		StringBuilder sb = new StringBuilder();
		
		sb.append("");
		// Field order in the block: Token, Host and Port, then Mode only for UDP, AppId only when
		// not negative, and AInfo and UID only when non-empty.
		SdkUtils.appendHeaderField(sb, "Token", customAuthToken ? AuthTokenProvider.getCustomToken() : config.getString(SdkPreferences.Key.AUTH_TOKEN));
		SdkUtils.appendHeaderField(sb, "Host", endpoint);
		SdkUtils.appendHeaderField(sb, "Port", Integer.toString(endpointPort));
		if (udp)
			SdkUtils.appendHeaderField(sb, "Mode", "UDP");
		
		if (appId > -1)
			SdkUtils.appendHeaderField(sb, "AppId", String.valueOf(appId));
		// A missing AppInfo falls back to -1 ids, for which getAdditionalAppInfo returns null, so
		// AInfo is skipped.
		AppInfo ainfo = NativeDataSink.getAppInfo(userId);
		if (ainfo == null)
			ainfo = new AppInfo();
		AuthorizationInfo info = new AuthorizationInfo();
		info.setCampaignId(ainfo.getCampaignId());
		info.setContentId(ainfo.getContentId());
		String additionalAppInfo = info.getAdditionalAppInfo();
		FreewayLog.logInfo(logTag, rLOgMessage, "JavaSecureRequest => additionalAppInfo: " + additionalAppInfo);
		if (!TextUtils.isEmpty(additionalAppInfo))
			SdkUtils.appendHeaderField(sb, "AInfo", additionalAppInfo);
		if (!TextUtils.isEmpty(uid))
			SdkUtils.appendHeaderField(sb, "UID", uid);
		
		sb.append("").append('\n');
		
		FreewayLog.logInfo(logTag, rLOgMessage, String.format("isUdp = %s, host = %s, port = %s, appId = %s, userid = %s, uid = %s", udp, endpoint, endpointPort, appId, uid, userId));
		
		// Base64.DEFAULT inserts line breaks, so the masked payload includes them; the CSP methods
		// use NO_WRAP instead.
		byte[] dataBytes = Base64.encodeToString(sb.toString().getBytes(), Base64.DEFAULT).getBytes();
		
		byte[] xorKey = new byte[4];
		random.nextBytes(xorKey);
		
		for(int i=0; i < dataBytes.length; ++i) {
			// Each payload byte i is XORed with random key byte i mod 4.
			dataBytes[i] ^= xorKey[i % 4];
		}
		
		byte[] modifiedkey = new byte[xorKey.length];
		for(int i=0; i < xorKey.length; ++i) {
			modifiedkey[i] = xorKey[i];
			// The random key travels in the frame XORed with the first 4 static key bytes, so
			// anyone holding the same static key can recover it and unmask the payload.
			modifiedkey[i] ^= xorKeyBytes[i];
		}
		
		// Add space for the 'length' int as well as the 'SHA-1 hash sequence' of 20 bytes		
		byte[] output = new byte[dataBytes.length + 4 + modifiedkey.length + 20];
        // Frame layout: a 4-byte length, the 4-byte masked key, the payload, then a 20-byte SHA-1;
        // for example, a 100-byte payload gives a 128-byte frame.
        ByteBuffer byteBuffer = ByteBuffer.wrap(output);
		
		// First add the total length, obfuscated with the static key
		byte[] dateObfuscation = new byte[4];
        ByteBuffer currentTime = ByteBuffer.wrap(dateObfuscation);
        // The stored length counts the whole frame, digest included, written big-endian and then
        // XORed with the static key bytes.
        currentTime.putInt(output.length);
		
		for(int i=0; i < dateObfuscation.length; ++i) {
			dateObfuscation[i] ^= xorKeyBytes[i];
		}
		
		byteBuffer.put(dateObfuscation);
		byteBuffer.put(modifiedkey);
		byteBuffer.put(dataBytes);
		
		int len = byteBuffer.position();
		// The digest covers everything written so far; in the 100-byte example that is the first
		// 108 bytes, and the digest fills the last 20.
		byte[] hash = HashUtils.sha1(output, 0, len);
		byteBuffer.put(hash, 0, 20);
		
		String upLoadData = HashUtils.encodeBytes(byteBuffer.array());
		// The encoded frame gets the version literal appended with no separator.
		returnData.xmlData = upLoadData + "version:v2";
		
		return returnData;
	}
	
	public static AuthorizationInfo javaConnectCSPAuthorizationHeader(String ip, int port, 
			String host, String protocol, int appId, String userId, int hConnection) {
		FreewayLog.logInfo(logTag, rLOgMessage, "javaConnectCSPAuthorizationHeader => should use Freeway key: " + useFreewayKey);
		// Unlike JavaSecureRequest, this uses the encoded string form of the key and places it at
		// both ends of the hashed text.
		final String authKey= useFreewayKey ? freewayKeyString : alternateKeyString;


		String token = ServiceLocator.get(SdkPreferences.class).getString(SdkPreferences.Key.AUTH_TOKEN);
		String date = DateProvider.getInstance().getDate();
		FreewayLog.logInfo(logTag, rLOgMessage, String.format("javaConnectCSPAuthorizationHeader=> date: %s, ip: "
				+ "%s, port: %s, host: %s, protocol: %s, appId: %s, userId: %s, uid: %s", date, ip, port, host, protocol, appId, userId, hConnection));
		
		// The AppInfo lookup uses hConnection; userId is only logged.
		AppInfo ainfo = NativeDataSink.getAppInfo(hConnection);
		if (ainfo == null) {
			ainfo = new AppInfo();
		}
		AuthorizationInfo info = new AuthorizationInfo();
		info.setCampaignId(ainfo.getCampaignId());
		info.setContentId(ainfo.getContentId());
		String additionalAppInfo = info.getAdditionalAppInfo();
		FreewayLog.logInfo(logTag, rLOgMessage, "javaConnectCSPAuthorizationHeader => additionalAppInfo: " + additionalAppInfo);
		
		StringBuilder token_service = new StringBuilder();
		// The parts are joined with no separators, an empty date and a negative appId add nothing,
		// and any change of order changes the digest.
		token_service.append(authKey)
					.append(token)
					.append(TextUtils.isEmpty(date) ? "" : date)
					.append(ip)
					.append(port)
					.append(host)
					.append(protocol)
					.append(appId > -1 ? appId : "")
					.append(TextUtils.isEmpty(additionalAppInfo) ? "" : additionalAppInfo)
					.append(authKey);
		
		String english_text = token_service.toString();
		String authKeyHeader = HashUtils.hashString(english_text);
		
		StringBuilder headerStrSbuilder = new StringBuilder();
		headerStrSbuilder.append("");
		SdkUtils.appendHeaderField(headerStrSbuilder, "Token", token);
		if (!TextUtils.isEmpty(date)) {
			SdkUtils.appendHeaderField(headerStrSbuilder, "Date", date); 
		}

		
		// The digest is appended as its own field after Token and the optional Date, followed by
		// UseOldUDPHeader.
		SdkUtils.appendHeaderField(headerStrSbuilder, "", authKeyHeader);
		SdkUtils.appendHeaderField(headerStrSbuilder, "UseOldUDPHeader", "true");
		headerStrSbuilder.append("");
		String intermediate_text = headerStrSbuilder.toString();
		
		// NO_WRAP keeps the encoded block on one line, so the whole value fits in a single header.
		String base64EncodedString = Base64.encodeToString(intermediate_text.getBytes(), Base64.NO_WRAP);
		String authorizationHeader = "basic " + base64EncodedString;

		info.setAuthorizationHeader(authorizationHeader);
		return info;
	}
	
	public static AuthorizationInfo javaPostCSPAuthorizationHeader(String host, int port, String protocol,
			int appId, String userId, int hConnection) {
		FreewayLog.logInfo(logTag, rLOgMessage, "should use Freeway key: " + useFreewayKey);
		// Follows the connect variant without the IP, and hashes host before port; the connect
		// variant hashes ip and port before host.
		final String authKey= useFreewayKey ? freewayKeyString : alternateKeyString;


		String token = ServiceLocator.get(SdkPreferences.class).getString(SdkPreferences.Key.AUTH_TOKEN);
		String date = DateProvider.getInstance().getDate();
		FreewayLog.logInfo(logTag, rLOgMessage, String.format("javaPostCSPAuthorizationHeader=> date: %s, host: %s, "
				+ "port: %s, protocol: %s, appId: %s, userId: %s, uid: %s", date, host, port, protocol, appId, userId, hConnection));
		
		AppInfo ainfo = NativeDataSink.getAppInfo(hConnection);
		if (ainfo == null) {
			ainfo = new AppInfo();
		}
		AuthorizationInfo info = new AuthorizationInfo();
		info.setCampaignId(ainfo.getCampaignId());
		info.setContentId(ainfo.getContentId());
		String additionalAppInfo = info.getAdditionalAppInfo();
		FreewayLog.logInfo(logTag, rLOgMessage, "javaPostCSPAuthorizationHeader => additionalAppInfo: " + additionalAppInfo);
		
		StringBuilder token_service = new StringBuilder();
		token_service.append(authKey)
					.append(token)
					.append(TextUtils.isEmpty(date) ? "" : date)
					.append(host)
					.append(port)
					.append(protocol)
					.append(appId > -1 ? appId : "")
					.append(TextUtils.isEmpty(additionalAppInfo) ? "" : additionalAppInfo)
					.append(authKey);
		
		String english_text = token_service.toString();
		String authKeyHeader = HashUtils.hashString(english_text);
		
		StringBuilder headerStrSbuilder = new StringBuilder();
		headerStrSbuilder.append("");
		SdkUtils.appendHeaderField(headerStrSbuilder, "Token", token);
		if (!TextUtils.isEmpty(date)) {
			SdkUtils.appendHeaderField(headerStrSbuilder, "Date", date); 
		}
		
	
		
		SdkUtils.appendHeaderField(headerStrSbuilder, "", authKeyHeader);
		SdkUtils.appendHeaderField(headerStrSbuilder, "UseOldUDPHeader", "true");

		headerStrSbuilder.append("");
		String intermediate_text = headerStrSbuilder.toString();
		
		String base64EncodedString = Base64.encodeToString(intermediate_text.getBytes(), Base64.NO_WRAP);
		String authorizationHeader = "basic " + base64EncodedString;
		
		info.setAuthorizationHeader(authorizationHeader);
		return info;
	}
	
	/**
	 * The flag is read by JavaSecureRequest on every call, so it affects only requests built after
	 * the change.
	 */
	public static void setCustomAuthToken(boolean isCalled) {
		customAuthToken = isCalled;
	}
	
	public static void ProxyConnectResult(String ip, int port) {
		 String msg = "Acmetel proxy connect fail: " + ip + ":" + port;
		 FreewayLog.logInfo(logTag, rLOgMessage, msg);
		 
		 Context context = CoreApplication.getContext();
		 if(context != null) {
			 // ProxyFailNotifier is posted only when CoreApplication has a context; otherwise the
			 // failure is only logged.
			 mainHandler.post(new ProxyFailNotifier(context, msg));
		 }
	}
	
	public static void setShouldUseFreewayXorKey(boolean shouldUse) {
		FreewayLog.logInfo(logTag, rLOgMessage, "set should use Freeway key: " + shouldUse);
		useFreewayKey = shouldUse;
	}
	
	public static void checkSignalStrength() {
		FreewayLog.logInfo(logTag, rLOgMessage, "Got call from native to check signal strength");
		// Each call starts a new thread running SignalStrengthCheckTask, so overlapping calls run
		// concurrently.
		new Thread(new SignalStrengthCheckTask()).start();
	}
}
