/*
 * Robolectric tests of the order screen: status tabs over a date period, column sorting, the
 * detail view, status changes, swipe deletion and CSV report export. The tests build orders with
 * order and tea, and store saves them through OrderManager and then reopens the screen from the
 * drawer so the pages reload. Most checks compare shown, which sums up a page as its row titles,
 * its tab count and its total. TABS and COUNTS share one index, 0 unpaid, 1 paid, 2 canceled, 3
 * all, which is also the pager index used by page. open must run first because it sets the
 * activity field.
 */
package lansalor.android.pos.order;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.R;
import lansalor.android.pos.derivative.Derivative;
import lansalor.android.pos.derivative.DerivativeManager;
import lansalor.android.pos.derivative.DerivativeOption;
import lansalor.android.pos.offercharge.OrderOfferCharge;
import lansalor.android.pos.offercharge.OrderOfferChargeManager;
import lansalor.android.pos.offercharge.ProductOfferCharge;
import lansalor.android.pos.offercharge.ProductOfferChargeManager;
import lansalor.android.pos.product.Product;
import lansalor.android.pos.product.ProductManager;
import lansalor.android.pos.setting.Language;
import lansalor.android.pos.store.pay.Payment;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.date.DateHelper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static lansalor.android.pos.order.Order.Status.CANCELED;
import static lansalor.android.pos.order.Order.Status.CHECKED;
import static lansalor.android.pos.order.Order.Status.UNCHECK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The order screen from the drawer. Orders the job under test does not take are stored through
 * OrderManager (Black tea costs 3.0, Milk tea 3.5). Billing answers unpaid here, so exporting
 * takes opening the banner ad.
 */
public class OrderManagementTest extends PosTestSupport {
    /**
     * Millisecond durations used as order ages; order subtracts them from the current time.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    /**
     * The index here is also the pager index that page uses to find each page's fragment.
     */
    private static final int[] TABS = {R.id.ll_uncheck, R.id.ll_checked, R.id.ll_canceled, R.id.ll_all};
    private static final int[] COUNTS = {R.id.tv_totalNumberOfUncheck, R.id.tv_totalNumberOfChecked,
            R.id.tv_totalNumberOfByCanceled, R.id.tv_totalNumberOfAll};
    /**
     * Set by open; every instance helper reads it.
     */
    private MainActivity activity;

    @Test
    public void listsJob() throws Exception {
        open();
        // B is 3×3.0 = 9.0 and E is 4×3.5 = 14.0, so the paid tab totals 23.0; C is ten days old
        // and falls outside the default seven days.
        store(order("A", UNCHECK, HOUR, tea("Black tea", 1)), order("B", CHECKED, 2 * HOUR, tea("Black tea", 3)),
                order("E", CHECKED, 5 * DAY, tea("Milk tea", 4)), order("C", CHECKED, 10 * DAY, tea("Black tea", 2)),
                order("D", CANCELED, 3 * HOUR, tea("Milk tea", 1)));
        assertEquals("B E |2|23.0", shown(1));
        // A 3.0 + B 9.0 + D 3.5 + E 14.0 = 29.5, with rows newest first.
        assertEquals("A B D E |4|29.5", shown(3));

        Dialog period = period();
        // A begin date of tomorrow is refused, and 100 days back is over the limit; both leave the
        // dialog open.
        pick(period, 1);
        assertEquals(text(R.string.msg_order_qurey_day_set_err), latestToast());
        pick(period, -100);
        assertEquals(text(R.string.msg_order_qurey_limit_days), latestToast());
        assertTrue(period.isShowing());
        pick(period, -20);
        assertFalse(period.isShowing());
        assertEquals(day(-20) + " ~ " + day(0) + "|", texts(activity.findViewById(DateView.ID_VIEW)));
        assertEquals("A |1|3.0", shown(0));
        // Twenty days back now takes in C, 2×3.0 = 6.0, so the paid total rises from 23.0 to 29.0.
        assertEquals("B E C |3|29.0", shown(1));
        assertEquals("D |1|3.5", shown(2));
        assertEquals("A B D E C |5|35.5", shown(3));
        // Unticking canceled on the All page drops D: 35.5 - 3.5 = 32.0.
        click(page(3).findViewById(R.id.cb_canceled));
        assertEquals("A B E C |4|32.0", shown(3));

        // The first click sorts totals ascending (C 6.0, B 9.0, E 14.0), and the second reverses
        // them.
        sort(R.id.title_total);
        assertEquals("C B E |3|29.0", shown(1));
        sort(R.id.title_total);
        assertEquals("E B C |3|29.0", shown(1));
        // Sorting by creation time puts the oldest first: C at ten days, E at five, B at two
        // hours.
        sort(R.id.title_establish);
        assertEquals("C E B |3|29.0", shown(1));
        // Reset goes back to the last seven days.
        click(((AlertDialog) period()).getButton(BUTTON_NEGATIVE));
        assertEquals("E B |2|23.0", shown(1));
    }

    /**
     * Landscape adds the subtotal and tax columns, with their totals below the list.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapeSortsBySubtotalAndTax() throws Exception {
        open();
        // Turns on additive tax in preferences before storing, so the landscape totals include
        // tax.
        Tax tax = CSApplication.getInstance().getPreferences().getData(Key.TAX, Tax.class);
        tax.setEnabled(true);
        tax.setType(Tax.Type.ADDITION);
        CSApplication.getInstance().getPreferences().saveData(Key.TAX, tax);
        Product milk = tea("Milk tea", 2), black = tea("Black tea", 2);
        milk.getSample().setTax(10);
        black.getSample().setTax(20);
        store(order("Y", CHECKED, HOUR, milk), order("X", CHECKED, 2 * HOUR, tea("Black tea", 3)),
                order("Z", CHECKED, 3 * HOUR, black));
        // Subtotals are Y 7.0, X 9.0 and Z 6.0 = 22.0, and tax is Y 0.7 + Z 1.2 + X 0 = 1.9, which
        // gives 23.9.
        assertEquals("Y X Z |3|23.9", shown(1));
        assertEquals("22.0 1.9", total(page(1), R.id.tv_subtotal).getText() + " " + total(page(1), R.id.tv_tax).getText());
        sort(R.id.title_subtotal);
        // Subtotal ascending is Z 6.0, Y 7.0, X 9.0; tax ascending is X 0, Y 0.7, Z 1.2, and the
        // second click reverses it.
        assertEquals("Z Y X |3|23.9", shown(1));
        sort(R.id.title_tax);
        assertEquals("X Y Z |3|23.9", shown(1));
        sort(R.id.title_tax);
        assertEquals("Z Y X |3|23.9", shown(1));
    }

    @Test
    public void detailJob() throws Exception {
        open();
        Order order = store(detailed())[0];
        click(rows(1).getChildAt(0));
        // 2×3.0 less the 1.0 coupon is 5.0, the 10% service charge adds 0.50, and the total is
        // 5.5.
        assertEquals("F|Take out|Black tea|3.0|×2|Options: Ice(Less ice)|Discount: Coupon(-1.0)×1|5.0|"
                + "Charge: Service charge(+10%)|0.50|5.5|Details|Cancel order|", texts(screen(activity)));
        click(screen(activity), R.id.btn_otherDetail);
        // The change is the paid 10.0 less the 5.5 total.
        assertEquals("Created: " + DateHelper.CUSTOM_FORMAT.format(order.getDateEstablished()) + "(boss)\n"
                + "Last updated: " + DateHelper.CUSTOM_FORMAT.format(order.getDateLastUpdated()) + "(cook)\n"
                + "Payment method: Cash\nPaid: 10.0\nChange: 4.5|OK|", texts(dialog()));
    }

    @Test
    public void statusJob() throws Exception {
        open();
        click(screen(activity), R.id.btn_orderAdd);
        menu(activity, R.id.action_add);
        // Row 0 of the product list is added, the dialog is confirmed, and back returns to the new
        // order before saving.
        click(row((RecyclerView) activity.findViewById(R.id.rv_productList), 0));
        press(BUTTON_POSITIVE);
        activity.onBackPressed();
        settle();
        click(screen(activity), R.id.btn_save);
        // A new order carries the auto-applied 10% Service charge: 3.0 + 0.3.
        assertEquals("Orders(79/80)", activity.getTitle().toString());
        // The order number is generated on save, so it is read from the stored summary.
        String no = stored().split(" ")[0];
        // A new order is unpaid, with no payment, nothing paid and no cancel reason.
        assertEquals(no + " UNCHECK boss null 0.0 null", stored());
        assertEquals(no + " |1|3.3", shown(0));

        click(rows(0).getChildAt(0));
        click(screen(activity), R.id.btn_checkout);
        // The fully-paid button fills in the amount, so checkout stores Cash and 3.3, and the
        // order moves from tab 0 to tab 1.
        click(latestDialog().findViewById(R.id.btn_fully_paid));
        press(BUTTON_POSITIVE);
        assertEquals(no + " CHECKED boss Cash 3.3 null", stored());
        assertEquals("|0|0.0", shown(0));
        assertEquals(no + " |1|3.3", shown(1));

        click(rows(1).getChildAt(0));
        click(screen(activity), R.id.btn_cancelOrder);
        ((EditText) ((ViewGroup) latestDialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("Spilled");
        press(BUTTON_POSITIVE);
        assertEquals(no + " CANCELED boss Cash 3.3 Spilled", stored());
        assertEquals("|0|0.0", shown(1));
        assertEquals(no + " |1|3.3", shown(2));
        assertEquals(no + " |1|3.3", shown(3));
        click(rows(2).getChildAt(0));
        // A cancelled order offers no cancel button.
        assertEquals(View.GONE, screen(activity).findViewById(R.id.btn_cancelOrder).getVisibility());
        click(screen(activity), R.id.btn_otherDetail);
        assertTrue(texts(dialog()).endsWith("(boss)\nReason for canceling: Spilled|OK|"));
    }

    /**
     * An open order is cancelled straight from the unpaid list; a swiped order is deleted.
     */
    @Test
    public void cancellingAnOpenOrderAndDeletingBySwipe() throws Exception {
        open();
        store(order("A", UNCHECK, HOUR, tea("Black tea", 1)), order("B", CHECKED, 2 * HOUR, tea("Milk tea", 1)));
        click(rows(0).getChildAt(0));
        click(screen(activity), R.id.btn_cancelOrder);
        // The order is cancelled with no reason typed and moves to the canceled tab.
        press(BUTTON_POSITIVE);
        assertEquals("|0|0.0", shown(0));
        assertEquals("A |1|3.0", shown(2));

        RecyclerView rows = rows(1);
        // The swipe on the paid page asks for confirmation; confirming removes B from storage.
        callback(rows).onSwiped(holder(rows, 0), ItemTouchHelper.END);
        press(BUTTON_POSITIVE);
        assertEquals("|0|0.0", shown(1));
        assertEquals("A |1|3.0", shown(3));
        // Only A remains, with its reason left empty rather than null.
        assertEquals("A CANCELED boss null 0.0 ", stored());
    }

    @Test
    public void reportsJob() throws Exception {
        open();
        Order[] orders = store(detailed(), order("B", CHECKED, 2 * HOUR, tea("Black tea", 3), tea("Milk tea", 1)),
                order("A", UNCHECK, 3 * HOUR, tea("Milk tea", 2)), order("D", CANCELED, 4 * HOUR, tea("Black tea", 1)));
        menu(activity, R.id.action_export_order);
        // Without the ad opened, export only shows a toast, and the dialog shown has no
        // report-type spinner.
        assertEquals(text(R.string.msg_click_ad_before_exporting), latestToast());
        assertNull(latestDialog().findViewById(R.id.spn_reportType));
        activity.getAdView().getAdListener().onAdOpened();

        // Switches to the All tab before exporting.
        page(3);
        String range = day(-6).replace('-', '/') + "~" + day(0).replace('-', '/');
        // Items sum to 2+4+2+1 = 9 and subtotals to 5.5+12.5+7.0+3.0 = 28.0 across every status.
        assertEquals("Order records(" + range + "),,,,,,,,,[USD]\n"
                + "No.,Created,Created by,Order No.,Status,Tag 1,Tag 2,Items,Subtotal,Total\n"
                + "1," + at(orders[0]) + ",boss,F,Paid,Take out,,2,\"5.5\",\"5.5\"\n"
                + "2," + at(orders[1]) + ",boss,B,Paid,,,4,\"12.5\",\"12.5\"\n"
                + "3," + at(orders[2]) + ",boss,A,Unpaid,,,2,\"7.0\",\"7.0\"\n"
                + "4," + at(orders[3]) + ",boss,D,Canceled,,,1,\"3.0\",\"3.0\"\n"
                + ",,,,,,Total,9,\"28.0\",\"28.0\"", export(0, R.id.rb_asc));
        // Only paid orders count: Black tea 2 from F plus 3 from B is 5, and Milk tea 1 from B.
        assertEquals("Best sellers(" + range + ")\nRank,Category,Item,Qty\n"
                + "1,Drinks,Black tea,5\n2,Drinks,Milk tea,1\nTotal,,,6", export(1, R.id.rb_asc));
        String paid = ",,,Order discounts,Less,Less,\"0.0\"\n,,,Order charges";
        // Only paid orders are detailed, and income is 5.5 + 12.5 = 18.0.
        assertEquals("Order details(" + range + "),,,,,,[USD]\n"
                + "No.,Created,Order No.,Content,Qty,Unit price,Amount\n"
                + "1," + at(orders[0]) + ",F,\"Black tea(Less ice, CouponAdd1.0)\",\"2\",\"3.0\",\"5.0\"\n"
                + paid + "(Service charge+10.0%),Less,Less,\"0.5\"\n,,,Total,Less,Less,\"5.5\"\n"
                + "2," + at(orders[1]) + ",B,Black tea(),\"3\",\"3.0\",\"9.0\"\n,,,Milk tea(),\"1\",\"3.5\",\"3.5\"\n"
                + paid + ",Less,Less,\"0.0\"\n,,,Total,Less,Less,\"12.5\"\n\n"
                + "Income before tax,,\"18.0\"\nTotal income,,\"18.0\"", export(2, R.id.rb_desc));
        // Ascending order lists B first, where descending lists F first.
        assertTrue(export(2, R.id.rb_asc).contains("\n1," + at(orders[1]) + ",B,"));

        // A paid order with no products has its number, time and serial number on their own row.
        Order empty = store(order("E", CHECKED, HOUR / 2))[0];
        // Fired again after store has reopened the order screen from the drawer.
        activity.getAdView().getAdListener().onAdOpened();
        assertTrue(export(2, R.id.rb_desc).contains("\n1," + at(empty) + ",E\n,,,Order discounts,"));
    }

    /**
     * Exports a report from the menu's dialog; returns the shared file's text.
     */
    private String export(int type, int sort) throws Exception {
        menu(activity, R.id.action_export_order);
        Dialog dialog = latestDialog();
        // The report type first shown is the overview.
        if (type > 0) ((Spinner) dialog.findViewById(R.id.spn_reportType)).setSelection(type);
        settle();
        click(dialog.findViewById(sort));
        press(BUTTON_POSITIVE);
        // The share goes out as a chooser wrapping the send intent, whose type, subject and stream
        // URI are checked together.
        Intent chooser = shadowOf(activity).getNextStartedActivity(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " text/csv Order report content://lansalor.android.pos.fileprovider/order_report/order_report.csv",
                chooser.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_SUBJECT) + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
        String csv = new String(Files.readAllBytes(new File(activity.getExternalFilesDir("order_report"), "order_report.csv").toPath()), "UTF-8");
        // The file starts with a byte order mark, which is stripped along with CRLF line ends
        // before returning.
        assertTrue(csv.startsWith("\uFEFF"));
        return csv.substring(1).replace("\r\n", "\n");
    }

    /**
     * The stored orders: number, status, creator, payment, paid, reason of canceling.
     */
    private static String stored() throws Exception {
        StringBuilder stored = new StringBuilder();
        // The summaries are joined with no separator, so the tests that use it keep a single order
        // in storage.
        for (Order order : OrderDAO.getInstance(RuntimeEnvironment.getApplication()).getAllByCustomId())
            stored.append(String.format("%s %s %s %s %s %s", order.getSerialNo(), order.getStatus(),
                    order.getAccountEstablished(), order.getPayment(), order.getPaid(), order.getReasonOfCanceling()));
        return stored.toString();
    }

    private static String at(Order order) {
        // The same pattern the reports use for creation time.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(order.getDateEstablished());
    }

    private static String day(int days) {
        // Offsets today by days in local time and formats it without the time part.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        return DateHelper.CUSTOM_WITHOUT_TIME_FORMAT.format(day.getTime());
    }

    /**
     * A paid order with an option, a product offer, an order charge and a tag.
     */
    private static Order detailed() {
        Product tea = tea("Black tea", 2);
        Derivative ice = new DerivativeManager().getByKey("Ice");
        // Only Less ice is left selected in the Ice options.
        for (DerivativeOption option : ice.getItemList()) option.setSelected(option.getName().equals("Less ice"));
        tea.setDerivativeList(Collections.singletonList(ice));
        ProductOfferCharge coupon = new ProductOfferChargeManager().getByKey("Coupon");
        coupon.setQuantity(1);
        tea.setOfferChargeList(Collections.singletonList(coupon));
        Order order = order("F", CHECKED, HOUR, tea);
        OrderOfferCharge service = new OrderOfferChargeManager().getByKey("Service charge");
        service.setQuantity(1);
        order.getOfferChargeList().add(service);
        // The first order option takes the name Take out, which shows as the order's tag.
        order.getOptionList().get(0).setName("Take out");
        Payment cash = new Payment();
        cash.setName("Cash");
        order.setPayment(cash);
        order.setPaid(10);
        order.setDateLastUpdated(new Date());
        order.setAccountLastUpdated("cook");
        return order;
    }

    private void open() throws Exception {
        activity = firstRun(Language.ENGLISH, "boss", "pass1234");
    }

    /**
     * Stores the orders, then opens the order screen again from the drawer.
     */
    private Order[] store(Order... orders) throws Exception {
        OrderManager manager = new OrderManager();
        // The manager is given today as its filter period before the saves.
        manager.filter(new Date(), new Date());
        for (Order order : orders) {
            manager.save(order);
            // The pause puts each save at a later clock time than the one before.
            Thread.sleep(2);
        }
        // Reopening the screen makes the pages load the stored orders.
        nav(activity, R.id.nav_order_manage);
        return orders;
    }

    private static Order order(String serialNo, Order.Status status, long age, Product... products) {
        Order order = new Order();
        order.setSerialNo(serialNo);
        order.setStatus(status);
        // age is how long ago, in milliseconds, the order was created.
        order.setDateEstablished(new Date(System.currentTimeMillis() - age));
        order.setAccountEstablished("boss");
        for (Product product : products) order.add(product);
        return order;
    }

    private static Product tea(String name, int quantity) {
        ProductManager products = new ProductManager();
        // The product sample is looked up inside the Drinks category by name and wrapped in a new
        // Product.
        Product product = new Product(products.getByKey(products.getByKey("Drinks"), name));
        product.setQuantity(quantity);
        return product;
    }

    /**
     * Shows a page by its tab and returns its view.
     */
    private View page(int index) {
        click(screen(activity), TABS[index]);
        OrderManagementFragment management = (OrderManagementFragment) fragment(activity, OrderManagementFragment.class)
                .getChildFragmentManager().findFragmentByTag(OrderManagementFragment.class.getSimpleName());
        // Each page's fragment is tagged "pager:" plus the pager's id and the page index.
        return management.getChildFragmentManager().findFragmentByTag("pager:" + R.id.vp_order + ":" + index).getView();
    }

    private RecyclerView rows(int index) {
        // Every page's list uses the same id, rv_orderUncheck.
        RecyclerView list = page(index).findViewById(R.id.rv_orderUncheck);
        // The height is exact, so a full 1920 px of rows gets laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * The order numbers a page lists, the count on its tab and its total.
     */
    private String shown(int index) {
        RecyclerView list = rows(index);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            shown.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText()).append(' ');
        // The count is read from the activity's tab and the total from the page's last child.
        return shown + "|" + ((TextView) activity.findViewById(COUNTS[index])).getText()
                + "|" + total(page(index), R.id.tv_total).getText();
    }

    /**
     * A total below a page's list (its rows have their own).
     */
    private static TextView total(View page, int id) {
        // The page's last child holds the totals, since each row has its own total view with the
        // same id.
        return ((ViewGroup) page).getChildAt(((ViewGroup) page).getChildCount() - 1).findViewById(id);
    }

    private void sort(int column) {
        // Sorting is done on the paid page by tapping the column header's title.
        click(page(1).findViewById(column).findViewById(R.id.tv_title));
    }

    /**
     * Opens the period dialog from the date range in the toolbar.
     */
    private Dialog period() {
        click(activity.findViewById(DateView.ID_VIEW));
        return latestDialog();
    }

    /**
     * Sets the period's begin, days away from today, through its date picker, and presses OK.
     */
    private static void pick(Dialog period, int days) {
        // Tapping the begin date opens a date picker; its date is set and confirmed, then the
        // period dialog's OK applies it.
        click(period.findViewById(R.id.tv_begin_date));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        ((DatePickerDialog) latestDialog()).getDatePicker().updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(BUTTON_POSITIVE);
        click(((AlertDialog) period).getButton(BUTTON_POSITIVE));
    }
}
