/*
 * Manager for product offers and charges, backed by the shared ProductOfferChargeDAO. Besides
 * narrowing a return type, it finds the items a given product links to.
 */
package lansalor.android.pos.offercharge;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.product.ProductSample;

import java.util.ArrayList;
import java.util.List;

public class ProductOfferChargeManager extends OfferChargeManager<ProductOfferCharge> {

    public ProductOfferChargeManager() {
        super(ProductOfferChargeDAO.getInstance(CSApplication.getInstance()));
    }

    @Override
    public ProductOfferChargeManager filterOutDisabledOfferCharge() {
        return (ProductOfferChargeManager) super.filterOutDisabledOfferCharge();
    }

    public List<ProductOfferCharge> getOfferChargesByProduct(ProductSample productSample){
        // Keeps getItemList order; returns an empty list when the sample links to none, and
        // ignores linked ids that match no stored item.
        List<ProductOfferCharge> result = new ArrayList<>();
        for (ProductOfferCharge offerCharge : getItemList())
            if (productSample.getOfferChargeIds().contains(offerCharge.getDocId()))
                result.add(offerCharge);
        return result;
    }
}
