// Stand-in for Couchbase Lite's UnsavedRevision: attachment changes to a stored document, written by save().
package com.couchbase.lite;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class UnsavedRevision {
    private final Database database;
    private final String docId;
    /** Attachment name to new content; null content removes the attachment. */
    private final Map<String, InputStream> changes = new LinkedHashMap<>();

    UnsavedRevision(Database database, String docId) {
        this.database = database;
        this.docId = docId;
    }

    /** The content type is not kept: nothing reads it back. */
    public void setAttachment(String name, String contentType, InputStream content) {
        changes.put(name, content);
    }

    public void removeAttachment(String name) {
        changes.put(name, null);
    }

    public void save() throws CouchbaseLiteException {
        if (!database.exists(docId)) throw new CouchbaseLiteException("Document " + docId + " is not stored");
        for (Map.Entry<String, InputStream> change : changes.entrySet()) {
            database.replace(database.attachment(docId, change.getKey()), change.getValue());
        }
    }
}
