package com.selnelor.dtv.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the DTV middleware's configuration store: string values by key.
 */
public class ConfigManager {
    private final Map<String, String> mValues = new HashMap<>();

    public String getString(String key, String defaultValue) {
        return mValues.getOrDefault(key, defaultValue);
    }

    public void setString(String key, String value) {
        mValues.put(key, value);
    }
}
