/*
 * Data object for one product stored as a Mappable document: its category id, name, price, tax,
 * linked derivatives, linked offer and charge ids, enabled flag and order position. compareTo
 * orders products by position, which ProductManager uses when sorting lists and renumbering. The
 * picture's attachment name is derived from the document id, so it only becomes meaningful once
 * the product has been saved and given an id.
 */
package lansalor.android.pos.product;

import android.support.annotation.NonNull;

import lansalor.android.couchdb.Mappable;
import lansalor.android.pos.derivative.Derivative;
import lansalor.android.sort.Sortable;
import lansalor.android.utility.Picture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProductSample extends Mappable implements Sortable<ProductSample>, ProductImpl {

    private String categoryId;
    private String name;
    private double price;
    private int tax;
    /**
     * Maps a derivative's doc id to a flag. addDerivative inserts false.
     */
    private Map<String, Boolean> derivativeIdsWithNecessity = new HashMap<>();
    /**
     * Ids matched by ProductManager.getProductMapByOfferChargeId to group products by offer or
     * charge.
     */
    private Set<String> offerChargeIds = new HashSet<>();
    /**
     * ProductManager.delete treats a negative position as "never placed" and skips renumbering.
     */
    private int position = -1; // Starts from 0. The -1 is used for default
    private boolean isEnabled = true;
    /**
     * The anonymous subclass names the picture after the doc id, e.g. "abc.jpg". Before a doc id
     * is set, string concatenation yields "null.jpg".
     */
    private transient Picture picture = new Picture() {
        @Override
        public String getName() {
            return ProductSample.this.getDocId() + ".jpg";
        }
    };

    /**
     * Subtracting positions orders ascending: positions 2 and 5 give -3, so 2 sorts first.
     */
    @Override
    public int compareTo(@NonNull ProductSample another) {
        return position - another.position;
    }

    @Override
    public String toString() {
        return name;
    }

    /*************************************************************
     * Other functions                                           *
     *************************************************************/

    public ProductCategory getCategoryWithoutProperties() {
        ProductCategory category = new ProductCategory();
        category.setDocId(categoryId);
        return category;
    }

    /**
     * Existing entries are left untouched, so adding a derivative again never resets a true flag
     * to false.
     */
    public void addDerivative(Derivative derivative) {
        String derivativeId = derivative.getDocId();
        if (!derivativeIdsWithNecessity.containsKey(derivativeId)) {
            derivativeIdsWithNecessity.put(derivativeId, false);
        }
    }

    /*************************************************************
     * Getter and Setter                                         *
     *************************************************************/

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public int getTax() {
        return tax;
    }

    public void setTax(int tax) {
        this.tax = tax;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Returns the live map, so changes through it alter this product.
     */
    public Map<String, Boolean> getDerivativeIdsWithNecessity() {
        return derivativeIdsWithNecessity;
    }

    public void setDerivativeIdsWithNecessity(Map<String, Boolean> derivativeIdsWithNecessity) {
        this.derivativeIdsWithNecessity = derivativeIdsWithNecessity;
    }

    /**
     * Returns the live set, so changes through it alter this product.
     */
    public Set<String> getOfferChargeIds() {
        return offerChargeIds;
    }

    public void setOfferChargeIds(Set<String> offerChargeIds) {
        this.offerChargeIds = offerChargeIds;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public Picture getPicture() {
        return picture;
    }

    /**
     * A replacement picture loses the doc-id-based name unless it supplies its own getName.
     */
    public void setPicture(Picture picture) {
        this.picture = picture;
    }
}
