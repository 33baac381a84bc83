// Stand-in for Couchbase Lite (not served by the registries here): database options (none are used).
package com.couchbase.lite;

public final class DatabaseConfiguration {
}
