// Stand-in for Couchbase Lite (not served by the registries here): a read-only copy of a document's properties.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no revision id or sequence, unlike Couchbase Lite's Document, which offers getRevisionID
 * and getSequence.
 */
public class Document {
    final String id;
    final Map<String, Object> props;

    Document(String id, Map<String, Object> props) {
        this.id = id;
        this.props = props;
    }

    public String getId() {
        return id;
    }

    public String getString(String key) {
        return props.get(key) instanceof String s ? s : null;
    }

    public long getLong(String key) {
        return props.get(key) instanceof Number n ? n.longValue() : 0;
    }

    public int getInt(String key) {
        return props.get(key) instanceof Number n ? n.intValue() : 0;
    }

    /**
     * Returns a detached copy that offers only toJSON, whereas Couchbase Lite's Dictionary has
     * getters for its values.
     */
    public Dictionary getDictionary(String key) {
        return props.get(key) instanceof Map<?, ?> m ? new Dictionary(copy(m)) : null;
    }

    public List<String> getKeys() {
        return new ArrayList<>(props.keySet());
    }

    public Map<String, Object> toMap() {
        return copy(props);
    }

    public boolean contains(String key) {
        return props.containsKey(key);
    }

    public MutableDocument toMutable() {
        return new MutableDocument(id, copy(props));
    }

    static Map<String, Object> copy(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(String.valueOf(k), copy(v)));
        return out;
    }

    static Object copy(Object value) {
        if (value instanceof Map<?, ?> map) {
            return copy(map);
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object item : list) {
                out.add(copy(item));
            }
            return out;
        }
        return value;
    }
}
