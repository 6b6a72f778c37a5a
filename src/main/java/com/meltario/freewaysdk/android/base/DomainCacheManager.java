/*
 * Declares only the SERVER_TYPE enum, whose single value is CSP.
 */
package com.meltario.freewaysdk.android.base;

public class DomainCacheManager {
	public enum SERVER_TYPE {
		CSP
	}
}
