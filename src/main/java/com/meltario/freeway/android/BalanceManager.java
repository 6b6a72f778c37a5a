/*
 * Declares no fields or methods, so instances carry no state or behaviour.
 */
package com.meltario.freeway.android;

public class BalanceManager {
}
