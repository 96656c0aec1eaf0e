// Stands in for the maker's authorization library (com.mzauthorization): device information as
// name/value pairs.
package com.mzauthorization.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInfoBean {

    private final Map<String, String> info = new LinkedHashMap<>();

    public void put(String key, String value) {
        info.put(key, value);
    }

    public Map<String, String> getInfo() {
        return info;
    }
}
