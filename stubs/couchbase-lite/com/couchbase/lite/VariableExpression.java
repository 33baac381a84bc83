// Stand-in for Couchbase Lite (not served by the registries here): an array variable (optionally followed by a path) bound by ArrayExpression.any.
package com.couchbase.lite;

public final class VariableExpression extends Expression {
    VariableExpression(String name) {
        super(name, r -> {
            int i = 0;
            while (i < name.length() && name.charAt(i) != '.' && name.charAt(i) != '[') {
                i++;
            }
            String base = name.substring(0, i);
            return resolve(r.vars().containsKey(base) ? r.vars().get(base) : MISSING, name.substring(i));
        });
    }
}
