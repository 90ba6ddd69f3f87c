package lansalor.android.utility;

import com.couchbase.lite.CouchbaseLiteException;

import java.util.List;

/**
 * An ordered collection of entities kept in memory; implementations backed by the database mirror
 * every write there, hence the CouchbaseLiteException.
 */
public interface Manager<T> {

    void save(T entity) throws CouchbaseLiteException;

    void delete(T entity) throws CouchbaseLiteException;

    /**
     * Reorders the entities; as a write, a database-backed implementation persists the new order
     * too.
     */
    void move(int fromPosition, int toPosition) throws CouchbaseLiteException;

    List<T> filter(String condition);

    T getByKey(Object key);

    List<T> getItemList();
}
