package com.cyvolio.downloadplatforms.util;

import com.cyvolio.downloadplatforms.entity.SyncState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer of the certification check, a JSON object such as
 * {"enabled":false,"last_update_time":1354000001}.
 */
public final class AuthResponseParser {

    private AuthResponseParser() {
    }

    /**
     * Returns null when the body is not such an object.
     */
    public static SyncState parse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            SyncState state = new SyncState();
            state.setEnabled(json.getBoolean("enabled"));
            state.setLastUpdateTime(json.getLong("last_update_time"));
            return state;
        } catch (JSONException e) {
            return null;
        }
    }
}
