/*
 * onSelected takes a copy of the chosen order, and show lays the pane out for it once both that
 * copy and the view exist, whichever comes first. The product and offer-charge dialogs work on
 * that same copy and lead back to refresh, which redraws the rows and totals. Saving, checking out
 * and canceling all pass through onChange, which stamps the order, hands it to the management
 * screen and pops this pane. The order field is shared by every callback, and the tax adapter's
 * current position names the tax section that a product click or swipe belongs to.
 */
package lansalor.android.pos.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.listener.object.ObjectSelectListener;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.R;
import lansalor.android.pos.offercharge.OrderOfferCharge;
import lansalor.android.pos.offercharge.OrderOfferChargeManager;
import lansalor.android.pos.printer.PrintOrderHandler;
import lansalor.android.pos.product.Product;
import lansalor.android.pos.store.serialnumber.SerialNumber;
import lansalor.android.pos.store.tag.Option;
import lansalor.android.pos.store.tag.OrderTag;
import lansalor.android.pos.store.tag.OrderTagList;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.shared.Preferences;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.fragment.FragmentHelper;
import lansalor.android.utility.fragment.Orientation;
import lansalor.android.utility.view.SearchViewHealper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The order pane beside the order management screen: shows one order and, while it is unchecked,
 * edits its products, tags and offers and charges, saves it or checks it out. Saved orders can be
 * canceled with a reason. Edits go to a copy, so leaving without saving changes nothing.
 */
public class OrderDetailFragment extends CustomFragment
        implements
        ObjectSelectListener<Order>,
        OrderStatusChangeListener,
        ItemClickListener,
        View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * The working copy set by onSelected; every view and callback here reads and edits this one
     * object, and it is null until the first onSelected.
     */
    private Order order;
    /**
     * Read at initialization and passed to calculateAllPrice for the subtotal, tax and total.
     */
    private Tax tax;
    /**
     * The store's order tags; tag i drives spinner i and the order's option slot i.
     */
    private OrderTagList orderTagList;
    private View mainView;
    private View llOrderDetail;
    private TextView tvSerialNo;
    /**
     * Two spinners, matching option slots 0 and 1 of the order.
     */
    private Spinner[] spTags;
    private SearchView searchView;
    private ProductListView productListView;
    private OrderTaxCategoryAdapter taxCategoryAdapter;
    private OrderDetailOfferChargeAdapter offerChargeAdapter;
    private OrderSummarizationView summarizationView;
    private OrderProductView productView;
    private ApplyOfferChargeView applyOfferChargeView;
    private OrderCashierView cashierView;
    private OrderOtherDetailView otherDetailView;

    public static OrderDetailFragment newInstance() {
        return new OrderDetailFragment();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        tax = CSApplication.getInstance().getPreferences().getData(Key.TAX, Tax.class);
        orderTagList = CSApplication.getInstance().getPreferences().getData(Key.ORDER_TAG, OrderTagList.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).addFragmentForBackPressing(this);
        return inflater.inflate(R.layout.fragment_order_detail, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        llOrderDetail = view.findViewById(R.id.ll_orderDetail);
        tvSerialNo = view.findViewById(R.id.tv_serialNo);
        summarizationView = view.findViewById(R.id.view_summarization);
        spTags = new Spinner[] {
                view.findViewById(R.id.spn_tag1),
                view.findViewById(R.id.spn_tag2)
        };
        // Both spinners share this listener; onItemSelected tells them apart by comparing with
        // spTags[0].
        for (Spinner spinner : spTags) spinner.setOnItemSelectedListener(this);

        productListView = view.findViewById(R.id.view_productList);
        // Catalog clicks arrive at onItemClick with the ID_ITEM_PRODUCT view id, which separates
        // them from clicks on the order's own rows.
        productListView.setProductClickListener(this);

        // The callback must be set before the adapter makes its first holder.
        taxCategoryAdapter = new OrderTaxCategoryAdapter(getActivity());
        taxCategoryAdapter.setProductClickListener(this);
        taxCategoryAdapter.setProductTouchHelperCallback(productTouchHelperCallback);
        RecyclerView recyclerView = view.findViewById(R.id.rv_orderProduct);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(taxCategoryAdapter);

        offerChargeAdapter = new OrderDetailOfferChargeAdapter(getActivity());
        // The same local is reused for the offers and charges list.
        recyclerView = view.findViewById(R.id.rv_orderDetailOfferCharge);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(offerChargeAdapter);

        productView = new OrderProductView(getActivity());
        productView.setProductSelectListener(new ObjectSelectListener<Product>() {
            @Override
            public void onSelected(Product product) {
                // A product picked from the list is new to the order; an edited one is already in.
                if (!order.contains(product)) order.add(product);
                // Redraws rows and totals for the added or edited product.
                refresh();
            }
        });
        // Closing an edit rebinds the rows, which also clears the clicked row's selection.
        productView.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                refresh();
            }
        });
        // The dialog's back action returns a portrait screen from the product list to the order.
        productView.setClickToBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProductList(false);
            }
        });

        applyOfferChargeView = new ApplyOfferChargeView(getActivity());
        // The dialog is given this order from onClick; once it reports, the pane redraws.
        applyOfferChargeView.setOrderSelectListener(new ObjectSelectListener<Order>() {
            @Override
            public void onSelected(Order item) {
                refresh();
            }
        });
        cashierView = new OrderCashierView(getActivity());
        // Checkout goes through the cashier dialog, whose change reaches onChange here with the
        // new status.
        cashierView.setChangeListener(this);
        otherDetailView = new OrderOtherDetailView(getActivity());

        // All five buttons share onClick, which dispatches on the view id.
        for (int id : new int[] {R.id.btn_otherDetail, R.id.btn_cancelOrder, R.id.btn_offerCharge,
                R.id.btn_save, R.id.btn_checkout})
            view.findViewById(id).setOnClickListener(this);

        mainView = view;
        // An order chosen before the view existed is shown now; otherwise onSelected shows it
        // later.
        if (order != null) show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // While shown, the toolbar offers a back arrow in place of the drawer.
        getBaseActivity().setBack(!hidden);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).removeFragmentForBackPressing(this);
        // Undoes the back arrow that onHiddenChanged set while the pane was visible.
        if (!isHidden()) getBaseActivity().setBack(false);
    }

    @Override
    public boolean onBackPressed() {
        // In portrait the product list covers the order; back returns to the order first.
        if (llOrderDetail.getVisibility() != View.VISIBLE) {
            showProductList(false);
        } else {
            getFragmentManager().popBackStack();
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.clear();
        // Before the view exists productListView is null, so the menu is left empty until it is
        // recreated.
        if (mainView == null) return;
        inflater.inflate(R.menu.menu_fragment_order_detail, menu);
        // Search, mode switch and add appear only for an unchecked order, the only kind whose
        // products can change.
        boolean editable = order != null && order.getStatus() == Order.Status.UNCHECK;
        searchView = SearchViewHealper.initialize(getActivity(), menu.findItem(R.id.action_search));
        productListView.setSearchView(searchView);
        productListView.setModeMenuIcon(menu.findItem(R.id.action_switch_mode));
        menu.findItem(R.id.action_search).setVisible(editable);
        menu.findItem(R.id.action_switch_mode).setVisible(editable);
        menu.findItem(R.id.action_add).setVisible(editable);

        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                // In landscape the product list already sits beside the order, so add has nothing
                // to open.
                menu.findItem(R.id.action_add).setVisible(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                showProductList(true);
                SearchViewHealper.focusWithKeyboard(searchView);
                break;
            case R.id.action_add:
                showProductList(true);
                break;
            case R.id.action_switch_mode:
                productListView.switchMode();
                // The icon is set after the switch so it reflects the mode just chosen.
                productListView.setModeMenuIcon(item);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with a listed order, or a blank one for a new order, before this pane is shown.
     */
    @Override
    public void onSelected(Order item) {
        order = item.copy();
        // A new order starts with the order offers and charges marked to apply automatically.
        if (order.getDocId() == null)
            for (OrderOfferCharge offerCharge : new OrderOfferChargeManager().filterOutDisabledOfferCharge().getItemList())
                if (offerCharge.isActive()) {
                    // Each automatic offer or charge starts applied once.
                    offerCharge.setQuantity(1);
                    order.getOfferChargeList().add(offerCharge);
                }
        // Mirrors onViewInitialized: show runs only when the view is ready.
        if (mainView != null) show();
    }

    /**
     * Stamps the order and hands it to the order management screen, which stores it and updates
     * its pages, then returns there. A new order gets its serial number and creation stamp here.
     */
    @Override
    public Order onChange(Order order, Order.Status status) throws CouchbaseLiteException {
        // One stamp for both dates, so a new order's established and last-updated times are equal.
        Date now = new Date();
        String account = CSApplication.getInstance().getCurrentUser().getAccount();
        // The order argument is stamped in place; through change it is this pane's own copy.
        if (order.getDocId() == null) {
            Preferences preferences = CSApplication.getInstance().getPreferences();
            SerialNumber serialNumber = preferences.getData(Key.SERIAL_NUMBER, SerialNumber.class);
            // Saved back after getNextNumber, so whatever that call changed in the serial number
            // persists for the next new order.
            order.setSerialNo(serialNumber.getNextNumber());
            preferences.saveData(Key.SERIAL_NUMBER, serialNumber);
            order.setDateEstablished(now);
            order.setAccountEstablished(account);
        }
        order.setDateLastUpdated(now);
        order.setAccountLastUpdated(account);

        // The management screen is tagged with its own class name, which is TestMode in test mode.
        OrderManagementFragment parent = (OrderManagementFragment) FragmentHelper
                .newInstance(getFragmentManager())
                .findFragment(CSApplication.checkModeLevel(0)
                        ? OrderManagementFragment.TestMode.class : OrderManagementFragment.class);
        // Any database error thrown here stops the method before the pane is popped.
        parent.onChange(order, status);
        // A checked-out order's receipt goes to the connected printer.
        if (status == Order.Status.CHECKED && CSApplication.getInstance().isPrinterConnected())
            new PrintOrderHandler().print(getActivity(), order);
        parent.refreshTitle();
        // Leaves the pane once the management screen has the order and its title is current.
        getFragmentManager().popBackStack();
        // Returns the same object it was given, now stamped.
        return order;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (view.getId() == ProductListView.ID_ITEM_PRODUCT) {
            // A catalog pick becomes a new product built from the selected sample; the select
            // listener adds it to the order on confirm.
            productView.showDialog(new Product(productListView.getSelectedProductSample()),
                    OrderProductView.TYPE_NEW);
        } else {
            // A product row of the order: the position counts within its tax section.
            productView.showDialog(order.getProductList(getTouchedTax()).get(position),
                    OrderProductView.TYPE_MODIFIED);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_otherDetail:
                otherDetailView.showDialog(order);
                break;
            case R.id.btn_cancelOrder:
                confirmCanceling();
                break;
            case R.id.btn_offerCharge:
                applyOfferChargeView.showDialog(order);
                break;
            case R.id.btn_save:
                // Saving keeps the order unchecked, so it can still be edited.
                change(Order.Status.UNCHECK);
                break;
            case R.id.btn_checkout:
                // Checkout runs through the cashier dialog, which reports the new status through
                // onChange.
                cashierView.showDialog(order);
                break;
        }
    }

    /**
     * The first entry of a tag spinner is the tag's own name and stands for no option chosen.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Tags are fixed on a non-editable order; showTag's setSelection may also fire this, which
        // for an editable order writes back the name already held.
        if (order.getStatus() != Order.Status.UNCHECK) return;
        // With entries [TagName, A, B], choosing 2 stores "B" in the slot and choosing 0 stores
        // null.
        order.getOptionList().get(parent == spTags[0] ? 0 : 1)
                .setName(position == 0 ? null : (String) parent.getItemAtPosition(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /*
    * ItemTouchHelper.Callback: swiping a product removes it from an unchecked order.
    */
    private ItemTouchHelper.Callback productTouchHelperCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // No drag directions, only swipes, and those only on an unchecked order; a flag of 0
            // stops swiping on all other orders.
            return makeMovementFlags(0, order.getStatus() == Order.Status.UNCHECK
                    ? ItemTouchHelper.START | ItemTouchHelper.END : 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Rows never move, as drag is never enabled.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The adapter position counts within the touched tax section, matching order.delete's
            // tax and index.
            order.delete(getTouchedTax(), viewHolder.getAdapterPosition());
            refresh();
        }
    };

    /**
     * Sets the pane up for the current order: what may be edited depends on its status.
     */
    private void show() {
        final boolean editable = order.getStatus() == Order.Status.UNCHECK;
        boolean saved = order.getDocId() != null;
        tvSerialNo.setText(order.getSerialNo());
        // Each tag slot is shown or hidden on its own, as the store may define fewer than two
        // tags.
        for (int i = 0; i < spTags.length; i++) showTag(i, editable);

        // Other details exist only once the order is stored.
        mainView.findViewById(R.id.btn_otherDetail).setVisibility(saved ? View.VISIBLE : View.GONE);
        // A stored order can be canceled unless it already is.
        mainView.findViewById(R.id.btn_cancelOrder).setVisibility(
                saved && order.getStatus() != Order.Status.CANCELED ? View.VISIBLE : View.GONE);
        // Offers, save and checkout appear only while the order is unchecked.
        for (int id : new int[] {R.id.btn_offerCharge, R.id.btn_save, R.id.btn_checkout})
            mainView.findViewById(id).setVisibility(editable ? View.VISIBLE : View.GONE);

        // In portrait a newly shown order opens on the order side, not the product list.
        showProductList(false);
        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                // In landscape the product list is needed only for adding products, so it hides
                // for orders that can't change.
                productListView.setVisibility(editable ? View.VISIBLE : View.GONE);
            }
        });
        refresh();
    }

    /**
     * A spinner for each enabled order tag of the store, matching the order's option slot.
     */
    private void showTag(int index, boolean editable) {
        Spinner spinner = spTags[index];
        // A spinner with no matching tag, or a disabled one, is hidden.
        OrderTag tag = index < orderTagList.size() ? orderTagList.get(index) : null;
        if (tag == null || !tag.isEnabled()) {
            spinner.setVisibility(View.GONE);
            return;
        }
        // Assumes the order holds an option slot for each spinner index.
        String name = order.getOptionList().get(index).getName();
        List<String> names = new ArrayList<>();
        names.add(tag.getName());
        for (Option option : tag.getOptionList()) names.add(option.getName());
        // An option since removed from the store still shows on the orders that have it.
        if (name != null && !names.contains(name)) names.add(name);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.style_spinner_text, names);
        adapter.setDropDownViewResource(R.layout.style_spinner_down_text);
        spinner.setAdapter(adapter);
        // With [Size, Small, Large] and a stored "Large" the selection is 2; a null name selects
        // entry 0, the tag's own name.
        spinner.setSelection(name == null ? 0 : names.indexOf(name));
        // Shown but locked when the order can't be edited.
        spinner.setEnabled(editable);
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws the products, offers and charges and totals after the order changed.
     */
    private void refresh() {
        taxCategoryAdapter.setOrder(order);
        // Every row is rebound, as a product change may add or remove whole tax sections.
        taxCategoryAdapter.notifyDataSetChanged();
        offerChargeAdapter.setOfferChargeList(order.getOfferChargeList());
        offerChargeAdapter.setOfferChargePriceMap(order.getOfferChargePriceMap());
        offerChargeAdapter.notifyDataSetChanged();

        // One calculation feeds all three totals, keyed by title.
        Map<Order.Title, Double> prices = order.calculateAllPrice(tax);
        summarizationView.setSubtotal(prices.get(Order.Title.SUBTOTAL));
        summarizationView.setTotalTax(prices.get(Order.Title.TOTAL_TAX));
        summarizationView.setTotal(prices.get(Order.Title.TOTAL));
    }

    /**
     * Portrait shows either the product list or the order; landscape keeps both side by side.
     */
    private void showProductList(final boolean shown) {
        // Only portrait is handled; in landscape both stay where show put them.
        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void portrait() {
                productListView.setVisibility(shown ? View.VISIBLE : View.GONE);
                llOrderDetail.setVisibility(shown ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * The tax rate of the section last touched, which holds the clicked or swiped product.
     */
    private int getTouchedTax() {
        // The products are grouped by tax rate, and the adapter's current position is a section
        // index: with sections keyed 0 and 5, position 1 gives tax 5.
        return order.getProductsSparseArray().keyAt(taxCategoryAdapter.getCurrentPosition());
    }

    private void confirmCanceling() {
        final EditText etReason = new EditText(getActivity());
        // Starts from any reason already recorded on the order.
        etReason.setText(order.getReasonOfCanceling());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.txt_reason_of_canceling)
                .setView(etReason)
                .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reason is set before the status change, so both are stored together.
                        order.setReasonOfCanceling(etReason.getText().toString());
                        change(Order.Status.CANCELED);
                    }
                })
                .setNegativeButton(R.string.txt_cancel, null)
                .create().show();
    }

    /**
     * A database error is toasted, and since onChange stops before popping the back stack, the
     * pane stays open with its edits.
     */
    private void change(Order.Status status) {
        try {
            onChange(order, status);
        } catch (CouchbaseLiteException e) {
            CSApplication.getInstance().toastDbErrorMsg(e);
        }
    }
}
