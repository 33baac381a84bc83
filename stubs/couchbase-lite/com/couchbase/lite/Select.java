// Stand-in for Couchbase Lite (not served by the registries here): a query that filters, sorts, aggregates and pages documents.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the query in memory, holding the database's document map locked after purging expired
 * entries. Where-matching rows are sorted by each ordering in turn. If any column aggregates, all
 * rows form one result and aggregate columns are summed as integers; otherwise each document gives
 * one result. Offset and limit then slice the list.
 */
public final class Select {
    private final SelectResult[] results;
    private DataSource source;
    private Expression where;
    private Ordering[] orderings = {};
    private Expression limit;
    private Expression offset;

    Select(SelectResult[] results) {
        this.results = results;
    }

    public Select from(DataSource source) {
        this.source = source;
        return this;
    }

    public Select where(Expression where) {
        this.where = where;
        return this;
    }

    public Select orderBy(Ordering... orderings) {
        this.orderings = orderings;
        return this;
    }

    public Select limit(Expression limit, Expression offset) {
        this.limit = limit;
        this.offset = offset;
        return this;
    }

    public ResultSet execute() throws CouchbaseLiteException {
        Database database = source.collection.database;
        List<String> names = new ArrayList<>();
        boolean aggregate = false;
        for (int i = 0; i < results.length; i++) {
            Expression e = results[i].expression;
            names.add(results[i].alias != null ? results[i].alias : e.name != null ? e.name : "$" + (i + 1));
            aggregate |= e.aggregate;
        }
        List<Result> out = new ArrayList<>();
        synchronized (database.docs) {
            database.purgeExpired();
            List<Expression.Row> rows = new ArrayList<>();
            database.docs.forEach((id, doc) -> {
                Expression.Row row = new Expression.Row(id, doc, Map.of());
                if (where == null || Boolean.TRUE.equals(where.eval(row))) {
                    rows.add(row);
                }
            });
            rows.sort((a, b) -> {
                for (Ordering o : orderings) {
                    int c = Expression.collate(o.expression.eval(a), o.expression.eval(b));
                    if (c != 0) {
                        return o.ascending ? c : -c;
                    }
                }
                return 0;
            });
            List<List<Expression.Row>> groups = new ArrayList<>();
            if (aggregate) {
                groups.add(rows);
            } else {
                rows.forEach(row -> groups.add(List.of(row)));
            }
            for (List<Expression.Row> group : groups) {
                List<Object> values = new ArrayList<>();
                for (SelectResult s : results) {
                    if (s.expression.aggregate) {
                        values.add(group.stream().mapToInt(row -> (Integer) s.expression.eval(row)).sum());
                    } else {
                        values.add(group.isEmpty() ? Expression.MISSING : Document.copy(s.expression.eval(group.get(0))));
                    }
                }
                out.add(new Result(names, values));
            }
        }
        if (limit != null) {
            Expression.Row none = new Expression.Row(null, Map.of(), Map.of());
            int skip = Math.min(((Number) offset.eval(none)).intValue(), out.size());
            int max = ((Number) limit.eval(none)).intValue();
            out = out.subList(skip, (int) Math.min(out.size(), (long) skip + max));
        }
        return new ResultSet(out);
    }
}
