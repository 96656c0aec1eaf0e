/*
 * Read-only holder of a single text string, with no setter.
 */
package com.zallabex.zmnmodule.network.model;

public class Label {
    private String text;

    public String getText() {
        return text;
    }
}
