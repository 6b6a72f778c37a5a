/*
 * Declares an empty class with no fields or methods.
 */
package com.meltario.freeway.android.sync;

public class SyncManager {
}
