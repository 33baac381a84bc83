// Stand-in for Couchbase Lite (not served by the registries here): one selected column, with an optional alias.
package com.couchbase.lite;

public final class SelectResult {
    final Expression expression;
    final String alias;

    private SelectResult(Expression expression, String alias) {
        this.expression = expression;
        this.alias = alias;
    }

    public static SelectResult expression(Expression expression) {
        return new SelectResult(expression, null);
    }

    public SelectResult as(String alias) {
        return new SelectResult(expression, alias);
    }
}
