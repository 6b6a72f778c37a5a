/*
 * Holds a campaign id and a content id, which are set once through the constructor and then read
 * through getters.
 */
package com.meltario.freewaysdk.android.utils;

/**
 * Container for holding appInfo properties. 
 * 
 * 
 */
public class AppInfo {
	private int campaignId;
	private int contentId;
	
	public AppInfo() {
		// The no-argument form stores -1 for both ids.
		this(-1, -1);
	}
	
	public AppInfo(int campaignId, int contentId) {
		this.campaignId = campaignId;
		this.contentId = contentId;
	}
	
	public int getCampaignId() {
		return campaignId;
	}
	
	public int getContentId() {
		return contentId;
	}
}
