/*
 * Manager for order offers and charges, backed by the shared OrderOfferChargeDAO; its override
 * only narrows filterOutDisabledOfferCharge's return type to this class.
 */
package lansalor.android.pos.offercharge;

import lansalor.android.pos.CSApplication;

public class OrderOfferChargeManager extends OfferChargeManager<OrderOfferCharge> {

    public OrderOfferChargeManager() {
        super(OrderOfferChargeDAO.getInstance(CSApplication.getInstance()));
    }

    @Override
    public OrderOfferChargeManager filterOutDisabledOfferCharge() {
        return (OrderOfferChargeManager) super.filterOutDisabledOfferCharge();
    }

}
