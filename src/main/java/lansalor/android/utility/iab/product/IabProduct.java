/*
 * Base for in-app products that keeps the Context subclasses read resources from and a price text
 * set from outside. Products sort by integer category code.
 */
package lansalor.android.utility.iab.product;

import android.content.Context;
import android.support.annotation.NonNull;

import lansalor.android.utility.iab.product.subscription.SubscriptionQtyLimitOrder;

import java.util.ArrayList;
import java.util.List;

public abstract class IabProduct implements IabProductImpl {
    private Context context;
    /**
     * Stays null until setPriceText is called; getPriceText returns whatever was last set.
     */
    private String priceText;

    public IabProduct(Context context) {
        this.context = context;
    }

    public static IabProduct createByProductId(Context context, String productId) {
        return null;
    }

    /**
     * Returns the category's shared product-id list for the one known category code, otherwise a
     * new empty list. Callers get the same fixed-size list each time for that category.
     */
    public static List<String> getrProductIdListByCategory(int category) {
        List<String> listIds;
        switch (category) {
            case CATEGORY_SUBSCRIPTION_QUANTITY_LIMIT_ORDER:
                listIds = SubscriptionQtyLimitOrder.LIST_PRODUCT_ID;
                break;
            default:
                listIds = new ArrayList<>(0);
        }
        return listIds;
    }

    @Override
    public int compareTo(@NonNull IabProductImpl o) {
        // Orders by ascending category code. For example, 100 against 100 gives 0.
        return getCategory() - o.getCategory();
    }

    @Override
    public String getPriceText() {
        return this.priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    protected final Context getContext() {
        return context;
    }
}
