// Stand-in for Couchbase Lite (not served by the registries here): a document whose properties can be changed before saving.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lacks Couchbase Lite's setBoolean, setDouble and setDate, and the no-argument constructor that
 * generates an id.
 */
public final class MutableDocument extends Document {
    public MutableDocument(String id) {
        super(id, new LinkedHashMap<>());
    }

    MutableDocument(String id, Map<String, Object> props) {
        super(id, props);
    }

    public MutableDocument setString(String key, String value) {
        return setValue(key, value);
    }

    public MutableDocument setLong(String key, long value) {
        return setValue(key, value);
    }

    public MutableDocument setInt(String key, int value) {
        return setValue(key, value);
    }

    public MutableDocument setValue(String key, Object value) {
        props.put(key, copy(value));
        return this;
    }

    public MutableDocument setData(Map<String, Object> data) {
        props.clear();
        props.putAll(copy(data));
        return this;
    }

    public MutableDocument remove(String key) {
        props.remove(key);
        return this;
    }
}
