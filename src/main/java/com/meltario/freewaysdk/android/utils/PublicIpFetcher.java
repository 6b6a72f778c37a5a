/*
 * Fetches the device's public IP over HTTP and caches the result of the last successful request.
 * startFetch sets inProgress and starts a PublicIpFetchTask thread, which calls fetchPublicIp and
 * clears the flag afterwards. getPublicIp returns the cached value, which is null until a fetch
 * succeeds.
 */
package com.meltario.freewaysdk.android.utils;

import com.common.core.app.CoreApplication;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PublicIpFetcher {
	private static final String TAG_NETWORK = LogTag.create(LogTag.Module.SDK_LIB, "NetworkUtils");
	private static String publicIp = null;
	/**
	 * Volatile, so the worker thread's reset is visible to later startFetch calls on other
	 * threads.
	 */
	volatile static boolean inProgress;
	
	public static void startFetch() {
		if (inProgress) {
			Logger.debug(TAG_NETWORK, "getMyPublicIp=> Already in Progress.");
			return;
		}
		
		inProgress = true;
		new Thread(new PublicIpFetchTask()).start();
	}
	
	public static String getPublicIp() {
		return publicIp;
	}
	
	public static String fetchPublicIp() {
		// A system property, when set, overrides the URL from the app's string resources.
		String httpsURL = System.getProperty("freeway.public_ip_url", CoreApplication.getContext().getString(R.string.public_ip_url));
		String ip = null;
		HttpURLConnection myConnection = null;
		try {
			URL url = new URL(httpsURL);
			myConnection = (HttpURLConnection) url.openConnection();
			// Connecting and reading each time out after 3 seconds; a timeout lands in the
			// IOException handler and the method returns null.
			myConnection.setConnectTimeout(3 * 1000);
			myConnection.setReadTimeout(3 * 1000);
			myConnection.connect();

			int responseCode = myConnection.getResponseCode();
			if (responseCode == 200) { // 200 header status code for ok
				InputStream responseBody = myConnection.getInputStream();
				ip = readStream(responseBody);
				// Only a 200 response updates the cache, and a read failure in readStream stores
				// null here; other codes return null and keep the previous value.
				publicIp = ip;
			}
			Logger.debug(TAG_NETWORK, "hitGetMyIpUrl=> my public ip: "
					+ ip + " , HttpStatus Code --> " + myConnection.getResponseCode());

		} catch (MalformedURLException e) {
			e.printStackTrace();
			Logger.debug(TAG_NETWORK, "MalformedURLException occurred while creating connection." + "" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Logger.debug(TAG_NETWORK, "IOException occurred while creating connection." + "" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG_NETWORK, "Exception occurred while creating connection" + e.getMessage());
		}
		return ip;
	}
	
	private static String readStream(InputStream inputStream) {
		String result = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

			StringBuilder sb = new StringBuilder();
			String resultLine = "";
			// readLine strips line endings, so a body of lines "ab" and "cd" yields "abcd".
			while ((resultLine = in.readLine()) != null) {
				sb.append(resultLine);
			}
			result = sb.toString();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			Logger.debug(TAG_NETWORK, "IOException occurred while reading data from input stream."
					+ "" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG_NETWORK, "Exception occurred while reading data from input stream."
					+ "" + e.getMessage());
		}
		return result;
	}
}
