/*
 * Supplies one shared ProductCategory DAO built on BaseDAO with the product-category start key.
 */
package lansalor.android.pos.product;

import android.content.Context;

import lansalor.android.database.BaseDAO;
import lansalor.android.database.DatabaseStartKeyDocId;

public class ProductCategoryDAO extends BaseDAO<ProductCategory> {

    private static volatile ProductCategoryDAO INSTANCE;

    protected ProductCategoryDAO(Context context) {
        super(context, ProductCategory.class, DatabaseStartKeyDocId.PRODUCT_CATEGORY);
    }

    /**
     * Double-checked locking on a volatile field. The Context from the first call is kept, and
     * contexts passed later are ignored.
     */
    public static ProductCategoryDAO getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ProductCategoryDAO.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ProductCategoryDAO(context);
                }
            }
        }
        return INSTANCE;
    }
}
