// Stand-in for Couchbase Lite (not served by the registries here): the array contains() query function.
package com.couchbase.lite;

import java.util.List;

public final class ArrayFunction {
    private ArrayFunction() {
    }

    public static Expression contains(Expression array, Expression value) {
        return new Expression(r -> {
            Object a = array.eval(r), v = value.eval(r);
            if (!Expression.valued(a) || !Expression.valued(v)) {
                return Expression.unknown(a, v);
            }
            if (!(a instanceof List<?> list)) {
                return null;
            }
            for (Object item : list) {
                if (Expression.collate(item, v) == 0) {
                    return true;
                }
            }
            return false;
        });
    }
}
