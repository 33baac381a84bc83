// Stand-in for Couchbase Lite (not served by the registries here): reads, saves, purges and expires the documents of one database.
package com.couchbase.lite;

import java.util.Date;
import java.util.Map;

/**
 * Offers only reads, saves, purges and expirations; Couchbase Lite's Collection also has delete,
 * getCount and change listeners.
 */
public final class Collection {
    final Database database;

    Collection(Database database) {
        this.database = database;
    }

    public Document getDocument(String id) throws CouchbaseLiteException {
        synchronized (database.docs) {
            database.purgeExpired();
            Map<String, Object> props = database.docs.get(id);
            return props == null ? null : new Document(id, Document.copy(props));
        }
    }

    public void save(MutableDocument document) throws CouchbaseLiteException {
        synchronized (database.docs) {
            database.docs.put(document.getId(), Document.copy(document.props));
            database.persist();
        }
    }

    public void purge(Document document) throws CouchbaseLiteException {
        synchronized (database.docs) {
            database.purgeExpired();
            if (database.docs.remove(document.getId()) == null) {
                throw new CouchbaseLiteException("Document not found: " + document.getId());
            }
            database.expirations.remove(document.getId());
            database.persist();
        }
    }

    public void setDocumentExpiration(String id, Date expiration) throws CouchbaseLiteException {
        synchronized (database.docs) {
            database.purgeExpired();
            if (!database.docs.containsKey(id)) {
                throw new CouchbaseLiteException("Document not found: " + id);
            }
            if (expiration == null) {
                database.expirations.remove(id);
            } else {
                database.expirations.put(id, expiration.getTime());
            }
            database.persist();
        }
    }

    public Date getDocumentExpiration(String id) throws CouchbaseLiteException {
        synchronized (database.docs) {
            database.purgeExpired();
            Long time = database.expirations.get(id);
            return time == null ? null : new Date(time);
        }
    }
}
