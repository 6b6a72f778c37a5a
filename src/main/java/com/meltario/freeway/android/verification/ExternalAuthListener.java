package com.meltario.freeway.android.verification;

import com.core.lib.net.NetworkCallback.FailureType;

/**
 * Defines the contract to receive authentication, verification events
 * 
 */
public interface ExternalAuthListener {
	/**
	 * Called when the process fails
	 * @param methodCode the identifier used for an asynchronous operation
	 * @param failureType the kind of failure
	 * @param errMsg the error message
	 * @param errCode the inner error code if any
	 */
	void onError(int methodCode, FailureType failureType, String errMsg, int errCode);
	
	/**
	 * Called when the process was cancelled
	 */
	void onCancelled();
	
	/**
	 * Called when the given phone number is successfully authenticate as well as the subscriber is verified
	 * 
	 * @param guid the user's Freeway identifier
	 * @param isTestUser indicates a test user or not
	 */
	void onUserIdentified(String guid, boolean isTestUser);
	
	/**
	 * Called on successful authentication
	 */
	void onVerified();
}
