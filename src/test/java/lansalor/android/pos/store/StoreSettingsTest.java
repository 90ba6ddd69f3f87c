/*
 * Robolectric tests of the store settings pages, which cover store info and logo, serial numbers,
 * order tags with payment methods, and tax. page() switches tabs and finds each page's view
 * through the pager's child fragment tag, and the toolbar Save action validates every page before
 * anything is saved. Stored results are read from preferences as GSON JSON with single quotes, and
 * a restart through clearSingletons, start and login shows that they persist and reach the order
 * screen.
 */
package lansalor.android.pos.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.R;
import lansalor.android.pos.order.Order;
import lansalor.android.pos.order.OrderManagementFragment;
import lansalor.android.pos.order.OrderManager;
import lansalor.android.pos.setting.Language;
import lansalor.android.pos.store.pay.CheckOut;
import lansalor.android.pos.store.serialnumber.SerialNumber;
import lansalor.android.pos.store.tag.OrderTagList;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.json.Json;
import lansalor.android.utility.view.TagInputView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreSettingsTest extends PosTestSupport {
    /**
     * Tab row ids listed in the order of the StoreFragment page indexes, since page() looks them
     * up with TABS[index].
     */
    private static final int[] TABS = {R.id.ll_info, R.id.ll_serialnumber, R.id.ll_tag, R.id.ll_tax};

    @Test
    public void storeInfoAndLogoAreSavedAndSurviveARestart() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "secret1");
        nav(activity, R.id.nav_store_setting);
        View info = page(activity, StoreFragment.PAGE_INFO);
        type(info, R.id.et_storeName, "Corner Cafe");
        type(info, R.id.ed_storePhone, "555-0100");
        type(info, R.id.ed_address, "2 Side Street");
        type(info, R.id.ed_storeTaxIdNumber, "87654321");
        // The second URL and email fields fill the second entry of their lists, after the existing
        // first entry.
        type(info, R.id.ed_url2, "http://cafe.example.org/menu");
        type(info, R.id.ed_exportEmail2, "owner@cafe.example.org");
        click(info, R.id.imv_storeLogo);
        // The logo picker is started as a plain activity, and the test answers it with a 40 x 20
        // PNG.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(activity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        menu(activity, R.id.action_save);
        assertEquals(text(R.string.msg_save_successfully), latestToast());

        assertEquals("{'name':'Corner Cafe','taxId':'87654321','phone':'555-0100','address':'2 Side Street',"
                + "'emailList':['service@example.com','owner@cafe.example.org'],"
                + "'webSiteList':['https://www.example.com','http://cafe.example.org/menu']}", stored(Key.STORE, Store.class));
        // The logo is cropped square and kept where receipts read it.
        Bitmap logo = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "store.jpg").getPath());
        assertEquals(20, logo.getWidth());
        assertEquals(20, logo.getHeight());

        clearSingletons();
        activity = start();
        login(activity, "boss", "secret1");
        nav(activity, R.id.nav_store_setting);
        info = page(activity, StoreFragment.PAGE_INFO);
        assertEquals("Corner Cafe", ((TextView) info.findViewById(R.id.et_storeName)).getText().toString());
        ImageView logoView = info.findViewById(R.id.imv_storeLogo);
        // After the restart, the logo view shows the saved bitmap, still 20 wide.
        assertEquals(20, ((BitmapDrawable) logoView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void serialNumberSettingsNumberTheNextOrders() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "secret1");
        nav(activity, R.id.nav_store_setting);
        View page = page(activity, StoreFragment.PAGE_SERIAL_NUMBER);
        type(page, R.id.et_head, "No.");
        click(page, R.id.cb_month);
        click(page, R.id.cb_day);
        type(page, R.id.ed_start, "9");
        type(page, R.id.ed_end, "10");
        ((Spinner) page.findViewById(R.id.spn_resetMethod)).setSelection(SerialNumber.Ending.TypeToCycle.DAY.ordinal());
        settle();
        // Start 9 is padded to the two digits of end 10, giving "No.09".
        assertEquals("No.09", ((TextView) page.findViewById(R.id.tv_serialnumber)).getText().toString());
        menu(activity, R.id.action_save);
        assertTrue(stored(Key.SERIAL_NUMBER, SerialNumber.class).contains("'typeToCycle':'DAY'"));

        clearSingletons();
        activity = start();
        login(activity, "boss", "secret1");
        // The running number is padded to the width of the end number and starts over after it.
        List<String> expected = new ArrayList<>();
        // Each order adds one number, compared sorted and cumulatively: [No.09], then [No.09,
        // No.10], then [No.09, No.09, No.10] once the count passes 10 and starts over at 9.
        for (String number : new String[]{"No.09", "No.10", "No.09"}) {
            addOrder(activity);
            expected.add(number);
            Collections.sort(expected);
            assertEquals(expected, serialNumbers());
        }
    }

    @Test
    public void tagsPaymentsAndTaxAreEditedAndReachTheOrderScreen() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "secret1");
        nav(activity, R.id.nav_store_setting);
        View page = page(activity, StoreFragment.PAGE_TAG);
        RecyclerView tagOne = page.findViewById(R.id.rv_orderCustom1);
        editInDialog(page.findViewById(R.id.btn_orderCustomAdd), "Pickup");
        // A second "Pickup" is refused as an existing item.
        editInDialog(page.findViewById(R.id.btn_orderCustomAdd), "Pickup");
        assertEquals(text(R.string.msg_item_existed), latestToast());
        // The row is laid out first so it exists; opening row 0 and typing renames it to "Eat in".
        editInDialog(laidOutRow(tagOne, 0), "Eat in");
        swipe(tagOne, 1);

        // The second tag section is folded by default, so it is unfolded before its name, switch
        // and first option are set.
        click(page, R.id.imb_foldSwitchCustom2);
        type(page, R.id.et_orderCustom2, "Table");
        click(page, R.id.sw_orderCustomTwo);
        editInDialog(page.findViewById(R.id.btn_orderCustomAdd2), "A1");
        click(page, R.id.imb_foldSwitchCheck);
        RecyclerView payments = page.findViewById(R.id.rv_checkOutCustom);
        editInDialog(page.findViewById(R.id.btn_paymentMethodAdd), "Voucher");
        swipe(payments, 0);

        page = page(activity, StoreFragment.PAGE_TAX);
        // Turns tax on as an addition of 8, which is stored as value 8 with type ADDITION.
        click(page, R.id.sw_tax);
        click(page, R.id.rb_addition);
        ((TagInputView) page.findViewById(R.id.ti_taxRate)).getEtInput().setText("8");
        menu(activity, R.id.action_save);
        assertEquals(text(R.string.msg_save_successfully), latestToast());

        clearSingletons();
        activity = start();
        login(activity, "boss", "secret1");
        assertEquals("[{'isEnabled':true,'name':'Dining','optionList':[{'name':'Eat in','position':0},"
                + "{'name':'Delivery','position':1},{'name':'Pickup','position':2}]},"
                + "{'isEnabled':true,'name':'Table','optionList':[{'name':'A1','position':0}]}]",
                stored(Key.ORDER_TAG, OrderTagList.class));
        assertEquals("{'paymentList':[{'name':'Credit card','position':0},{'name':'Voucher','position':1}],"
                + "'isTaxIdEnabled':false}", stored(Key.CHECK_OUT, CheckOut.class));
        assertEquals("{'isEnabled':true,'type':'ADDITION','value':8}", stored(Key.TAX, Tax.class));

        // A new order offers the changed tags, and its product dialog shows the tax rate.
        click(screen(activity), R.id.btn_orderAdd);
        View detail = detail(activity);
        // Each tag spinner lists the tag name first, so for Dining, Eat in, Delivery, Pickup,
        // Pickup sits at position 3 and Table at position 0 of the second spinner.
        assertEquals("Pickup", ((Spinner) detail.findViewById(R.id.spn_tag1)).getItemAtPosition(3));
        assertEquals("Table", ((Spinner) detail.findViewById(R.id.spn_tag2)).getItemAtPosition(0));
        click(laidOutRow((RecyclerView) showProducts(activity).findViewById(R.id.rv_productList), 0));
        assertEquals(text(R.string.txt_taxRate) + " : 0%",
                ((TextView) latestDialog().findViewById(R.id.tv_tax)).getText().toString());
    }

    @Test
    public void invalidInputShowsItsMessageAndSavesNothing() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "secret1");
        // Snapshots of three stored settings, compared at the end to prove every refused save left
        // them untouched.
        String store = stored(Key.STORE, Store.class);
        String serialNumber = stored(Key.SERIAL_NUMBER, SerialNumber.class);
        String tagList = stored(Key.ORDER_TAG, OrderTagList.class);
        nav(activity, R.id.nav_store_setting);
        View info = page(activity, StoreFragment.PAGE_INFO);
        type(info, R.id.et_storeName, "Corner Cafe");
        // A URL with no scheme is refused.
        type(info, R.id.ed_url, "www.example.com");
        // A failing page is brought back into view.
        page(activity, StoreFragment.PAGE_TAX);
        menu(activity, R.id.action_save);
        assertEquals(text(R.string.msg_url_format_wrong), latestToast());
        assertEquals(StoreFragment.PAGE_INFO, ((StoreFragment) fragment(activity, StoreFragment.class)).getViewPager().getCurrentItem());

        info = page(activity, StoreFragment.PAGE_INFO);
        type(info, R.id.ed_url, "http://www.example.com");
        // An email with nothing after the @ is refused.
        type(info, R.id.ed_exportEmail1, "someone@");
        menu(activity, R.id.action_save);
        assertEquals(text(R.string.msg_email_format_incorrect), latestToast());

        // Each page is checked before any page is saved.
        type(info, R.id.ed_exportEmail1, "someone@example.com");
        View serial = page(activity, StoreFragment.PAGE_SERIAL_NUMBER);
        // A start number larger than the end number is refused.
        type(serial, R.id.ed_start, "20");
        type(serial, R.id.ed_end, "10");
        menu(activity, R.id.action_save);
        assertEquals(text(R.string.msg_min_no_larger_than_max_no), latestToast());
        type(serial, R.id.ed_start, "1");
        View tags = page(activity, StoreFragment.PAGE_TAG);
        // An empty first tag name is refused, and the field itself shows the required-field error.
        type(tags, R.id.et_orderCustom1, "");
        menu(activity, R.id.action_save);
        assertEquals(text(R.string.msg_data_incomplete), latestToast());
        assertEquals(text(R.string.txt_necessity_to_fill_out), ((TextView) tags.findViewById(R.id.et_orderCustom1)).getError());
        type(tags, R.id.et_orderCustom1, "Dining");
        View tax = page(activity, StoreFragment.PAGE_TAX);
        click(tax, R.id.sw_tax);
        ((TagInputView) tax.findViewById(R.id.ti_taxRate)).getEtInput().setText("");
        menu(activity, R.id.action_save);
        assertEquals(text(R.string.msg_data_incomplete), latestToast());
        assertEquals(store, stored(Key.STORE, Store.class));
        assertEquals(serialNumber, stored(Key.SERIAL_NUMBER, SerialNumber.class));
        assertEquals(tagList, stored(Key.ORDER_TAG, OrderTagList.class));
    }

    private static String stored(Key key, Class<?> type) {
        // Double quotes are replaced with single quotes, so the expected JSON strings need no
        // escaping.
        return Json.GSON.toJson(CSApplication.getInstance().getPreferences().getData(key, type)).replace('"', '\'');
    }

    private static View page(MainActivity activity, int index) {
        click(screen(activity), TABS[index]);
        // The pager's page fragment is found by the tag "pager:" + pager id + ":" + index.
        return fragment(activity, StoreFragment.class).getChildFragmentManager()
                .findFragmentByTag("pager:" + R.id.vp_store + ":" + index).getView();
    }

    /**
     * Opens the tag dialog by the given view (an add button or a row), types the name, taps OK.
     */
    private static void editInDialog(View opener, String name) {
        click(opener);
        type(dialog(), R.id.et_name, name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The row, the list laid out first where its window has not done it yet.
     */
    private static View laidOutRow(RecyclerView list, int position) {
        // Measuring exactly 1080 x 1920 and laying out creates the row views that row() reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return row(list, position);
    }

    /**
     * A swipe as the list's ItemTouchHelper reports it; a real swipe gesture is impractical here.
     */
    private static void swipe(RecyclerView list, int position) throws Exception {
        laidOutRow(list, position);
        // The END swipe goes straight to the list's ItemTouchHelper callback, as a real swipe
        // would deliver it.
        callback(list).onSwiped(holder(list, position), ItemTouchHelper.END);
        settle();
    }

    private static View detail(MainActivity activity) {
        // The order detail is a child fragment of the order management fragment, tagged
        // "OrderDetailFragment".
        return fragment(activity, OrderManagementFragment.class).getChildFragmentManager()
                .findFragmentByTag("OrderDetailFragment").getView();
    }

    private static View showProducts(MainActivity activity) {
        // The add action shows the product list inside the order detail.
        menu(activity, R.id.action_add);
        return detail(activity);
    }

    /**
     * Opens a new order, adds the first product of the list and saves the order.
     */
    private static void addOrder(MainActivity activity) {
        click(screen(activity), R.id.btn_orderAdd);
        click(laidOutRow((RecyclerView) showProducts(activity).findViewById(R.id.rv_productList), 0));
        // The positive button confirms the product dialog before the order is saved.
        press(DialogInterface.BUTTON_POSITIVE);
        click(detail(activity), R.id.btn_save);
    }

    private static List<String> serialNumbers() throws Exception {
        OrderManager manager = new OrderManager();
        // The range runs from the epoch to Long.MAX_VALUE / 2, wide enough to cover every order
        // just created.
        manager.filter(new Date(0), new Date(Long.MAX_VALUE / 2));
        List<String> numbers = new ArrayList<>();
        for (Order order : manager.getAllOrders()) numbers.add(order.getSerialNo());
        // Sorting makes the comparison independent of the order in which orders are returned.
        Collections.sort(numbers);
        return numbers;
    }
}
