/*
 * Declares a class whose constructor accepts a Context and keeps nothing from it.
 */
package com.meltario.freeway.android;

import android.content.Context;

public class SessionManager {

    public SessionManager(Context context) {
    }
}
