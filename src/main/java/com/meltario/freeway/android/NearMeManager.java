/*
 * refresh reads the last known location, posts its coordinates with RequestExecutor.nearMe, and on
 * a reply with data swaps in a whole new offer list before running onLoaded. That list in the
 * singleton is the only state. getNearMeOffers hands out the list object itself, and a later load
 * replaces it rather than editing it.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.common.core.di.ServiceLocator;
import com.core.lib.net.model.Response;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.api.RequestExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the near-me offers last loaded from the server for the device's last known location.
 */
public class NearMeManager {

    private static final String TAG = LogTag.create(LogTag.Module.COMMON_UI, "NearMeManager");
    private static final NearMeManager instance = new NearMeManager();

    /**
     * Starts empty, and NearMe.parse always returns a list, so callers never get null.
     */
    private List<NearMe.Offer> nearMeOffers = new ArrayList<>();

    public static NearMeManager getInstance() {
        return instance;
    }

    public List<NearMe.Offer> getNearMeOffers() {
        return nearMeOffers;
    }

    /**
     * Asks the server for the offers near the last known location; onLoaded runs on the main thread
     * once they have replaced the list. Without a known location nothing is asked.
     */
    public void refresh(Context context, final Runnable onLoaded) {
        Location location = lastKnownLocation(context);
        // onLoaded never runs on this path, so a caller waiting on it sees nothing happen.
        if (location == null) {
            Logger.debug(TAG, "no location known, near-me offers not loaded");
            return;
        }
        try {
            JSONObject body = new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
            RequestExecutor.nearMe(new ApiCallback<JSONObject>(null, null, null, true) {
                @Override
                protected void onSuccess(int statusCode, Response<JSONObject> response) {
                    // A reply without data keeps the previous list and skips onLoaded; a failed
                    // request is left to ApiCallback and changes neither.
                    if (response != null && response.data != null) {
                        nearMeOffers = NearMe.parse(response.data);
                        onLoaded.run();
                    }
                }
            }, body, new RequestExecutor.ApiResponseHandler(ServiceLocator.get(AppPreferences.class), true, false));
        } catch (JSONException | InterruptedException e) {
            Logger.error(e);
        }
    }

    private static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The network provider is tried first, and GPS only when it has no fix; both empty
            // gives null.
            return location != null ? location : manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            // Missing permission or an absent provider is treated the same as having no fix.
            Logger.error(TAG, "location unavailable: " + e.getMessage());
            return null;
        }
    }
}
