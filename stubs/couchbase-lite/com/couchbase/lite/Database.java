// Stand-in for Couchbase Lite (not served by the registries here): a named database kept in memory and saved as one JSON file.
// Every handle on one file shares its documents and lock, and a batch whose work throws is undone, as in the real library.
package com.couchbase.lite;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Has no close or delete, unlike Couchbase Lite's Database.
 */
public final class Database {
    public static final Log log = new Log();
    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, Database> OPENED = new HashMap<>();

    final Map<String, Map<String, Object>> docs;
    final Map<String, Long> expirations;
    private final Collection collection = new Collection(this);
    private final File file;
    private int batch;

    /**
     * The data lives in memory and in one JSON file named after the database, not in the .cblite2
     * folder that Couchbase Lite creates.
     */
    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        if (CouchbaseLite.dir == null) {
            throw new CouchbaseLiteException("CouchbaseLite.init has not been called");
        }
        CouchbaseLite.dir.mkdirs();
        file = new File(CouchbaseLite.dir, name + ".cblite2.json");
        synchronized (OPENED) {
            Database opened = OPENED.get(file.getAbsolutePath());
            docs = opened != null ? opened.docs : new LinkedHashMap<>();
            expirations = opened != null ? opened.expirations : new LinkedHashMap<>();
            if (opened == null && file.exists()) {
                try {
                    Map<?, ?> data = MAPPER.readValue(file, Map.class);
                    ((Map<?, ?>) data.get("docs")).forEach((id, doc) -> docs.put((String) id, Document.copy((Map<?, ?>) doc)));
                    ((Map<?, ?>) data.get("expirations")).forEach((id, time) -> expirations.put((String) id, ((Number) time).longValue()));
                } catch (IOException e) {
                    throw new CouchbaseLiteException("Cannot read " + file, e);
                }
            }
            OPENED.putIfAbsent(file.getAbsolutePath(), this);
        }
    }

    public Collection getDefaultCollection() throws CouchbaseLiteException {
        return collection;
    }

    /**
     * The maintenance type is ignored: each call only drops expired documents and rewrites the
     * file, whereas Couchbase Lite compacts or reindexes according to the type.
     */
    public void performMaintenance(MaintenanceType type) throws CouchbaseLiteException {
        synchronized (docs) {
            purgeExpired();
            write();
        }
    }

    public <E extends Exception> void inBatch(UnitOfWork<E> work) throws CouchbaseLiteException, E {
        synchronized (docs) {
            // Saves replace a document's map, so copies of the two maps are enough to undo the work.
            Map<String, Map<String, Object>> docsBefore = new LinkedHashMap<>(docs);
            Map<String, Long> expirationsBefore = new LinkedHashMap<>(expirations);
            boolean done = false;
            batch++;
            try {
                work.run();
                done = true;
            } finally {
                if (!done) {
                    docs.clear();
                    docs.putAll(docsBefore);
                    expirations.clear();
                    expirations.putAll(expirationsBefore);
                }
                if (--batch == 0) {
                    write();
                }
            }
        }
    }

    void purgeExpired() throws CouchbaseLiteException {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Iterator<Map.Entry<String, Long>> it = expirations.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getValue() <= now) {
                docs.remove(entry.getKey());
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            persist();
        }
    }

    void persist() throws CouchbaseLiteException {
        if (batch == 0) {
            write();
        }
    }

    private void write() throws CouchbaseLiteException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("docs", docs);
        data.put("expirations", expirations);
        try {
            MAPPER.writeValue(file, data);
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot write " + file, e);
        }
    }
}
