// Stand-in for Couchbase Lite's SavedRevision: the stored state of a document, giving its attachments.
package com.couchbase.lite;

import java.io.File;

public class SavedRevision {
    private final Database database;
    private final String docId;

    SavedRevision(Database database, String docId) {
        this.database = database;
        this.docId = docId;
    }

    public UnsavedRevision createRevision() {
        return new UnsavedRevision(database, docId);
    }

    /** Null when the document has no attachment of that name. */
    public Attachment getAttachment(String name) {
        File file = database.attachment(docId, name);
        return file.isFile() ? new Attachment(file) : null;
    }
}
