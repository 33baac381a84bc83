// Stand-in for Couchbase Lite (not served by the registries here): ANY variable IN array SATISFIES condition.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ArrayExpression {
    private ArrayExpression() {
    }

    public static VariableExpression variable(String name) {
        return new VariableExpression(name);
    }

    /**
     * Only ANY is built here; Couchbase Lite's ArrayExpression also offers every and anyAndEvery.
     */
    public static In any(VariableExpression variable) {
        return new In(variable);
    }

    public static final class In {
        private final VariableExpression variable;

        In(VariableExpression variable) {
            this.variable = variable;
        }

        public Satisfies in(Expression array) {
            return new Satisfies(variable, array);
        }
    }

    public static final class Satisfies {
        private final VariableExpression variable;
        private final Expression array;

        Satisfies(VariableExpression variable, Expression array) {
            this.variable = variable;
            this.array = array;
        }

        public Expression satisfies(Expression condition) {
            return new Expression(r -> {
                if (!(array.eval(r) instanceof List<?> list)) {
                    return false;
                }
                for (Object item : list) {
                    Map<String, Object> vars = new HashMap<>(r.vars());
                    vars.put(variable.name, item);
                    if (Boolean.TRUE.equals(condition.eval(new Expression.Row(r.id(), r.doc(), vars)))) {
                        return true;
                    }
                }
                return false;
            });
        }
    }
}
