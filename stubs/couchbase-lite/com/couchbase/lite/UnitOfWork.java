// Stand-in for Couchbase Lite (not served by the registries here): a block of work run by Database.inBatch.
package com.couchbase.lite;

@FunctionalInterface
public interface UnitOfWork<E extends Exception> {
    void run() throws E;
}
