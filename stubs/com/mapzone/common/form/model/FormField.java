// Stand-in for the maker's form library (com.mapzone.common): one field of a form template.
package com.mapzone.common.form.model;

/**
 * A field: name (the data key), alias shown to the user, type ("text", "number" or "adjunct" for
 * attachments) and whether it must be filled.
 */
public class FormField {
    public static final String TYPE_ADJUNCT = "adjunct";

    private final String name;
    private final String displayName;
    private final String type;
    private final boolean required;

    public FormField(String name, String displayName, String type, boolean required) {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }
}
