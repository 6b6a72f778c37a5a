/*
 * Declares an empty public class with no state and no behaviour.
 */
package com.meltario.freeway.android;

public class QueueManager {
}
