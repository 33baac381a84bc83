// Stand-in for Couchbase Lite (not served by the registries here): one sort key of a query, ascending or descending.
package com.couchbase.lite;

public final class Ordering {
    final Expression expression;
    final boolean ascending;

    private Ordering(Expression expression, boolean ascending) {
        this.expression = expression;
        this.ascending = ascending;
    }

    public static Ordering property(String path) {
        return expression(Expression.property(path));
    }

    public static Ordering expression(Expression expression) {
        return new Ordering(expression, true);
    }

    public Ordering ascending() {
        return new Ordering(expression, true);
    }

    public Ordering descending() {
        return new Ordering(expression, false);
    }
}
