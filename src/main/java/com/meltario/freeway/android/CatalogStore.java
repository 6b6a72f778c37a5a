/*
 * Takes a Context at construction but neither stores nor uses it.
 */
package com.meltario.freeway.android;

import android.content.Context;

public class CatalogStore {

    public CatalogStore(Context context) {
    }
}
