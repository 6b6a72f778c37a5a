/*
 * A single static field shared across the process; volatile so a new value is seen by readers on
 * other threads.
 */
package com.meltario.freewaysdk.android;

public class EligibilityManager {
	/** Id of the signed-in user, sent as the UID header; written by VpnSession. */
	public static volatile String uid;
}
