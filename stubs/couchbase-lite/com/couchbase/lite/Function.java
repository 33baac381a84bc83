// Stand-in for Couchbase Lite (not served by the registries here): the lower() and count() query functions.
package com.couchbase.lite;

import java.util.Locale;

public final class Function {
    private Function() {
    }

    public static Expression lower(Expression expression) {
        return new Expression(r -> {
            Object v = expression.eval(r);
            return v instanceof String s ? s.toLowerCase(Locale.ROOT) : Expression.unknown(v, null);
        });
    }

    public static Expression count(Expression expression) {
        // Per document 1 or 0; Select sums it over all matching documents.
        Expression count = new Expression(r -> Expression.valued(expression.eval(r)) ? 1 : 0);
        count.aggregate = true;
        return count;
    }
}
