package lansalor.android.pos.order;

import org.junit.Test;

import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.derivative.Derivative;
import lansalor.android.pos.derivative.DerivativeOption;
import lansalor.android.pos.offercharge.OfferCharge;
import lansalor.android.pos.offercharge.OrderOfferCharge;
import lansalor.android.pos.offercharge.ProductOfferCharge;
import lansalor.android.pos.product.Product;
import lansalor.android.pos.product.ProductSample;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.tax.Tax;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static lansalor.android.pos.offercharge.OfferCharge.Method.NUMERIC;
import static lansalor.android.pos.offercharge.OfferCharge.Method.PERCENTAGE;
import static lansalor.android.pos.offercharge.OfferCharge.Type.CHARGE;
import static lansalor.android.pos.offercharge.OfferCharge.Type.OFFER;
import static org.junit.Assert.*;

/**
 * The rules taking an order rests on: the order's totals and the daily order limit.
 */
public class OrderRulesTest extends PosTestSupport {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The L makes every product with DAY a long, so 30 * DAY
     * (2,592,000,000) does not wrap past Integer.MAX_VALUE.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Lines (100 + 10) × 2 - 5 = 215 at 5% tax and 50 + 10% = 55 at 10% tax; the order takes 20
     * off and charges 10% of 270. Tax counts on the lines alone: 10.75 + 5.5.
     */
    @Test
    public void totalsPerTaxSetting() {
        Order order = new Order();
        // The line offer of 5 is taken once, not per item, because offerCharge sets quantity 1:
        // 220 - 5 = 215.
        order.add(line(100, 5, 2, 10, offerCharge(new ProductOfferCharge(), OFFER, NUMERIC, 5)));
        order.add(line(50, 10, 1, 0, offerCharge(new ProductOfferCharge(), CHARGE, PERCENTAGE, 10)));
        List<OrderOfferCharge> offerCharges = new ArrayList<>();
        offerCharges.add(offerCharge(new OrderOfferCharge(), OFFER, NUMERIC, 20));
        offerCharges.add(offerCharge(new OrderOfferCharge(), CHARGE, PERCENTAGE, 10));
        order.setOfferChargeList(offerCharges);

        Tax tax = new Tax();
        // With tax disabled the tax is 0 and the total equals the subtotal: 270 - 20 + 27 = 277,
        // where 27 is 10% of 270 before the 20 comes off.
        assertPrices(order, tax, 277, 0, 277);
        tax.setEnabled(true);
        tax.setType(Tax.Type.ADDITION);
        assertPrices(order, tax, 277, 16.25, 293.25);
        tax.setType(Tax.Type.INCLUSION);
        // Inclusive tax comes out of the same 277: 277 - 16.25 = 260.75.
        assertPrices(order, tax, 260.75, 16.25, 277);

        // Offers beyond the whole order leave the totals at 0, not below.
        offerCharges.add(offerCharge(new OrderOfferCharge(), OFFER, NUMERIC, 1000));
        // The tax stays 16.25 because it comes from the lines alone, while subtotal and total are
        // held at 0.
        assertPrices(order, tax, 0, 16.25, 0);
        tax.setType(Tax.Type.ADDITION);
        assertPrices(order, tax, 0, 16.25, 0);

        // The order list's page totals round half up on the decimal value: 1.005 gives 1.01.
        assertEquals(1.01, SystemSetting.round(1.005, 2), 0);
    }

    @Test
    public void dailyLimitCountsEachDay() throws Exception {
        int max = OrderDailyQuantityLimit.MAX_QUANTITY;
        long now = System.currentTimeMillis();
        // The last count on 31 December of last year: a later day starts again; the same day keeps it.
        Calendar lastYear = Calendar.getInstance();
        // Only year, month and day are set, so the time of day stays as it is. Last year's 31
        // December is always an earlier day than today.
        lastYear.set(lastYear.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31);
        OrderDailyQuantityLimit limit = limit(lastYear.getTimeInMillis(), max);
        assertFalse(limit.isNewOrderAllowed());
        // This refresh falls on a later day, so the count restarts at 0 and the next order makes
        // it 1. The second refresh is on the same day and keeps 1.
        limit.refreshQty(false);
        limit.recordNewOrder();
        limit.refreshQty(false);
        assertEquals(1, limit.getCurrentQty());

        // A clock set back before the last count uses up the day and drops a free expiry.
        limit = limit(now + DAY, 0);
        limit.setDateFreeExpired(new Date(now + 30 * DAY));
        // Only isUnlimited(true) reports the expiry 30 days ahead as unlimited.
        assertFalse(limit.isUnlimited(false));
        assertTrue(limit.isUnlimited(true));
        limit.refreshQty(false);
        assertNull(limit.getDateFreeExpired());
        limit.recordNewOrder();
        assertEquals(max, limit.getCurrentQty());

        // While a free expiry is set nothing is counted; the count never goes below 0.
        limit = limit(now - 1000, 0);
        // Deleting at a count of 0 leaves it at 0.
        limit.recordDeleteOrder();
        limit.setDateFreeExpired(new Date(now + DAY));
        limit.recordNewOrder();
        assertEquals(0, limit.getCurrentQty());
        assertTrue(limit.isUnlimited(false));
    }

    /**
     * The totals are doubles, so the comparisons allow 1e-9 of rounding.
     */
    private static void assertPrices(Order order, Tax tax, double subtotal, double totalTax, double total) {
        Map<Order.Title, Double> prices = order.calculateAllPrice(tax);
        assertEquals(subtotal, prices.get(Order.Title.SUBTOTAL), 1e-9);
        assertEquals(totalTax, prices.get(Order.Title.TOTAL_TAX), 1e-9);
        assertEquals(total, prices.get(Order.Title.TOTAL), 1e-9);
    }

    /**
     * The self-bounded type lets one helper return a ProductOfferCharge or an OrderOfferCharge
     * without a cast.
     */
    private static <T extends OfferCharge<T>> T offerCharge(T offerCharge, OfferCharge.Type type,
                                                           OfferCharge.Method method, double value) {
        offerCharge.setType(type);
        offerCharge.setMethod(method);
        offerCharge.setValue(value);
        offerCharge.setQuantity(1);
        return offerCharge;
    }

    private static Product line(double price, int tax, int quantity, double optionPrice, ProductOfferCharge offerCharge) {
        ProductSample sample = new ProductSample();
        sample.setPrice(price);
        sample.setTax(tax);
        DerivativeOption option = new DerivativeOption();
        option.setPrice(optionPrice);
        option.setSelected(true);
        Derivative derivative = new Derivative();
        derivative.save(option);
        Product product = new Product(sample);
        product.setQuantity(quantity);
        product.setDerivativeList(Collections.singletonList(derivative));
        product.setOfferChargeList(Collections.singletonList(offerCharge));
        return product;
    }

    /**
     * A limit as stored after counting the quantity at the time.
     */
    static OrderDailyQuantityLimit limit(long lastRefresh, int quantity) throws Exception {
        OrderDailyQuantityLimit limit = new OrderDailyQuantityLimit();
        // timeLastRefresh is written by reflection so a stored limit can sit on any day.
        // getDeclaredField ties this to the exact field name; renaming the field fails here with
        // NoSuchFieldException.
        Field field = OrderDailyQuantityLimit.class.getDeclaredField("timeLastRefresh");
        field.setAccessible(true);
        field.setLong(limit, lastRefresh);
        limit.setCurrentQty(quantity);
        return limit;
    }
}
