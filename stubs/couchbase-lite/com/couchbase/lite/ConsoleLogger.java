// Stand-in for Couchbase Lite (not served by the registries here): keeps the console log domains and level (nothing is logged).
package com.couchbase.lite;

import java.util.EnumSet;

public final class ConsoleLogger {
    private EnumSet<LogDomain> domains = EnumSet.allOf(LogDomain.class);
    private LogLevel level = LogLevel.WARNING;

    ConsoleLogger() {
    }

    public EnumSet<LogDomain> getDomains() {
        return domains;
    }

    public void setDomains(EnumSet<LogDomain> domains) {
        this.domains = domains;
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }
}
