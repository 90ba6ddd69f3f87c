/*
 * Shows in-app products in two lists, purchased and available, together with the daily order
 * quota. Loading waits until the version page is visible and the network is available. processIab
 * then has IabHandler fill both lists, replaces the stored transactions, rebuilds the subscription
 * date and auto-renew maps, and marks the update record. A purchase result reaches onHandle
 * through the activity, goes on to the BillingProcessor, and ends in onProductPurchased, which
 * saves the transaction, moves the product to the purchased list, shows a toast and refreshes the
 * quota text. The fragment registers with the parent container and the activity in onInitialize,
 * and releases billing and unregisters from the activity in onDestroy.
 */
package lansalor.android.pos.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.common.activity.BaseActivity;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.order.OrderDailyQuantityLimit;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.shared.Preferences;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.iab.IabHandler;
import lansalor.android.utility.iab.IabTransaction;
import lansalor.android.utility.iab.IabTransactionManager;
import lansalor.android.utility.iab.IabUpdateRecord;
import lansalor.android.utility.iab.product.IabProductImpl;
import lansalor.android.utility.iab.product.subscription.IabSubscription;
import lansalor.android.utility.iab.product.subscription.SubscriptionQtyLimitOrder;
import lansalor.android.utility.network.NetworkHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VersionFragment extends CustomFragment implements SettingContainerFragment.OnVersionPageSelectedListener, BillingProcessor.IBillingHandler, BaseActivity.OnHandleActivityResultListener, ItemClickListener {

    /**
     * Local store of purchase transactions: processIab replaces its whole contents, and
     * onProductPurchased adds a single entry.
     */
    private IabTransactionManager manager;
    /**
     * Both lists are the same instances the adapters hold, so they are changed in place and never
     * reassigned.
     */
    private List<IabProductImpl> purchasedList = new ArrayList<>();
    private List<IabProductImpl> productList = new ArrayList<>();
    private PurchaseAdapter purchasedAdapter, productAdapter;
    private View view;
    /**
     * Keyed by subscription product id only; the same map objects are handed to purchasedAdapter.
     */
    private Map<String, Date> productIdMapToPurchaseDate = new HashMap<>();
    private Map<String, Boolean> productIdMapToAutoRenewing = new HashMap<>();
    /**
     * Left null when the billing service is unavailable; each use checks for null first.
     */
    private IabHandler iabHandler;
    private OrderDailyQuantityLimit orderLimit;
    private ViewPager viewPager;
    private TextView tvUsedOrderQty;

    public static VersionFragment newInstance() {
        return new VersionFragment();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        manager = new IabTransactionManager();
        orderLimit = CSApplication.getInstance().getPreferences()
                .getData(Key.ORDER_DAILY_QUANTITY_LIMIT, OrderDailyQuantityLimit.class);
        ((SettingContainerFragment) getParentFragment()).setOnVersionPageSelectedListener(this);
        // The last argument tells the adapter which list it shows. The two date maps are shared by
        // reference and refilled in place.
        purchasedAdapter = new PurchaseAdapter(getActivity(), purchasedList, PurchaseAdapter.TYPE_PURCHASED);
        purchasedAdapter.setProductIdMapToPurchaseDate(productIdMapToPurchaseDate);
        purchasedAdapter.setProductIdMapToAutoRenewing(productIdMapToAutoRenewing);
        productAdapter = new PurchaseAdapter(getActivity(), productList, PurchaseAdapter.TYPE_AVAILABLE);
        productAdapter.setItemClickListener(this);

        // Without this registration, purchase-flow results would never reach onHandle.
        getBaseActivity().addToHandleActivityResult(this);

        try {
            iabHandler = new IabHandler(getActivity(),this);
        } catch (IabHandler.IabServiceUnavailableException e) {
            // On failure the page still works with a null handler: processIab returns early and
            // the lists stay empty.
            CSApplication.getInstance().longToast(e.getMessage());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Takes the settings pager from the container passed in, so onViewInitialized can check
        // which page is current.
        viewPager = container.findViewById(R.id.vp_seting);
        return inflater.inflate(R.layout.fragment_version, container, false);

    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        this.view = view;
        // The view stays hidden until showView succeeds, and showView also uses this visibility as
        // its "already loaded" flag.
        this.view.setVisibility(View.GONE);
        tvUsedOrderQty = view.findViewById(R.id.tv_used_order_qty);

        // If the version page is already current when the view is built, the content loads at once
        // instead of waiting for a page selection.
        if (viewPager.getCurrentItem() == SettingContainerFragment.PAGE_VERSION)  {
            showView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (iabHandler != null) {
            iabHandler.release();
        }
        // Pairs with addToHandleActivityResult in onInitialize.
        getBaseActivity().removeHandlingActivityResult(this);
    }

    @Override
    public void onPageSelected() {
        // showView is run through postOnUiThread instead of directly inside the pager callback.
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                showView();
            }
        });
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

        if (details == null)  {
            return;
        }

        // Only PurchasedSuccessfully is handled; any other purchase state falls through the switch
        // and changes nothing.
        switch (details.purchaseInfo.purchaseData.purchaseState) {

            case PurchasedSuccessfully:
                IabTransaction transaction = IabTransaction.createByPurchaseInfo(details.purchaseInfo);
                try {
                    // The transaction is saved first; a database error skips the list move, toast
                    // and quota refresh, and only shows the error.
                    manager.save(transaction);

                    if (IabHandler.LIST_PRODUCT_ID_SUBSCRIPTION.contains(productId)) {
                        productIdMapToPurchaseDate.put(productId, transaction.getPurchaseTime());
                        productIdMapToAutoRenewing.put(productId, transaction.getPurchaseData().autoRenewing);
                    }

                    IabProductImpl iabProductImpl = null;
                    // Removing through the iterator avoids ConcurrentModificationException; the
                    // loop runs to the end, so every entry with this id is moved.
                    Iterator<IabProductImpl> iterator = productList.iterator();
                    while (iterator.hasNext()) {
                        IabProductImpl productImpl = iterator.next();
                        if (productImpl.getId().equals(productId)) {
                            purchasedList.add(productImpl);
                            iterator.remove();
                            iabProductImpl = productImpl;
                        }
                    }
                    // If the product is not in the available list, the transaction stays saved but
                    // the lists, toast and quota text are left unchanged.
                    if (iabProductImpl == null) {
                        break;
                    }
                    productAdapter.notifyDataSetChanged();
                    // The moved product was appended to purchasedList, so its row is the last one.
                    purchasedAdapter.notifyItemChanged(purchasedAdapter.getItemCount() - 1);
                    if (iabProductImpl instanceof IabSubscription) {
                        // The "#" in the message is replaced by the product title.
                        CSApplication.getInstance().longToast(getString(R.string.msg_subscripted).replace("#", iabProductImpl.getTitle()));
                    } else {
                        CSApplication.getInstance().longToast(getString(R.string.msg_purchased).replace("#", iabProductImpl.getTitle()));
                    }
                    checkIfOrderLimitSubscripted();

                } catch (CouchbaseLiteException e) {
                    CSApplication.getInstance().toastDbErrorMsg(e);
                }
                break;
        }
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public boolean onHandle(int requestCode, int resultCode, Intent data) {
        // Returning false for other request codes leaves them to other result listeners.
        if (requestCode != IabHandler.PURCHASE_FLOW_REQUEST_CODE){
            return false;
        }
        if (data == null) {
            return false;
        }
        // A missing extra defaults to 0, which is the billing success code, so only an explicit
        // error code or a non-OK result is rejected.
        int responseCode = data.getIntExtra("RESPONSE_CODE",0);
        if (resultCode != Activity.RESULT_OK || responseCode != 0){
            return false;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // When both extras are present, BillingProcessor verifies the purchase and calls back
        // onProductPurchased; otherwise both lists are reloaded from billing.
        if (purchaseData != null && dataSignature != null) {
            // Returns false when the billing handler could not be created.
            return iabHandler != null && iabHandler.getProcessor().handleActivityResult(requestCode, resultCode, data);

        } else {
            try {
                processIab();
                productAdapter.notifyDataSetChanged();
                purchasedAdapter.notifyDataSetChanged();
            } catch (CouchbaseLiteException e) {
                CSApplication.getInstance().toastDbErrorMsg(e);
            }
        }
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (iabHandler != null && iabHandler.isReadyToPurchase()) {
            // The position indexes productList, because only productAdapter has this click
            // listener.
            iabHandler.getProcessor().purchase(getActivity(), productList.get(position).getId());
        }
    }

    private void showView() {
        // Without network the view is hidden, so the next selection tries to load again.
        if (!NetworkHelper.isNetworkAvailable(getActivity())) {
            view.setVisibility(View.GONE);
            CSApplication.getInstance().shortToast(R.string.msg_network_did_not_access);
            return;
        }

        // A visible view means the lists are already loaded; selecting the page again does not
        // query billing a second time.
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        // The dialog is dismissed in finally, so it closes even when the database throws.
        CSApplication.getInstance().getProgressDialog().show();
        try {
            processIab();

            RecyclerView rvCompleted = view.findViewById(R.id.rv_purchaseCompleted);
            rvCompleted.setLayoutManager(new LinearLayoutManager(getActivity()));
            rvCompleted.setAdapter(purchasedAdapter);

            RecyclerView rvIncompleted = view.findViewById(R.id.rv_purchaseIncompleted);
            rvIncompleted.setLayoutManager(new LinearLayoutManager(getActivity()));
            rvIncompleted.setAdapter(productAdapter);
            // The view is made visible only after loading succeeds; after an exception it stays
            // hidden and the next selection retries.
            view.setVisibility(View.VISIBLE);

        } catch (CouchbaseLiteException e) {
            CSApplication.getInstance().toastDbErrorMsg(e);
        } finally {
            CSApplication.getInstance().getProgressDialog().dismiss();
        }
    }


    private void processIab() throws CouchbaseLiteException {
        // If the handler is absent or not ready, the lists, maps and update record are left
        // unchanged.
        if (iabHandler == null || !iabHandler.isReadyToPurchase()) {
            return;
        }

        // The handler fills both passed lists in place and returns the transactions it found.
        List<IabTransaction> transactions = iabHandler.processIabProducts(productList,purchasedList);

        // Removing everything before saving makes the store hold exactly the current transactions.
        manager.removeAll();
        manager.saveAll(transactions);

        // The maps are cleared and refilled rather than replaced, because purchasedAdapter holds
        // these same instances.
        productIdMapToPurchaseDate.clear();
        productIdMapToAutoRenewing.clear();
        for (IabTransaction transaction : transactions) {
            if (IabHandler.LIST_PRODUCT_ID_SUBSCRIPTION.contains(transaction.getProductId())) {
                productIdMapToPurchaseDate.put(transaction.getProductId(), transaction.getPurchaseTime());
                productIdMapToAutoRenewing.put(transaction.getProductId(), transaction.getPurchaseData().autoRenewing);
            }
        }

        // set IabUpdateRecord.isIabConnectedWhenUpdading
        Preferences preferences = CSApplication.getInstance().getPreferences();
        IabUpdateRecord iabUpdateRecord = preferences.getData(Key.IAB_UPDATE_RECORD,IabUpdateRecord.class);
        // Marks that billing was reachable during this update, then writes the record back.
        iabUpdateRecord.setIabConnectedWhenUpdading(true);
        preferences.saveData(Key.IAB_UPDATE_RECORD, iabUpdateRecord);

        checkIfOrderLimitSubscripted();
    }

    /**
     * Any purchased product whose id is in SubscriptionQtyLimitOrder.LIST_PRODUCT_ID shows "no
     * limit". Otherwise the text shows the maximum with the remainder. For example, if
     * MAX_QUANTITY were 50 and getCurrentQty returned 12, the "#" in txt_remain would become 38
     * and the text would read "50(...38...)".
     */
    private void checkIfOrderLimitSubscripted()  {
        boolean isOrderLimitSubscripted = false;
        for (IabProductImpl iabProduct : purchasedList) {
            if (SubscriptionQtyLimitOrder.LIST_PRODUCT_ID.contains(iabProduct.getId())) {
                tvUsedOrderQty.setText(R.string.txt_no_limit);
                isOrderLimitSubscripted = true;
                break;
            }
        }
        if (!isOrderLimitSubscripted) {

            // The quantity is refreshed before getCurrentQty is read for the remaining count.
            orderLimit.refreshQty(true);
            String remain = String.format("%s(%s)",
                    OrderDailyQuantityLimit.MAX_QUANTITY,
                    getString(R.string.txt_remain).replace("#",String.valueOf(OrderDailyQuantityLimit.MAX_QUANTITY - orderLimit.getCurrentQty()))
                    );
            tvUsedOrderQty.setText(remain);
        }
    }
}
