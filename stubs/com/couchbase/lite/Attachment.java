// Stand-in for Couchbase Lite's Attachment: a stored attachment file of a document.
package com.couchbase.lite;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class Attachment {
    private final File file;

    Attachment(File file) {
        this.file = file;
    }

    public InputStream getContent() throws CouchbaseLiteException {
        try {
            return new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        }
    }
}
