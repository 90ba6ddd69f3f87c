/*
 * Draws a receipt preview from the saved printer pattern and store preferences and shows or hides
 * each section as the pattern's items are switched. In the non-default modes it also fills in an
 * order and can turn the result into a bitmap for printing. Construction loads the pattern, store,
 * tax, settings and logo, maps items to views, applies every saved flag and builds a dialog.
 * showToLayout then fills the order, shows the dialog and starts run() on a worker thread. run()
 * waits for a layout pass, resizes the view to its full height, and in print mode captures the
 * bitmap after a second pass. isLayouted, isScaled and bitmapToPrint are shared between the UI
 * thread and the waiting threads, which poll them every 50 ms.
 */
package lansalor.android.pos.printer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.offercharge.OrderOfferCharge;
import lansalor.android.pos.order.Order;
import lansalor.android.pos.printer.PrinterPattern.Item;
import lansalor.android.pos.product.Product;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.Store;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.date.DateHelper;
import lansalor.android.utility.view.CustomLayout;
import lansalor.android.utility.view.ViewHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.glxn.qrgen.android.QRCode;

import static lansalor.android.pos.printer.PrinterPattern.Item.ADDRESS;
import static lansalor.android.pos.printer.PrinterPattern.Item.LOGO;
import static lansalor.android.pos.printer.PrinterPattern.Item.ORDER_CONTENT;
import static lansalor.android.pos.printer.PrinterPattern.Item.ORDER_ESTABLISHED_DATE;
import static lansalor.android.pos.printer.PrinterPattern.Item.ORDER_OFFER_CHARGE;
import static lansalor.android.pos.printer.PrinterPattern.Item.ORDER_SERIAL_NUMBER;
import static lansalor.android.pos.printer.PrinterPattern.Item.ORDER_STATUS;
import static lansalor.android.pos.printer.PrinterPattern.Item.ORDER_TAG_1;
import static lansalor.android.pos.printer.PrinterPattern.Item.ORDER_TAG_2;
import static lansalor.android.pos.printer.PrinterPattern.Item.ORDER_TAX;
import static lansalor.android.pos.printer.PrinterPattern.Item.PHONE;
import static lansalor.android.pos.printer.PrinterPattern.Item.STORE_NAME;
import static lansalor.android.pos.printer.PrinterPattern.Item.TAX_ID;

/**
 * Implements Runnable so that the layout-then-capture sequence in run() can wait on a background
 * thread while its view work is posted to the UI thread.
 */
public class PrinterPatternView extends CustomLayout implements Runnable {

    /**
     * MODE_DEFAULT only previews the pattern for editing: no tax or setting is loaded, empty store
     * fields stay visible and showToLayout returns at once. MODE_TO_LAYOUT fills and lays out an
     * order, and MODE_TO_PRINT also produces the bitmap.
     */
    public static final int MODE_DEFAULT = 0, MODE_TO_LAYOUT = 1, MODE_TO_PRINT = 2;

    private int mode = MODE_DEFAULT;
    private View view;
    private Context context;
    private PrinterPattern pattern;
    private Order order;
    private Tax tax;
    private Store store;
    /**
     * Holds only the store and order header items that setText writes into.
     */
    private Map<PrinterPattern.Item , TextView> textViewMap = new HashMap<>();
    private PrinterPatternLayoutAdapter adapter;
    private SystemSetting setting;
    /**
     * Written on the UI thread in run() and polled by getBitmapToPrint on another thread, so it is
     * volatile.
     */
    private volatile Bitmap bitmapToPrint;
    private Bitmap storeBitmap;
    private ImageView ivQr1, ivQr2;

    /**
     * isLayouted is set by onLayout and cleared before each pass that has to be waited for.
     * isScaled becomes true once the view has been resized to its measured height.
     */
    private volatile boolean isLayouted, isScaled;
    private AlertDialog dialog;

    /**
     * mode must be assigned before onInitialize, because it decides whether tax and setting are
     * loaded, and onViewInitialized dereferences tax in the non-default modes.
     */
    public PrinterPatternView(@NonNull Context context, int mode) {
        super(context);
        this.mode = mode;
        onInitialize(context);
        View view = inflate(context , getLayoutId() , null);
        addView(view);
        onViewInitialized(view);

    }

    /**
     * Layout-inflated instances keep MODE_DEFAULT, so they never load order data.
     */
    public PrinterPatternView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        this.context = context;
        // setVisibility changes this object as items are toggled, and setText rereads the stored
        // pattern to learn an item's saved flag.
        pattern = CSApplication.getInstance().getPreferences().getData(Key.PRINTER_PATTERN , PrinterPattern.class);
        store = CSApplication.getInstance().getPreferences().getData(Key.STORE, Store.class);
        adapter = new PrinterPatternLayoutAdapter(context);
        switch (mode){
            case MODE_TO_LAYOUT:
            case MODE_TO_PRINT:
                tax = CSApplication.getInstance().getPreferences().getData(Key.TAX, Tax.class);
                setting = CSApplication.getInstance().getSystemSetting();
                break;
        }
        // The logo comes from the app-private file store.jpg. A missing file leaves storeBitmap
        // null without an error, and so does data that BitmapFactory cannot decode.
        try {
            FileInputStream fis = context.openFileInput("store.jpg");
            storeBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.view_printer_pattern;
    }

    @Override
    protected void onViewInitialized(View view) {
        super.onViewInitialized(view);
        this.view = view;

        ivQr1 = view.findViewById(R.id.imv_urlQR);
        ivQr2 = view.findViewById(R.id.imv_url2QR);

        RecyclerView rvList = view.findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(context));
        rvList.setAdapter(adapter);

        textViewMap.put(STORE_NAME, view.findViewById(R.id.tv_storeName));
        textViewMap.put(TAX_ID, view.findViewById(R.id.tv_taxIdNumber));
        textViewMap.put(PHONE, view.findViewById(R.id.tv_phone));
        textViewMap.put(ADDRESS, view.findViewById(R.id.tv_address));

        textViewMap.put(ORDER_ESTABLISHED_DATE, view.findViewById(R.id.tv_orderCreateTime));
        textViewMap.put(ORDER_SERIAL_NUMBER, view.findViewById(R.id.tv_orderId));
        textViewMap.put(ORDER_STATUS, view.findViewById(R.id.tv_orderStatus));
        textViewMap.put(ORDER_TAG_1, view.findViewById(R.id.tv_orderOption));
        textViewMap.put(ORDER_TAG_2, view.findViewById(R.id.tv_orderOption2));

        // Applies each item's saved flag. Through setVisibility this also sets the separator lines
        // and the adapter's sample type.
        for (Item item : Item.values()) setVisibility(item, pattern.isEnabled(item));

        ((TextView) view.findViewById(R.id.tv_conclusion)).setText(pattern.getSummary());

        // In the non-default modes, setText hides any store item whose value is empty or null.
        setText(STORE_NAME, store.getName());
        setText(TAX_ID, store.getTaxId());
        setText(PHONE, store.getPhone());
        setText(ADDRESS, store.getAddress());

        if(storeBitmap != null) {
            ((ImageView) view.findViewById(R.id.imv_logo)).setImageBitmap(storeBitmap);
        }
        else {
            // In MODE_DEFAULT the logo slot stays as the pattern has it, so it can still be
            // toggled without a logo file.
            switch (mode){
                case MODE_TO_LAYOUT:
                case MODE_TO_PRINT:
                    setVisibility(LOGO , false);
            }
        }



        switch (mode){
            case MODE_TO_LAYOUT:
            case MODE_TO_PRINT:
                // With tax disabled, the tax row is hidden whatever the pattern says.
                if (!tax.isEnabled()) setVisibility(ORDER_TAX , false);
                // The dialog hosts this view so that it is attached and laid out. showToLayout
                // shows it, and waitViewLayouted or getBitmapToPrint dismisses it.
                dialog = new AlertDialog.Builder(context).setView(this).setPositiveButton(R.string.txt_ok, null).create();
                break;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Marks a finished layout pass, which run() and waitViewLayouted poll for.
        isLayouted = true;
    }

    /**
     * The first call (isScaled false) waits for the initial layout and then schedules a resize and
     * a second pass. In MODE_TO_PRINT the resize starts a new thread whose call sees isScaled
     * true, waits for the second pass and captures the bitmap. MODE_DEFAULT does nothing.
     */
    @Override
    public void run() {
        if (mode != MODE_DEFAULT) {
            // Busy-waits in 50 ms steps for onLayout, so run() must stay off the UI thread, which
            // performs that layout.
            while (!isLayouted) try { Thread.sleep(50); } catch (InterruptedException e) {}

            if (isScaled) CSApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The capture runs on the UI thread, and the result is published through the
                    // volatile field that getBitmapToPrint polls.
                    bitmapToPrint = ViewHelper.createBitmap(PrinterPatternView.this);
                }
            });
            else CSApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both specs are 0, that is MeasureSpec.UNSPECIFIED with size 0, so the view
                    // reports the full height its content wants, even when that is taller than the
                    // dialog.
                    measure(0, 0);
                    getLayoutParams().height = getMeasuredHeight();
                    // isLayouted is cleared before requestLayout and before isScaled is set.
                    // Waiters that see isScaled true therefore only accept the layout that follows
                    // the resize.
                    isLayouted = false;
                    requestLayout();
                    isScaled = true;
                    if (mode == MODE_TO_PRINT) new Thread(PrinterPatternView.this).start();
                }
            });
        }
    }

    /**
     * Records the flag in pattern and shows or hides the item's views (GONE when hidden). It then
     * recomputes the separator line of the group the item belongs to.
     */
    public void setVisibility(PrinterPattern.Item item, boolean visible) {
        pattern.setEnabled(item, visible);
        // Stays SAMPLE_TYPE_NONE when product content and offer charges both end up disabled.
        int sample = PrinterPatternLayoutAdapter.SAMPLE_TYPE_NONE;
        switch (item) {
            case LOGO:
                changeViewVisibilityStatus(R.id.imv_logo, visible);
                changeViewVisibilityStatus(R.id.view_logo_to_print, visible);
                checkInfoLineNeedGone();
                break;
            case STORE_NAME:
                changeViewVisibilityStatus(R.id.tv_storeName, visible);
                checkInfoLineNeedGone();
                break;
            case TAX_ID:
                changeViewVisibilityStatus(R.id.tv_taxIdNumber, visible);
                checkInfoLineNeedGone();                break;
            case PHONE:
                changeViewVisibilityStatus(R.id.tv_phone, visible);
                checkInfoLineNeedGone();
                break;
            case ADDRESS:
                changeViewVisibilityStatus(R.id.tv_address, visible);
                checkInfoLineNeedGone();

                break;
            case WEB_SITE_1:
                changeViewVisibilityStatus(R.id.imv_urlQR, visible);
                checkIsQrCodesGone();
                break;
            case WEB_SITE_2:
                changeViewVisibilityStatus(R.id.imv_url2QR, visible);
                checkIsQrCodesGone();
                break;
            case ORDER_ESTABLISHED_DATE:
                changeViewVisibilityStatus(R.id.tv_orderCreateTime, visible);
                checkOrderLineNeedGone();
                break;
            case ORDER_SERIAL_NUMBER:
                changeViewVisibilityStatus(R.id.tv_orderId, visible);
                checkOrderLineNeedGone();
                break;
            case ORDER_STATUS:
                changeViewVisibilityStatus(R.id.tv_orderStatus, visible);
                checkOrderLineNeedGone();
                break;
            case ORDER_TAG_1:
                changeViewVisibilityStatus(R.id.tv_orderOption, visible);
                checkOrderLineNeedGone();
                break;
            case ORDER_TAG_2:
                changeViewVisibilityStatus(R.id.tv_orderOption2, visible);
                checkOrderLineNeedGone();
                break;
            case ORDER_TITLE:
                changeViewVisibilityStatus(R.id.ll_title, visible);
                checkDetailLineNeedGone();
                break;
            case ORDER_CONTENT:
                // Product and offer-charge rows live in the adapter, not in views, so the sample
                // type depends on both flags. For example, hiding ORDER_CONTENT while
                // ORDER_OFFER_CHARGE is enabled gives SAMPLE_TYPE_OFFER_CHARGE_ONLY.
                if(pattern.isEnabled(ORDER_OFFER_CHARGE))
                    if(visible) sample = PrinterPatternLayoutAdapter.SAMPLE_TYPE_ALL;
                    else sample = PrinterPatternLayoutAdapter.SAMPLE_TYPE_OFFER_CHARGE_ONLY;
                else {
                    if (visible) sample = PrinterPatternLayoutAdapter.SAMPLE_TYPE_PRODUCT_ONLY;
                }
                adapter.setSample(sample);
                // Must run after pattern.setEnabled above, because the detail-line check reads
                // pattern flags rather than view visibility for these two items.
                checkDetailLineNeedGone();
                break;
            case ORDER_OFFER_CHARGE:
                // Mirrors the ORDER_CONTENT case: turning on offer charges with product content
                // disabled gives SAMPLE_TYPE_OFFER_CHARGE_ONLY.
                if(pattern.isEnabled(ORDER_CONTENT))
                    if(visible) sample = PrinterPatternLayoutAdapter.SAMPLE_TYPE_ALL;
                    else sample = PrinterPatternLayoutAdapter.SAMPLE_TYPE_PRODUCT_ONLY;
                else {
                    if (visible) sample = PrinterPatternLayoutAdapter.SAMPLE_TYPE_OFFER_CHARGE_ONLY;
                }
                adapter.setSample(sample);
                checkDetailLineNeedGone();
                break;
            case ORDER_PRODUCT_AMOUNT:
                changeViewVisibilityStatus(R.id.tv_allQuantity, visible);
                break;
            case ORDER_SUBTOTAL:
                changeViewVisibilityStatus(R.id.tv_allSubtotalTitle, visible);
                changeViewVisibilityStatus(R.id.tv_allSubtotal, visible);
                break;
            case ORDER_TAX:
                changeViewVisibilityStatus(R.id.tv_allTaxTitle, visible);
                changeViewVisibilityStatus(R.id.tv_allTax, visible);
                break;
            case ORDER_TOTAL:
                changeViewVisibilityStatus(R.id.tv_allTotalTitle, visible);
                changeViewVisibilityStatus(R.id.tv_allTotal, visible);
                break;
            case SUMMARY:
                changeViewVisibilityStatus(R.id.tv_conclusion, visible);
                break;
        }

    }

    /**
     * Resets bitmapToPrint and both flags so that a reused view waits for the new order's layout
     * and does not return the previous bitmap.
     */
    public void showToLayout(Order order) {
        if (mode == MODE_DEFAULT) return;
        this.order = order;
        bitmapToPrint = null;

        isLayouted = false;
        isScaled = false;

        PrintOrderHandler handler = new PrintOrderHandler();

        // Each setText hides its item when the value is empty, and restores the saved flag when it
        // is not.
        setText(ORDER_ESTABLISHED_DATE , DateHelper.CUSTOM_FORMAT.format(order.getDateEstablished()));
        setText(ORDER_SERIAL_NUMBER , order.getSerialNo());
        // Tag 1 and tag 2 come from the order options at index 0 and index 1.
        setText(ORDER_TAG_1 , order.getOptionList().get(0).getName());
        setText(ORDER_TAG_2 , order.getOptionList().get(1).getName());
        setText(ORDER_STATUS , handler.getOrderStatusText(order));


        ((TextView) view.findViewById(R.id.tv_allQuantity)).setText(context.getString(R.string.txt_total_items_count).replace("#", String.valueOf(order.getQuantityOfAllProducts())));

        // Prices are calculated with the loaded tax. Only the SUBTOTAL, TOTAL_TAX and TOTAL
        // entries are read here.
        Map<Order.Title , Double> priceMap = order.calculateAllPrice(tax);

        ((TextView) view.findViewById(R.id.tv_allSubtotal)).setText(setting.format(priceMap.get(Order.Title.SUBTOTAL)));
        ((TextView) view.findViewById(R.id.tv_allTax)).setText(setting.format(priceMap.get(Order.Title.TOTAL_TAX)));
        ((TextView) view.findViewById(R.id.tv_allTotal)).setText(setting.format(priceMap.get(Order.Title.TOTAL)));

        // Sized for products plus offer charges. Products are added first, so they list above the
        // offer charges.
        List<PrinterPatternLabel> patternItemList = new ArrayList<>(order.getProductList().size() + order.getOfferChargeList().size());

        for (Product product : order.getProductList()) {
            PrinterPatternLabel patternItem = new PrinterPatternLabel();
            patternItem.setName(product.getName());
            patternItem.setQty(String.valueOf(product.getQuantity()));
            patternItem.setUnitPrice(setting.format(product.getPrice()));
            patternItem.setPrice(setting.format(product.getTotal()));

            List<String> tagLabelList = handler.getProductLabels(product);
            if(!tagLabelList.isEmpty()) patternItem.setDetail("　" + TextUtils.join("\n" + "　" , tagLabelList));

            patternItemList.add(patternItem);
        }
        Map<OrderOfferCharge, Double> offerChargeMap = order.getOfferChargePriceMap();
        // Offer charges have no quantity. Their price is looked up by the offer charge object in
        // offerChargeMap.
        for (OrderOfferCharge offerCharge : order.getOfferChargeList()) {
            PrinterPatternLabel patternItem = new PrinterPatternLabel();
            patternItem.setName(offerCharge.getName());
            patternItem.setUnitPrice(handler.getUnitPriceOdOrderOfferCharge(offerCharge));
            patternItem.setPrice(setting.format(offerChargeMap.get(offerCharge)));
            patternItemList.add(patternItem);
        }

        adapter.setPatternItemList(patternItemList);
        adapter.notifyDataSetChanged();

        // Website 0 feeds the first QR code and website 1 the second. An empty string hides that
        // code.
        List<String> webSiteList = store.getWebSiteList();
        if(webSiteList != null){
            if(webSiteList.get(0).isEmpty()){
                ivQr1.setVisibility(GONE);
            }
            else{
                ivQr1.setImageBitmap(QRCode.from(webSiteList.get(0)).bitmap());
            }
            if(webSiteList.get(1).isEmpty()){
                ivQr2.setVisibility(GONE);
            }
            else{
                ivQr2.setImageBitmap(QRCode.from(webSiteList.get(1)).bitmap());
            }
        }
        else{
            ivQr1.setVisibility(GONE);
            ivQr2.setVisibility(GONE);
        }

        // The QR views above were changed directly, bypassing setVisibility, so the wrapper's
        // visibility has to be recomputed here.
        checkIsQrCodesGone();

        // White backgrounds make the captured receipt render on white paper.
        setBackgroundColor(Color.WHITE);
        findViewById(R.id.view_logo_to_print).setBackgroundColor(Color.WHITE);
        findViewById(R.id.view_qr_code_to_print).setBackgroundColor(Color.WHITE);

        // Showing the dialog attaches the view and triggers the first layout that run() waits for.
        dialog.show();

        new Thread(this).start();
    }

    /**
     * Blocks until the resized second layout pass has finished, then closes the dialog. It must be
     * called off the UI thread, because the flags it polls are set by UI-thread work. MODE_DEFAULT
     * returns at once.
     */
    public void waitViewLayouted(){
        switch (mode) {
            case MODE_TO_LAYOUT:
            case MODE_TO_PRINT:
                // isScaled is read first: it is set after isLayouted is cleared for the second pass.
                while (!isScaled || !isLayouted) try { Thread.sleep(50); } catch (InterruptedException e) {}
                dialog.dismiss();
                break;
        }
    }

    /**
     * Only MODE_TO_PRINT blocks, polling every 50 ms until run() has stored the capture, and it
     * has the same off-UI-thread requirement. The other modes return null.
     */
    public Bitmap getBitmapToPrint() {
        if (mode == MODE_TO_PRINT) {
            while (bitmapToPrint == null) try { Thread.sleep(50); } catch (InterruptedException e) {}
            dialog.dismiss();
            return bitmapToPrint;
        }
        return null;
    }

    public PrinterPattern getPattern() {
        return pattern;
    }

    public Order getOrder() {
        return order;
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden items take no space in the receipt or its bitmap.
     */
    private void changeViewVisibilityStatus(int id, boolean visible){
        if(visible) view.findViewById(id).setVisibility(VISIBLE);
        else view.findViewById(id).setVisibility(GONE);
    }

    /**
     * The store-info separator is hidden only when the logo and all four store text views are
     * gone.
     */
    private void checkInfoLineNeedGone(){
        if(getViewVisibility(R.id.imv_logo) == GONE
                &&  getViewVisibility(R.id.tv_storeName) == GONE
                &&  getViewVisibility(R.id.tv_taxIdNumber) == GONE
                &&  getViewVisibility(R.id.tv_phone) == GONE
                &&  getViewVisibility(R.id.tv_address) == GONE) view.findViewById(R.id.vi_infoLine).setVisibility(GONE);
        else view.findViewById(R.id.vi_infoLine).setVisibility(VISIBLE);
    }

    /**
     * The order-header separator is hidden only when all five order header views are gone.
     */
    private void checkOrderLineNeedGone(){
        if(    getViewVisibility(R.id.tv_orderCreateTime) == GONE
                &&  getViewVisibility(R.id.tv_orderId) == GONE
                &&  getViewVisibility(R.id.tv_orderStatus) == GONE
                &&  getViewVisibility(R.id.tv_orderOption) == GONE
                &&  getViewVisibility(R.id.tv_orderOption2) == GONE) view.findViewById(R.id.vi_orderLine).setVisibility(GONE);
        else view.findViewById(R.id.vi_orderLine).setVisibility(VISIBLE);
    }

    /**
     * Reads the two content flags from pattern, because their rows are adapter items with no
     * single view to check.
     */
    private void checkDetailLineNeedGone(){
        if(    getViewVisibility(R.id.ll_title) == GONE
                && !pattern.isEnabled(ORDER_CONTENT)
                && !pattern.isEnabled(ORDER_OFFER_CHARGE)) view.findViewById(R.id.vi_detailLine).setVisibility(GONE);
        else view.findViewById(R.id.vi_detailLine).setVisibility(VISIBLE);
    }

    /**
     * Hides the QR wrapper only when both codes are gone.
     */
    private void checkIsQrCodesGone(){
        if(    getViewVisibility(R.id.imv_urlQR) == GONE
                && getViewVisibility(R.id.imv_url2QR) == GONE) view.findViewById(R.id.view_qr_code_to_print).setVisibility(GONE);
        else view.findViewById(R.id.view_qr_code_to_print).setVisibility(VISIBLE);
    }

    private int getViewVisibility(int resourceId){
        return view.findViewById(resourceId).getVisibility();
    }

    /**
     * Empty or null text never overwrites a view. In the non-default modes it hides the item and
     * clears its pattern flag, and other text restores the saved flag.
     */
    private void setText(PrinterPattern.Item item , String text){
        if(text == null || text.isEmpty()){
            switch (mode) {
                case MODE_TO_LAYOUT:
                case MODE_TO_PRINT:
                    setVisibility(item , false);
                    break;
            }
        }
        else {
            textViewMap.get(item).setText(text);
            // In the other modes a filled field shows again as the saved pattern has it, after an
            // earlier order's empty field hid it.
            if (mode != MODE_DEFAULT) setVisibility(item, CSApplication.getInstance().getPreferences()
                    .getData(Key.PRINTER_PATTERN, PrinterPattern.class).isEnabled(item));
        }
    }
}
