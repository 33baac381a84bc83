/*
 * Holds one result row as a map from key path to boxed value, filled through a Builder with one
 * setter per value type. build() snapshots the map into the row, and getString reads values back.
 */
package com.zendelix.sdk.api.sync.store.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a store query: the selected properties by their key paths.
 */
public class SyncEngineObjectStoreQueryResult {

    private final Map<String, Object> properties;

    private SyncEngineObjectStoreQueryResult(Map<String, Object> properties) {
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns null both for an absent path and for a value of another type, such as one stored by
     * doubleProperty.
     */
    public String getString(String property) {
        Object value = properties.get(property);
        return value instanceof String ? (String) value : null;
    }

    public static class Builder {

        private final Map<String, Object> properties = new HashMap<>();

        public Builder stringProperty(String property, String value) {
            properties.put(property, value);
            return this;
        }

        public Builder doubleProperty(String property, double value) {
            properties.put(property, value);
            return this;
        }

        public Builder integerProperty(String property, int value) {
            properties.put(property, value);
            return this;
        }

        public Builder longProperty(String property, long value) {
            properties.put(property, value);
            return this;
        }

        public SyncEngineObjectStoreQueryResult build() {
            // Copies the map, so further setter calls on the same builder leave this row
            // unchanged.
            return new SyncEngineObjectStoreQueryResult(new HashMap<>(properties));
        }
    }
}
