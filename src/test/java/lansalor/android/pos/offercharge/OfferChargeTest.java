/*
 * Robolectric tests that drive the offer and charge pages through their dialogs, then check what
 * ProductOfferChargeManager and OrderOfferChargeManager have stored and what the two lists show.
 * Each test starts from openScreen, which runs first-run setup and opens the page from the drawer;
 * the other helpers wrap toolbar taps, dialog OK presses, product picking and reading rows. Every
 * list lookup settles pending work and forces a measure and layout first, so rows exist before
 * rowText or row reads them. The page starts with two product entries and two order entries, which
 * is why the counts read 3 and 2 after one add.
 */
package lansalor.android.pos.offercharge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import lansalor.android.pos.MainActivity;
import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.R;
import lansalor.android.pos.product.ProductManager;
import lansalor.android.pos.product.ProductSample;
import lansalor.android.pos.setting.Language;
import lansalor.android.sort.SortableList;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The drawer's offers and charges: both pages, their detail dialogs, and where the saved ones are
 * used (product detail, taking an order).
 */
public class OfferChargeTest extends PosTestSupport {

    @Test
    public void productOfferChargeIsCreatedEditedAndSearched() throws Exception {
        MainActivity activity = openScreen();
        AlertDialog detail = add(activity);
        View view = detail.getWindow().getDecorView();
        // The type radio is switched to charge before the spinner is set; position 1 is the one
        // the assertions below read back as PERCENTAGE.
        click(view, R.id.rb_chargeType);
        ((Spinner) view.findViewById(R.id.spn_type)).setSelection(1);
        type(view, R.id.et_name, "Happy hour");
        type(view, R.id.et_input, "15");
        // The add button opens the pick-products dialog, and pick(1) taps list index 1, which the
        // stored result shows is Green tea.
        click(view, R.id.btn_add);
        pick(1);
        ok(detail);
        assertEquals(text(R.string.msg_save_successfully), latestToast());
        // A fresh manager reads the stored record by its name, so the check covers what was saved
        // and not the dialog's own object.
        ProductOfferCharge saved = new ProductOfferChargeManager().getByKey("Happy hour");
        assertEquals(OfferCharge.Type.CHARGE, saved.getType());
        assertEquals(OfferCharge.Method.PERCENTAGE, saved.getMethod());
        assertEquals(15, saved.getValue(), 0);
        assertEquals("[Green tea]", appliedTo(saved).toString());
        RecyclerView rows = list(activity, R.id.rv_productUseList);
        // A new entry is appended, so with two seeded rows it sits at position 2; a percentage
        // charge reads as "Unit price+15%".
        assertEquals("Happy hour(Unit price+15%)", rowText(rows, 2, R.id.tv_title));
        assertEquals("Drinks(Green tea)", rowText(rows, 2, R.id.tv_detail));

        // Edit: another value, and Milk tea in place of Green tea; keeping its own name is no clash.
        click(row(rows, 2));
        type(view, R.id.et_input, "20");
        // Green tea is already ticked in the picker, so tapping index 1 unticks it and index 2
        // ticks Milk tea, which leaves only Milk tea.
        click(row(list(view, R.id.rv_itemList), 0));
        pick(1, 2);
        ok(detail);
        saved = new ProductOfferChargeManager().getByKey("Happy hour");
        assertEquals(20, saved.getValue(), 0);
        assertEquals("[Milk tea]", appliedTo(saved).toString());

        // The search filters both pages by name, and stops dragging meanwhile.
        menu(activity, R.id.action_search);
        // The search view lives on the fragment, and one query there filters both lists.
        SearchView searchView = ((OfferChargeFragment) fragment(activity, OfferChargeFragment.class)).getSearchView();
        searchView.setQuery("Happy", false);
        assertEquals(1, list(activity, R.id.rv_productUseList).getAdapter().getItemCount());
        assertEquals(0, list(activity, R.id.rv_orderUseList).getAdapter().getItemCount());
        // The list keeps the same callback while filtering, so the earlier rows reference still
        // reaches it.
        assertFalse(callback(rows).isLongPressDragEnabled());
        // An empty query brings back every entry: three product ones and two order ones.
        searchView.setQuery("", false);
        assertEquals(3, list(activity, R.id.rv_productUseList).getAdapter().getItemCount());
        assertEquals(2, list(activity, R.id.rv_orderUseList).getAdapter().getItemCount());
    }

    @Test
    public void orderOfferChargeIsCreatedAndEdited() throws Exception {
        MainActivity activity = openScreen();
        // Switching to the order page first makes the toolbar's add open the order dialog.
        click(activity.findViewById(R.id.ll_orderUse));
        AlertDialog detail = add(activity);
        View view = detail.getWindow().getDecorView();
        type(view, R.id.et_name, "Takeaway");
        type(view, R.id.et_input, "2.5");
        // Ticking auto sets isActive, and tapping the status switch turns isEnabled off, so the
        // switch starts on.
        click(view, R.id.cb_auto);
        click(view, R.id.sw_status);
        ok(detail);
        OrderOfferCharge saved = new OrderOfferChargeManager().getByKey("Takeaway");
        assertEquals(2.5, saved.getValue(), 0);
        assertTrue(saved.isActive());
        assertFalse(saved.isEnabled());
        RecyclerView rows = list(activity, R.id.rv_orderUseList);
        // Rows of auto-applied entries show the auto label.
        assertEquals(View.VISIBLE, row(rows, 2).findViewById(R.id.tv_auto).getVisibility());

        click(row(rows, 2));
        click(view, R.id.rb_chargeType);
        ((Spinner) view.findViewById(R.id.spn_type)).setSelection(1);
        type(view, R.id.et_input, "12");
        // Unticking auto on edit clears isActive again.
        click(view, R.id.cb_auto);
        ok(detail);
        saved = new OrderOfferChargeManager().getByKey("Takeaway");
        assertEquals(OfferCharge.Type.CHARGE, saved.getType());
        assertEquals(OfferCharge.Method.PERCENTAGE, saved.getMethod());
        assertEquals(12, saved.getValue(), 0);
        assertFalse(saved.isActive());
    }

    /**
     * A real drag or swipe gesture is impractical under Robolectric: the callback of the
     * ItemTouchHelper attached to each page's list is called as the gesture calls it.
     */
    @Test
    public void dragReordersAndSwipeDeletesOnBothPages() throws Exception {
        MainActivity activity = openScreen();
        RecyclerView rows = list(activity, R.id.rv_productUseList);
        ItemTouchHelper.Callback callback = callback(rows);
        // Moving row 0 onto row 1 swaps the two stored entries, so the seeded order was Coupon
        // before Holiday surcharge.
        callback.onMove(rows, holder(rows, 0), holder(rows, 1));
        assertEquals("[Holiday surcharge, Coupon]", new ProductOfferChargeManager().getItemList().toString());
        // Coupon is read before it is deleted so that its doc id can still be looked up
        // afterwards.
        ProductOfferCharge coupon = new ProductOfferChargeManager().getByKey("Coupon");
        callback.onSwiped(holder(list(activity, R.id.rv_productUseList), 1), ItemTouchHelper.END);
        // A swipe only asks for confirmation; the negative answer keeps both entries.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, new ProductOfferChargeManager().getItemList().size());
        callback.onSwiped(holder(list(activity, R.id.rv_productUseList), 1), ItemTouchHelper.END);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Holiday surcharge]", new ProductOfferChargeManager().getItemList().toString());
        // Deleting an entry also removes its link to every product.
        assertEquals("[]", appliedTo(coupon).toString());
        assertEquals(1, list(activity, R.id.rv_productUseList).getAdapter().getItemCount());

        rows = list(activity, R.id.rv_orderUseList);
        callback = callback(rows);
        callback.onMove(rows, holder(rows, 1), holder(rows, 0));
        assertEquals("[Service charge, Member discount]", new OrderOfferChargeManager().getItemList().toString());
        // A swipe toward START deletes just as a swipe toward END does.
        callback.onSwiped(holder(list(activity, R.id.rv_orderUseList), 0), ItemTouchHelper.START);
        press(DialogInterface.BUTTON_POSITIVE);
        List<OrderOfferCharge> left = new OrderOfferChargeManager().getItemList();
        assertEquals("[Member discount]", left.toString());
        // The remaining entry is renumbered to position 0 after the delete.
        assertEquals(0, left.get(0).getPosition());
        assertEquals(1, list(activity, R.id.rv_orderUseList).getAdapter().getItemCount());
    }

    @Test
    public void detailChecksShowTheirMessageAndSaveNothing() throws Exception {
        MainActivity activity = openScreen();
        AlertDialog detail = add(activity);
        View view = detail.getWindow().getDecorView();
        // OK on an empty name only shows a toast.
        ok(detail);
        assertEquals(text(R.string.msg_data_incomplete), latestToast());
        // A name already taken by a seeded product entry is refused.
        type(view, R.id.et_name, "Holiday surcharge");
        ok(detail);
        assertEquals(text(R.string.msg_name_repeated), latestToast());
        type(view, R.id.et_name, "Free");
        // A lone "." is not a number, so it counts as incomplete; the dialog stays open and
        // nothing is added.
        type(view, R.id.et_input, ".");
        ok(detail);
        assertEquals(text(R.string.msg_data_incomplete), latestToast());
        assertTrue(detail.isShowing());
        assertEquals(2, new ProductOfferChargeManager().getItemList().size());
        // An empty value is no fault: it is saved as 0.
        type(view, R.id.et_name, "Free");
        type(view, R.id.et_input, "");
        ok(detail);
        assertEquals(0, new ProductOfferChargeManager().getByKey("Free").getValue(), 0);

        // The order page runs the same three checks against its own seeded names.
        click(activity.findViewById(R.id.ll_orderUse));
        detail = add(activity);
        ok(detail);
        assertEquals(text(R.string.msg_data_incomplete), latestToast());
        type(detail.getWindow().getDecorView(), R.id.et_name, "Member discount");
        ok(detail);
        assertEquals(text(R.string.msg_name_repeated), latestToast());
        type(detail.getWindow().getDecorView(), R.id.et_name, "Dot");
        type(detail.getWindow().getDecorView(), R.id.et_input, ".");
        ok(detail);
        assertEquals(text(R.string.msg_data_incomplete), latestToast());
        assertTrue(detail.isShowing());
        assertEquals(2, new OrderOfferChargeManager().getItemList().size());
    }

    /**
     * Landscape embeds both pages with fragment tags, each with its own add button.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapeAddsOnBothLists() throws Exception {
        MainActivity activity = openScreen();
        // In landscape each list has its own add button in place of the toolbar's add.
        click(activity.findViewById(R.id.btn_product_offer_charge_add));
        AlertDialog detail = (AlertDialog) latestDialog();
        type(detail.getWindow().getDecorView(), R.id.et_name, "Happy hour");
        ok(detail);
        click(activity.findViewById(R.id.btn_order_offer_charge_add));
        detail = (AlertDialog) latestDialog();
        type(detail.getWindow().getDecorView(), R.id.et_name, "Takeaway");
        ok(detail);
        // Each list holds its two seeded entries plus the one added here.
        assertEquals(3, list(activity, R.id.rv_productUseList).getAdapter().getItemCount());
        assertEquals(3, list(activity, R.id.rv_orderUseList).getAdapter().getItemCount());
    }

    @Test
    public void savedOnesShowOnTheProductAndApplyToAnOrder() throws Exception {
        MainActivity activity = openScreen();
        AlertDialog detail = add(activity);
        View view = detail.getWindow().getDecorView();
        type(view, R.id.et_name, "Happy hour");
        // No type or method is chosen here, so the defaults apply; the order line later reads them
        // as "Discount: Happy hour(-1.0)".
        type(view, R.id.et_input, "1");
        click(view, R.id.btn_add);
        pick(1);
        ok(detail);
        click(activity.findViewById(R.id.ll_orderUse));
        detail = add(activity);
        view = detail.getWindow().getDecorView();
        click(view, R.id.rb_chargeType);
        type(view, R.id.et_name, "Takeaway");
        type(view, R.id.et_input, "2");
        ok(detail);

        // The product screen: Green tea's detail lists it. The touch going down tells the
        // screen which category the tapped product is in.
        nav(activity, R.id.nav_product_manage);
        // The category's switch expands it so its inner product list exists.
        click(row(list(activity, R.id.rv_productCategory), 0).findViewById(R.id.imb_openSwitch));
        RecyclerView products = layout((RecyclerView) row(list(activity, R.id.rv_productCategory), 0)
                .findViewById(R.id.rv_groupInnerOption));
        // A down event followed by a cancel reaches the touch handling without completing a tap.
        products.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        products.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // Row 1 in the Drinks category is Green tea, the product Happy hour was applied to.
        click(row(products, 1));
        RecyclerView applied = list(dialog(), R.id.rv_offerCharge);
        assertEquals("Happy hour", rowText(applied, 2, R.id.tv_title));
        press(DialogInterface.BUTTON_NEGATIVE);

        // A new order: Green tea (its required option comes preselected) with Happy hour once,
        // and Takeaway on the order.
        nav(activity, R.id.nav_order_manage);
        click(activity.findViewById(R.id.btn_orderAdd));
        // The dialog add opens is not needed here; the call only opens the product list.
        add(activity);
        click(row(list(activity, R.id.rv_productList), 1));
        AlertDialog productDialog = (AlertDialog) latestDialog();
        RecyclerView offerCharges = list(productDialog.getWindow().getDecorView(), R.id.rv_orderOfferCharge);
        assertEquals("Happy hour", rowText(offerCharges, 2, R.id.tv_title));
        // The add button on the Happy hour row sets its quantity to 1 for this item, which the
        // line shows as "×1".
        click(row(offerCharges, 2).findViewById(R.id.btn_add));
        ok(productDialog);
        click(activity.findViewById(R.id.btn_offerCharge));
        RecyclerView orderOfferCharges = list(dialog(), R.id.rv_orderOfferCharge);
        assertEquals("Takeaway", rowText(orderOfferCharges, 2, R.id.tv_title));
        // Tapping the Takeaway row selects it, and the positive button applies it to the order.
        click(row(orderOfferCharges, 2));
        press(DialogInterface.BUTTON_POSITIVE);

        // The auto-applied Service charge stays first.
        assertEquals("Charge: Takeaway(+2.0)", rowText(list(activity, R.id.rv_orderDetailOfferCharge), 1, R.id.tv_offerCharge));
        RecyclerView lines = layout((RecyclerView) row(list(activity, R.id.rv_orderProduct), 0)
                .findViewById(R.id.rv_orderDetail));
        assertEquals("Discount: Happy hour(-1.0)\u00d71", rowText(lines, 0, R.id.tv_offer));
        // The line total shown already has the 1.0 discount taken off.
        assertEquals("2.5", rowText(lines, 0, R.id.tv_totalPrice));
    }

    private static MainActivity openScreen() throws Exception {
        // Runs first-run setup in English with the account boss/1234.
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "1234");
        nav(activity, R.id.nav_offer_charge);
        return activity;
    }

    /** Taps the toolbar's add and returns the dialog it opens. */
    private static AlertDialog add(MainActivity activity) {
        menu(activity, R.id.action_add);
        return (AlertDialog) latestDialog();
    }

    private static void ok(AlertDialog dialog) {
        // The tap goes through the dialog's own button, so the dialog's checks run as they do for
        // a user.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Taps these products in the pick-products dialog, then its OK. */
    private static void pick(int... indexes) {
        // Each tap uses latestDialog, which is still the picker, and performItemClick passes the
        // index as both position and id.
        for (int index : indexes)
            ((AlertDialog) latestDialog()).getListView().performItemClick(null, index, index);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static RecyclerView list(MainActivity activity, int id) {
        return list(activity.getWindow().getDecorView(), id);
    }

    private static RecyclerView list(View root, int id) {
        // Pending work is run before the lookup so the list reflects the latest data.
        settle();
        return layout((RecyclerView) root.findViewById(id));
    }

    /** Lays the list out, so its rows exist, where its window has not done it yet. */
    private static RecyclerView layout(RecyclerView list) {
        // The width is fixed at 1080 and the height capped at 1920, so only rows that fit in 1920
        // px get created and can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** The names of the stored products the offer/charge applies to. */
    private static List<String> appliedTo(OfferCharge<?> offerCharge) {
        List<String> names = new ArrayList<>();
        // The map groups products by category; its values are flattened into one list of names in
        // iteration order.
        for (SortableList<ProductSample> samples : new ProductManager(false)
                .getProductMapByOfferChargeId(offerCharge.getDocId()).values())
            for (ProductSample sample : samples) names.add(sample.getName());
        return names;
    }
}
