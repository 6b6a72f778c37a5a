/*
 * Implements AppHooks.Delegate with an empty body and declares nothing of its own.
 */
package com.meltario.freeway.android;

class DefaultAppHooksDelegate implements AppHooks.Delegate {
}
