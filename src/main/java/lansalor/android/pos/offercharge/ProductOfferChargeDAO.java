/*
 * Process-wide data access object for product offers and charges, created lazily through
 * getInstance. The private constructor binds BaseDAO to the ProductOfferCharge class and the
 * PRODUCT_OFFER_CHARGE start key, and only getInstance can call it, so callers share one object.
 */
package lansalor.android.pos.offercharge;

import android.content.Context;

import lansalor.android.database.BaseDAO;
import lansalor.android.database.DatabaseStartKeyDocId;

public class ProductOfferChargeDAO extends BaseDAO<ProductOfferCharge> {
    private static volatile ProductOfferChargeDAO INSTANCE;

    private ProductOfferChargeDAO(Context context) {
        super(context, ProductOfferCharge.class, DatabaseStartKeyDocId.PRODUCT_OFFER_CHARGE);
    }

    public static ProductOfferChargeDAO getInstance(Context context) {
        // Double-checked locking on a volatile field. The first Context passed in is kept.
        if (INSTANCE == null)
            synchronized (ProductOfferChargeDAO.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ProductOfferChargeDAO(context);
                }
            }
        return INSTANCE;
    }
}
