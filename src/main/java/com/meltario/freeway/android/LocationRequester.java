/*
 * Each requestLocation call registers one more single update with the network provider. Its
 * callback runs on the main looper and reaches PurchaseManager through the ServiceLocator to
 * reload the catalogue.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;

/**
 * Asks for one network location fix when the catalogue could not be loaded for want of a
 * location, and reloads the catalogue once the fix arrives.
 */
public class LocationRequester {

    private static final String TAG = LogTag.create(LogTag.Module.COMMON_UI, "LocationRequester");

    private final LocationManager locationManager;

    public LocationRequester(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocation() {
        try {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, location -> {
                Logger.debug(TAG, "location received");
                ServiceLocator.get(PurchaseManager.class).refreshCatalog();
            }, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.error(TAG, "location unavailable: " + e.getMessage());
        }
    }
}
