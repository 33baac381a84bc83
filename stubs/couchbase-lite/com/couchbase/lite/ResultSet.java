// Stand-in for Couchbase Lite (not served by the registries here): the rows returned by a query.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ResultSet implements Iterable<Result>, AutoCloseable {
    private final List<Result> results;

    ResultSet(List<Result> results) {
        this.results = results;
    }

    public List<Result> allResults() {
        return new ArrayList<>(results);
    }

    @Override
    public Iterator<Result> iterator() {
        return results.iterator();
    }

    @Override
    public void close() {
    }
}
