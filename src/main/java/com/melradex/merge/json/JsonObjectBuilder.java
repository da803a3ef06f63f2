/*
 * Gathers string pairs into one org.json object and returns its JSON text; a repeated key keeps
 * its last value, and JSONException becomes IllegalArgumentException.
 */
package com.melradex.merge.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectBuilder {
    private final JSONObject object = new JSONObject();

    public void put(String key, String value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String build() {
        return object.toString();
    }
}
