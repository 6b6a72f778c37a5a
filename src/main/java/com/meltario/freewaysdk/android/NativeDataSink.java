/*
 * collectData hands the call straight to DataEngine. getAppInfo joins two Settings maps: uid to
 * content id, then content id to campaign id. An app whose content has no campaign still gets an
 * AppInfo, with -1 as the campaign.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.utils.AppInfo;
import com.meltario.stub.vpn.DataEngine;
import com.meltario.vpn.settings.Settings;

import java.util.Map;

/**
 * Bridge to the native data engine that counts the bytes each uid sends through the tunnel.
 */
public class NativeDataSink {

	/**
	 * One record per uid with its rbytes and tbytes counts.
	 */
	public static class Feed {
		public int uid;
		public long rbytes;
		public long tbytes;

		public Feed(int uid, long rbytes, long tbytes) {
			this.uid = uid;
			this.rbytes = rbytes;
			this.tbytes = tbytes;
		}
	}

	/** The bytes counted per uid since the last call; null when nothing was counted. */
	public static Feed[] collectData() {
		return DataEngine.collectData();
	}

	/** Campaign and content of the app with the given uid, or null when it is not sponsored. */
	public static AppInfo getAppInfo(int uid) {
		Integer contentId = Settings.getContentIdMap().get(uid);
		if (contentId == null)
			return null;
		Map<Integer, Integer> campaigns = Settings.getCampaignIdMap();
		Integer campaignId = campaigns.get(contentId);
		// For example, uid 10123 mapped to content 7, with no campaign for 7, gives AppInfo(-1,
		// 7).
		return new AppInfo(campaignId != null ? campaignId : -1, contentId);
	}
}
