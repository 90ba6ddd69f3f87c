/*
 * Subscription family for the quantity limit order category. Its four nested plans differ only in
 * id and day period. Title and description come from shared string resources in which the period
 * is filled in, so every plan reads its text through getContext and getDayPeriod.
 */
package lansalor.android.utility.iab.product.subscription;

import android.content.Context;

import lansalor.android.pos.R;

import java.util.Arrays;
import java.util.List;

public abstract class SubscriptionQtyLimitOrder extends IabSubscription {

    /**
     * Holds exactly the ids returned by the four getId methods and matched by
     * IabSubscription.createByProductId. Arrays.asList makes the list fixed-size, so add and
     * remove throw. IabProduct hands out this same instance.
     */
    public static final List<String> LIST_PRODUCT_ID = Arrays.asList(
            "subscription_monthly_quantity_limit_order",
            "subscription_seasonally_quantity_limit_order",
            "subscription_semiannually_quantity_limit_order",
            "subscription_annually_quantity_limit_order"
    );

    SubscriptionQtyLimitOrder(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        // Every "#" in the resource text is replaced with the day count. For example, Annually
        // turns "#" into "365".
        return getContext().getString(R.string.title_subscription_qty_limit_order).replace("#", String.valueOf(getDayPeriod()));
    }

    @Override
    public String getDescription() {
        return getContext().getString(R.string.description_subscription_qty_limit_order).replace("#", String.valueOf(getDayPeriod()));
    }

    @Override
    public int getCategory() {
        return CATEGORY_SUBSCRIPTION_QUANTITY_LIMIT_ORDER;
    }

    public static class Monthly extends SubscriptionQtyLimitOrder {
        public Monthly(Context context) {
            super(context);
        }

        @Override
        public int getDayPeriod() {
            // This is the only plan routed through IabSubscription.getDayPeriod(int), so it alone
            // can shrink to 1 day. The other plans return fixed lengths.
            return IabSubscription.getDayPeriod(30);
        }

        @Override
        public String getId() {
            return "subscription_monthly_quantity_limit_order";
        }
    }

    public static class Seasonally extends SubscriptionQtyLimitOrder {
        public Seasonally(Context context) {
            super(context);
        }

        @Override
        public int getDayPeriod() {
            return 90;
        }

        @Override
        public String getId() {
            return "subscription_seasonally_quantity_limit_order";
        }
    }

    public static class Semiannually extends SubscriptionQtyLimitOrder {
        public Semiannually(Context context) {
            super(context);
        }

        @Override
        public int getDayPeriod() {
            return 180;
        }

        @Override
        public String getId() {
            return "subscription_semiannually_quantity_limit_order";
        }
    }

    public static class Annually extends SubscriptionQtyLimitOrder {
        public Annually(Context context) {
            super(context);
        }

        @Override
        public int getDayPeriod() {
            return 365;
        }

        @Override
        public String getId() {
            return "subscription_annually_quantity_limit_order";
        }
    }
}
