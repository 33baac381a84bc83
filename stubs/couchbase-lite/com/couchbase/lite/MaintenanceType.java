// Stand-in for Couchbase Lite (not served by the registries here): the maintenance operations.
package com.couchbase.lite;

public enum MaintenanceType {
    COMPACT
}
