/*
 * Shows one page of orders from the parent OrderManagementFragment's OrderManager in a
 * RecyclerView, with sortable column headers, price totals and swipe-to-delete. newInstance picks
 * a subclass per page, and onInitialize registers this page's adapter, status-change listener and
 * period delegate with the parent, then fills the adapter. onViewInitialized must run before any
 * re-sort, since it sets the current header. Clicking a header calls onSort, which sorts the
 * adapter's list and refreshes it; the adapter data observer then recomputes the totals and the
 * parent's counts. The Uncheck, Checked and Canceled subclasses decide which status changes are
 * saved into or removed from their page.
 */
package lansalor.android.pos.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.listener.object.ObjectDeleteListener;
import lansalor.android.listener.object.ObjectSelectListener;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.fragment.FragmentHelper;
import lansalor.android.utility.fragment.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class used for the all-orders page and any unknown page number; its onChange updates only
 * the adapter, while the nested subclasses also save through the manager.
 */
public class OrderListFragment extends CustomFragment
        implements
        ItemClickListener,
        OrderListSortView.SortListener,
        OrderStatusChangeListener,
        CompoundButton.OnCheckedChangeListener,
        OrderSelectingPeriodView.OnSelectedDateListener {

    /**
     * Bundle key for the page number; newInstance writes it and onInitialize reads it back.
     */
    private static final String ARG_PAGE = "ARG_PAGE";
    private FragmentHelper fh;
    private OrderManager manager;
    private ObjectSelectListener<Order> selectListener;
    private ObjectDeleteListener<Order> deleteListener;
    private Tax tax;
    private SystemSetting setting;
    /**
     * Maps each price title to the view showing its sum. TOTAL is added in every layout; SUBTOTAL
     * and TOTAL_TAX only inside the landscape() callback, and TOTAL_TAX only when tax is enabled.
     */
    private Map<Order.Title, TextView> tvPricesSummationMap = new HashMap<>(Order.Title.values().length);
    /**
     * Header views passed back from onSort so the clicked header can reset the others;
     * findViewById results go in unchecked, so a header missing from the layout adds null.
     */
    private Set<OrderListSortView> sortViews = new HashSet<>();
    private int page;
    private OrderListAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Saved in onDeinitView and scrolled back to when the view is rebuilt.
     */
    private int firstVisiblePosition;
    /**
     * Outlives the view: on rebuild its id and sort type are read and reapplied to the new header
     * with the same id.
     */
    private OrderListSortView currentSortView;
    /**
     * Set only on the all-orders page; onSelectedDate on that page reads it.
     */
    private CheckBox cbCanceled;

    /**
     * PAGE_UNCHECK, PAGE_CHECKED and PAGE_CANCELED get their subclass; any other value, such as
     * PAGE_ALL, gets the base class. The page goes into the arguments so it is restored with the
     * fragment.
     */
    public static OrderListFragment newInstance(int page) {
        Bundle args = new Bundle();
        OrderListFragment fragment;
        switch (page) {
            case OrderManagementFragment.PAGE_UNCHECK:
                fragment = new Uncheck();
                break;
            case OrderManagementFragment.PAGE_CHECKED:
                fragment = new Checked();
                break;
            case OrderManagementFragment.PAGE_CANCELED:
                fragment = new Canceled();
                break;
            default:
                fragment = new OrderListFragment();
                break;
        }
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Built ahead of super.onCreate, because onInitialize hands this adapter to the parent and
        // fills it, so it has to exist by then.
        adapter = new OrderListAdapter(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);

        // With no arguments, page keeps its default of 0.
        if (getArguments() != null) page = getArguments().getInt(ARG_PAGE);

        // The parent must be an OrderManagementFragment; any other parent fails this cast.
        OrderManagementFragment parent = (OrderManagementFragment) getParentFragment();
        deleteListener = parent;
        fh = FragmentHelper.newInstance(parent.getFragmentManager());
        manager = parent.getManager();
        tax = CSApplication.getInstance().getPreferences().getData(Key.TAX, Tax.class);
        setting = CSApplication.getInstance().getSystemSetting();

        // Looked up through the parent's fragment manager; onItemClick calls it, so the detail
        // fragment has to be present there.
        selectListener = (OrderDetailFragment)
                fh.findFragment(OrderDetailFragment.class);
        // Registered under this page's number so the parent can reach this page's adapter, status
        // changes and date-period changes.
        parent.putAdapter(page, adapter);
        parent.getChangeListenerSparseArray().put(page, this);
        parent.getSelectingPeriodDelegateSparseArray().put(page, this);
        // First fill uses the parent's default date range.
        adapter.set(getOrderList(), OrderManagementFragment.DEFAULT_CAL_BEGIN.getTime(), OrderManagementFragment.DEFAULT_CAL_END.getTime());
        adapter.setItemClickListener(this);

        // From here on every adapter change recomputes the price sums, and some also recompute the
        // counts.
        adapter.registerAdapterDataObserver(adapterDataObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_list, container, false);
    }

    @Override
    protected void onViewInitialized(final View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        // TOTAL is the one sum shown in every orientation.
        tvPricesSummationMap.put(Order.Title.TOTAL, view.findViewById(R.id.tv_total));

        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                tvPricesSummationMap.put(Order.Title.SUBTOTAL, view.findViewById(R.id.tv_subtotal));

                // Without tax the tax cell is hidden and left out of the map, so
                // refreshPricesSummation never writes to it.
                if (tax.isEnabled()) {
                    tvPricesSummationMap.put(Order.Title.TOTAL_TAX, view.findViewById(R.id.tv_tax));
                } else {
                    view.findViewById(R.id.tv_tax).setVisibility(View.INVISIBLE);
                }
            }
        });

        final View viewTax = view.findViewById(R.id.view_tax);
        // The tax block exists only in some layouts, hence the null check.
        if (viewTax != null && !tax.isEnabled()) viewTax.setVisibility(View.INVISIBLE);

        // Subtotal and tax headers are added only inside the landscape() callback; a header absent
        // from the layout comes back null, which the loop below skips.
        sortViews.add(view.findViewById(R.id.title_establish));
        sortViews.add(view.findViewById(R.id.title_total));

        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                sortViews.add(view.findViewById(R.id.title_subtotal));
                sortViews.add(view.findViewById(R.id.title_tax));
            }
        });

        for (OrderListSortView sortView : sortViews) {
            if (sortView != null) sortView.setSortListener(this);
        }
        // RecyclerView
        RecyclerView recyclerView = view.findViewById(R.id.rv_orderUncheck);
        // Kept in a field so onDeinitView can read the first visible position.
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // First build sorts newest first by establish date. The listener must be set on the
        // headers before this, or sort returns without doing anything.
        if (currentSortView == null) {
            currentSortView = view.findViewById(R.id.title_establish);
            currentSortView.sort(OrderListSortView.SORT_DESC);
        } else {

            // currentSortView still points at the old header here, so its id and type are read
            // before it is swapped for the new one.
            int id = currentSortView.getId();
            int type = currentSortView.getSortType();
            currentSortView = view.findViewById(id);
            currentSortView.sort(type);
            layoutManager.scrollToPosition(firstVisiblePosition);
        }

        // Only the all-orders page shows the checkbox that adds canceled orders to the list.
        if (page == OrderManagementFragment.PAGE_ALL) {
            cbCanceled = view.findViewById(R.id.cb_canceled);
            cbCanceled.setVisibility(View.VISIBLE);
            cbCanceled.setOnCheckedChangeListener(this);
        }

        // swiping ViewHolder
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onDeinitView(boolean viewInitialized) {
        super.onDeinitView(viewInitialized);

        // The scroll position is saved only when the view had been fully set up, for use when
        // onViewInitialized runs again.
        if (viewInitialized)
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    }

    @Override
    public Collection<OrderListSortView> onSort(final View view, final int sortType) {
        // Remembered so refreshListOrder and a rebuilt view can repeat this sort.
        currentSortView = (OrderListSortView) view;
        // Establish-date headers compare dates; other headers compare the price for their title.
        // For a total ascending sort, totals 12.5 and 8 give Double.compare(12.5, 8) = 1, so the 8
        // order comes first. Prices are recalculated with the current tax on each comparison.
        final Comparator comparator = new Comparator<Order>() {
            @Override
            public int compare(Order o1, Order o2) {
                // Two orders with the same date compare equal.
                if (view.getId() == R.id.title_establish) {
                    switch (sortType) {
                        case OrderListSortView.SORT_ASC:
                            return o1.getDateEstablished().compareTo(o2.getDateEstablished());
                        case OrderListSortView.SORT_DESC:
                            return o2.getDateEstablished().compareTo(o1.getDateEstablished());
                    }
                }
                Map<Order.Title, Double> p1 = o1.calculateAllPrice(tax);
                Map<Order.Title, Double> p2 = o2.calculateAllPrice(tax);
                Order.Title title = null;
                switch (view.getId()) {
                    case R.id.title_subtotal:
                        title = Order.Title.SUBTOTAL;
                        break;
                    case R.id.title_total:
                        title = Order.Title.TOTAL;
                        break;
                    case R.id.title_tax:
                        title = Order.Title.TOTAL_TAX;
                        break;
                }
                switch (sortType) {
                    case OrderListSortView.SORT_ASC:
                        return Double.compare(p1.get(title), p2.get(title));
                    case OrderListSortView.SORT_DESC:
                        return Double.compare(p2.get(title), p1.get(title));
                }
                return 0;
            }
        };
        // The sort runs in the background; postOnUiThread goes through the same worker queue, so
        // the refresh follows the sort.
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Sorts the adapter's list in place, so list positions used by clicks and swipes
                // follow the new order.
                Collections.sort(adapter.getOrderList(), comparator);
            }
        });
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

        // Hands every header back so OrderListSortView.sort can set all but the clicked one to
        // SORT_NONE.
        return sortViews;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked shows every status; unchecked shows UNCHECK orders followed by CHECKED ones.
        // getOrderList returns a copy, so addAll leaves the manager's cached list untouched.
        if (isChecked) {
            adapter.setOrderList(manager.getAllOrders());
        } else {
            List<Order> orders = manager.getOrderList(Order.Status.UNCHECK);
            orders.addAll(manager.getOrderList(Order.Status.CHECKED));
            adapter.setOrderList(orders);
        }
        // Re-sorting also refreshes the adapter, which updates totals and counts.
        refreshListOrder();
    }

    @Override
    public Order onChange(Order order, Order.Status status) throws CouchbaseLiteException {
        // The base page only updates the adapter and does not save through the manager; it returns
        // null.
        adapter.save(order);
        refreshListOrder();
        return null;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes the adapter's current list, which sorting reorders in place.
        selectListener.onSelected(adapter.getOrderList().get(position));
        // Swaps the parent for the detail fragment; the back stack entry lets Back return to the
        // list.
        fh.show(OrderDetailFragment.class)
                .hide(getParentFragment())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSelectedDate(Date beginDate, Date endDate) {

        // Single-status pages reload from the manager. The all-orders page clears the list and
        // lets onCheckedChanged refill it per the checkbox, so its view must already exist.
        if (page != OrderManagementFragment.PAGE_ALL) {
            adapter.set(getOrderList(), beginDate, endDate);
        } else {
            adapter.set(new ArrayList<Order>(0), beginDate, endDate);
            onCheckedChanged(cbCanceled, cbCanceled.isChecked());
        }
        refreshListOrder();
    }

    @Override
    public boolean onCheckDate(Date beginDate, Date endDate) {
        return false;
    }

    /**
     * Repeats the current header's sort; it needs currentSortView, set in onViewInitialized, and
     * does nothing while that header's type is SORT_NONE.
     */
    protected void refreshListOrder() {
        currentSortView.sort(currentSortView.getSortType());
    }

    /**
     * Accessors for the nested subclasses, which save orders and update the adapter themselves.
     */
    protected OrderManager getManager() {
        return manager;
    }

    protected OrderListAdapter getAdapter() {
        return adapter;
    }

    /*
    * ItemTouchHelper.Callback
    */
    private ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean isLongPressDragEnabled() {
            // Drag and drop of order items is not supported.
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows can be swiped either way horizontally; the up/down flags have no effect because
            // onMove returns false and long-press drag is off.
            return makeMovementFlags(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Captured at swipe time; both dialog callbacks act on this position, not on the order
            // itself.
            final int position = viewHolder.getAdapterPosition();

            DialogInterface.OnClickListener deletionListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { // On selected ok to delete
                    // The order is looked up when OK is pressed, from the list as it is then.
                    Order willDeletion = adapter.getOrderList().get(position);
                    try {
                        // The parent does the actual deletion; a database failure skips the quota
                        // update and shows an error toast.
                        deleteListener.onDeleted(willDeletion);

                        OrderManagementFragment parent = (OrderManagementFragment) getParentFragment();
                        // Deleting gives one order back to the daily quota; the quota is saved and
                        // the title refreshed only when a limit is set.
                        OrderDailyQuantityLimit odql = parent.getOrderLimit();
                        odql.recordDeleteOrder();
                        if (!odql.isUnlimited()) {
                            CSApplication.getInstance().getPreferences()
                                    .saveData(Key.ORDER_DAILY_QUANTITY_LIMIT, odql);
                            parent.refreshTitle();
                        }
                    } catch (CouchbaseLiteException e) {
                        CSApplication.getInstance().toastDbErrorMsg(e);
                    }
                }
            };

            DialogInterface.OnDismissListener dialogDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) { // Back to normal state;
                    // Runs after OK or Cancel alike and rebinds the row at that position, so a row
                    // swiped away but not deleted slides back.
                    adapter.notifyItemChanged(position);
                }
            };

            // Nothing is deleted until the user confirms.
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.msg_comfirming_delete_order))
                    .setPositiveButton(R.string.txt_ok, deletionListener)
                    .setNegativeButton(R.string.txt_cancel, null)
                    .setOnDismissListener(dialogDismissListener)
                    .create().show();
        }
    };

    /*
    * RecyclerView.AdapterDataObserver
    */
    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        // A full change or a removal changes the row count, so counts are refreshed too; range
        // changes and inserts refresh only the sums.
        @Override
        public void onChanged() {
            refreshPricesSummation();
            refreshCount();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            refreshPricesSummation();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refreshPricesSummation();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refreshPricesSummation();
            refreshCount();
        }
    };

    /**
     * The parent updates its count display for this page.
     */
    private void refreshCount() {
        ((OrderManagementFragment) getParentFragment()).refreshCounts(page);
    }

    /**
     * Counts a new order against the daily quota and saves the quota every time, with or without a
     * limit.
     */
    protected void recordNewOrder() {
        OrderManagementFragment parent = (OrderManagementFragment) getParentFragment();
        OrderDailyQuantityLimit odql = parent.getOrderLimit();
        odql.recordNewOrder();
        CSApplication.getInstance().getPreferences()
                .saveData(Key.ORDER_DAILY_QUANTITY_LIMIT, odql);
    }

    /**
     * Starts every title at 0 and adds each order's price per title, rounding each price before it
     * is added. Totals of 10 and 5.5 give a TOTAL sum of 15.5 before formatting.
     */
    private void refreshPricesSummation() {
        Map<Order.Title, Double> currentPricesSummation = new HashMap<>(Order.Title.values().length);

        for (Order.Title title : Order.Title.values()) {
            currentPricesSummation.put(title, 0D);
        }

        Map<Order, Map<Order.Title, Double>> ordersPricesMap = adapter.getPricesMap();

        for (Order order : ordersPricesMap.keySet()) {
            Map<Order.Title, Double> orderPricesMap = ordersPricesMap.get(order);

            for (Order.Title title : orderPricesMap.keySet()) {
                currentPricesSummation.put(title,
                        currentPricesSummation.get(title) + setting.round(orderPricesMap.get(title)));
            }
        }

        // The adapter receives the sums too, including titles with no view on screen.
        adapter.setPricesSummation(currentPricesSummation);

        // Landscape writes every mapped view; portrait writes only TOTAL; any other orientation
        // value writes nothing.
        switch (CSApplication.getInstance().getScreenOrientation()) {

            case Configuration.ORIENTATION_LANDSCAPE:

                for (Order.Title title : tvPricesSummationMap.keySet()) {
                    tvPricesSummationMap.get(title)
                            .setText(setting.format(currentPricesSummation.get(title)));
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:

                tvPricesSummationMap.get(Order.Title.TOTAL)
                        .setText(setting.format(currentPricesSummation.get(Order.Title.TOTAL)));
                break;
        }
    }

    /**
     * Orders for this page from the manager's cache; an unknown page number returns null.
     */
    private List<Order> getOrderList() {

        switch (page) {
            case OrderManagementFragment.PAGE_UNCHECK:
                return manager.getOrderList(Order.Status.UNCHECK);
            case OrderManagementFragment.PAGE_CHECKED:
                return manager.getOrderList(Order.Status.CHECKED);
            case OrderManagementFragment.PAGE_CANCELED:
                return manager.getOrderList(Order.Status.CANCELED);
            case OrderManagementFragment.PAGE_ALL:
                return manager.getAllOrders();
        }
        return null;
    }

    /**
     * Saves orders moved to UNCHECK and counts brand-new ones against the daily quota; orders
     * moved to CHECKED or CANCELED are only dropped from this page's adapter.
     */
    public static class Uncheck extends OrderListFragment {

        @Override
        public Order onChange(Order order, Order.Status status) throws CouchbaseLiteException {
            switch (status) {
                case UNCHECK:
                    // Read before save, because the manager assigns a doc id to a new order while
                    // saving.
                    boolean newOrder = order.getDocId() == null ? true : false;
                    order.setStatus(status);
                    getManager().save(order);
                    getAdapter().save(order);
                    refreshListOrder();
                    if (newOrder) recordNewOrder();
                    break;
                case CANCELED:
                case CHECKED:
                    // Re-sorts only if the order was actually in this page's list.
                    if (getAdapter().delete(order)) refreshListOrder();
                    break;
            }
            return null;
        }
    }

    /**
     * Saves orders moved to CHECKED, counting brand-new ones; an order moved to CANCELED is
     * dropped from this page, and a move to UNCHECK is ignored.
     */
    public static class Checked extends OrderListFragment {

        @Override
        public Order onChange(Order order, Order.Status status) throws CouchbaseLiteException {
            switch (status) {
                case CHECKED:
                    boolean newOrder = order.getDocId() == null ? true : false;
                    order.setStatus(status);
                    getManager().save(order);
                    getAdapter().save(order);
                    refreshListOrder();
                    if (newOrder) recordNewOrder();
                    break;
                case CANCELED:
                    if (getAdapter().delete(order)) refreshListOrder();
            }
            return null;
        }
    }

    /**
     * Saves orders moved to CANCELED and shows them on this page; new orders are not counted
     * toward the quota here.
     */
    public static class Canceled extends OrderListFragment {

        @Override
        public Order onChange(Order order, Order.Status status) throws CouchbaseLiteException {
            // Only a change to CANCELED is persisted and shown on this page.
            if (status != Order.Status.CANCELED) return null;
            order.setStatus(status);
            getManager().save(order);
            getAdapter().save(order);
            refreshListOrder();
            return null;
        }
    }
}
