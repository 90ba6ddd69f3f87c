/*
 * Tracks how many orders may be created per day. A counter, capped at MAX_QUANTITY, is zeroed by
 * refreshQty whenever it sees a later calendar day. While a free-expiry time is set, the record
 * methods leave the counter alone, and isUnlimited reports whether that state counts as unlimited,
 * taking an IAB connection flag from the optional IabUpdateRecord. Times are kept as longs, and
 * the getters return new Date objects.
 */
package lansalor.android.pos.order;

import lansalor.android.pos.CSApplication;
import lansalor.android.utility.iab.IabUpdateRecord;

import java.util.Calendar;
import java.util.Date;

public class OrderDailyQuantityLimit {

    /**
     * Fixed at class load: 10 when checkModeLevel(100) is true, otherwise 80.
     */
    public static int MAX_QUANTITY;

    static {
        if (CSApplication.checkModeLevel(100)) {
            MAX_QUANTITY = 10;
        } else {
            MAX_QUANTITY = 80;
        }
    }

    /**
     * timeFreeExpired uses -1 for "not set". timeLastRefresh starts at 0 (the epoch), so the first
     * refresh always sees a later year and resets.
     */
    private long timeLastRefresh, timeFreeExpired = -1;
    private int currentQty;

    private IabUpdateRecord iabUpdateRecord;

    public boolean isNewOrderAllowed() {
        return currentQty < MAX_QUANTITY;
    }

    public void recordNewOrder() {
        // The counter only changes while no free-expiry date is set, and stays between 0 and
        // MAX_QUANTITY.
        if (getDateFreeExpired() == null && currentQty < MAX_QUANTITY) {
            currentQty++;
        }
    }

    public void recordDeleteOrder() {
        if (getDateFreeExpired() == null && currentQty > 0) {
            currentQty--;
        }
    }

    public void refreshQty() {
        // A missing IabUpdateRecord counts as not connected.
        refreshQty(iabUpdateRecord != null
                && iabUpdateRecord.isIabConnectedWhenUpdating());
    }

    public void refreshQty(boolean isIabConnected) {
        Calendar today = Calendar.getInstance();
        // This local Calendar shadows the field; the field is written through
        // this.timeLastRefresh.
        Calendar timeLastRefresh = Calendar.getInstance();
        timeLastRefresh.setTime(getDateLastRefresh());

        // 如果當天尚未重置配額，或是今天之後
        if ((today.get(Calendar.YEAR) == timeLastRefresh.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) > timeLastRefresh.get(Calendar.DAY_OF_YEAR))
                || today.get(Calendar.YEAR) > timeLastRefresh.get(Calendar.YEAR)
                || isUnlimited(isIabConnected)) {
            // 重置本地裝置上的配額
            this.timeLastRefresh = today.getTimeInMillis();
            this.currentQty = 0;
        } else if (today.before(timeLastRefresh)) {
            // 時間錯亂，強制設為已用滿 MAX_QUANTITY 張
            setDateFreeExpired(null);
            this.currentQty = MAX_QUANTITY;
        }
    }

    public boolean isUnlimited(boolean isIabConnected) {
        return getDateFreeExpired() != null
                && (isIabConnected || new Date().after(getDateLastRefresh()));
    }

    public boolean isUnlimited() {
        return isUnlimited(iabUpdateRecord != null
                && iabUpdateRecord.isIabConnectedWhenUpdating());
    }

    /*
     * DO NOT let anyone modify Date Object
     */

    public Date getDateLastRefresh() {
        return new Date(timeLastRefresh);
    }

    public int getCurrentQty() {
        return currentQty;
    }

    /**
     * Writes the value as given, without the 0..MAX_QUANTITY bounds the record methods keep.
     */
    public void setCurrentQty(int currentQty) {
        this.currentQty = currentQty;
    }

    public Date getDateFreeExpired() {
        return timeFreeExpired < 0 ? null : new Date(timeFreeExpired);
    }

    public void setDateFreeExpired(Date dateFreeExpired) {
        // null maps to the -1 sentinel; a date before the epoch would also be read back as null by
        // getDateFreeExpired.
        if (dateFreeExpired == null) {
            timeFreeExpired = -1;
        } else {
            timeFreeExpired = dateFreeExpired.getTime();
        }
    }

    public void setIabUpdateRecord(IabUpdateRecord iabUpdateRecord) {
        this.iabUpdateRecord = iabUpdateRecord;
    }
}
