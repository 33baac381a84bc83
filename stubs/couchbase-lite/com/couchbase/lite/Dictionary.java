// Stand-in for Couchbase Lite (not served by the registries here): a read-only map value that can be turned into JSON.
package com.couchbase.lite;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;

public final class Dictionary {
    private final Map<String, Object> map;

    Dictionary(Map<String, Object> map) {
        this.map = map;
    }

    public String toJSON() {
        try {
            return Database.MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
