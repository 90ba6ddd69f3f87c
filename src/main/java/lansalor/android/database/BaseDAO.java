/*
 * Generic data access for one kind of document in a shared Couchbase Lite database named pos_db.
 * Each DAO is built with an id prefix: saveWithCustomId builds ids from that prefix, and
 * getAllByCustomId reads back the range of ids from the prefix to a fixed end key. Objects are
 * written as maps from Mappable.toMap. They are read back by turning document properties into JSON
 * and parsing that with Gson into the entity class. If the database fails to open, the constructor
 * shows a toast and then either finishes the activity's task affinity or throws.
 */
package lansalor.android.database;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.android.AndroidContext;
import com.google.gson.Gson;

import lansalor.android.couchdb.Mappable;
import lansalor.android.pos.R;
import lansalor.android.utility.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseDAO<T extends Mappable> {
    private static final String DATABASE_NAME = "pos_db";
    private static final String KEY_FORMAT = "%s%s-%s";
    private Database database;
    private Class<T> clazz;
    private String startKeyDocId;
    private String endKeyDocId;

    protected BaseDAO(Context context, Class<T> clazz, String startKeyDocId) {
        this.clazz = clazz;
        this.startKeyDocId = startKeyDocId;
        // The end key is the prefix followed by the highest values the id parts take; for example
        // "product#" gives "product#9999999999999-999".
        this.endKeyDocId = String.format(KEY_FORMAT, startKeyDocId, "9999999999999", 999);
        try {
            database = new Manager(new AndroidContext(context), Manager.DEFAULT_OPTIONS).getDatabase(DATABASE_NAME);
        } catch (CouchbaseLiteException | IOException ex) {
            Toast.makeText(context, R.string.initializing_database_failed, Toast.LENGTH_LONG).show();
            // Outside an activity there is no screen to close, so the failure is rethrown.
            if (context instanceof Activity) ((Activity) context).finishAffinity();
            else throw new RuntimeException(ex);
        }
    }

    public String save(T t) throws CouchbaseLiteException {
        // createDocument assigns an id generated by the database rather than the prefix form.
        Document document = database.createDocument();
        document.putProperties(t.toMap());
        return document.getId();
    }

    /**
     * The document id is concatenated from the start key doc id, the current time in milliseconds and
     * a random number below 1000.
     * <p/>
     * For example: product#1463372274990-269
     */
    public String saveWithCustomId(T t) throws CouchbaseLiteException {
        // Two saves in the same millisecond may draw the same id, so an id already stored is drawn
        // again rather than written over.
        Document document;
        do {
            String docId = String.format(KEY_FORMAT, startKeyDocId, new Date().getTime(), (int) (Math.random() * 1000d));
            // getDocument returns a document object for any id, and a null current revision means
            // nothing is stored under that id yet.
            document = database.getDocument(docId);
        } while (document.getCurrentRevision() != null);
        document.putProperties(t.toMap());
        return document.getId();
    }

    public void update(T t) throws CouchbaseLiteException {
        Map<String, Object> map = t.toMap();
        // The key is present because Mappable serializes its id as "_id"; nothing is written when
        // the id is null.
        Object docId = map.get(Mappable.DOC_ID);
        if (docId != null) {
            // getDocument creates a fresh document, with no properties, if none exists for the id.
            Document document = database.getDocument((String) docId);
            map.remove(Mappable.DOC_ID);
            Map<String, Object> properties = new HashMap<>();
            // Stored properties are copied first and the object's fields are laid over them, so
            // fields missing from the map keep their stored values.
            if (document.getProperties() != null) properties.putAll(document.getProperties());
            properties.putAll(map);
            document.putProperties(properties);
        }
    }

    public void delete(String docId) throws CouchbaseLiteException {
        Document document = database.getDocument(docId);
        document.delete();
    }

    public void saveAttachment(String docId, String attachmentName, String mimeType, InputStream inputStream) throws CouchbaseLiteException {
        Document document = database.getDocument(docId);
        // The attachment goes into a new revision on top of the current one, which leaves the
        // document's other properties unchanged.
        UnsavedRevision unsavedRevision = document.getCurrentRevision().createRevision();
        unsavedRevision.setAttachment(attachmentName, mimeType, inputStream);
        unsavedRevision.save();
    }

    public InputStream getAttachment(String docId, String attachmentName) throws CouchbaseLiteException {
        Document document = database.getDocument(docId);
        Attachment attachment = document.getCurrentRevision().getAttachment(attachmentName);
        // Returns null when the current revision has no attachment with that name.
        if (attachment != null) return attachment.getContent();
        return null;
    }

    public void removeAttachment(String docId, String attachmentName) throws CouchbaseLiteException {
        Document document = database.getDocument(docId);
        UnsavedRevision unsavedRevision = document.getCurrentRevision().createRevision();
        unsavedRevision.removeAttachment(attachmentName);
        unsavedRevision.save();
    }

    public T getById(String docId) {
        Document document = database.getDocument(docId);
        // The properties are converted with getObject, so the result has this DAO's entity class.
        return getObject(document.getProperties());
    }

    /**
     * A document id starts with the start key + time in milliseconds.
     * The start keys are defined in {@link DatabaseStartKeyDocId}.
     */
    public List<T> getAllByCustomId() throws CouchbaseLiteException {
        // An all-documents query in id order, limited to the id range of this DAO's prefix.
        Query query = database.createAllDocumentsQuery();
        query.setAllDocsMode(Query.AllDocsMode.ALL_DOCS);
        query.setStartKey(startKeyDocId);
        query.setEndKey(endKeyDocId);
        return getList(query);
    }

    protected List<T> getList(Query query) throws CouchbaseLiteException {
        return getList(query, clazz);
    }

    protected <E extends T> List<E> getList(Query query, Class<E> clazz) throws CouchbaseLiteException {
        QueryEnumerator result = query.run();
        List<E> list = new ArrayList<>();
        while (result.hasNext()) {
            QueryRow row = result.next();
            // Each row is converted from its document's full properties, not from the row's own
            // value.
            list.add(getObject(row.getDocument().getProperties(), clazz));
        }
        return list;
    }

    protected T getObject(Object jsonObject) {
        return getObject(jsonObject, clazz);
    }

    protected <E extends T> E getObject(Object jsonObject, Class<E> clazz) {
        Gson gson = Json.GSON;
        // Round-trips through JSON so that Gson maps property names, including "_id", onto the
        // class's fields.
        return gson.fromJson(gson.toJson(jsonObject), clazz);
    }

    protected Database getDatabase() {
        return database;
    }

    protected String getStartKeyDocId() {
        return startKeyDocId;
    }

    protected String getEndKeyDocId() {
        return endKeyDocId;
    }
}
