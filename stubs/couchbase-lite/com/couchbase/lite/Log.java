// Stand-in for Couchbase Lite (not served by the registries here): holds the console logger settings.
package com.couchbase.lite;

public final class Log {
    private final ConsoleLogger console = new ConsoleLogger();

    Log() {
    }

    public ConsoleLogger getConsole() {
        return console;
    }
}
