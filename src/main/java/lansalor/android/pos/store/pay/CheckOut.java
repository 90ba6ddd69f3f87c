/*
 * Holds checkout settings: a sortable list of Payment entries, which starts empty and can be
 * replaced whole, and a flag for whether a tax ID is enabled.
 */
package lansalor.android.pos.store.pay;

import lansalor.android.sort.SortableList;

public class CheckOut {

    private SortableList<Payment> paymentList = new SortableList<>();
    private boolean isTaxIdEnabled;

    public SortableList<Payment> getPaymentList() {
        return paymentList;
    }

    public void setPaymentList(SortableList<Payment> paymentList) {
        this.paymentList = paymentList;
    }

    public boolean isTaxIdEnabled() {
        return isTaxIdEnabled;
    }

    public void setTaxIdEnabled(boolean taxIdEnabled) {
        isTaxIdEnabled = taxIdEnabled;
    }
}
