// Stand-in for the maker's form library (com.mapzone.common): the values a form edits.
package com.mapzone.common.form.model;

public abstract class FormData {
    /** The value as text; "" when absent. */
    public abstract String getValue(String name);

    public abstract void setValue(String name, String value);
}
