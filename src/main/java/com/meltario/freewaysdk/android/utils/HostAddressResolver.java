/*
 * Resolves a host name to one IP address string, blocking the caller while an AsyncTask runs the
 * lookup off-thread. resolveHost creates a one-shot task that holds the server type, executes it
 * and waits on get(). doInBackground delegates to lookupAddress, and its string comes back through
 * get(). Every failure path shown yields an empty string rather than null or an exception.
 */
package com.meltario.freewaysdk.android.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.core.lib.util.LogTag;
import com.meltario.freewaysdk.android.base.DomainCacheManager;
import com.meltario.freewaysdk.android.base.DomainCacheManager.SERVER_TYPE;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Resolves IP address & returns it with request.
 * 
 */
public class HostAddressResolver extends AsyncTask<String, Void, String> {
	private DomainCacheManager.SERVER_TYPE serverType;
	private final static String TAG_IP = LogTag.create(LogTag.Module.SDK_LIB, "IpProvider");
	
	/**
	 * Private, so instances come only from resolveHost; a null type takes the non-CSP path.
	 */
	private HostAddressResolver(SERVER_TYPE type) {
		serverType = type;
	}
	
	@Override
	protected String doInBackground(String... params) {
		return lookupAddress(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}
	 
	// Return the resolved Address as String
	public static String resolveHost(String host, SERVER_TYPE type) {
		String address ="";
		try {
			if(!TextUtils.isEmpty(host)) {
				HostAddressResolver resolver = new HostAddressResolver(type);
				// get() blocks the calling thread until doInBackground finishes, and an AsyncTask
				// can execute only once, so each call makes a new resolver.
				address = resolver.execute(host).get();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return address;
	}
	
	public static String resolveHost(String host) {
		return resolveHost(host, null);
	}
	
	protected String lookupAddress(String... hosts) {
		// Only the first host is looked up, and extra arguments are ignored.
		final String host = (hosts != null && hosts.length > 0) ? hosts[0] : null;
		String ip = "";
		
		if (!TextUtils.isEmpty(host)) {
			try {
				InetAddress[] addresses = InetAddress.getAllByName(host);
				if(addresses != null && addresses.length > 0) {
					InetAddress inetaddr = null;
					int inetAddrlistIndex = 0;
					FreewayLog.logInfo(TAG_IP, MeltarioUtils.rLOgMessage, "InetAddress arr: " + Arrays.toString(addresses) + " , and size: " + addresses.length);
					// Example: for [an IPv6 address, IPv4 B, IPv4 C], CSP picks B or C at the
					// index SdkUtils.getRandomIndex returns, while any other type returns the IPv6
					// address at index 0.
					if(serverType == SERVER_TYPE.CSP) {
						List<String> ipv4List = new ArrayList<>(0);
						for(InetAddress iaddr : addresses) {
							if(iaddr != null) {
								String addr = iaddr.getHostAddress();
								if(!TextUtils.isEmpty(addr) && SdkUtils.isIpv4Address(addr))
									ipv4List.add(addr);
							}
						}
						int ipv4Size = ipv4List.size();
						FreewayLog.logInfo(TAG_IP, MeltarioUtils.rLOgMessage, "ipv4 address list: " + ipv4List + " , and size: " + ipv4Size);

						if(ipv4Size > 0) {
							inetAddrlistIndex = SdkUtils.getRandomIndex(ipv4Size);
							FreewayLog.logInfo(TAG_IP, MeltarioUtils.rLOgMessage, "Index to get IPV4 address = " + inetAddrlistIndex + ", Server Type = " + serverType);
							ip = ipv4List.get(inetAddrlistIndex);
							if(TextUtils.isEmpty(ip)) {
								ip = "";
							}
						} else {
							// With no IPv4 entry, ip stays empty and inetAddrlistIndex stays 0, so
							// the fallback below reads the first address.
							FreewayLog.logInfo(TAG_IP, MeltarioUtils.rLOgMessage, "There is no ipv4 ip in InetAddress array so use zero index ip for CSP domain.");
						}
					}
						
					// The IPv4 list holds only non-empty strings, so this fallback runs for
					// non-CSP types and for CSP results without IPv4.
					if(TextUtils.isEmpty(ip)) {
						FreewayLog.logInfo(TAG_IP, MeltarioUtils.rLOgMessage, "Index to get IP address = " + inetAddrlistIndex + ", Server Type = " + serverType);
						inetaddr = addresses[inetAddrlistIndex];
						if (inetaddr != null) {
							String hostAddress = inetaddr.getHostAddress();
							if (!TextUtils.isEmpty(hostAddress)) {
								ip = hostAddress;
							}
						}
					}
				}
			} catch (UnknownHostException e) {
				// An unknown host leaves ip empty, and resolveHost returns it unchanged.
				e.printStackTrace();
			}
		}
		FreewayLog.logInfo(TAG_IP, MeltarioUtils.rLOgMessage, "Returning IP address = " + ip + " for host = " + host);
		return ip;
	}
	
	protected void deliverResult(String result) {
		super.onPostExecute(result);
	}
}
