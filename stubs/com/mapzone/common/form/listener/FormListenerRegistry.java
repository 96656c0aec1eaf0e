// Stand-in for the maker's form library (com.mapzone.common): listeners by form id.
package com.mapzone.common.form.listener;

import java.util.HashMap;
import java.util.Map;

public class FormListenerRegistry {
    private static final FormListenerRegistry instance = new FormListenerRegistry();
    private final Map<String, FormListener> listeners = new HashMap<String, FormListener>();

    public static FormListenerRegistry getInstance() {
        return instance;
    }

    /** A later registration under the same id replaces the earlier one. */
    public synchronized void register(String formId, FormListener listener) {
        listeners.put(formId, listener);
    }

    public synchronized FormListener getListener(String formId) {
        return listeners.get(formId);
    }
}
