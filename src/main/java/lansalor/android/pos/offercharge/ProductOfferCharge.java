/*
 * Product-level offer or charge; instances sort in ascending order of their stored position.
 */
package lansalor.android.pos.offercharge;

import android.support.annotation.NonNull;

public class ProductOfferCharge extends OfferCharge<ProductOfferCharge> {

    @Override
    public int compareTo(@NonNull ProductOfferCharge productOfferCharge) {
        return getPosition() - productOfferCharge.getPosition();
    }
}
