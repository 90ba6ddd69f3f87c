/*
 * Hosts the order management screen: a four-page pager of order lists (unchecked, checked,
 * canceled, all), a date-range filter, order creation, deletion and CSV export. Each page
 * registers its list adapter, status-change listener and date delegate in sparse arrays keyed by
 * the page constants, and this fragment fans events out through them. onInitialize runs first on a
 * worker thread: it prepares the shared OrderManager, the hidden detail fragment and the daily
 * order limit. View setup and later user actions then rely on that state. The nested TestMode
 * subclass adds billing and ad test actions and is chosen by newInstance.
 */
package lansalor.android.pos.order;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.couchbase.lite.CouchbaseLiteException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import lansalor.android.common.activity.BaseActivity;
import lansalor.android.listener.object.ObjectDeleteListener;
import lansalor.android.listener.object.ObjectSelectListener;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.R;
import lansalor.android.shared.Preferences;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.admob.AdMobHelper;
import lansalor.android.utility.date.DateHelper;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.export.CsvExport;
import lansalor.android.utility.export.FileAccess;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.fragment.FragmentHelper;
import lansalor.android.utility.iab.IabHandler;
import lansalor.android.utility.iab.IabTransaction;
import lansalor.android.utility.iab.IabTransactionManager;
import lansalor.android.utility.iab.IabUpdateRecord;
import lansalor.android.utility.iab.product.subscription.IabSubscription;
import lansalor.android.utility.iab.product.subscription.SubscriptionQtyLimitOrder;
import lansalor.android.utility.view.AlertDialogHelper;
import lansalor.android.utility.view.FlexibleViewPager;
import lansalor.android.utility.view.TouchViewToDrag;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class OrderManagementFragment extends CustomFragment
        implements ViewPager.OnPageChangeListener, View.OnClickListener,
                    OrderStatusChangeListener, ObjectDeleteListener<Order>,
                    OrderSelectingPeriodView.OnSelectedDateListener,
                    OrderExportReportView.Paraent {

    /**
     * Number of pager pages; also sizes the sparse arrays and is the count onSelectedDate waits
     * for.
     */
    private static final int
            COUNT_PAGES = 4;
    /**
     * Each value is both a pager position and the key used in every sparse array below.
     */
    public static final int
            PAGE_UNCHECK = 0,
            PAGE_CHECKED = 1,
            PAGE_CANCELED = 2,
            PAGE_ALL = 3;
    /**
     * Static, so each constructor call resets them for every instance; they seed the manager
     * filter, the begin/end fields and the period dialog.
     */
    public static Calendar
            DEFAULT_CAL_BEGIN,
            DEFAULT_CAL_END;

    /**
     * Tab titles; tvCounts holds the count labels, indexed by page constant.
     */
    private TextView
            tvUncheck,
            tvChecked,
            tvCanceled,
            tvAll,
            tvCounts[];
    private FlexibleViewPager
            viewPager;
    /**
     * Filled by the pages through putAdapter or the getters; an entry is null until its page has
     * registered.
     */
    private SparseArray<OrderListAdapter>
            adapterSparseArray = new SparseArray<>(COUNT_PAGES);
    private SparseArray<OrderStatusChangeListener>
            changeListenerSparseArray = new SparseArray<>(COUNT_PAGES);
    private SparseArray<OrderSelectingPeriodView.OnSelectedDateListener>
            selectingPeriodDelegateSparseArray = new SparseArray<>(COUNT_PAGES);
    private OrderSelectingPeriodView
            selectingPeriodView;
    private DateView
            dateView;
    private ObjectSelectListener<Order>
            selectListener;
    private OrderExportReportView
            orderExportReportView;
    private OrderManager
            manager;
    /**
     * The date range currently applied to the manager and shown in the date view.
     */
    private Date
            begin, end;
    /**
     * CSV text for export; set by the export view through setCsvString and cleared after each
     * export.
     */
    private String
            csvExportString;
    private OrderDailyQuantityLimit
            orderLimit;
    private IabUpdateRecord
            iabUpdateRecord;
    /**
     * Set when the banner ad is opened; lets a user on the limited plan export during this
     * fragment's lifetime.
     */
    private boolean
            mAdClicked;

    public OrderManagementFragment() {
        // default period: the last 7 days up to today
        DEFAULT_CAL_END = Calendar.getInstance();
        DateHelper.setTimeZero(DEFAULT_CAL_END);
        // Clone so that moving begin leaves end untouched; with end on day D, begin becomes D-6,
        // seven days counting both ends.
        DEFAULT_CAL_BEGIN = (Calendar) DEFAULT_CAL_END.clone();
        DEFAULT_CAL_BEGIN.add(Calendar.DAY_OF_YEAR, -6);
    }

    public static OrderManagementFragment newInstance() {
        // checkModeLevel(0) selects the TestMode subclass, which adds billing and ad test actions
        // to the same screen.
        return CSApplication.checkModeLevel(0) ? new TestMode() : new OrderManagementFragment();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        // Lazily creates the manager already filtered to the default range, so the pages can read
        // it before the user picks a period.
        manager = getManager();
        begin = DEFAULT_CAL_BEGIN.getTime();
        end = DEFAULT_CAL_END.getTime();

        // 點擊訂單明細
        FragmentHelper fragmentHelper = FragmentHelper.newInstance(getFragmentManager());
        Fragment detailFragment;
        // Reuses a detail fragment that already exists, hidden, rather than adding a second one;
        // otherwise a new one is added.
        try {
            detailFragment = fragmentHelper.findFragment(OrderDetailFragment.class);
        } catch (Exception e) {
            throw new InternalException(e);
        }
        if (detailFragment == null) {
            detailFragment = OrderDetailFragment.newInstance();
            fragmentHelper.add(detailFragment);
        } else {
            fragmentHelper.getFragmentManager().beginTransaction().hide(detailFragment).commit();
        }
        // The detail fragment receives the order to edit; btn_orderAdd hands it a new Order before
        // showing it.
        selectListener = (OrderDetailFragment) detailFragment;

        // wait until the in-app billing state has been processed by the activity
        while (isActivityAvailable() && !((MainActivity) getActivity()).isIabProcessed()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }

        IabTransactionManager iabTransactionManager = new IabTransactionManager();
        Preferences preferences = CSApplication.getInstance().getPreferences();
        iabUpdateRecord = preferences.getData(Key.IAB_UPDATE_RECORD, IabUpdateRecord.class);
        orderLimit = preferences.getData(Key.ORDER_DAILY_QUANTITY_LIMIT, OrderDailyQuantityLimit.class);
        // The limit object needs the billing update record before its quantity or expiry logic is
        // used.
        orderLimit.setIabUpdateRecord(iabUpdateRecord);
        // Cleared first so a lapsed subscription leaves no expiry; it is set again only if a
        // matching subscription is found.
        orderLimit.setDateFreeExpired(null);
        // Takes the first transaction whose product is a quantity-limit subscription and which
        // yields a subscription object; its expiry is computed from the purchase time.
        for (IabTransaction transaction : iabTransactionManager.getTransactionList()) {
            if (!SubscriptionQtyLimitOrder.LIST_PRODUCT_ID.contains(transaction.getProductId())) {
                continue;
            }

            IabSubscription subscription = null;
            if (isActivityAvailable()) {
                subscription = IabSubscription.createByProductId(getActivity(), transaction.getProductId());
            }

            if (subscription != null) {
                orderLimit.setDateFreeExpired(subscription.getExpiredDate(transaction.getPurchaseTime()));
                break;
            }
        }
        // Persists the updated expiry so onResume, which reloads the limit from preferences, sees
        // it.
        preferences.saveData(Key.ORDER_DAILY_QUANTITY_LIMIT, orderLimit);

        // The ads library accepts a listener on the UI thread only, and this runs on the worker.
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AdView adView = ((MainActivity) getActivity()).getAdView();
                if (adView != null) {
                    // Replaces MainActivity's listener, so it also shows the banner once loaded.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            adView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAdOpened() {
                            // Read by onOptionsItemSelected to unlock export without a
                            // subscription.
                            mAdClicked = true;
                        }
                    });
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.action_order_manage);
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_order_management, container, false);
    }

    @Override
    protected void onViewInitialized(View v, Bundle savedInstanceState) {
        super.onViewInitialized(v, savedInstanceState);
        // The export view calls back through setParaent for the CSV text and through the
        // OnClickListener, where onClick matches OrderExportReportView.ID_VIEW.
        orderExportReportView = new OrderExportReportView(getActivity());
        orderExportReportView.setParaent(this);
        orderExportReportView.setOnOkListener(this);

        tvUncheck = v.findViewById(R.id.tv_uncheck);
        tvChecked = v.findViewById(R.id.tv_checked);
        tvCanceled = v.findViewById(R.id.tv_canceled);
        tvAll = v.findViewById(R.id.tv_all);
        tvCounts = new TextView[] {
                v.findViewById(R.id.tv_totalNumberOfUncheck),
                v.findViewById(R.id.tv_totalNumberOfChecked ),
                v.findViewById(R.id.tv_totalNumberOfByCanceled),
                v.findViewById(R.id.tv_totalNumberOfAll)
        };

        viewPager = v.findViewById(R.id.vp_order);
        viewPager.addOnPageChangeListener(this);
        // Page fragments come from OrderPagerAdapter and are created through the child fragment
        // manager.
        viewPager.setAdapter(new OrderPagerAdapter(getChildFragmentManager()));
        viewPager.setPagingEnabled(true);

        selectingPeriodView = new OrderSelectingPeriodView(getActivity());
        selectingPeriodView.setDefaultDate(DEFAULT_CAL_BEGIN.getTime(), DEFAULT_CAL_END.getTime());
        selectingPeriodView.setOnSelectedDateListener(this);

        v.findViewById(R.id.ll_uncheck).setOnClickListener(this);
        v.findViewById(R.id.ll_checked).setOnClickListener(this);
        v.findViewById(R.id.ll_canceled).setOnClickListener(this);
        v.findViewById(R.id.ll_all).setOnClickListener(this);
        v.findViewById(R.id.btn_orderAdd).setOnClickListener(this);
        v.findViewById(R.id.btn_orderAdd).setOnTouchListener(new TouchViewToDrag(getActivity()));

        // Only pages whose adapters are already registered get a count here; refreshCounts skips
        // the rest.
        for (int i = 0 ; i < COUNT_PAGES ; i++) {
            refreshCounts(i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the saved limit off the UI thread and recounts today's orders, so the limit
        // reflects orders made elsewhere.
        runAsync(new Runnable() {
            @Override
            public void run() {
                orderLimit = CSApplication.getInstance().getPreferences()
                        .getData(Key.ORDER_DAILY_QUANTITY_LIMIT, OrderDailyQuantityLimit.class);
                orderLimit.setIabUpdateRecord(iabUpdateRecord);
                orderLimit.refreshQty();
            }
        });

        // Title text depends on orderLimit, so it is refreshed whenever the fragment returns.
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshTitle();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared so items from the activity or an earlier inflation are not duplicated.
        menu.clear();
        inflater.inflate(R.menu.menu_fragment_order, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        // Clicks on the date action view reach onClick, which matches it by DateView.ID_VIEW and
        // opens the period dialog.
        dateView = (DateView) menuItem.getActionView();
        dateView.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_export_order:
                // Export is open to unlimited users or to anyone who opened the banner ad;
                // otherwise the item is consumed with a hint.
                if (orderLimit.isUnlimited() || mAdClicked) {
                    confirmExport();
                } else {
                    Toast.makeText(getActivity(), R.string.msg_click_ad_before_exporting, Toast.LENGTH_SHORT).show();
                    return true;
                }
                break;

            case R.id.action_search:
                // Shows the currently applied range in the action view.
                dateView.setDate(begin, end);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the period dialog's choice before onSelectedDate; returning false keeps the
     * dialog's choice from being applied.
     */
    @Override
    public boolean onCheckDate(Date begin, Date end) {
        if (begin.after(end)) {
            CSApplication.getInstance().shortToast(R.string.msg_order_qurey_day_set_err);
            return false;
        }

        // Span limit: the end may be at most two calendar months after the begin. A begin on the
        // 10th allows an end through the 10th two months later; one day more is rejected because
        // after is strict.
        Calendar cal = Calendar.getInstance();
        cal.setTime(begin);
        cal.add(Calendar.MONTH, 2);
        if (end.after(cal.getTime())) {
            CSApplication.getInstance().shortToast(R.string.msg_order_qurey_limit_days);
            return false;
        }
        return true;
    }


    @Override
    public void onSelectedDate(Date begin, Date end) {
        // Applies a period only once all four pages have registered their date delegates; before
        // that the call is ignored.
        final int size = selectingPeriodDelegateSparseArray.size();
        if (size != COUNT_PAGES) return;

        this.begin = begin;
        this.end = end;
        dateView.setDate(begin, end);

        CSApplication.getInstance().getProgressDialog().show();

        try {
            // The shared manager is refiltered before any page is told, so each delegate reads the
            // new range; a database error skips all delegates.
            manager.filter(begin, end);
            for (int i = 0 ; i < size ; i++) {
                int key = selectingPeriodDelegateSparseArray.keyAt(i);
                OrderSelectingPeriodView.OnSelectedDateListener delegate = selectingPeriodDelegateSparseArray.get(key);
                delegate.onSelectedDate(begin, end);
            }
        } catch (CouchbaseLiteException e) {
            CSApplication.getInstance().toastDbErrorMsg(e);
        } finally {
            // Dismissed in finally so the progress dialog closes on success and on a database
            // error.
            CSApplication.getInstance().getProgressDialog().dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_uncheck:
                viewPager.setCurrentItem(PAGE_UNCHECK);
                break;

            case R.id.ll_checked:
                viewPager.setCurrentItem(PAGE_CHECKED);
                break;

            case R.id.ll_canceled:
                viewPager.setCurrentItem(PAGE_CANCELED);
                break;

            case R.id.ll_all:
                viewPager.setCurrentItem(PAGE_ALL);
                break;

            case R.id.btn_orderAdd:
                // Checks the daily quantity limit first; a refusal shows a toast and opens
                // nothing.
                if (!isNewOrderAllowed()) break;

                selectListener.onSelected(new Order());

                // Shows the detail fragment over this one and adds to the back stack, so back
                // returns to the order lists.
                FragmentHelper.newInstance(getFragmentManager())
                        .show(OrderDetailFragment.class)
                        .hide(OrderManagementFragment.this)
                        .addToBackStack(null)
                        .commit();

                break;

            case OrderExportReportView.ID_VIEW:
                // Builds the CSV for the report type chosen in the export dialog, exports it, then
                // clears the held text.
                csvExportString = orderExportReportView.getCsvStringByReportType();
                export(csvExportString);
                csvExportString = null;
                break;

            case DateView.ID_VIEW:
                selectingPeriodView.showDialog(begin, end);
                break;
        }
    }

    @Override
    public FlexibleViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public SparseArray<OrderListAdapter> getAdapterSparseArray() {
        return adapterSparseArray;
    }

    public SparseArray<OrderStatusChangeListener> getChangeListenerSparseArray() {
        return changeListenerSparseArray;
    }

    public SparseArray<OrderSelectingPeriodView.OnSelectedDateListener> getSelectingPeriodDelegateSparseArray() {
        return selectingPeriodDelegateSparseArray;
    }

    public OrderDailyQuantityLimit getOrderLimit() {
        return orderLimit;
    }

    /**
     * Underlines exactly one tab title and clears the background of the other three, for tab taps
     * and swipes alike.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case PAGE_UNCHECK:
                tvAll.setBackground(null);
                tvCanceled.setBackground(null);
                tvChecked.setBackground(null);
                tvUncheck.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                break;

            case PAGE_CHECKED:
                tvAll.setBackground(null);
                tvCanceled.setBackground(null);
                tvChecked.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                tvUncheck.setBackground(null);
                break;

            case PAGE_CANCELED:
                tvAll.setBackground(null);
                tvCanceled.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                tvChecked.setBackground(null);
                tvUncheck.setBackground(null);
                break;

            case PAGE_ALL:
                tvAll.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                tvCanceled.setBackground(null);
                tvChecked.setBackground(null);
                tvUncheck.setBackground(null);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * Fans a status change out to the pages: UNCHECK notifies the unchecked page, CHECKED adds the
     * checked page, CANCELED adds the canceled page, and the all page is notified every time. Each
     * listener needed must be registered first, since a missing key yields null.
     */
    @Override
    public Order onChange(Order order, Order.Status status) throws CouchbaseLiteException {
        switch (status) {
            case UNCHECK:
                changeListenerSparseArray.get(PAGE_UNCHECK).onChange(order, status);
                break;

            case CHECKED:
                changeListenerSparseArray.get(PAGE_UNCHECK).onChange(order, status);
                changeListenerSparseArray.get(PAGE_CHECKED).onChange(order, status);
                break;

            case CANCELED:
                changeListenerSparseArray.get(PAGE_UNCHECK).onChange(order, status);
                changeListenerSparseArray.get(PAGE_CHECKED).onChange(order, status);
                changeListenerSparseArray.get(PAGE_CANCELED).onChange(order, status);
                break;
        }
        changeListenerSparseArray.get(PAGE_ALL).onChange(order, status);
        return order;
    }

    @Override
    public void onDeleted(Order order) throws CouchbaseLiteException {
        // Removes the order from the database first; if that throws, neither adapter is touched.
        manager.delete(order);
        // Removes it from its status page and from the all page, which lists every order.
        getAdapter(order.getStatus()).delete(order);
        adapterSparseArray.get(PAGE_ALL).delete(order);
    }

    /**
     * Double-checked creation locked on the OrderManager class; the new manager is filtered to the
     * default range before it is published. A database error is toasted and the manager is still
     * kept.
     */
    public OrderManager getManager() {
        if (manager == null) {
            synchronized (OrderManager.class) {
                if (manager == null) {
                    OrderManager newManager = new OrderManager();
                    try {
                        newManager.filter(DEFAULT_CAL_BEGIN.getTime(), DEFAULT_CAL_END.getTime());
                    } catch (CouchbaseLiteException e) {
                        CSApplication.getInstance().toastDbErrorMsg(e);
                    }
                    manager = newManager;
                }
            }
        }
        return manager;
    }

    /**
     * Synchronized with getAdapter(int) because pages register adapters while this fragment reads
     * them.
     */
    public synchronized void putAdapter(int index, OrderListAdapter adapter) {
        adapterSparseArray.put(index, adapter);
    }

    /**
     * On the limited plan the title shows orders left out of the daily maximum: with a maximum of
     * 10 and 3 used, it reads the screen name followed by (7/10).
     */
    public void refreshTitle() {
        if (orderLimit.isUnlimited()) {
            getActivity().setTitle(R.string.action_order_manage);
        } else {
            int max = OrderDailyQuantityLimit.MAX_QUANTITY;
            String title = String.format(
                    "%s(%s/%s)",
                    getString(R.string.action_order_manage),
                    max - orderLimit.getCurrentQty(),
                    max
            );
            getActivity().setTitle(title);
        }
    }

    public boolean isNewOrderAllowed() {
        if (!orderLimit.isNewOrderAllowed()) {
            CSApplication.getInstance().shortToast(R.string.msg_daily_order_up_to_max);
            return false;
        }

        return true;
    }

    /**
     * Skips silently when the views are not bound yet or the page has no adapter, so it is safe to
     * call early.
     */
    public void refreshCounts(int index) {
        OrderListAdapter adapter = getAdapter(index);
        if (tvCounts != null && adapter != null) {
            tvCounts[index].setText(String.valueOf(adapter.getItemCount()));
        }
    }

    private void confirmExport() {
        orderExportReportView.showDiaog();
    }

    private synchronized OrderListAdapter getAdapter(int index) {
        return adapterSparseArray.get(index);
    }

    /**
     * Maps an order status to its page adapter; any other status falls back to the all page.
     */
    private OrderListAdapter getAdapter(Order.Status status) {
        switch (status) {
            case UNCHECK:
                return adapterSparseArray.get(PAGE_UNCHECK);
            case CHECKED:
                return adapterSparseArray.get(PAGE_CHECKED);
            case CANCELED:
                return adapterSparseArray.get(PAGE_CANCELED);
            default:
                return adapterSparseArray.get(PAGE_ALL);
        }
    }

    /**
     * Creates one OrderListFragment per position; the position passed in is the page constant that
     * page uses as its key.
     */
    private class OrderPagerAdapter extends FragmentPagerAdapter {

        private OrderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return OrderListFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return COUNT_PAGES;
        }
    }

    /**
     * Test build of the screen: adds a billing handler, an interstitial ad and menu items that
     * drive test purchases and show billing details.
     */
    public static class TestMode extends OrderManagementFragment implements BaseActivity.OnHandleActivityResultListener {

        private IabHandler iabHandler;
        private InterstitialAd testInterstitial;

        @Override
        public void onCreate(@Nullable final Bundle savedInstanceState) {
            // Registered before the handler exists so purchase results from the activity reach
            // onHandle; onDestroy unregisters it.
            getBaseActivity().addToHandleActivityResult(this);

            try {
                iabHandler = new IabHandler(getActivity());
            } catch (IabHandler.IabServiceUnavailableException e) {
                CSApplication.getInstance().longToast(e.getMessage());
            }
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onViewInitialized(View v, Bundle savedInstanceState) {
            super.onViewInitialized(v, savedInstanceState);
            testInterstitial = AdMobHelper.createInterstitialAd(getActivity());
            testInterstitial.loadAd(AdMobHelper.createAdRequest());
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // Items are added by title only; onOptionsItemSelected dispatches on these exact
            // strings, so both lists must match.
            menu.add("測試購買");
            menu.add("測試購買時發生錯誤");
            menu.add("測試產品不存在");
            menu.add("測試消耗產品");
            menu.add("TEST RESTORE");
            menu.add("查看購買交易明細");
            menu.add("查看產品明細");
            menu.add("訂閱解除訂單上限(1M)");
            menu.add("訂閱解除訂單上限(3M)");
            menu.add("訂閱解除訂單上限(6M)");
            menu.add("訂閱解除訂單上限(1Y)");
            menu.add("查看訂閱解除訂單上限(1M)明細");
            menu.add("查看訂閱解除訂單上限(3M)明細");
            menu.add("查看訂閱解除訂單上限(6M)明細");
            menu.add("查看訂閱解除訂單上限(1Y)明細");
            menu.add("查看訂閱解除訂單上限(1M)交易明細");
            menu.add("查看訂閱解除訂單上限(3M)交易明細");
            menu.add("查看訂閱解除訂單上限(6M)交易明細");
            menu.add("查看訂閱解除訂單上限(1Y)交易明細");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (iabHandler != null) iabHandler.release();
            getBaseActivity().removeHandlingActivityResult(this);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // With no handler or a processor not ready, selection falls through to the normal menu
            // handling.
            if (iabHandler == null) return super.onOptionsItemSelected(item);

            if (!iabHandler.isReadyToPurchase()) {
                CSApplication.getInstance().longToast("not ready to purchase");
                return super.onOptionsItemSelected(item);
            }

            BillingProcessor processor = iabHandler.getProcessor();

            switch (item.getTitle().toString()) {
                case "測試購買":
                    // The android.test ids are the reserved static test responses of Google Play
                    // Billing: purchased, canceled and item unavailable.
                    processor.purchase(getActivity(), "android.test.purchased");
                    break;

                case "測試購買時發生錯誤":
                    processor.purchase(getActivity(), "android.test.canceled");
                    break;

                case "測試產品不存在":
                    processor.purchase(getActivity(), "android.test.item_unavailable");
                    break;

                case "測試消耗產品":
                    // Consuming the test purchase lets it be bought again.
                    if (processor.consumePurchase("android.test.purchased")) {
                        CSApplication.getInstance().longToast("Successfully consumed.");
                    } else {
                        CSApplication.getInstance().longToast("Fialure to consume.");
                    }
                    break;

                case "TEST RESTORE":
                    // Refreshes the processor's cache of owned purchases from the store.
                    if (processor.loadOwnedPurchasesFromGoogle()) {
                        CSApplication.getInstance().longToast("Updated.");
                    } else {
                        CSApplication.getInstance().longToast("Fialure to update.");
                    }
                    break;

                case "查看購買交易明細":
                    // Shows the stored details as JSON in a dialog for inspection.
                    AlertDialogHelper.createConfirmation(
                            IabHandler.GSON.toJson(processor.getPurchaseTransactionDetails("android.test.purchased")),
                            null
                    ).show();
                    break;

                case "查看產品明細":

                    AlertDialogHelper.createConfirmation(
                            IabHandler.GSON.toJson(processor.getPurchaseListingDetails("android.test.purchased")),
                            null
                    ).show();
                    break;

                // Real subscription ids for lifting the order limit, one per billing period.
                case "訂閱解除訂單上限(1M)":
                    processor.purchase(getActivity(), "subscription_monthly_quantity_limit_order");
                    break;

                case "訂閱解除訂單上限(3M)":
                    processor.purchase(getActivity(), "subscription_seasonally_quantity_limit_order");
                    break;

                case "訂閱解除訂單上限(6M)":
                    processor.purchase(getActivity(), "subscription_semiannually_quantity_limit_order");
                    break;

                case "訂閱解除訂單上限(1Y)":
                    processor.purchase(getActivity(), "subscription_annually_quantity_limit_order");
                    break;

                case "查看訂閱解除訂單上限(1M)明細":

                    AlertDialogHelper.createConfirmation(
                            IabHandler.GSON.toJson(processor.getSubscriptionListingDetails("subscription_monthly_quantity_limit_order")),
                            null
                    ).show();
                    break;

                case "查看訂閱解除訂單上限(3M)明細":

                    AlertDialogHelper.createConfirmation(
                            IabHandler.GSON.toJson(processor.getSubscriptionListingDetails("subscription_seasonally_quantity_limit_order")),
                            null
                    ).show();
                    break;

                case "查看訂閱解除訂單上限(6M)明細":

                    AlertDialogHelper.createConfirmation(
                            IabHandler.GSON.toJson(processor.getSubscriptionListingDetails("subscription_semiannually_quantity_limit_order")),
                            null
                    ).show();
                    break;

                case "查看訂閱解除訂單上限(1Y)明細":

                    AlertDialogHelper.createConfirmation(
                            IabHandler.GSON.toJson(processor.getSubscriptionListingDetails("subscription_annually_quantity_limit_order")),
                            null
                    ).show();
                    break;

                case "查看訂閱解除訂單上限(1M)交易明細":

                    AlertDialogHelper.createConfirmation(
                            IabHandler.GSON.toJson(processor.getSubscriptionTransactionDetails("subscription_monthly_quantity_limit_order")),
                            null
                    ).show();
                    break;

                case "查看訂閱解除訂單上限(3M)交易明細":

                    AlertDialogHelper.createConfirmation(
                            IabHandler.GSON.toJson(processor.getSubscriptionTransactionDetails("subscription_seasonally_quantity_limit_order")),
                            null
                    ).show();
                    break;

                case "查看訂閱解除訂單上限(6M)交易明細":

                    AlertDialogHelper.createConfirmation(
                            IabHandler.GSON.toJson(processor.getSubscriptionTransactionDetails("subscription_semiannually_quantity_limit_order")),
                            null
                    ).show();
                    break;

                case "查看訂閱解除訂單上限(1Y)交易明細":

                    AlertDialogHelper.createConfirmation(
                            IabHandler.GSON.toJson(processor.getSubscriptionTransactionDetails("subscription_annually_quantity_limit_order")),
                            null
                    ).show();
                    break;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_all:
                    // Tapping the all tab first tries the test interstitial; super still runs, so
                    // the page switch happens either way.
                    if (!AdMobHelper.display(testInterstitial)) {
                        CSApplication.getInstance().shortToast("ad has not loaded yet");
                    }
                    break;
            }
            super.onClick(v);
        }

        @Override
        public boolean onHandle(int requestCode, int resultCode, Intent data) {
            // Hands activity results to the billing processor; false when no handler exists or the
            // processor does not handle the result.
            return iabHandler != null && iabHandler.getProcessor().handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setCsvString(String csvString) {
        this.csvExportString = csvString;
    }

    /**
     * Writes the CSV to order_report.csv under an order_report location, then passes the file to
     * CsvExport with the subject string; a write failure is shown as a toast and nothing is
     * exported.
     */
    public void export(String csvString) {

        try {
            File exportFile = FileAccess.saveAsFile(
                    getActivity(),
                    "order_report",
                    "order_report.csv",
                    csvString
            );
            CsvExport.export(
                    getActivity(),
                    exportFile,
                    getActivity().getString(R.string.order_export_subject)
            );
        } catch (IOException e) {
            CSApplication.getInstance().toastErrorMsg(e);
        }
    }
}
