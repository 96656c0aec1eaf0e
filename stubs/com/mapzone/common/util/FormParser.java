// Stand-in for the maker's form library (com.mapzone.common): reads a form template (a business's "editview").
package com.mapzone.common.util;

import com.mapzone.common.form.model.FormField;
import com.mapzone.common.form.model.FormTemplate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Template JSON: {"form_id":"..","name":"..","fields":[{"name":"SJ_MIAOSHU","alias":"事件描述",
 * "type":"text"|"number"|"adjunct","required":true}]}.
 */
public class FormParser {

    /** The template, or null when the text is not a template with a form_id. */
    public static FormTemplate parseTemplate(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String formId = object.getString("form_id");
            List<FormField> fields = new ArrayList<FormField>();
            JSONArray array = object.optJSONArray("fields");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject field = array.getJSONObject(i);
                String name = field.getString("name");
                fields.add(new FormField(name, field.optString("alias", name), field.optString("type", "text"),
                        field.optBoolean("required", false)));
            }
            return new FormTemplate(formId, object.optString("name", formId), fields);
        } catch (Exception e) {
            return null;
        }
    }
}
