/*
 * Id prefixes for each document kind, each ending in '#', so no prefix is the start of another;
 * for example, "product#" does not begin "product_category#".
 */
package lansalor.android.database;

public interface DatabaseStartKeyDocId {
    String ORDER = "order#";
    String USER = "user#";
    String PRODUCT_CATEGORY = "product_category#";
    String PRODUCT = "product#";
    String DERIVATIVE = "derivative#";
    String ORDER_OFFER_CHARGE = "order_offer_charge#";
    String IAB_TRANSACTION = "iab_transaction#";
    String PRODUCT_OFFER_CHARGE = "product_offer_charge#";
}
