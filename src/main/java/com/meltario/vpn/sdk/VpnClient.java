/*
 * Process-wide string parameters held in a concurrent map: updateParams merges entries in,
 * getParam reads one back, and Settings reads perAppMetaDataActiveStatus from here.
 */
package com.meltario.vpn.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parameters the app hands to the VPN SDK (eligibility, product, per-app metadata).
 */
public class VpnClient {
    private static final Map<String, String> params = new ConcurrentHashMap<>();

    public static void updateParams(Map<String, String> newParams) {
        for (Map.Entry<String, String> entry : newParams.entrySet()) {
            // Null values are skipped, since ConcurrentHashMap rejects them, so a null in
            // newParams never clears an earlier value.
            if (entry.getValue() != null) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static String getParam(String key) {
        return params.get(key);
    }
}
