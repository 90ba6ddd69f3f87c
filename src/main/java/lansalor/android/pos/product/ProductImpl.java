package lansalor.android.pos.product;

/**
 * What a stored product record and a product in an order both offer.
 */
public interface ProductImpl {

    String getName();

    double getPrice();

    /**
     * Tax rate held per product, as a whole number.
     */
    int getTax();
}
