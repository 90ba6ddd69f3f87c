/*
 * Drives the order screen as a user would, after a first run logged in as the manager "boss":
 * building orders from the product list and grid, editing and swiping away lines, order-level
 * offers, charges, tags and tax, checking out with the cash pad, and the daily order limit across
 * restarts. Every test first assigns the shared activity field through firstRun, and the helpers
 * without a view argument (newOrder, addProduct, lines, menu) read it, so that call must come
 * first. rows lays a list out before its rows are read or clicked, and texts flattens the shown
 * texts into one list string for single-line assertions. Saved orders are read back through
 * OrderDAO by status to check what was stored.
 */
package lansalor.android.pos.order;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.R;
import lansalor.android.pos.derivative.Derivative;
import lansalor.android.pos.derivative.DerivativeManager;
import lansalor.android.pos.derivative.DerivativeOption;
import lansalor.android.pos.product.ProductCategory;
import lansalor.android.pos.product.ProductManager;
import lansalor.android.pos.product.ProductSample;
import lansalor.android.pos.setting.Language;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.sharedpreferences.Key;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;

/**
 * Taking an order on the order screen, logged in as the first run's manager.
 */
public class OrderTakingTest extends PosTestSupport {
    /**
     * One day in milliseconds, used to move the last-count time and the free expiry by whole days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Replaced by restart; helpers that take no root view look up their views through it.
     */
    private MainActivity activity;

    @Test
    public void buildAnOrderFromListAndGrid() throws Exception {
        activity = firstRun(Language.ENGLISH, "boss", "boss1");
        // Products and the category are saved before the order screen is opened, so the screen's
        // product list includes them.
        ProductManager products = new ProductManager(false);
        ProductCategory snacks = new ProductCategory();
        snacks.setName("Snacks");
        products.save(snacks);
        Derivative dip = new Derivative();
        dip.setName("Dip");
        // More than one dip may be ticked, which the tick, tick, untick sequence below depends on.
        dip.setMutiple(true);
        for (String name : new String[] {"Salsa", "Cheese"}) {
            DerivativeOption option = new DerivativeOption();
            option.setName(name);
            dip.save(option);
        }
        new DerivativeManager().save(dip);
        for (String name : new String[] {"Cookie", "Chips"}) {
            ProductSample sample = new ProductSample();
            sample.setName(name);
            sample.setCategoryId(snacks.getDocId());
            // The price is half the name's length: "Cookie" costs 6 / 2 = 3.0 and "Chips" costs 5
            // / 2 = 2.5, which is what puts Chips first after the unit-price sort.
            sample.setPrice(name.length() / 2.0);
            sample.addDerivative(dip);
            products.save(sample);
        }
        nav(activity, R.id.nav_order_manage);
        newOrder();
        View list = activity.findViewById(R.id.view_productList);
        // Picking the second category row narrows the list to the two new snacks, in the order
        // they were saved.
        click(rows(list, R.id.rv_productCategory).getChildAt(1));
        assertEquals("[Cookie, Chips]", texts(rows(list, R.id.rv_productList), R.id.tv_itemName));
        // Tapping the unit price header sorts the prices ascending, so 2.5 comes before 3.0.
        click(list.findViewById(R.id.title_unit_price).findViewById(R.id.tv_title));
        assertEquals("[Chips, Cookie]", texts(rows(list, R.id.rv_productList), R.id.tv_itemName));
        // Both dips ticked, then the first one unticked: only Cheese is taken.
        click(rows(list, R.id.rv_productList).getChildAt(0));
        // The first derivative group in Chips' dialog is Dip, and its inner list holds Salsa and
        // Cheese in that order.
        View chips = latestDialog().findViewById(R.id.scrollView);
        RecyclerView dips = rows(rows(chips, R.id.rv_orderDerivative).getChildAt(0), R.id.rv_groupInnerOption);
        click(dips.getChildAt(0));
        click(dips.getChildAt(1));
        click(dips.getChildAt(0));
        press(BUTTON_POSITIVE);

        // Search first, then switch to grid; Milk tea and its Ice group are not created in this
        // test, so they come with the first run.
        menu().performIdentifierAction(R.id.action_search, 0);
        ((SearchView) menu().findItem(R.id.action_search).getActionView()).setQuery("Milk", false);
        menu().performIdentifierAction(R.id.action_switch_mode, 0);
        // The grid shows names in tv_itemNameGrid, not in tv_itemName.
        assertEquals("[Milk tea]", texts(rows(list, R.id.rv_productList), R.id.tv_itemNameGrid));
        click(rows(list, R.id.rv_productList).getChildAt(0));
        Dialog dialog = latestDialog();
        View content = dialog.findViewById(R.id.scrollView);
        RecyclerView ice = rows(rows(content, R.id.rv_orderDerivative).getChildAt(0), R.id.rv_groupInnerOption);
        click(ice.getChildAt(0));
        press(BUTTON_POSITIVE);
        // Confirming is refused: the toast names Ice as required and the dialog stays open, so
        // another Ice option has to be picked first.
        assertEquals("「Ice」" + text(R.string.txt_required), latestToast());
        assertTrue(dialog.isShowing());
        click(ice.getChildAt(1));
        type(content, R.id.et_remark, "less sugar");
        type(content, R.id.et_number, "2");
        // The first offer/charge row's add button applies one Coupon, which the line later shows
        // as -1.0×1.
        click(rows(content, R.id.rv_orderOfferCharge).getChildAt(0).findViewById(R.id.btn_add));
        press(BUTTON_POSITIVE);
        // Back leaves the product list and returns to the order detail, where the lines are shown.
        activity.onBackPressed();

        RecyclerView lines = lines();
        assertEquals("[Chips, Milk tea]", texts(lines, R.id.tv_title));
        assertEquals("[Options: Dip(Cheese)]", texts(lines.getChildAt(0), R.id.tv_derivative));
        // Two Milk teas less one 1.0 coupon give 6.0, so one cup with Less ice is 3.5.
        assertEquals("[Options: Ice(Less ice), Discount: Coupon(-1.0)×1, Note: less sugar, ×2, 6.0]",
                texts(lines.getChildAt(1), R.id.tv_derivative, R.id.tv_offer, R.id.tv_note, R.id.tv_quantity, R.id.tv_totalPrice));
        // A down and an up on row 1 count as a tap and reopen that line's dialog with its stored
        // quantity and note.
        tap(lines, 1, ACTION_DOWN, ACTION_UP);
        content = latestDialog().findViewById(R.id.scrollView);
        assertEquals("[2, less sugar]", texts(content, R.id.et_number, R.id.et_remark));
        // Three cups: 3 × 3.5 − 1 = 9.5, the total the saved line is checked against.
        type(content, R.id.et_number, "3");
        press(BUTTON_POSITIVE);
        assertEquals("[×1, ×3]", texts(lines(), R.id.tv_quantity));

        // A swipe starts with a touch on the row; the list's ItemTouchHelper then reports it.
        lines = lines();
        // The callback is called directly instead of dragging, with a touch down before it and a
        // touch up after it, so the row is touched while the swipe is reported.
        tap(lines, 0, ACTION_DOWN);
        callback(lines).onSwiped(holder(lines, 0), ItemTouchHelper.START);
        tap(lines, 0, ACTION_UP);
        assertEquals("[Milk tea]", texts(lines(), R.id.tv_title));

        // Saving stores the order as UNCHECK; with Chips swiped away, its first line is Milk tea.
        click(activity.findViewById(R.id.btn_save));
        Order order = OrderDAO.getInstance(activity).getByStatus(Order.Status.UNCHECK).get(0);
        // The first order saved today takes number 001.
        assertEquals(serial(1), order.getSerialNo());
        assertEquals("less sugar", order.getProductList().get(0).getRemark());
        assertEquals(9.5, order.getProductList().get(0).getTotal(), 1e-9);
    }

    /**
     * The service charge applies by itself; Black tea carries 10% tax, added on top.
     */
    @Test
    public void orderOffersChargesTagsAndTheirTotals() throws Exception {
        activity = firstRun(Language.ENGLISH, "boss", "boss1");
        Tax tax = new Tax();
        tax.setEnabled(true);
        tax.setType(Tax.Type.ADDITION);
        // The tax setting is written to preferences before the order screen is opened.
        CSApplication.getInstance().getPreferences().saveData(Key.TAX, tax);
        ProductManager products = new ProductManager(false);
        // The first product of the first category in the map is the Black tea this test relies on,
        // given 10% tax and saved again.
        ProductSample blackTea = products.getProductMap().values().iterator().next().get(0);
        blackTea.setTax(10);
        products.save(blackTea);
        nav(activity, R.id.nav_order_manage);
        newOrder();
        View order = activity.findViewById(R.id.ll_orderDetail);
        // A new order starts with the service charge already applied.
        assertEquals("[Charge: Service charge(+10%)]", texts(rows(order, R.id.rv_orderDetailOfferCharge), R.id.tv_offerCharge));
        // Three of the first product at 3 each, less one coupon: 3 × 3 − 1 = 8.
        addProduct(0, "3", true);
        // A search before any sort shows only what it finds.
        menu().performIdentifierAction(R.id.action_search, 0);
        ((SearchView) menu().findItem(R.id.action_search).getActionView()).setQuery("Green", false);
        // Only the match is listed, so row 0 below is Green tea, added twice: 3.5 × 2 = 7.
        assertEquals("[Green tea]", texts(rows(activity.findViewById(R.id.view_productList), R.id.rv_productList), R.id.tv_itemName));
        addProduct(0, "2", false);
        activity.onBackPressed();

        click(order, R.id.btn_offerCharge);
        RecyclerView choices = rows(dialog(), R.id.rv_orderOfferCharge);
        // Row 1, the service charge, is already ticked; clicking row 0 adds the member discount
        // alongside it.
        assertTrue(((Checkable) choices.getChildAt(1).findViewById(R.id.cb_effective)).isChecked());
        click(choices.getChildAt(0));
        press(BUTTON_POSITIVE);
        // 1.50 is 10% of the lines' 15, not of 14 after the discount, which is what applying by
        // itself means here.
        assertEquals("[-1.00, 1.50]", texts(rows(order, R.id.rv_orderDetailOfferCharge), R.id.tv_totalPrice));
        ((Spinner) order.findViewById(R.id.spn_tag1)).setSelection(2);

        // (3 × 3 - 1) + 3.5 × 2 = 15, - 1 + 10% = 15.5; tax 10% of 8. Swiping up shows them.
        View summary = order.findViewById(R.id.view_summarization);
        // A touch down at height 100 and up at height 10 is an upward swipe over the summary,
        // which expands it to show the tax row.
        tap(summary, 100, ACTION_DOWN);
        tap(summary, 10, ACTION_UP);
        assertTrue(summary.findViewById(R.id.tv_tax_total).isShown());
        // 15 − 1 + 1.5 = 15.5; tax is 10% of Black tea's 8 = 0.8; 15.5 + 0.8 = 16.3.
        assertEquals("[15.5, 0.8, 16.3]", texts(summary, R.id.tv_subtotal, R.id.tv_tax_total, R.id.tv_total));

        click(order, R.id.btn_save);
        Order saved = OrderDAO.getInstance(activity).getByStatus(Order.Status.UNCHECK).get(0);
        // The stored offers and charges print by name, discount first.
        assertEquals("[Member discount, Service charge]", saved.getOfferChargeList().toString());
        // Tag choice 2 in the first spinner is stored as the order option "Take out".
        assertEquals("Take out", saved.getOptionList().get(0).getName());
        // Recalculating the saved order with the same tax setting gives the total the screen
        // showed.
        assertEquals(16.3, saved.calculateAllPrice(tax).get(Order.Title.TOTAL), 1e-9);
    }

    /**
     * After one saved order, three Black teas with the service charge: 9.9 to pay.
     */
    @Test
    public void checkOutWithChange() throws Exception {
        activity = firstRun(Language.ENGLISH, "boss", "boss1");
        newOrder();
        // One order is saved first so the checked-out order below takes number 2.
        addProduct(0, "1", false);
        activity.onBackPressed();
        click(activity.findViewById(R.id.btn_save));
        newOrder();
        // Three Black teas at 3 each plus the 10% service charge: 9 + 0.9 = 9.9.
        addProduct(0, "3", false);
        activity.onBackPressed();
        click(activity.findViewById(R.id.btn_checkout));
        Dialog cashier = latestDialog();
        View pad = cashier.getWindow().getDecorView();
        assertEquals("[9.9]", texts(pad, R.id.tv_accountPayable));
        ((Spinner) cashier.findViewById(R.id.spn_way)).setSelection(1);
        // Paying 1 against 9.9 is refused with a not-enough toast.
        keys(pad, "1", "OK");
        assertEquals(text(R.string.msg_paid_not_enough), latestToast());
        // A leading 0, a second point and a second decimal are ignored.
        keys(pad, "Clear", "0", "1", "0", ".", "5", "5", ".");
        // Only 10.5 is taken from those keys; the change is 10.5 − 9.9 = 0.6.
        assertEquals("[10.5, 0.6]", texts(pad, R.id.tv_payment, R.id.tv_change));
        keys(pad, "OK");
        press(BUTTON_POSITIVE);
        // Confirming the payment closes the cashier dialog.
        assertFalse(cashier.isShowing());

        Order order = OrderDAO.getInstance(activity).getByStatus(Order.Status.CHECKED).get(0);
        assertEquals(serial(2), order.getSerialNo());
        // The amount handed over (10.5) is stored, not the 9.9 due; payment way 1 is the credit
        // card.
        assertEquals(10.5, order.getPaid(), 1e-9);
        assertEquals("Credit card", order.getPayment().getName());
        // The page counters show one unchecked order and one checked.
        assertEquals("[1, 1]", texts(screen(activity), R.id.tv_totalNumberOfUncheck, R.id.tv_totalNumberOfChecked));
        // Page 1 of the pager is the checked list, although its list keeps the rv_orderUncheck id.
        View checkedPage = ((ViewGroup) activity.findViewById(R.id.vp_order)).getChildAt(1);
        assertEquals("[" + serial(2) + "]", texts(rows(checkedPage, R.id.rv_orderUncheck), R.id.tv_title));
    }

    /**
     * Billing answers unpaid here, so an expiry date left from an old subscription is dropped; the
     * stored time of the last count stands in for the day changing.
     */
    @Test
    public void dailyLimitStopsNewOrdersUntilTheNextDay() throws Exception {
        activity = firstRun(Language.ENGLISH, "boss", "boss1");
        int max = OrderDailyQuantityLimit.MAX_QUANTITY;
        long now = System.currentTimeMillis();
        // max − 1 orders counted now, with a free expiry 30 days ahead.
        OrderDailyQuantityLimit limit = OrderRulesTest.limit(now, max - 1);
        limit.setDateFreeExpired(new Date(now + 30 * DAY));
        restart(limit);
        // The title shows the orders left out of the maximum: max − (max − 1) = 1.
        assertEquals("Orders(1/" + max + ")", activity.getTitle().toString());
        newOrder();
        addProduct(0, "1", false);
        activity.onBackPressed();
        click(activity.findViewById(R.id.btn_save));
        assertEquals("Orders(0/" + max + ")", activity.getTitle().toString());
        limit = CSApplication.getInstance().getPreferences().getData(Key.ORDER_DAILY_QUANTITY_LIMIT, OrderDailyQuantityLimit.class);
        // The stored count reaches max and the expiry is cleared, as billing reports no payment.
        assertEquals(max, limit.getCurrentQty());
        assertNull(limit.getDateFreeExpired());

        click(activity.findViewById(R.id.btn_orderAdd));
        assertEquals(text(R.string.msg_daily_order_up_to_max), latestToast());
        // Adding with no orders left shows the limit toast and no order detail opens.
        assertFalse(activity.findViewById(R.id.ll_orderDetail).isShown());

        // A last count one day back is a new day, so all max orders are available again.
        restart(OrderRulesTest.limit(now - DAY, max));
        assertEquals("Orders(" + max + "/" + max + ")", activity.getTitle().toString());
        click(activity.findViewById(R.id.btn_orderAdd));
        assertTrue(activity.findViewById(R.id.ll_orderDetail).isShown());
    }

    /**
     * The limit is written before singletons are cleared and the app restarts, so the new instance
     * reads it; the new activity is then logged into again as the manager.
     */
    private void restart(OrderDailyQuantityLimit storedLimit) throws Exception {
        CSApplication.getInstance().getPreferences().saveData(Key.ORDER_DAILY_QUANTITY_LIMIT, storedLimit);
        clearSingletons();
        activity = start();
        login(activity, "boss", "boss1");
    }

    private static String serial(int number) {
        // "Sun", today's month and day as MMdd, then the number padded to three digits: 2 becomes
        // "002".
        return "Sun" + new SimpleDateFormat("MMdd").format(new Date()) + String.format("%03d", number);
    }

    /**
     * Opens a new order and, with the toolbar's add, its product list.
     */
    private void newOrder() {
        // The screen's add button opens a new order; the toolbar's add opens its product list.
        click(activity.findViewById(R.id.btn_orderAdd));
        menu().performIdentifierAction(R.id.action_add, 0);
    }

    /**
     * Picks a listed product, types its quantity, adds a coupon if asked and confirms.
     */
    private void addProduct(int row, String quantity, boolean coupon) {
        // The row index refers to the list as currently sorted and filtered.
        click(rows(activity.findViewById(R.id.view_productList), R.id.rv_productList).getChildAt(row));
        View content = latestDialog().findViewById(R.id.scrollView);
        type(content, R.id.et_number, quantity);
        // The coupon is the first offer/charge row in the product dialog.
        if (coupon) click(rows(content, R.id.rv_orderOfferCharge).getChildAt(0).findViewById(R.id.btn_add));
        press(BUTTON_POSITIVE);
    }

    /**
     * The lines of the order's first tax section.
     */
    private RecyclerView lines() {
        // Each child of rv_orderProduct is one tax section, and its rv_orderDetail holds that
        // section's lines.
        return rows(rows(activity.findViewById(R.id.ll_orderDetail), R.id.rv_orderProduct).getChildAt(0),
                R.id.rv_orderDetail);
    }

    private static void keys(View pad, String... labels) {
        for (String label : labels) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches case-insensitive substrings, so the exact comparison below
            // keeps a label such as "1" from also pressing a key that merely contains it.
            pad.findViewById(R.id.view_buttons).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            for (View key : found)
                if (((TextView) key).getText().toString().equals(label)) click(key);
        }
    }

    private Menu menu() {
        // Pending work is run first so the toolbar menu matches the current screen.
        settle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Touches a list's row, or another view at the given height.
     */
    private static void tap(View view, int rowOrY, int... actions) {
        // In a list the touch lands 5 pixels inside the row's top-left corner; on another view it
        // lands at x 5 and the given height.
        View row = view instanceof RecyclerView ? ((RecyclerView) view).getChildAt(rowOrY) : null;
        for (int action : actions) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action,
                    row == null ? 5 : row.getLeft() + 5, row == null ? rowOrY : row.getTop() + 5, 0);
            view.dispatchTouchEvent(event);
            // Each event is returned to the pool once it has been dispatched.
            event.recycle();
        }
        settle();
    }

    private static RecyclerView rows(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        // A fixed 1080 × 1920 measure and layout makes the list create its row views; only rows
        // fitting in that height exist as children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /**
     * The texts of the views with the ids, or of the one id in each row of a list.
     */
    private static String texts(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        // For a list only ids[0] is read, once per laid-out row; otherwise one text is read per
        // id.
        if (root instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) root).getChildCount(); i++)
                texts.add(((TextView) ((RecyclerView) root).getChildAt(i).findViewById(ids[0])).getText().toString());
        } else {
            for (int id : ids) texts.add(((TextView) root.findViewById(id)).getText().toString());
        }
        // List.toString gives the "[a, b]" form that the assertions compare against.
        return texts.toString();
    }
}
