// Stand-in for Couchbase Lite's Query: at run() scans the stored documents, by id or through a view's map function.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    public enum AllDocsMode { ALL_DOCS }

    private final Database database;
    /** Null for the all-documents query, whose key is the document id. */
    private final View view;
    private Object startKey;
    private Object endKey;
    private String startKeyDocId;
    private List<?> keys;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    /** ALL_DOCS, the only mode here, lists every stored document; deleted ones are gone. */
    public void setAllDocsMode(AllDocsMode mode) { }

    public void setStartKey(Object startKey) {
        this.startKey = startKey;
    }

    public void setEndKey(Object endKey) {
        this.endKey = endKey;
    }

    /** Among rows whose key equals the start key, those with a smaller doc id are skipped. */
    public void setStartKeyDocId(String startKeyDocId) {
        this.startKeyDocId = startKeyDocId;
    }

    public void setKeys(List<?> keys) {
        this.keys = keys;
    }

    /** Rows in key order, then doc id order; the key range is inclusive at both ends. */
    public QueryEnumerator run() throws CouchbaseLiteException {
        final List<QueryRow> rows = new ArrayList<>();
        for (Map<String, Object> document : database.readAll()) {
            final String docId = (String) document.get("_id");
            if (view == null) {
                add(rows, docId, docId);
                continue;
            }
            try {
                view.mapper.map(document, (key, value) -> add(rows, key, docId));
            } catch (RuntimeException e) {
                throw new CouchbaseLiteException(e);
            }
        }
        Collections.sort(rows, (a, b) -> {
            int c = compare(a.key, b.key);
            return c != 0 ? c : a.docId.compareTo(b.docId);
        });
        return new QueryEnumerator(rows);
    }

    private void add(List<QueryRow> rows, Object key, String docId) {
        if (keys != null) {
            boolean listed = false;
            for (Object k : keys) listed |= compare(k, key) == 0;
            if (!listed) return;
        }
        if (startKey != null) {
            int c = compare(key, startKey);
            if (c < 0 || c == 0 && startKeyDocId != null && docId.compareTo(startKeyDocId) < 0) return;
        }
        if (endKey != null && compare(key, endKey) > 0) return;
        rows.add(new QueryRow(database, key, docId));
    }

    /** JSON collation: null, booleans, numbers by value, strings, lists, maps (item by item). */
    private static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) return c;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        // Raw char order here; Couchbase Lite collates strings by Unicode rules, so "a" sorts
        // before "B" there, not here.
        if (a instanceof String) return ((String) a).compareTo((String) b);
        List<?> x = items(a);
        List<?> y = items(b);
        for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
            c = compare(x.get(i), y.get(i));
            if (c != 0) return c;
        }
        return Integer.compare(x.size(), y.size());
    }

    private static int rank(Object o) {
        if (o == null) return 0;
        if (o instanceof Boolean) return 1;
        if (o instanceof Number) return 2;
        if (o instanceof String) return 3;
        return o instanceof List ? 4 : 5;
    }

    /** A list as it is, a map as its keys and values in turn. */
    private static List<?> items(Object o) {
        if (o instanceof List) return (List<?>) o;
        List<Object> items = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
            items.add(entry.getKey());
            items.add(entry.getValue());
        }
        return items;
    }
}
