/*
 * Keeps the latest server config object, starting empty; update ignores null, so the previous
 * config stays.
 */
package com.meltario.freeway.android;

import org.json.JSONObject;

/**
 * The client settings the server sends with a registration reply; the last one received is kept.
 */
public class ClientConfig {

    private JSONObject config = new JSONObject();

    public void update(JSONObject config) {
        if (config != null) {
            this.config = config;
        }
    }
}
