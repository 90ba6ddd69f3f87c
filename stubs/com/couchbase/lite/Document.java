// Stand-in for Couchbase Lite's Document: a document of a Database, read from and written to its file on each call.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

public class Document {
    private final Database database;
    private final String id;

    Document(Database database, String id) {
        this.database = database;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The stored properties with "_id"; null while the document is not stored. */
    public Map<String, Object> getProperties() {
        try {
            return database.read(id);
        } catch (CouchbaseLiteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces the stored properties with these, "_id" set to this document's id. */
    public void putProperties(Map<String, Object> properties) throws CouchbaseLiteException {
        // No "_rev" is kept or checked, unlike Couchbase Lite: stale writes never conflict.
        Map<String, Object> stored = new LinkedHashMap<>(properties);
        stored.put("_id", id);
        database.write(id, stored);
    }

    public void delete() throws CouchbaseLiteException {
        database.delete(id);
    }

    /** Null while the document is not stored. */
    public SavedRevision getCurrentRevision() {
        return database.exists(id) ? new SavedRevision(database, id) : null;
    }
}
