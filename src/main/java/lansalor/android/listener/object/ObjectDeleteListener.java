/*
 * Receives the item being deleted and may pass a Couchbase Lite storage failure to its caller.
 */
package lansalor.android.listener.object;

import com.couchbase.lite.CouchbaseLiteException;

/**
 * 在WorkTable內按下刪除鍵時調用
 */

public interface ObjectDeleteListener<T> {
    void onDeleted(T item) throws CouchbaseLiteException;
}
