/*
 * Robolectric tests that drive the product management screen through its dialogs and list
 * callbacks, then read the stored result back through ProductManager, DerivativeManager and
 * ProductOfferChargeManager. Each test begins with a fresh first run, which sets the activity
 * field that categories(), products(), title() and picture() depend on. stored() and applied()
 * turn the stored data into strings, so a single assert can compare a whole state. Steps follow
 * the order in which the screens open their dialogs, because each OK press answers whichever
 * dialog is open at that point.
 */
package lansalor.android.pos.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import lansalor.android.pos.MainActivity;
import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.R;
import lansalor.android.pos.derivative.Derivative;
import lansalor.android.pos.derivative.DerivativeManager;
import lansalor.android.pos.offercharge.ProductOfferCharge;
import lansalor.android.pos.offercharge.ProductOfferChargeManager;
import lansalor.android.pos.setting.Language;
import lansalor.android.sort.SortableList;
import lansalor.android.sort.SortableMap;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Categories and products, from the drawer; the first run leaves Drinks with Black tea, Green tea
 * and Milk tea, each with the option group Ice, Coupon and Holiday surcharge. Drags and swipes are
 * impractical under Robolectric: the lists' ItemTouchHelper callbacks get onMove and onSwiped.
 */
public class ProductJobsTest extends PosTestSupport {
    /**
     * OK is the positive button, which confirms almost every dialog in these tests.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;
    /**
     * Set by open(), firstRun or start() inside each test, and read by every helper that looks up
     * a view.
     */
    private MainActivity activity;

    @Test
    public void categoriesJob() throws Exception {
        open();
        // The toolbar add action opens the new-category dialog.
        menu(activity, R.id.action_add);
        type(dialog(), R.id.et_name, "Snacks");
        press(OK);
        // Row 1 is the new Snacks category; tapping it reopens its dialog, where it is renamed to
        // Chips and its status switch is flipped, so the getByKey check below finds it disabled.
        click(row(categories(), 1));
        type(dialog(), R.id.et_name, "Chips");
        click(dialog(), R.id.sw_status);
        press(OK);
        assertEquals("{Drinks=[Black tea, Green tea, Milk tea], Chips=[]}", stored());
        assertFalse(new ProductManager().getByKey("Chips").isEnabled());

        // Ice stays on all but Green tea, Coupon on all but Black tea.
        click(row(categories(), 0));
        // The category dialog is kept here so its lists and its own OK button can still be reached
        // after the product choosers open over it.
        Dialog category = latestDialog();
        click(dialog(), R.id.btn_addDerivative);
        press(OK);
        // Tapping the first group row opens a product chooser; tick(1) changes the second entry of
        // Black tea, Green tea, Milk tea, which is Green tea.
        click(row((RecyclerView) category.findViewById(R.id.rv_derivative), 0));
        tick(1);
        click(row((RecyclerView) category.findViewById(R.id.rv_offerCharge), 0));
        tick(0);
        // Only confirming the category dialog itself applies the choices, so Black tea keeps Ice
        // as required (=true) and loses Coupon.
        click(((AlertDialog) category).getButton(OK));
        assertEquals("Ice=true Holiday surcharge", applied("Black tea"));
        assertEquals("Coupon Holiday surcharge", applied("Green tea"));

        // Moving row 0 onto row 1 swaps the two categories, and the stored order follows the new
        // positions.
        callback(categories()).onMove(categories(), holder(categories(), 0), holder(categories(), 1));
        assertEquals("{Chips=[], Drinks=[Black tea, Green tea, Milk tea]}", stored());
        // Row 0 is now Chips; a START swipe asks for confirmation, and Chips is deleted only after
        // OK.
        callback(categories()).onSwiped(holder(categories(), 0), ItemTouchHelper.START);
        press(OK);
        assertEquals("{Drinks=[Black tea, Green tea, Milk tea]}", stored());
    }

    @Test
    public void productsJob() throws Exception {
        open();
        // The switch expands Drinks so that its product list rv_groupInnerOption exists; the same
        // row then supplies the add-product button.
        click(row(categories(), 0), R.id.imb_openSwitch);
        click(row(categories(), 0), R.id.btn_addItem);
        type(dialog(), R.id.et_name, "Latte");
        // The price goes into the et_input field nested inside the ti_money view.
        type(dialog().findViewById(R.id.ti_money), R.id.et_input, "4.5");
        press(OK);
        assertEquals("{Drinks=[Black tea, Green tea, Milk tea, Latte]}", stored());

        // Position 3 is Latte, the product just added to the end of the list.
        tap(products(), 3);
        click(dialog(), R.id.imv_picture);
        // The picker is started for a result with GET_CONTENT; the test answers it with the 40 x
        // 20 file from picture().
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));
        settle();
        click(dialog(), R.id.btn_addDerivativeItem);
        RecyclerView groups = dialog().findViewById(R.id.rv_derivative);
        assertEquals("Ice|Regular ice/Less ice/No ice|", texts(groups));
        // Checking Ice's box makes the group required, which applied() reports as Ice=true.
        click(row(groups, 0), R.id.cb_check);
        click(dialog(), R.id.btn_addOfferChargeItem);
        press(OK);
        assertEquals("Ice=true Coupon", applied("Latte"));
        ProductSample latte = new ProductManager().getByKey(new ProductManager().getByKey("Drinks"), "Latte");
        assertEquals(4.5, latte.getPrice(), 0);
        // The 40 x 20 picture is stored as 20 x 20, cropped square to its shorter side.
        assertEquals(20, latte.getPicture().getBitmap().getWidth());
        assertEquals(20, latte.getPicture().getBitmap().getHeight());

        // The touch lets the screen know which category this product list belongs to before the
        // drag callback runs.
        touch(products());
        // Moving position 3 to 2 puts Latte ahead of Milk tea.
        callback(products()).onMove(products(), holder(products(), 3), holder(products(), 2));
        assertEquals("{Drinks=[Black tea, Green tea, Latte, Milk tea]}", stored());
        // Position 1 is Green tea; an END swipe deletes it once OK is pressed, and the title count
        // falls from 4 to 3.
        callback(products()).onSwiped(holder(products(), 1), ItemTouchHelper.END);
        press(OK);
        assertEquals("{Drinks=[Black tea, Latte, Milk tea]}", stored());
        assertEquals("Drinks(3 items)", title(0));
    }

    @Test
    public void savedShowsAgainAndInTheOrderScreen() throws Exception {
        open();
        // Adds a Closed category with its status switch flipped, then does the same to Green tea
        // (product 1 of Drinks).
        menu(activity, R.id.action_add);
        type(dialog(), R.id.et_name, "Closed");
        click(dialog(), R.id.sw_status);
        press(OK);
        click(row(categories(), 0), R.id.imb_openSwitch);
        tap(products(), 1);
        click(dialog(), R.id.sw_status);
        press(OK);

        // Clearing the singletons and starting again rebuilds the app from stored data only, so
        // the checks below prove the changes were persisted.
        clearSingletons();
        activity = start();
        login(activity, "boss", "pass1234");
        click(activity.findViewById(R.id.btn_orderAdd));
        menu(activity, R.id.action_add);
        // The order screen lists neither the Closed category nor Green tea; the list shows name
        // and price in turn.
        assertEquals("Drinks|", texts(activity.findViewById(R.id.rv_productCategory)));
        RecyclerView list = activity.findViewById(R.id.rv_productList);
        assertEquals("Black tea|3.0|Milk tea|3.5|", texts(list));
        click(row(list, 1));
        assertTrue(texts(dialog()).startsWith("Milk tea|"));
        // Ice carries a leading asterisk as a required group, and each of its options shows a
        // price change of +0.0.
        assertTrue(texts(dialog()).contains("|*Ice|Regular ice|(Item+0.0)|Less ice|(Item+0.0)|No ice|"));
        press(DialogInterface.BUTTON_NEGATIVE);

        nav(activity, R.id.nav_product_manage);
        // The management screen still shows the disabled category, with a count of 0 items.
        assertEquals("Drinks(3 items)", title(0));
        assertEquals("Closed(0 items)", title(1));
    }

    @Test
    public void emptyNameOrBadPriceSavesNothing() throws Exception {
        open();
        // The snapshot lets the final assert prove that none of the refused saves changed
        // anything.
        String before = stored();
        menu(activity, R.id.action_add);
        // OK on an empty category name gives the incomplete-data message, and the dialog is then
        // cancelled.
        press(OK);
        assertEquals(text(R.string.msg_data_incomplete), latestToast());
        press(DialogInterface.BUTTON_NEGATIVE);
        click(row(categories(), 0), R.id.imb_openSwitch);
        tap(products(), 0);
        // Clearing Black tea's name, and then renaming it to the existing Green tea, are each
        // refused with their own message.
        type(dialog(), R.id.et_name, "");
        press(OK);
        assertEquals(text(R.string.msg_data_incomplete), latestToast());
        type(dialog(), R.id.et_name, "Green tea");
        press(OK);
        assertEquals(text(R.string.msg_name_repeated), latestToast());
        type(dialog(), R.id.et_name, "Brown tea");
        // A lone "." is not a usable price, so the save is refused and the dialog stays open.
        type(dialog().findViewById(R.id.ti_money), R.id.et_input, ".");
        press(OK);
        assertEquals(text(R.string.msg_data_incomplete), latestToast());
        assertTrue(latestDialog().isShowing());
        assertEquals(before, stored());
    }

    /**
     * Applied through a category, a new option group is optional and Ice keeps being required; in
     * a product, taking Ice off leaves each mark with its own group.
     */
    @Test
    public void necessityOfOptionGroups() throws Exception {
        // Size is saved before the screen opens so that the category's group spinner can list it.
        activity = firstRun(Language.ENGLISH, "boss", "pass1234");
        Derivative size = new Derivative();
        size.setName("Size");
        new DerivativeManager().save(size);
        nav(activity, R.id.nav_product_manage);
        click(row(categories(), 0));
        Dialog category = latestDialog();
        ((Spinner) category.findViewById(R.id.spn_derivativeSpinner)).setSelection(1);
        click(category.findViewById(R.id.btn_addDerivative));
        press(OK);
        click(((AlertDialog) category).getButton(OK));
        assertEquals("Ice=true Size=false Coupon Holiday surcharge", applied("Black tea"));

        click(row(categories(), 0), R.id.imb_openSwitch);
        tap(products(), 0);
        RecyclerView groups = dialog().findViewById(R.id.rv_derivative);
        // Row 1 is Size; checking it makes Size required, while the END swipe on row 0 removes Ice
        // from this product alone.
        click(row(groups, 1), R.id.cb_check);
        callback(groups).onSwiped(holder(groups, 0), ItemTouchHelper.END);
        settle();
        assertEquals("Size|", texts(groups));
        press(OK);
        assertEquals("Size=true Coupon Holiday surcharge", applied("Black tea"));
    }

    /**
     * Every product-screen test starts from an English first run with a known login, then opens
     * product management.
     */
    private void open() throws Exception {
        activity = firstRun(Language.ENGLISH, "boss", "pass1234");
        nav(activity, R.id.nav_product_manage);
    }

    /**
     * Ticks or unticks a product in the dialog for choosing products, then confirms.
     */
    private static void tick(int position) {
        check(position);
        press(OK);
    }

    /**
     * The click goes to the list of the latest dialog, and the position is passed both as the item
     * position and as its id.
     */
    private static void check(int position) {
        ListView list = ((AlertDialog) latestDialog()).getListView();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private RecyclerView categories() {
        return screen(activity).findViewById(R.id.rv_productCategory);
    }

    private RecyclerView products() {
        // Lists only the products of the category at position 0, whose row must be expanded before
        // this is called.
        return row(categories(), 0).findViewById(R.id.rv_groupInnerOption);
    }

    /**
     * The category row's title, for example "Drinks(3 items)".
     */
    private String title(int position) {
        return ((TextView) row(categories(), position).findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * A tap on a product row: the finger going down tells the screen which category it is in.
     */
    private static void tap(RecyclerView list, int position) {
        touch(list);
        click(row(list, position));
    }

    /**
     * DOWN followed by CANCEL, one pixel inside the right edge and one pixel below the top, tells
     * the list about a finger without completing a click.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL})
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() - 1, 1, 0));
    }

    /**
     * The stored categories with their products, in their positions' order.
     */
    private static String stored() {
        SortableMap<ProductCategory, SortableList<ProductSample>> map = new ProductManager().getProductMap();
        // Sorting by position first makes the string follow screen order rather than storage
        // order.
        map.sort();
        return map.toString();
    }

    /**
     * A stored product's option groups, each with its necessity, and its offers and charges.
     */
    private static String applied(String product) {
        // The product is looked up in the Drinks category only.
        ProductSample sample = new ProductManager().getByKey(new ProductManager().getByKey("Drinks"), product);
        StringBuilder applied = new StringBuilder();
        // Each option group prints as name=necessity, read from the product's map keyed by the
        // group's docId; offers and charges print by name only.
        for (Derivative derivative : new DerivativeManager().getDerivativesByProduct(sample))
            applied.append(derivative).append('=').append(sample.getDerivativeIdsWithNecessity().get(derivative.getDocId())).append(' ');
        for (ProductOfferCharge offerCharge : new ProductOfferChargeManager().getOfferChargesByProduct(sample))
            applied.append(offerCharge).append(' ');
        // trim drops the trailing space, so a product with nothing applied gives an empty string.
        return applied.toString().trim();
    }

    /**
     * A 40 x 20 picture in the cache dir, as a picker hands one on.
     */
    private Uri picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        // The file sits in the activity's cache dir and is closed by try-with-resources before its
        // Uri is handed on, so the picture is complete when it is read.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
