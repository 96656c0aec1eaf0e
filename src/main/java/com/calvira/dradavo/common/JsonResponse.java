package com.calvira.dradavo.common;

import org.json.JSONException;
import org.json.JSONObject;

/** A server answer parsed as a JSON object; hasError() tells that the text was no JSON object. */
public class JsonResponse {

    private JSONObject json;

    public JsonResponse(String body) {
        try {
            json = new JSONObject(body);
        } catch (JSONException | NullPointerException e) {
            json = null;
        }
    }

    public boolean hasError() {
        return json == null;
    }

    /** The value of the key as text ("" when missing). */
    public String getString(String key) {
        return json == null ? "" : json.optString(key, "");
    }
}
