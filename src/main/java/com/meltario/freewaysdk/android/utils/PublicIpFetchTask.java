/*
 * Runs one public IP fetch on a worker thread, then clears PublicIpFetcher's in-progress flag.
 */
package com.meltario.freewaysdk.android.utils;

final class PublicIpFetchTask implements Runnable {

	@Override
	public void run() {
		PublicIpFetcher.fetchPublicIp();
		PublicIpFetcher.inProgress = false;
	}

}
