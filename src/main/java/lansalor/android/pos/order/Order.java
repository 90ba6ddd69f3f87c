/*
 * Holds an order's products, offer charges, options, payment and audit fields, and computes its
 * totals. Products are kept in a flat list and in a lazily built index grouped by tax value. add
 * and delete update both under the object lock, and calculateAllPrice uses the index to sum per
 * rate. Offer and charge amounts come from the product total and are folded into the subtotal
 * before the tax type's rule is applied.
 */
package lansalor.android.pos.order;

import android.util.SparseArray;

import lansalor.android.couchdb.Mappable;
import lansalor.android.pos.offercharge.OrderOfferCharge;
import lansalor.android.pos.product.Product;
import lansalor.android.pos.store.pay.Payment;
import lansalor.android.pos.store.tag.Option;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.utility.json.Json;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Order extends Mappable {
    private long timeEstablished, timeLastUpdated;
    private String serialNo, accountEstablished, accountLastUpdated, reasonOfCanceling;
    private List<Product> productList = new ArrayList<>();
    private List<OrderOfferCharge> offerChargeList = new ArrayList<>();
    private List<Option> optionList = new ArrayList<>(2);
    /**
     * An index of products keyed by their tax value, marked transient and volatile.
     * getProductsSparseArray builds it from productList on first use, and add and delete keep it
     * in step.
     */
    private transient volatile SparseArray<List<Product>> productsSparseArray;
    private Status status = Status.UNCHECK;
    private Payment payment;
    private double paid;

    public enum Status {
        UNCHECK, CHECKED, CANCELED
    }

    public Order() {
        // Every new order starts with two default options.
        for (int i = 0; i < 2; i++)
            optionList.add(new Option());
    }

    public enum Title {
        TOTAL_TAX, SUBTOTAL, TOTAL
    }

    public Order copy() {
        return Json.DateType.CUSTOM.copy(this, Order.class);
    }

    /**
     * Puts the product into its tax group, creating the group on first use, and into the flat
     * list. Both happen under the lock so the index and the list agree.
     */
    public synchronized void add(Product product) {
        SparseArray<List<Product>> productsSparseArray = getProductsSparseArray();
        List<Product> productList = productsSparseArray.get(product.getTax());

        if (productList == null)
            productsSparseArray.put(product.getTax(), productList = new ArrayList<>());

        this.productList.add(product);
        productList.add(product);
    }

    public boolean contains(Product product) {
        return productList.contains(product);
    }

    /**
     * The position counts within the tax group, not the flat list, and the flat list drops the
     * first element equal to the removed product. An emptied group is removed from the index. A
     * tax with no group makes productList null and throws NullPointerException.
     */
    public synchronized void delete(int tax, int productPositionOfSameTax) {
        List<Product> productList = getProductsSparseArray().get(tax);
        Product product = productList.remove(productPositionOfSameTax);

        this.productList.remove(product);
        if (productList.isEmpty()) getProductsSparseArray().remove(tax);
    }

    public List<Product> getProductList() {
        // Returns a copy, so changes to it cannot bypass the tax index.
        return new ArrayList<>(productList);
    }

    public List<Product> getProductList(int tax) {
        // Returns the live group list, or null when no product has that tax.
        return getProductsSparseArray().get(tax);
    }

    /**
     * Offers count negative and charges positive. A NUMERIC amount is value × quantity. A
     * PERCENTAGE amount truncates the value to int first: a 10.5 percent offer with quantity 1 on
     * a product total of 200 gives -10 × 1 / 100 × 200 = -20. Entries with any other method are
     * left out of the map.
     */
    public Map<OrderOfferCharge, Double> getOfferChargePriceMap() {
        Map<OrderOfferCharge, Double> sumMoney = new HashMap<>(offerChargeList.size());
        double productTotal = 0;

        for (Product product : productList) productTotal += product.getTotal();
        for (OrderOfferCharge orderOfferCharge : offerChargeList) {
            double money = 0;
            int operator = 1;

            switch (orderOfferCharge.getType()) {
                case OFFER:
                    operator = -1;
                    break;
            }

            switch (orderOfferCharge.getMethod()) {
                case NUMERIC: {
                    money = operator * orderOfferCharge.getValue() * orderOfferCharge.getQuantity();
                    break;
                }
                case PERCENTAGE: {
                    money = operator * (int) orderOfferCharge.getValue() * orderOfferCharge.getQuantity()
                            / 100.0 * productTotal;
                    break;
                }
                default:
                    continue;
            }
            sumMoney.put(orderOfferCharge, money);
        }
        return sumMoney;
    }

    /**
     * Tax is computed per rate from product totals only, before offers and charges. For example,
     * products worth 100 at rate 5 plus an offer of -10 give a subtotal of 90 and tax of 5.
     * ADDITION then yields SUBTOTAL 90 and TOTAL 95, while INCLUSION yields SUBTOTAL 85 and TOTAL
     * 90. Negative results are clamped to 0. A tax type matching neither case leaves only
     * TOTAL_TAX in the map.
     */
    public Map<Title, Double> calculateAllPrice(Tax tax) {
        Map<Title, Double> result = new HashMap<>();
        SparseArray<Double> productTaxPrice = new SparseArray<>();
        double subTotal = 0, totalTax = 0;

        for (int key = 0; key < getProductsSparseArray().size(); key++) {
            for (Product product : getProductsSparseArray().get(getProductsSparseArray().keyAt(key))) {
                Double price = productTaxPrice.get(product.getTax());

                if (price == null) price = 0d;
                price += product.getTotal();

                productTaxPrice.put(product.getTax(), price);
                subTotal += product.getTotal();
            }
        }
        for (double price : getOfferChargePriceMap().values()) subTotal += price;

        for (int index = 0; index < productTaxPrice.size(); index++)
            totalTax += productTaxPrice.keyAt(index) * productTaxPrice.get(productTaxPrice.keyAt(index)) / 100;

        if (tax.isEnabled()) {
            result.put(Title.TOTAL_TAX, totalTax);

            switch (tax.getType()) {
                case ADDITION:
                    result.put(Title.SUBTOTAL, Math.max(subTotal, 0));
                    result.put(Title.TOTAL, Math.max(subTotal + totalTax, 0));
                    break;
                case INCLUSION:
                    result.put(Title.SUBTOTAL, Math.max(subTotal - totalTax, 0));
                    result.put(Title.TOTAL, Math.max(subTotal, 0));
                    break;
            }
        } else {
            result.put(Title.TOTAL_TAX, 0d);
            result.put(Title.SUBTOTAL, Math.max(subTotal, 0));
            result.put(Title.TOTAL, Math.max(subTotal, 0));
        }

        return result;
    }

    public int getQuantityOfAllProducts() {
        int quantity = 0;
        for (Product product : productList) quantity += product.getQuantity();

        return quantity;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Date getDateEstablished() {
        // An unset time is 0, which gives the epoch date.
        return new Date(timeEstablished);
    }

    public void setDateEstablished(Date date) {
        // date must not be null, or getTime throws.
        this.timeEstablished = date.getTime();
    }

    public Date getDateLastUpdated() {
        return new Date(timeLastUpdated);
    }

    public void setDateLastUpdated(Date date) {
        this.timeLastUpdated = date.getTime();
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getAccountEstablished() {
        return accountEstablished;
    }

    public void setAccountEstablished(String account) {
        this.accountEstablished = account;
    }

    public String getAccountLastUpdated() {
        return accountLastUpdated;
    }

    public void setAccountLastUpdated(String accountLastUpdated) {
        this.accountLastUpdated = accountLastUpdated;
    }

    public SparseArray<List<Product>> getProductsSparseArray() {
        // Uses double-checked lazy building: the volatile field is checked without locking, then
        // built under the lock only if it is still null. The index is filled in a local variable
        // and published only once complete.
        if (productsSparseArray == null)
            synchronized (this) {
                if (productsSparseArray == null) {
                    SparseArray<List<Product>> productsSparseArray = new SparseArray<>();

                    for (Product product : productList) {
                        List<Product> productList = productsSparseArray.get(product.getTax());

                        if (productList == null)
                            productsSparseArray.put(product.getTax(), productList = new ArrayList<>());

                        productList.add(product);
                    }
                    this.productsSparseArray = productsSparseArray;
                }
            }

        return productsSparseArray;
    }

    public List<OrderOfferCharge> getOfferChargeList() {
        return offerChargeList;
    }

    public void setOfferChargeList(List<OrderOfferCharge> offerChargeList) {
        this.offerChargeList = offerChargeList;
    }

    public List<Option> getOptionList() {
        return optionList;
    }

    public String getReasonOfCanceling() {
        return reasonOfCanceling;
    }

    public void setReasonOfCanceling(String reasonOfCanceling) {
        this.reasonOfCanceling = reasonOfCanceling;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public double getPaid() {
        return paid;
    }

    public void setPaid(double paid) {
        this.paid = paid;
    }
}
