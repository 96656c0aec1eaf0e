// Stand-in for the maker's form library (com.mapzone.common): a parsed form template.
package com.mapzone.common.form.model;

import java.util.List;

public class FormTemplate {
    private final String formId;
    private final String name;
    private final List<FormField> fields;

    public FormTemplate(String formId, String name, List<FormField> fields) {
        this.formId = formId;
        this.name = name;
        this.fields = fields;
    }

    public String getFormId() {
        return formId;
    }

    public String getName() {
        return name;
    }

    public List<FormField> getFields() {
        return fields;
    }
}
