package com.meltario.freewaysdk.android.utils;

/**
 * CSP Authorization info stuff for connection.
 * 
 */
public class AuthorizationInfo {
	private String mAuthorizationHeader;
	private int mContentId = -1;
	private int mCampaignId = -1;
	private String mAdditionalAppInfo;
	
	public AuthorizationInfo() {

	}

	public void setAuthorizationHeader(String header) {
		mAuthorizationHeader = header;
	}
	
	public void setCampaignId(int campaignId) {
		mCampaignId = campaignId;
	}
	
	public void setContentId(int contentId) {
		mContentId = contentId;
	}

	public String getAuthorizationHeader() {
		return mAuthorizationHeader;
	}
	
	/** 
	 * Gets the additional app info built from the campaign id and the content id.
	 * Stays null when neither id is set.
	 * @return		Additional app info that are used to build hash code of CSP authentication header.
	 */
	public String getAdditionalAppInfo() {
		if (mAdditionalAppInfo == null) {
			if (mContentId >= 0 && mCampaignId >= 0) {
				mAdditionalAppInfo = String.format("", mCampaignId, mContentId);
			} else if (mContentId >= 0) {
				mAdditionalAppInfo = String.format("", mContentId);
			} else if (mCampaignId >= 0) {
				mAdditionalAppInfo = String.format("", mCampaignId);
			}
		}
		
		return mAdditionalAppInfo;
	}
}
