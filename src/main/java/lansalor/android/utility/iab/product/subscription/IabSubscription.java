/*
 * Subscription layer on top of products. A static factory turns a store product id into one of
 * four concrete plans. Each plan reports a length in days, which drives both sorting within a
 * category and the expiry date computed from a purchase time.
 */
package lansalor.android.utility.iab.product.subscription;

import android.content.Context;
import android.support.annotation.NonNull;

import lansalor.android.pos.CSApplication;
import lansalor.android.utility.iab.product.IabProduct;
import lansalor.android.utility.iab.product.IabProductImpl;

import java.util.Calendar;
import java.util.Date;

public abstract class IabSubscription extends IabProduct {

    public IabSubscription(Context context) {
        super(context);
    }

    /**
     * Maps each of the four known ids to its plan class and returns null for any other id. A null
     * productId throws NullPointerException, because Java's string switch calls hashCode on it.
     */
    public static IabSubscription createByProductId(Context context, String productId) {
        IabSubscription subscription = null;
        switch (productId) {
            case "subscription_monthly_quantity_limit_order":
                subscription = new SubscriptionQtyLimitOrder.Monthly(context);
                break;
            case "subscription_seasonally_quantity_limit_order":
                subscription = new SubscriptionQtyLimitOrder.Seasonally(context);
                break;
            case "subscription_semiannually_quantity_limit_order":
                subscription = new SubscriptionQtyLimitOrder.Semiannually(context);
                break;
            case "subscription_annually_quantity_limit_order":
                subscription = new SubscriptionQtyLimitOrder.Annually(context);
                break;
        }
        return subscription;
    }

    /**
     * Returns 1 instead of the given length whenever CSApplication.checkModeLevel(100) is true.
     * Only plans that call this helper are affected.
     */
    protected static int getDayPeriod(int days) {
        return CSApplication.checkModeLevel(100) ? 1 : days;
    }

    public abstract int getDayPeriod();

    @Override
    public int compareTo(@NonNull IabProductImpl o) {
        // Subscriptions in the same category sort by ascending day period, for example 30 before
        // 90. Anything else falls back to the category order.
        return o instanceof IabSubscription && getCategory() == o.getCategory() ?
                getDayPeriod() - ((IabSubscription) o).getDayPeriod()
                : super.compareTo(o);
    }

    /**
     * Adds the period in days to the purchase time in the default time zone; Calendar rolls over
     * into following months and years. With Monthly and a 30-day period, the result is exactly 30
     * days later.
     */
    public Date getExpiredDate(Date purchaseTime) {
        Calendar cDate = Calendar.getInstance();
        cDate.setTime(purchaseTime);
        cDate.add(Calendar.DAY_OF_YEAR, getDayPeriod());
        return cDate.getTime();
    }
}
