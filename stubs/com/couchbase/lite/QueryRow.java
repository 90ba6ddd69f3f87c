// Stand-in for Couchbase Lite's QueryRow: one row of a query, an emitted key and its document.
package com.couchbase.lite;

public class QueryRow {
    private final Database database;
    final Object key;
    final String docId;

    QueryRow(Database database, Object key, String docId) {
        this.database = database;
        this.key = key;
        this.docId = docId;
    }

    public Document getDocument() {
        return database.getDocument(docId);
    }
}
