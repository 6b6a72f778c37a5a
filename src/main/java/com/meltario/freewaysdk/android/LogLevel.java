/*
 * Ordinals run from 0 for NONE to 2 for DEBUG, in the declared order.
 */
package com.meltario.freewaysdk.android;

/** Ordered from quietest to most verbose. */
public enum LogLevel {
	NONE, ERROR, DEBUG
}
