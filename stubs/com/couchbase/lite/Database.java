// Stand-in for Couchbase Lite's Database: a folder with one JSON file per document and a folder of attachment files beside each.
package com.couchbase.lite;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every call reads or writes the files, so all Database objects opened on one folder share their
 * documents. Views live in the Database object they were set on.
 */
public class Database {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Type PROPERTIES = new TypeToken<Map<String, Object>>() {}.getType();
    private final File dir;
    private final Map<String, View> views = new HashMap<>();

    Database(File dir) {
        this.dir = dir;
    }

    public Document createDocument() {
        return getDocument(UUID.randomUUID().toString());
    }

    /**
     * Couchbase Lite returns one cached Document per id; this stub makes a new one each call.
     */
    public Document getDocument(String documentId) {
        return new Document(this, documentId);
    }

    public Query createAllDocumentsQuery() {
        return new Query(this, null);
    }

    public synchronized View getView(String name) {
        View view = views.get(name);
        if (view == null) views.put(name, view = new View(this));
        return view;
    }

    /** The stored properties of a document, or null when it is not stored. */
    Map<String, Object> read(String docId) throws CouchbaseLiteException {
        return read(file(docId));
    }

    /** The properties of every stored document, in no particular order. */
    List<Map<String, Object>> readAll() throws CouchbaseLiteException {
        List<Map<String, Object>> documents = new ArrayList<>();
        File[] files = dir.listFiles((folder, name) -> name.endsWith(".json"));
        for (File file : files != null ? files : new File[0]) {
            Map<String, Object> properties = read(file);
            if (properties != null) documents.add(properties);
        }
        return documents;
    }

    void write(String docId, Map<String, Object> properties) throws CouchbaseLiteException {
        replace(file(docId), new ByteArrayInputStream(GSON.toJson(properties).getBytes(StandardCharsets.UTF_8)));
    }

    /** Removes a document and its attachments; a document not stored is left as it is. */
    void delete(String docId) throws CouchbaseLiteException {
        // Unlike Couchbase Lite, which keeps a deleted revision, the files are removed outright.
        replace(file(docId), null);
        File folder = attachments(docId);
        File[] files = folder.listFiles();
        for (File file : files != null ? files : new File[0]) file.delete();
        folder.delete();
    }

    boolean exists(String docId) {
        return file(docId).isFile();
    }

    File attachment(String docId, String name) {
        return new File(attachments(docId), fileName(name));
    }

    /** Writes the content to the file through a temporary file, or deletes the file for null content. */
    void replace(File file, InputStream content) throws CouchbaseLiteException {
        Path tmp = null;
        try {
            if (content == null) {
                Files.deleteIfExists(file.toPath());
                return;
            }
            Files.createDirectories(file.getParentFile().toPath());
            tmp = Files.createTempFile(file.getParentFile().toPath(), "tmp", ".tmp");
            Files.copy(content, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new CouchbaseLiteException(e);
        } finally {
            try {
                if (tmp != null) Files.deleteIfExists(tmp);
            } catch (IOException ignored) { }
        }
    }

    private Map<String, Object> read(File file) throws CouchbaseLiteException {
        try {
            // Gson reads every number back as a Double, where Couchbase Lite gives integers as
            // Integer or Long.
            return GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), PROPERTIES);
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException | JsonParseException e) {
            throw new CouchbaseLiteException(e);
        }
    }

    private File attachments(String docId) {
        return new File(dir, fileName(docId) + ".att");
    }

    private File file(String docId) {
        return new File(dir, fileName(docId) + ".json");
    }

    /** Letters, digits, '#', '-' and '_' are kept; any other char becomes %xxxx, so no name has a '.'. */
    private static String fileName(String name) {
        StringBuilder result = new StringBuilder();
        for (char c : name.toCharArray()) {
            boolean kept = c < 128 && Character.isLetterOrDigit(c) || c == '#' || c == '-' || c == '_';
            result.append(kept ? String.valueOf(c) : String.format("%%%04x", (int) c));
        }
        return result.toString();
    }
}
