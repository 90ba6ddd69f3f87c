/*
 * Robolectric tests of the settings page covering currency, language and decimal digits, plus the
 * version page with its in-app purchase rows. Changes are checked three ways: on the live
 * SystemSetting from CSApplication, in the preference stored under Key.SYSTEM_SETTING, and after a
 * restart through clearSingletons, start and login. The purchase test skips billing entirely and
 * binds PurchaseAdapter directly to a RecyclerView measured at a fixed size, so its rows can be
 * clicked and read.
 */
package lansalor.android.pos.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.date.DateHelper;
import lansalor.android.utility.iab.IabHandler;
import lansalor.android.utility.iab.IabTransactionManager;
import lansalor.android.utility.iab.product.IabProductImpl;
import lansalor.android.utility.iab.product.subscription.SubscriptionQtyLimitOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends PosTestSupport {

    /**
     * Currency, language and digits saved from the settings page apply at once and after a restart.
     */
    @Test
    public void savedSystemSettingsApplyAndSurviveRestart() throws Exception {
        // The SystemSetting reference is taken before any edit; after a save, this same object
        // formats with the new digits.
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "pw1");
        SystemSetting setting = CSApplication.getInstance().getSystemSetting();
        // The first run formats money with one decimal digit.
        assertEquals("1,234.5", setting.format(1234.5));
        nav(activity, R.id.nav_system_setting);
        type(screen(activity), R.id.et_currency, "NT$");
        ((Spinner) screen(activity).findViewById(R.id.spn_language))
                .setSelection(Language.LIST.indexOf(Language.CHINESE_TRADITIONAL));
        // Two presses raise the digits from 1 to 3, which turns 1234.5 into "1,234.500".
        click(screen(activity), R.id.btn_add);
        click(screen(activity), R.id.btn_add);
        menu(activity, R.id.action_save);

        // The success toast, the drawer item and the page header all already appear in the newly
        // chosen language.
        assertTrue(ShadowToast.showedToast("儲存成功"));
        assertEquals("1,234.500", setting.format(1234.5));
        assertEquals("系統設定", shown(activity.findViewById(R.id.nav_view), R.id.nav_system_setting));
        assertEquals("系統設定", shown(screen(activity), R.id.tv_systemSetting));

        clearSingletons();
        activity = start();
        login(activity, "boss", "pw1");
        // Reading the raw preference confirms the settings were written to storage, not just held
        // in memory.
        SystemSetting stored = CSApplication.getInstance().getPreferences().getData(Key.SYSTEM_SETTING, SystemSetting.class);
        assertEquals("NT$", stored.getCurrency());
        assertEquals(Language.CHINESE_TRADITIONAL, stored.getLanguage());
        assertEquals("1,234.500", stored.format(1234.5));
        assertEquals("系統設定", shown(activity.findViewById(R.id.nav_view), R.id.nav_system_setting));
    }

    /**
     * Edits left without Save change nothing; the digits stay within 0..4, and 0 rounds to whole
     * numbers.
     */
    @Test
    public void unsavedEditsAreDroppedAndDigitsStayInRange() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "pw1");
        SystemSetting setting = CSApplication.getInstance().getSystemSetting();
        String currency = setting.getCurrency();
        nav(activity, R.id.nav_system_setting);
        type(screen(activity), R.id.et_currency, "$");
        ((Spinner) screen(activity).findViewById(R.id.spn_language)).setSelection(2);
        // Six presses from 1 would reach 7, but the counter stops at 4.
        for (int i = 0; i < 6; i++) click(screen(activity), R.id.btn_add);
        assertEquals("4", shown(screen(activity), R.id.tv_number));
        // Leaving the page without Save discards all three edits.
        nav(activity, R.id.nav_order_manage);
        assertEquals(currency, setting.getCurrency());
        assertEquals(Language.ENGLISH, setting.getLanguage());
        assertEquals(1, setting.getMoneyDecimalDigit());

        nav(activity, R.id.nav_system_setting);
        // On return the page shows the stored values again, not the dropped edits.
        assertEquals("1", shown(screen(activity), R.id.tv_number));
        assertEquals(currency, shown(screen(activity), R.id.et_currency));
        assertEquals(0, ((Spinner) screen(activity).findViewById(R.id.spn_language)).getSelectedItemPosition());
        // Three presses from 1 stop at 0.
        for (int i = 0; i < 3; i++) click(screen(activity), R.id.btn_subtract);
        assertEquals("0", shown(screen(activity), R.id.tv_number));
        menu(activity, R.id.action_save);
        // With 0 digits, 1234.5 rounds to "1235", with no grouping comma.
        assertEquals("1235", setting.format(1234.5));
        assertEquals("Settings", shown(activity.findViewById(R.id.nav_view), R.id.nav_system_setting));
    }

    /**
     * With no billing service the version page says so and lists nothing to buy; a purchase result
     * that billing did not verify stores nothing. Offline it stays hidden.
     */
    @Test
    public void versionPageWithoutBillingUnlocksNothing() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "pw1");
        nav(activity, R.id.nav_system_setting);
        // The version row opens the version page of the settings pager, which versionPage()
        // checks.
        click(screen(activity), R.id.ll_version);
        View page = versionPage(activity);

        assertEquals("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16",
                latestToast());
        assertEquals(View.VISIBLE, page.getVisibility());
        // Both purchase lists are empty because no billing service answered.
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.rv_purchaseIncompleted)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.rv_purchaseCompleted)).getAdapter().getItemCount());

        // The purchase data comes with a signature that billing did not produce, and it is
        // delivered under the purchase-flow request code.
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"subscription_annually_quantity_limit_order\",\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "forged");
        shadowOf(activity).callOnActivityResult(IabHandler.PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK, result);
        settle();
        assertTrue(new IabTransactionManager().getTransactionList().isEmpty());

        // A null active network makes the device offline for the next visit.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        nav(activity, R.id.nav_system_setting);
        click(screen(activity), R.id.ll_version);
        // Offline, the version page stays hidden and a toast explains why.
        assertEquals(View.GONE, versionPage(activity).getVisibility());
        assertEquals("No network connection", latestToast());
    }

    /**
     * Available rows can be bought only while none of their category is owned, and only after the
     * reminder's OK; owned rows show the expiry and warn from 3 days before it unless renewing.
     */
    @Test
    public void purchaseRowsFollowOwnershipAndExpiry() {
        // start() without a login is enough here; the activity only supplies a context and a
        // container for the lists.
        MainActivity activity = start();
        List<IabProductImpl> all = new ArrayList<IabProductImpl>(Arrays.asList(
                new SubscriptionQtyLimitOrder.Monthly(activity), new SubscriptionQtyLimitOrder.Seasonally(activity),
                new SubscriptionQtyLimitOrder.Semiannually(activity), new SubscriptionQtyLimitOrder.Annually(activity)));
        // A one-element array lets the anonymous listener record the clicked position.
        final int[] bought = {-1};
        PurchaseAdapter available = new PurchaseAdapter(activity, all, PurchaseAdapter.TYPE_AVAILABLE);
        available.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                bought[0] = position;
            }
        });
        RecyclerView list = show(activity, available);
        // Row 1 is the seasonal plan; its purchase button opens a reminder first.
        View row = row(list, 1);
        click(row, R.id.btn_purchase);
        // Cancelling the reminder leaves the listener uncalled; only the positive button passes
        // position 1 through.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-1, bought[0]);
        click(row, R.id.btn_purchase);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, bought[0]);
        all.remove(0);
        available.notifyDataSetChanged();
        // Laying the list out again rebinds the rows after the data change.
        list.layout(0, 0, 1080, 1920);
        assertFalse(row(list, 0).findViewById(R.id.btn_purchase).isEnabled());

        // 28 days of 86,400,000 ms each; a monthly plan expires 30 days after purchase, so 2 days
        // are left, inside the 3-day warning window.
        Date bought28DaysAgo = new Date(System.currentTimeMillis() - 28 * 86400000L);
        assertEquals(View.VISIBLE, owned(activity, bought28DaysAgo, false).findViewById(R.id.imv_alert).getVisibility());
        // With auto-renew on, the same purchase date shows no warning.
        row = owned(activity, bought28DaysAgo, true);
        assertEquals(View.GONE, row.findViewById(R.id.imv_alert).getVisibility());
        // The expiry shown is the purchase date plus 30 days, in DateHelper's custom format.
        assertEquals("[Expires: " + DateHelper.CUSTOM_FORMAT.format(new Date(bought28DaysAgo.getTime() + 30 * 86400000L)) + "]",
                shown(row, R.id.tv_date));
    }

    /**
     * A purchased monthly plan's row.
     */
    private static View owned(MainActivity activity, Date purchase, boolean renewing) {
        // One monthly product whose purchase date and renewal flag are keyed by its product id
        // string.
        PurchaseAdapter adapter = new PurchaseAdapter(activity, Collections.<IabProductImpl>singletonList(
                new SubscriptionQtyLimitOrder.Monthly(activity)), PurchaseAdapter.TYPE_PURCHASED);
        String id = "subscription_monthly_quantity_limit_order";
        adapter.setProductIdMapToPurchaseDate(Collections.singletonMap(id, purchase));
        adapter.setProductIdMapToAutoRenewing(Collections.singletonMap(id, renewing));
        return row(show(activity, adapter), 0);
    }

    /**
     * The list is attached to the fragment container, then measured exactly at 1080 x 1920 and
     * laid out, so it creates row views without waiting for the window.
     */
    private static RecyclerView show(MainActivity activity, PurchaseAdapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        ((FrameLayout) activity.findViewById(R.id.layout_for_fragment)).addView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View versionPage(MainActivity activity) {
        ViewPager pager = (ViewPager) screen(activity).findViewById(R.id.vp_seting);
        assertEquals(SettingContainerFragment.PAGE_VERSION, pager.getCurrentItem());
        // The version page's root is the grandparent of its used-order-quantity text.
        return (View) pager.findViewById(R.id.tv_used_order_qty).getParent().getParent();
    }

    private static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
