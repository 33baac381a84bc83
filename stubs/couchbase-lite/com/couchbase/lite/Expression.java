// Stand-in for Couchbase Lite (not served by the registries here): a query expression, evaluated with three-valued logic against one document.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

/**
 * Only the operators below exist, and each is evaluated in Java against one row; Couchbase Lite's
 * Expression also has like, between, add, multiply and parameter, and its queries run in its
 * native engine.
 */
public class Expression {
    static final Object MISSING = new Object();

    record Row(String id, Map<String, Object> doc, Map<String, Object> vars) {
    }

    interface Eval {
        Object apply(Row row);
    }

    final String name;
    final Eval fn;
    boolean aggregate;

    Expression(String name, Eval fn) {
        this.name = name;
        this.fn = fn;
    }

    Expression(Eval fn) {
        this(null, fn);
    }

    Object eval(Row row) {
        return fn.apply(row);
    }

    public static Expression property(String path) {
        return new Expression(path, r -> resolve(r.doc(), path));
    }

    public static Expression string(String value) {
        return new Expression(r -> value);
    }

    public static Expression doubleValue(double value) {
        return new Expression(r -> value);
    }

    public static Expression intValue(int value) {
        return new Expression(r -> value);
    }

    public static Expression longValue(long value) {
        return new Expression(r -> value);
    }

    public static Expression booleanValue(boolean value) {
        return new Expression(r -> value);
    }

    public static Expression negated(Expression expression) {
        return not(expression);
    }

    public static Expression not(Expression expression) {
        return new Expression(r -> {
            Object v = expression.eval(r);
            return v instanceof Boolean b ? !b : unknown(v, null);
        });
    }

    public Expression and(Expression other) {
        return new Expression(r -> {
            Object a = eval(r), b = other.eval(r);
            if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b)) {
                return false;
            }
            return Boolean.TRUE.equals(a) && Boolean.TRUE.equals(b) ? true : unknown(a, b);
        });
    }

    public Expression or(Expression other) {
        return new Expression(r -> {
            Object a = eval(r), b = other.eval(r);
            if (Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b)) {
                return true;
            }
            return Boolean.FALSE.equals(a) && Boolean.FALSE.equals(b) ? false : unknown(a, b);
        });
    }

    public Expression equalTo(Expression other) {
        return compare(other, c -> c == 0);
    }

    public Expression notEqualTo(Expression other) {
        return compare(other, c -> c != 0);
    }

    public Expression lessThan(Expression other) {
        return compare(other, c -> c < 0);
    }

    public Expression lessThanOrEqualTo(Expression other) {
        return compare(other, c -> c <= 0);
    }

    public Expression greaterThan(Expression other) {
        return compare(other, c -> c > 0);
    }

    public Expression greaterThanOrEqualTo(Expression other) {
        return compare(other, c -> c >= 0);
    }

    public Expression in(Expression... values) {
        return new Expression(r -> {
            Object a = eval(r);
            if (!valued(a)) {
                return unknown(a, null);
            }
            for (Expression value : values) {
                Object b = value.eval(r);
                if (valued(b) && collate(a, b) == 0) {
                    return true;
                }
            }
            return false;
        });
    }

    public Expression isValued() {
        return new Expression(r -> valued(eval(r)));
    }

    public Expression isNotValued() {
        return new Expression(r -> !valued(eval(r)));
    }

    public Expression regex(Expression pattern) {
        return new Expression(r -> {
            Object s = eval(r), p = pattern.eval(r);
            return s instanceof String a && p instanceof String b ? Pattern.compile(b).matcher(a).find() : unknown(s, p);
        });
    }

    private Expression compare(Expression other, IntPredicate test) {
        return new Expression(r -> {
            Object a = eval(r), b = other.eval(r);
            return valued(a) && valued(b) ? test.test(collate(a, b)) : unknown(a, b);
        });
    }

    static boolean valued(Object value) {
        return value != null && value != MISSING;
    }

    static Object unknown(Object a, Object b) {
        return a == MISSING || b == MISSING ? MISSING : null;
    }

    static Object resolve(Object value, String path) {
        int i = 0;
        while (i < path.length() && value != MISSING) {
            char c = path.charAt(i);
            if (c == '.') {
                i++;
            } else if (c == '[') {
                int end = path.indexOf(']', i);
                int index = Integer.parseInt(path.substring(i + 1, end).trim());
                value = value instanceof List<?> list && index >= 0 && index < list.size() ? list.get(index) : MISSING;
                i = end + 1;
            } else {
                int end = i;
                while (end < path.length() && path.charAt(end) != '.' && path.charAt(end) != '[') {
                    end++;
                }
                String key = path.substring(i, end);
                value = value instanceof Map<?, ?> map && map.containsKey(key) ? map.get(key) : MISSING;
                i = end;
            }
        }
        return value;
    }

    static int collate(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (a instanceof Number x && b instanceof Number y) {
            if ((x instanceof Integer || x instanceof Long) && (y instanceof Integer || y instanceof Long)) {
                return Long.compare(x.longValue(), y.longValue());
            }
            double dx = x.doubleValue(), dy = y.doubleValue();
            return dx < dy ? -1 : dx > dy ? 1 : 0;
        }
        if (a instanceof String x) {
            return x.compareTo((String) b);
        }
        if (a instanceof List<?> x) {
            List<?> y = (List<?>) b;
            for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                int c = collate(x.get(i), y.get(i));
                if (c != 0) {
                    return c;
                }
            }
            return Integer.compare(x.size(), y.size());
        }
        if (a instanceof Map<?, ?> x) {
            return collate(entries(x), entries((Map<?, ?>) b));
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == MISSING) {
            return 0;
        } else if (value == null) {
            return 1;
        } else if (value instanceof Boolean b) {
            return b ? 3 : 2;
        } else if (value instanceof Number) {
            return 4;
        } else if (value instanceof String) {
            return 5;
        } else if (value instanceof List) {
            return 6;
        }
        return 7;
    }

    private static List<Object> entries(Map<?, ?> map) {
        List<Object> out = new ArrayList<>();
        out.add(map.size());
        new TreeMap<Object, Object>(map).forEach((k, v) -> {
            out.add(k);
            out.add(v);
        });
        return out;
    }
}
