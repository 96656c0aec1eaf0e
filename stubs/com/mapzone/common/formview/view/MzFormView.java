// Stand-in for the maker's form library (com.mapzone.common): shows a form template's fields as plain input views.
package com.mapzone.common.formview.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapzone.common.form.listener.FormListener;
import com.mapzone.common.form.listener.FormListenerRegistry;
import com.mapzone.common.form.model.FormAdjunct;
import com.mapzone.common.form.model.FormData;
import com.mapzone.common.form.model.FormField;
import com.mapzone.common.form.model.FormTemplate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.com.mapzone_utils_camera.CameraActivity;

/**
 * One label and one input per field ("*" marks required ones); an attachment field shows its count
 * and a "拍照" button that asks the camera for a picture. A field's value is its input's text; an
 * attachment field's value is the JSON array text [{"sourcePath","fileType","updateStatus"}].
 */
public class MzFormView extends LinearLayout {
    public static final int REQUEST_CAPTURE = 0x4d5a;

    private FormTemplate template;
    private FormData formData;
    private final Map<String, EditText> inputs = new HashMap<String, EditText>();
    private final Map<String, TextView> adjunctViews = new HashMap<String, TextView>();
    private String adjunctDir = "";
    private String captureField;

    public MzFormView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Where captured pictures go. */
    public void setAdjunctDir(String adjunctDir) {
        this.adjunctDir = adjunctDir;
    }

    public void setForm(FormTemplate template, FormData formData, boolean readOnly) {
        this.template = template;
        this.formData = formData;
        removeAllViews();
        for (final FormField field : template.getFields()) {
            TextView label = new TextView(getContext());
            label.setText(field.isRequired() ? field.getDisplayName() + " *" : field.getDisplayName());
            addView(label);
            if (FormField.TYPE_ADJUNCT.equals(field.getType())) {
                TextView count = new TextView(getContext());
                adjunctViews.put(field.getName(), count);
                addView(count);
                showAdjunctCount(field.getName());
                if (!readOnly) {
                    Button capture = new Button(getContext());
                    capture.setText("拍照");
                    capture.setOnClickListener(v -> capture(field.getName()));
                    addView(capture);
                }
            } else {
                EditText input = new EditText(getContext());
                input.setTag(field.getName());
                input.setText(formData.getValue(field.getName()));
                input.setEnabled(!readOnly);
                if ("number".equals(field.getType())) {
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        FormData data = getFormData();
                        FormListener listener = getListener();
                        if (listener != null) {
                            listener.onValueChanged(null, field.getName(), data.getValue(field.getName()));
                        }
                    }
                });
                inputs.put(field.getName(), input);
                addView(input);
            }
        }
    }

    public FormTemplate getTemplate() {
        return template;
    }

    /** The data with the inputs' current texts. */
    public FormData getFormData() {
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
            formData.setValue(entry.getKey(), entry.getValue().getText().toString());
        }
        return formData;
    }

    /** Required fields that are empty (an attachment field with no attachment counts as empty). */
    public List<FormField> getUnfilledRequiredFields() {
        FormData data = getFormData();
        List<FormField> unfilled = new ArrayList<FormField>();
        for (FormField field : template.getFields()) {
            if (!field.isRequired()) {
                continue;
            }
            String value = data.getValue(field.getName()).trim();
            if (TextUtils.isEmpty(value) || (FormField.TYPE_ADJUNCT.equals(field.getType()) && adjuncts(field.getName()).length() == 0)) {
                unfilled.add(field);
            }
        }
        return unfilled;
    }

    private void capture(String fieldName) {
        captureField = fieldName;
        Intent intent = new Intent(getContext(), CameraActivity.class);
        intent.putExtra("camera_picture_dir", adjunctDir);
        ((Activity) getContext()).startActivityForResult(intent, REQUEST_CAPTURE);
    }

    /** Hands a capture result to the form; true when it was the form's request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE || captureField == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(CameraActivity.EXTRA_PATH) != null) {
            String path = data.getStringExtra(CameraActivity.EXTRA_PATH);
            JSONArray array = adjuncts(captureField);
            try {
                JSONObject item = new JSONObject();
                item.put("sourcePath", path);
                item.put("fileType", 1);
                item.put("updateStatus", 0);
                array.put(item);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            formData.setValue(captureField, array.toString());
            showAdjunctCount(captureField);
            FormListener listener = getListener();
            if (listener != null) {
                listener.onAdjunctAdded(new FormAdjunct(path, 1));
                listener.onValueChanged(null, captureField, array.toString());
            }
        }
        return true;
    }

    private JSONArray adjuncts(String fieldName) {
        try {
            String value = formData.getValue(fieldName);
            return new JSONArray(TextUtils.isEmpty(value) ? "[]" : value);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void showAdjunctCount(String fieldName) {
        adjunctViews.get(fieldName).setText("附件 " + adjuncts(fieldName).length() + " 个");
    }

    private FormListener getListener() {
        return template == null ? null : FormListenerRegistry.getInstance().getListener(template.getFormId());
    }
}
