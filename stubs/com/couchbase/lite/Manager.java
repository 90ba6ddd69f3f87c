// Stand-in for Couchbase Lite's Manager: opens each database as a folder under the app's files dir.
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.io.IOException;

public class Manager {
    /** This stand-in reads no options. */
    public static final Object DEFAULT_OPTIONS = new Object();
    private final File dir;

    public Manager(AndroidContext context, Object options) throws IOException {
        dir = context.getFilesDir();
        if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("Cannot create " + dir);
    }

    /**
     * No name check; Couchbase Lite throws for invalid names.
     */
    public Database getDatabase(String name) throws CouchbaseLiteException {
        File folder = new File(dir, name);
        if (!folder.mkdirs() && !folder.isDirectory()) throw new CouchbaseLiteException("Cannot open database " + name);
        return new Database(folder);
    }
}
