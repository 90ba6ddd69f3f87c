/*
 * Singleton data access for product sample documents in Couchbase Lite. The constructor registers
 * a map view that indexes product documents by their category id, and getByCategoryId queries that
 * view for a single category.
 */
package lansalor.android.pos.product;

import android.content.Context;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;

import lansalor.android.database.BaseDAO;
import lansalor.android.database.DatabaseStartKeyDocId;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ProductDAO extends BaseDAO<ProductSample> {
    private static volatile ProductDAO INSTANCE;
    private static final String VIEW_GET_BY_CATEGORY = "viewGetByCategory";
    private static final String COL_CATEGORY_ID = "categoryId";

    private ProductDAO(Context context) {
        super(context, ProductSample.class, DatabaseStartKeyDocId.PRODUCT);
        // "0" is the map function's version; Couchbase Lite rebuilds the index when this string
        // changes, so it must be bumped if the emit logic changes.
        getDatabase().getView(VIEW_GET_BY_CATEGORY).setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // Only documents whose id has the product prefix are indexed, and each is emitted
                // under its category id with the whole document as the value.
                if (String.valueOf(document.get("_id")).startsWith(DatabaseStartKeyDocId.PRODUCT)) {
                    emitter.emit(document.get(COL_CATEGORY_ID), document);
                }
            }
        }, "0");
    }

    /**
     * Double-checked locking on the volatile field creates one instance; the context passed on the
     * first call is the one used.
     */
    public static ProductDAO getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ProductDAO.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ProductDAO(context);
                }
            }
        }
        return INSTANCE;
    }

    public List<ProductSample> getByCategoryId(String categoryId) throws CouchbaseLiteException {
        Query query = getDatabase().getView(VIEW_GET_BY_CATEGORY).createQuery();
        query.setStartKeyDocId(DatabaseStartKeyDocId.PRODUCT);
        // An exact single-key match returns only the products whose category id equals the
        // argument.
        query.setKeys(Collections.singletonList(categoryId));
        return getList(query);
    }
}
