/*
 * Wraps the billing library's BillingProcessor. The constructor checks that the billing service
 * exists, then creates and initializes a processor with this object as its listener. Each billing
 * callback is passed on to an optional second handler; when CSApplication.checkModeLevel(0) is
 * true, a debug dialog is first posted to the main activity's UI thread. onBillingInitialized sets
 * the readyToPurchase flag, and processIabProducts returns an empty list until that flag is set.
 * Once ready, it reloads owned purchases, reads listing details for the one-time and subscription
 * ids, and splits the matching products into purchased and not-purchased lists while collecting
 * their successful transactions.
 */
package lansalor.android.utility.iab;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.utility.exception.CSException;
import lansalor.android.utility.iab.product.IabProduct;
import lansalor.android.utility.iab.product.IabProductImpl;
import lansalor.android.utility.iab.product.subscription.IabSubscription;
import lansalor.android.utility.view.AlertDialogHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IabHandler implements BillingProcessor.IBillingHandler {
    public static final String TITLE_TEST_PURCHASE = "測試購買";
    public static final String TITLE_TEST_CUNSUME = "測試消耗產品";
    public static final String TITLE_TEST_CANCEL = "測試購買時發生錯誤";
    public static final String TITLE_TEST_RESTORE = "TEST RESTORE";
    public static final String TITLE_TEST_UNAVAILABLE = "測試產品不存在";
    public static final String TITLE_SSQLO = "訂閱解除訂單上限(3M)";
    public static final String TITLE_SMQLO = "訂閱解除訂單上限(1M)";
    public static final String TITLE_SSAQLO = "訂閱解除訂單上限(6M)";
    public static final String TITLE_SAQLO = "訂閱解除訂單上限(1Y)";
    public static final String TITLE_GET_SMQLO_DETAIL = "查看訂閱解除訂單上限(1M)明細";
    public static final String TITLE_GET_SMQLO_TRANSACTION = "查看訂閱解除訂單上限(1M)交易明細";
    public static final String TITLE_GET_SSQLO_DETAIL = "查看訂閱解除訂單上限(3M)明細";
    public static final String TITLE_GET_SSQLO_TRANSACTION = "查看訂閱解除訂單上限(3M)交易明細";
    public static final String TITLE_GET_SSAQLO_DETAIL = "查看訂閱解除訂單上限(6M)明細";
    public static final String TITLE_GET_SSAQLO_TRANSACTION = "查看訂閱解除訂單上限(6M)交易明細";
    public static final String TITLE_GET_SAQLO_DETAIL = "查看訂閱解除訂單上限(1Y)明細";
    public static final String TITLE_GET_SAQLO_TRANSACTIONL = "查看訂閱解除訂單上限(1Y)交易明細";
    public static final String TITLE_GET_TEST_PURCHASE_DETAIL = "查看產品明細";
    public static final String TITLE_GET_TEST_PURCHASE_TRANSACTION = "查看購買交易明細";
    public static final String PRODUCT_PURCHASED = "android.test.purchased";
    public static final String PRODUCT_CANCELED = "android.test.canceled";
    public static final String PRODUCT_UNAVAILABLE = "android.test.item_unavailable";
    public static final String SUBSCRIPTION_MONTHLY_QUANTITY_LIMIT_ORDER = "subscription_monthly_quantity_limit_order";
    public static final String SUBSCRIPTION_SEASONALLY_QUANTITY_LIMIT_ORDER = "subscription_seasonally_quantity_limit_order";
    public static final String SUBSCRIPTION_SEMIANNUALLY_QUANTITY_LIMIT_ORDER = "subscription_semiannually_quantity_limit_order";
    public static final String SUBSCRIPTION_ANNUALLY_QUANTITY_LIMIT_ORDER = "subscription_annually_quantity_limit_order";
    /**
     * Shared pretty-printing Gson used to turn purchase details into readable JSON for the debug
     * dialog; dates are written as year-month-day hour:minute:second.
     */
    public static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    /**
     * Empty, so the one-time listing query in processIabProducts asks for no product ids and only
     * the subscription ids below are checked.
     */
    public static final List<String> LIST_PRODUCT_ID_ONE_TIME = Collections.emptyList();
    /**
     * Fixed-size list; processIabProducts passes a fresh ArrayList copy of it to the processor,
     * and each returned listing is matched to a product through IabSubscription.createByProductId.
     */
    public static final List<String> LIST_PRODUCT_ID_SUBSCRIPTION = Arrays.asList(
        SUBSCRIPTION_MONTHLY_QUANTITY_LIMIT_ORDER,
        SUBSCRIPTION_SEASONALLY_QUANTITY_LIMIT_ORDER,
        SUBSCRIPTION_SEMIANNUALLY_QUANTITY_LIMIT_ORDER,
        SUBSCRIPTION_ANNUALLY_QUANTITY_LIMIT_ORDER
    );
    /**
     * Set once in the static block at the end of the class by reading the library's field of the
     * same name through reflection, so callers can match the purchase flow's request code; it is
     * 32459 when that field is missing, unreadable or null.
     */
    public static final int PURCHASE_FLOW_REQUEST_CODE;
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private BillingProcessor processor;

    /**
     * Becomes true in onBillingInitialized and is not cleared anywhere in this class.
     */
    private boolean readyToPurchase;
    /**
     * Optional listener that receives every callback after this class's own handling; null means
     * callbacks stop here.
     */
    private BillingProcessor.IBillingHandler handler;
    private Context context;

    public IabHandler(Context context) throws IabServiceUnavailableException {
        this(context, null);
    }

    /**
     * Throws before any field is set when the device lacks the billing service. The processor is
     * initialized at once, but readyToPurchase only turns true when the library later calls
     * onBillingInitialized.
     */
    public IabHandler(Context context, BillingProcessor.IBillingHandler handler) throws IabServiceUnavailableException {
        if (!BillingProcessor.isIabServiceAvailable(context)) {
            throw new IabServiceUnavailableException();
        }
        this.context = context;
        this.handler = handler;
        processor = BillingProcessor.newBillingProcessor(context, BASE64_PUBLIC_KEY, this);
        processor.initialize();
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        // The dialog must be built on the UI thread, hence runOnUiThread; nothing is shown when no
        // main activity is registered.
        if (CSApplication.checkModeLevel(0)) {
            final CSApplication app = CSApplication.getInstance();
            final MainActivity activity = app.getMainActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // details may be null, in which case Gson writes the text null.
                        String json = GSON.toJson(details);
                        AlertDialogHelper.createConfirmation(json, null).show();
                    }
                });
            }
        }
        // Forwarding does not wait for the dialog, which runs later on the UI thread.
        if (handler != null) {
            handler.onProductPurchased(productId, details);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        if (handler != null) {
            handler.onPurchaseHistoryRestored();
        }
    }

    @Override
    public void onBillingError(final int errorCode, @Nullable Throwable error) {
        // Same debug pattern as onProductPurchased, but only the numeric code is shown; the
        // Throwable goes only to the delegate.
        if (CSApplication.checkModeLevel(0)) {
            final CSApplication app = CSApplication.getInstance();
            final MainActivity activity = app.getMainActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialogHelper.createConfirmation("onBillingError: " + errorCode, null).show();
                    }
                });
            }
        }
        if (handler != null) {
            handler.onBillingError(errorCode, error);
        }
    }

    @Override
    public void onBillingInitialized() {
        // The flag is set before forwarding, so a delegate's onBillingInitialized can already call
        // processIabProducts and get real results.
        readyToPurchase = true;
        if (handler != null) {
            handler.onBillingInitialized();
        }
    }

    public void release() {
        if (processor != null) {
            processor.release();
        }
    }

    public List<IabTransaction> processIabProducts() {
        return processIabProducts(null, null);
    }

    /**
     * Both output lists are cleared first, so they hold only this call's results; either may be
     * null to skip that output. Before initialization the lists stay empty and an empty
     * transaction list is returned.
     */
    public List<IabTransaction> processIabProducts(List<IabProductImpl> notPurchasedProducts, List<IabProductImpl> purchasedProducts) {
        List<IabTransaction> transactionList = new ArrayList<>();

        if (notPurchasedProducts != null) {
            notPurchasedProducts.clear();
        }
        if (purchasedProducts != null) {
            purchasedProducts.clear();
        }

        if (readyToPurchase) {
            // Reloads owned purchases first so the transaction lookups in processIabProduct see
            // current data.
            processor.loadOwnedPurchasesFromGoogle();

            List<SkuDetails> skuDetailsList = processor.getPurchaseListingDetails(new ArrayList<>(LIST_PRODUCT_ID_ONE_TIME));
            if (skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    // Listing entries whose id has no matching product are skipped and land in
                    // neither output list.
                    IabProduct iabProduct = IabProduct.createByProductId(context, skuDetails.productId);
                    if (iabProduct == null) {
                        continue;
                    }
                    IabTransaction iabTransaction = processIabProduct(skuDetails, iabProduct);
                    // A product counts as purchased only when it has a transaction in state
                    // PurchasedSuccessfully; a missing transaction or any other state sends it to
                    // the not-purchased list.
                    if (iabTransaction == null ||
                            iabTransaction.getPurchaseData().purchaseState != PurchaseState.PurchasedSuccessfully) {

                        if (notPurchasedProducts != null) {
                            notPurchasedProducts.add(iabProduct);
                        }
                        continue;
                    }
                    transactionList.add(iabTransaction);
                    if (purchasedProducts != null) {
                        purchasedProducts.add(iabProduct);
                    }
                }
            }

            // Same split for subscriptions: if the monthly id has a successful transaction and the
            // annual one has none, the monthly subscription goes to purchasedProducts with its
            // transaction returned, and the annual one goes to notPurchasedProducts.
            skuDetailsList = processor.getSubscriptionListingDetails(new ArrayList<>(LIST_PRODUCT_ID_SUBSCRIPTION));
            if (skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    IabSubscription iabSubscription = IabSubscription.createByProductId(context, skuDetails.productId);
                    if (iabSubscription == null) {
                        continue;
                    }
                    IabTransaction iabTransaction = processIabProduct(skuDetails, iabSubscription);
                    if (iabTransaction == null ||
                            iabTransaction.getPurchaseData().purchaseState != PurchaseState.PurchasedSuccessfully) {
                        if (notPurchasedProducts != null) {
                            notPurchasedProducts.add(iabSubscription);
                        }
                        continue;
                    }
                    transactionList.add(iabTransaction);
                    if (purchasedProducts != null) {
                        purchasedProducts.add(iabSubscription);
                    }
                }
            }

            if (notPurchasedProducts != null) {
                // Sorted by IabProductImpl's natural order; purchasedProducts keeps the listing
                // order.
                Collections.sort(notPurchasedProducts);
            }
        }

        return transactionList;
    }

    public boolean isReadyToPurchase() {
        return readyToPurchase;
    }

    /**
     * The listed price text is set on the product even when no transaction exists, so
     * not-purchased products still show a price. Returns null when the processor has no
     * transaction details for the id.
     */
    private IabTransaction processIabProduct(SkuDetails skuDetails, IabProduct iabProduct) {
        iabProduct.setPriceText(skuDetails.priceText);

        TransactionDetails transactionDetails = processor.getSubscriptionTransactionDetails(skuDetails.productId);
        if (transactionDetails == null) {
            return null;
        }

        return IabTransaction.createByPurchaseInfo(transactionDetails.purchaseInfo);
    }

    public BillingProcessor getProcessor() {
        return processor;
    }

    /**
     * Inner class with a private constructor, so only IabHandler can create it.
     */
    public class IabServiceUnavailableException extends CSException {
        private IabServiceUnavailableException() {
            super("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
        }
    }

    static {
        int requestCode;
        Field field;
        try {
            // getDeclaredField with setAccessible reads the value even when the field is not
            // public; a static field needs no instance, hence get(null).
            field = BillingProcessor.class.getDeclaredField("PURCHASE_FLOW_REQUEST_CODE");
            field.setAccessible(true);
            Object value = field.get(null);
            requestCode = value == null ? 32459 : (int) value;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            requestCode = 32459;
        }
        PURCHASE_FLOW_REQUEST_CODE = requestCode;
    }
}
