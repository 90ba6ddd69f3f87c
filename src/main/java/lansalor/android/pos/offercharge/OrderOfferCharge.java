/*
 * Order-level offer or charge with an added active flag; instances sort in ascending order of
 * their stored position.
 */
package lansalor.android.pos.offercharge;

import android.support.annotation.NonNull;

public class OrderOfferCharge extends OfferCharge<OrderOfferCharge> {


    private boolean isActive;

    @Override
    public int compareTo(@NonNull OrderOfferCharge orderOfferCharge) {
        return getPosition() - orderOfferCharge.getPosition();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
}
