// Stand-in for the maker's form library (com.mapzone.common): parsed templates by form id.
package com.mapzone.common.form;

import com.mapzone.common.form.model.FormTemplate;

import java.util.HashMap;
import java.util.Map;

public class FormTemplateManager {
    private static final FormTemplateManager instance = new FormTemplateManager();
    private final Map<String, FormTemplate> templates = new HashMap<String, FormTemplate>();

    public static FormTemplateManager getInstance() {
        return instance;
    }

    public synchronized void addTemplate(FormTemplate template) {
        templates.put(template.getFormId(), template);
    }

    public synchronized FormTemplate getTemplate(String formId) {
        return templates.get(formId);
    }
}
