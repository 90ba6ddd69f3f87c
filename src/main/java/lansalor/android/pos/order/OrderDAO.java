/*
 * Singleton data access object for order documents in Couchbase Lite. The constructor registers
 * two map views that index order documents, one by status and one by established time. getByStatus
 * and getByEstablishedDate build queries on those views and hand them to BaseDAO.getList for
 * conversion to Order objects.
 */
package lansalor.android.pos.order;

import android.content.Context;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;

import lansalor.android.database.BaseDAO;
import lansalor.android.database.DatabaseStartKeyDocId;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OrderDAO extends BaseDAO<Order> {

    /**
     * View names identify persisted indexes. Both are registered with map version "0", so a change
     * to either map function needs a new version string before Couchbase Lite rebuilds that index.
     */
    private static final String VIEW_GET_BY_STATUS              = "viewGetByStatus";
    private static final String VIEW_GET_BY_ESTABLISHED_TIME    = "viewGetByEstablishedTime";

    private static final String COL_STATUS          = "status";
    private static final String COL_ESTABLISHED_TIME= "timeEstablished";

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile OrderDAO INSTANCE = null;

    private OrderDAO(final Context context) {
        super(context, Order.class, DatabaseStartKeyDocId.ORDER);

        getDatabase().getView(VIEW_GET_BY_STATUS).setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String docId = String.valueOf(document.get("_id"));
                // Only documents whose id has the order prefix are indexed, so other document
                // types in the same database stay out of both views.
                if (docId.startsWith(DatabaseStartKeyDocId.ORDER)) {
                    emitter.emit(document.get(COL_STATUS), document);
                }
            }
        }, "0");

        getDatabase().getView(VIEW_GET_BY_ESTABLISHED_TIME).setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                String docId = String.valueOf(document.get("_id"));
                if (docId.startsWith(DatabaseStartKeyDocId.ORDER)) {
                    // The stored number is read back as a Double and cut to whole milliseconds; a
                    // document without this field, or holding a different type, makes this line
                    // throw.
                    long ts = ((Double) document.get(COL_ESTABLISHED_TIME)).longValue();
                    emitter.emit(ts, document);
                }
            }
        }, "0");
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored once the instance
     * exists.
     */
    public static OrderDAO getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (OrderDAO.class) {
                if (INSTANCE == null) {
                    INSTANCE = new OrderDAO(context);
                }
            }
        }
        return INSTANCE;
    }

    public List<Order> getByStatus(Order.Status status) throws CouchbaseLiteException {
        Query query = getDatabase().getView(VIEW_GET_BY_STATUS).createQuery();
        query.setStartKeyDocId(DatabaseStartKeyDocId.ORDER);
        // Exact-key match on the enum name, e.g. Status.CHECKED matches rows emitted with
        // "CHECKED".
        query.setKeys(Collections.singletonList(status.name()));
        return getList(query);
    }

    public List<Order> getByEstablishedDate(Date startDate, Date endDate)
            throws CouchbaseLiteException {
        Query query = getDatabase().getView(VIEW_GET_BY_ESTABLISHED_TIME).createQuery();
        query.setStartKeyDocId(DatabaseStartKeyDocId.ORDER);
        query.setStartKey(startDate.getTime());
        // One day in milliseconds (24*60*60*1000 = 86,400,000) is added to the end key. When both
        // dates fall on the same midnight, the range then covers that whole day.
        query.setEndKey(endDate.getTime() + 24 * 60 * 60 * 1000);
        return getList(query);
    }
}
