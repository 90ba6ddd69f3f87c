/*
 * Read-only product contract that subclasses implement; products compare to one another through
 * Comparable.
 */
package lansalor.android.utility.iab.product;

public interface IabProductImpl extends Comparable<IabProductImpl> {
    int CATEGORY_SUBSCRIPTION_QUANTITY_LIMIT_ORDER = 100;

    String getTitle();

    String getDescription();

    String getId();

    String getPriceText();

    int getCategory();
}
