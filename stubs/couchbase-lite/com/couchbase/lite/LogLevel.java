// Stand-in for Couchbase Lite (not served by the registries here): the log levels.
package com.couchbase.lite;

public enum LogLevel {
    DEBUG, VERBOSE, INFO, WARNING, ERROR, NONE
}
