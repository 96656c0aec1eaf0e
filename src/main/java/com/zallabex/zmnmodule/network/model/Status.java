/*
 * Read-only holder of an integer status code, zero unless assigned.
 */
package com.zallabex.zmnmodule.network.model;

public class Status {
    private int code;

    public int getCode() {
        return code;
    }
}
