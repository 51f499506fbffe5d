package com.aspose.gridweb.internal.core;

import java.util.HashMap;

// A map whose String keys compare without regard to case, as names do.
public class MapFactory extends HashMap {
    public static HashMap create() {
        return new MapFactory();
    }

    private static Object fold(Object key) {
        return key instanceof String ? ((String) key).toUpperCase() : key;
    }

    public Object get(Object key) {
        return super.get(fold(key));
    }

    public Object put(Object key, Object value) {
        return super.put(fold(key), value);
    }

    public boolean containsKey(Object key) {
        return super.containsKey(fold(key));
    }
}
