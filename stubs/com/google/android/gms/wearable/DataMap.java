// Stand-in for Play services' Wearable API (no Play services or watch here): see WatchStandIn.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public final class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public Asset getAsset(String key) {
        return values.get(key) instanceof Asset ? (Asset) values.get(key) : null;
    }

    public long getLong(String key, long defaultValue) {
        return values.get(key) instanceof Long ? (Long) values.get(key) : defaultValue;
    }
}
