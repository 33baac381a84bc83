// Stand-in for Couchbase Lite (not served by the registries here): document metadata expressions (the id).
package com.couchbase.lite;

public final class Meta {
    public static final Expression id = new Expression("id", Expression.Row::id);

    private Meta() {
    }
}
