/*
 * Mutable record for expiry notification. It holds the last expiry time as epoch milliseconds and
 * whether the notice was already given; both start as zero and true.
 */
package lansalor.android.utility.iab.product.subscription;

import java.util.Date;

public class IabSubscriptionNotify {
    /**
     * Number of days before expiry; this class itself never reads it.
     */
    public static final int DAY_NOTIFY_BEFORE_EXPIRED = 3;
    private long timeLastExpired;
    private boolean isNotified;

    public IabSubscriptionNotify() {
        this.isNotified = true;
    }

    public Date getDateLastExpired() {
        // Returns the epoch start until a date is set; setting a null date throws.
        return new Date(timeLastExpired);
    }

    public void setDateLastExpired(Date dateLastExpired) {
        this.timeLastExpired = dateLastExpired.getTime();
    }

    public boolean isNotified() {
        return isNotified;
    }

    public void setNotified(boolean notified) {
        isNotified = notified;
    }
}
