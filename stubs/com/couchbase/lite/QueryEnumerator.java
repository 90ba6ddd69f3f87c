// Stand-in for Couchbase Lite's QueryEnumerator: walks the rows of a query's result in order.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class QueryEnumerator {
    private final Iterator<QueryRow> rows;

    QueryEnumerator(List<QueryRow> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public QueryRow next() {
        return rows.next();
    }
}
