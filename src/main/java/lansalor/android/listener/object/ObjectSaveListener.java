/*
 * Separates saving into checks and storage: the check methods can reject an item by throwing
 * CSException, while onCreated and onUpdated can throw Couchbase Lite errors, with separate hooks
 * for the create and update paths.
 */
package lansalor.android.listener.object;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.utility.exception.CSException;

public interface ObjectSaveListener<T> {
    void checkForCreating(T item) throws CSException;
    void checkForUpdating(T item) throws CSException;
    void onCreated(T item) throws CouchbaseLiteException;
    void onUpdated(T item) throws CouchbaseLiteException;
}
