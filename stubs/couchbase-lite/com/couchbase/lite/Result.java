// Stand-in for Couchbase Lite (not served by the registries here): one query row, read by alias, property path or column index.
package com.couchbase.lite;

import java.util.List;
import java.util.Map;

/**
 * Reads a row as parallel name and value lists; a name that is absent, or a value of another type,
 * gives null or zero rather than an error.
 */
public final class Result {
    private final List<String> names;
    private final List<Object> values;

    Result(List<String> names, List<Object> values) {
        this.names = names;
        this.values = values;
    }

    private Object value(String name) {
        int i = names.indexOf(name);
        return i < 0 ? null : values.get(i);
    }

    public String getString(String name) {
        return value(name) instanceof String s ? s : null;
    }

    public String getString(int index) {
        return values.get(index) instanceof String s ? s : null;
    }

    public int getInt(int index) {
        return values.get(index) instanceof Number n ? n.intValue() : 0;
    }

    public int getInt(String name) {
        return value(name) instanceof Number n ? n.intValue() : 0;
    }

    public double getDouble(String name) {
        return value(name) instanceof Number n ? n.doubleValue() : 0;
    }

    public long getLong(String name) {
        return value(name) instanceof Number n ? n.longValue() : 0;
    }

    public Dictionary getDictionary(String name) {
        return value(name) instanceof Map<?, ?> m ? new Dictionary(Document.copy(m)) : null;
    }
}
