// Stand-in for the maker's form library (com.mapzone.common): form values held in a JSON object.
package com.mapzone.common.form.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFormData extends FormData {
    private final JSONObject jsonObject;

    public JsonFormData(String json) {
        JSONObject object;
        try {
            object = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
        } catch (JSONException e) {
            object = new JSONObject();
        }
        jsonObject = object;
    }

    @Override
    public String getValue(String name) {
        return jsonObject.optString(name, "");
    }

    @Override
    public void setValue(String name, String value) {
        try {
            jsonObject.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
