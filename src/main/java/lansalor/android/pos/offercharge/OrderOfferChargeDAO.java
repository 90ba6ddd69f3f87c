package lansalor.android.pos.offercharge;

import android.content.Context;

import lansalor.android.database.BaseDAO;
import lansalor.android.database.DatabaseStartKeyDocId;

/**
 * Lazily created singleton. Records are stored under the "order_offer_charge#" prefix.
 */
public class OrderOfferChargeDAO extends BaseDAO<OrderOfferCharge> {
    private static volatile OrderOfferChargeDAO INSTANCE;

    private OrderOfferChargeDAO(Context context) {
        super(context, OrderOfferCharge.class, DatabaseStartKeyDocId.ORDER_OFFER_CHARGE);
    }

    public static OrderOfferChargeDAO getInstance(Context context) {
        // Double-checked locking on a volatile field. The first Context passed in is kept for the
        // lifetime of the process.
        if (INSTANCE == null)
            synchronized (OrderOfferChargeDAO.class) {
                if (INSTANCE == null) {
                    INSTANCE = new OrderOfferChargeDAO(context);
                }
            }
        return INSTANCE;
    }
}
