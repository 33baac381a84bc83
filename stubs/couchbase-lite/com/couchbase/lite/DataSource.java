// Stand-in for Couchbase Lite (not served by the registries here): the collection a query reads from.
package com.couchbase.lite;

public final class DataSource {
    final Collection collection;

    private DataSource(Collection collection) {
        this.collection = collection;
    }

    public static DataSource collection(Collection collection) {
        return new DataSource(collection);
    }
}
