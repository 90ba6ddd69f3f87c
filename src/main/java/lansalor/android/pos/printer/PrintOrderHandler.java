/*
 * Builds the receipt for an order and sends it to the application's printer, either as one picture
 * of a laid-out PrinterPatternView or as text and command bytes. In text mode getActionPrint
 * writes the logo, store lines, order lines, product header and rows, price summary, QR code and
 * closing summary, in that order. Each section comes from a private method that returns a list of
 * byte arrays. The saved PrinterPattern decides which items appear, and SystemSetting formats
 * money and picks the header spacing. Both are read into fields once, when the handler is
 * constructed.
 */
package lansalor.android.pos.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.offercharge.OfferCharge;
import lansalor.android.pos.offercharge.OrderOfferCharge;
import lansalor.android.pos.order.Order;
import lansalor.android.pos.product.Product;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.Store;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.date.DateHelper;
import lansalor.android.utility.view.ViewHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PrintOrderHandler {

    /**
     * Values stored under Key.PRINT_MODE; print compares only against PRINT_MODE_IMAGE, so any
     * other value prints as text.
     */
    public static final int PRINT_MODE_TEXT = 1;
    public static final int PRINT_MODE_IMAGE = 2;

    private CSApplication csApplication = CSApplication.getInstance();
    /**
     * Read once at construction; every section builder checks its items against this field.
     */
    private PrinterPattern pattern = csApplication.getPreferences().getData(Key.PRINTER_PATTERN, PrinterPattern.class);
    private SystemSetting setting = csApplication.getSystemSetting();

    /**
     * Maps the three listed statuses to localized text; any other status yields an empty string,
     * which still prints as a blank line when ORDER_STATUS is enabled.
     */
    public String getOrderStatusText(Order order) {
        CSApplication application = CSApplication.getInstance();
        String orderStatusText = "";
        switch (order.getStatus()) {
            case UNCHECK:
                orderStatusText = application.getString(R.string.order_uncheck);
                break;
            case CHECKED:
                orderStatusText = application.getString(R.string.order_checked);
                break;
            case CANCELED:
                orderStatusText = application.getString(R.string.order_canceled);
                break;
        }
        return orderStatusText;
    }

    /**
     * Collects up to four lines in a fixed order: derivative label, offer label, charge label,
     * then the remark after the localized remark title; null labels and an empty remark are left
     * out.
     */
    public List<String> getProductLabels(Product product) {
        List<String> labels = new ArrayList<>(4);

        String derivativeLabel = product.getDerivativeLabel(csApplication, setting);
        if (derivativeLabel != null)
            labels.add(derivativeLabel);

        Map<OfferCharge.Type, String> map = product.getOfferChargeLabelMap(csApplication, setting);
        String offerLabel = map.get(OfferCharge.Type.OFFER);
        if (offerLabel != null)
            labels.add(offerLabel);
        String chargeLabel = map.get(OfferCharge.Type.CHARGE);
        if (chargeLabel != null)
            labels.add(chargeLabel);

        if (!TextUtils.isEmpty(product.getRemark()))
            labels.add(csApplication.getString(R.string.txt_remark) + ": " + product.getRemark());

        return labels;
    }

    /**
     * A sign from the type, minus for an offer and plus for a charge, is followed by the value. A
     * numeric offer of 10 becomes minus plus setting.format(10), and a percentage charge of 12.5
     * becomes "+12%" because the cast drops the fraction.
     */
    public String getUnitPriceOdOrderOfferCharge(OrderOfferCharge offerCharge) {
        String unitPrice = "";

        // Prefix
        switch (offerCharge.getType()) {
            case OFFER:
                unitPrice += "-";
                break;
            case CHARGE:
                unitPrice += "+";
                break;
        }

        // Number
        switch (offerCharge.getMethod()) {
            case NUMERIC:
                unitPrice += setting.format(offerCharge.getValue());
                break;
            case PERCENTAGE:
                unitPrice += (int) offerCharge.getValue() + "%";
                break;
        }

        return unitPrice;
    }

    public Printer.ActionSendCommand getActionPrint(final PrinterPatternView patternView) {
        return new Printer.ActionSendCommand() {

            @Override
            public void send(OutputStream outputStream) throws IOException {
                // Initialize printer (Set line spacing)
                outputStream.write(Printer.Commands.getLineSpacing((byte) 6));
                // Pushes the spacing command out ahead of the logo raster.
                outputStream.flush();

                // Print Logo
                View logo = patternView.findViewById(R.id.view_logo_to_print);
                // The logo prints only if the pattern view shows it. Printer's black and white
                // conversion ignores alpha, so painting the background white keeps transparent
                // areas from turning into black dots.
                if (logo.getVisibility() == View.VISIBLE) {
                    logo.setBackgroundColor(Color.WHITE);
                    Bitmap logoBitmap = ViewHelper.createBitmap(logo);
                    csApplication.getPrinter().outputBitmapData(outputStream, logoBitmap);
                }

                // Print Data
                List<byte[]> dataList = new ArrayList<>();
                // Sections are gathered into one list and written in this order, with a separator
                // and a line feed between them; item rows follow the header directly.
                dataList.add(Printer.Commands.FEED_LINE);
                dataList.addAll(getStoreData());
                dataList.add(Printer.SEPARATOR);
                dataList.add(Printer.Commands.FEED_LINE);
                dataList.addAll(getOrderData(patternView.getOrder()));
                dataList.add(Printer.SEPARATOR);
                dataList.add(Printer.Commands.FEED_LINE);
                dataList.addAll(getProductHeaderData());
                dataList.addAll(getItemListData(patternView.getOrder()));
                dataList.add(Printer.SEPARATOR);
                dataList.add(Printer.Commands.FEED_LINE);
                dataList.addAll(getProductSummaryData(patternView.getOrder()));
                for (byte[] data : dataList) {
                    outputStream.write(data);
                }
                // The list is reused for the lines after the QR code, so it must be emptied before
                // they are added.
                dataList.clear();

                // Print QR-Code
                View qrCode = patternView.findViewById(R.id.view_qr_code_to_print);
                // Both branches add the same blank lines and feed, so the summary is spaced the
                // same whether or not a QR code was printed.
                switch (qrCode.getVisibility()) {
                    case View.VISIBLE:
                        Bitmap qrCodeBitmap = ViewHelper.createBitmap(qrCode);
                        csApplication.getPrinter().outputBitmapData(outputStream, qrCodeBitmap);
                        dataList.add(" \n \n ".getBytes());
                        dataList.add(Printer.Commands.FEED_LINE);
                        break;
                    case View.INVISIBLE:
                    case View.GONE:
                        dataList.add(" \n \n ".getBytes());
                        dataList.add(Printer.Commands.FEED_LINE);
                        break;
                }

                // Print description
                dataList.addAll(getSummaryData());
                for (byte[] data : dataList) {
                    outputStream.write(data);
                }
            }
        };
    }

    /**
     * Prints the order on the connected printer in the saved print mode (text or picture), then
     * opens the cash drawer if one is set. The paper width is the one the settings page gave the
     * printer. Called on the UI thread, which lays out the receipt while a worker thread waits for
     * it and sends it.
     */
    public void print(Context context, Order order) {
        // Fetched here and used by the worker thread below.
        final Printer printer = csApplication.getPrinter();
        // Picture mode renders the whole receipt as one bitmap. Text mode builds the view in
        // layout mode, and getActionPrint reads its order, logo and QR code views.
        final boolean isPicture = csApplication.getPreferences().getData(Key.PRINT_MODE, Integer.class) == PRINT_MODE_IMAGE;
        final PrinterPatternView patternView = new PrinterPatternView(context,
                isPicture ? PrinterPatternView.MODE_TO_PRINT : PrinterPatternView.MODE_TO_LAYOUT);
        // Only failures are reported, by printing the stack trace and showing a short toast;
        // didPrint does nothing.
        final Printer.CallBack callBack = new Printer.CallBack() {
            @Override
            public void didPrint() {
            }

            @Override
            public void failedToPrint(Exception e) {
                e.printStackTrace();
                csApplication.shortToast(R.string.msg_failure_to_print);
            }
        };
        // The view is given the order on the calling thread before the worker starts.
        patternView.showToLayout(order);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isPicture) {
                    printer.print(patternView.getBitmapToPrint(), callBack);
                } else {
                    // getActionPrint reads view visibility and renders bitmaps from the views, so
                    // layout must have finished first.
                    patternView.waitViewLayouted();
                    printer.print(getActionPrint(patternView), callBack);
                }
                // The drawer command runs after printing on the same thread, so that send has
                // already cleared the printer's busy flag. If another thread is sending,
                // sendCommand drops it. It bypasses print, so it goes out without the initialize
                // and end framing.
                if (csApplication.getPreferences().getData(Key.IS_CASH_DRAWER, Boolean.class))
                    printer.sendCommand(Collections.singletonList(Printer.Commands.OPEN_CASH_DRAWER), callBack);
            }
        }).start();
    }

    /**
     * Each enabled, non-empty store field adds its Big5 text and a line feed, in the order name,
     * tax ID, phone, address; the store is read from preferences on each call.
     */
    private List<byte[]> getStoreData() {
        List<byte[]> dataList = new ArrayList<>();
        Store store = csApplication.getPreferences().getData(Key.STORE, Store.class);

        // Store Name
        if (pattern.isEnabled(PrinterPattern.Item.STORE_NAME) && !TextUtils.isEmpty(store.getName())) {
            dataList.add(Printer.createBig5Data(store.getName()));
            dataList.add(Printer.Commands.FEED_LINE);
        }

        // Store Tax ID
        if (pattern.isEnabled(PrinterPattern.Item.TAX_ID) && !TextUtils.isEmpty(store.getTaxId())) {
            dataList.add(Printer.createBig5Data(store.getTaxId()));
            dataList.add(Printer.Commands.FEED_LINE);
        }

        // Store Phone
        if (pattern.isEnabled(PrinterPattern.Item.PHONE) && !TextUtils.isEmpty(store.getPhone())) {
            dataList.add(Printer.createBig5Data(store.getPhone()));
            dataList.add(Printer.Commands.FEED_LINE);
        }

        // Store Address
        if (pattern.isEnabled(PrinterPattern.Item.ADDRESS) && !TextUtils.isEmpty(store.getAddress())) {
            dataList.add(Printer.createBig5Data(store.getAddress()));
            dataList.add(Printer.Commands.FEED_LINE);
        }

        return dataList;
    }

    /**
     * Date and serial number are encoded with the platform default charset, while status and tags
     * use Big5.
     */
    private List<byte[]> getOrderData(Order order) {
        List<byte[]> dataList = new ArrayList<>();

        // Order Date Established
        if (pattern.isEnabled(PrinterPattern.Item.ORDER_ESTABLISHED_DATE)) {
            dataList.add(DateHelper.CUSTOM_FORMAT.format(order.getDateEstablished()).getBytes());
            dataList.add(Printer.Commands.FEED_LINE);
        }

        // Order Serial Number
        if (pattern.isEnabled(PrinterPattern.Item.ORDER_SERIAL_NUMBER)) {
            dataList.add(order.getSerialNo().getBytes());
            dataList.add(Printer.Commands.FEED_LINE);
        }

        // Order Status
        if (pattern.isEnabled(PrinterPattern.Item.ORDER_STATUS)) {
            dataList.add(Printer.createBig5Data(getOrderStatusText(order)));
            dataList.add(Printer.Commands.FEED_LINE);
        }

        // Tag 1
        String tag1 = order.getOptionList().get(0).getName();
        // Both tag names are read before their pattern checks, so the option list needs at least
        // two entries even when tags are disabled.
        if (pattern.isEnabled(PrinterPattern.Item.ORDER_TAG_1) && !TextUtils.isEmpty(tag1)) {
            dataList.add(Printer.createBig5Data(tag1));
            dataList.add(Printer.Commands.FEED_LINE);
        }

        // Tag 2
        String tag2 = order.getOptionList().get(1).getName();
        if (pattern.isEnabled(PrinterPattern.Item.ORDER_TAG_2) && !TextUtils.isEmpty(tag2)) {
            dataList.add(Printer.createBig5Data(tag2));
            dataList.add(Printer.Commands.FEED_LINE);
        }

        return dataList;
    }

    /**
     * The header is one Big5 line of four localized titles separated by bars, with wider gaps
     * before the unit price and amount titles for traditional Chinese.
     */
    private List<byte[]> getProductHeaderData() {
        List<byte[]> dataList = new ArrayList<>();

        if (pattern.isEnabled(PrinterPattern.Item.ORDER_TITLE)) {
            final String item = csApplication.getString(R.string.printerPattern_item);
            final String quantity = csApplication.getString(R.string.printerPattern_quantity);
            final String unitPrice = csApplication.getString(R.string.printerPattern_unitPrice);
            final String money = csApplication.getString(R.string.printerPattern_money);
            switch (setting.getLanguage()) {
                case CHINESE_TRADITIONAL:
                    dataList.add(Printer.createBig5Data(item + "   |    " + quantity + "|          " + unitPrice + "|            " + money));
                    break;
                default:
                    dataList.add(Printer.createBig5Data(item + "   |    " + quantity + "|         " + unitPrice + "|          " + money));
            }
            dataList.add(Printer.Commands.FEED_LINE);
        }

        return dataList;
    }

    private static final String SPACE = "  ";
    /**
     * Each width equals its precision, so a field is padded on the left to exactly that width and
     * cut to it if longer. A full row is 8 + 1 + 14 + 1 + 16 = 40 characters and the price-only
     * row 31. A 17-character total would lose its last character.
     */
    private static final String FORMAT_QTY_UPRICE_TPRICE = "%8.8s %14.14s %16.16s";
    private static final String FORMAT_UPRICE_TPRICE = "%14.14s %16.16s";
    private static final String FORMAT_PRICE = "%16.16s";

    private List<byte[]> getItemListData(Order order) {
        List<byte[]> dataList = new ArrayList<>();

        // Product List
        if (pattern.isEnabled(PrinterPattern.Item.ORDER_CONTENT)) {
            // Each product prints its name, then its labels, then a right-aligned row of quantity,
            // unit price and total.
            for (Product product : order.getProductList()) {
                String productName = product.getName();
                dataList.add(Printer.createBig5Data(productName));
                dataList.add(Printer.Commands.FEED_LINE);

                List<String> labels = getProductLabels(product);
                if (!labels.isEmpty()) {
                    // Each label is indented by SPACE on its own line: labels A and B become "
                    // A", newline, "  B".
                    String labelText = SPACE + TextUtils.join("\n" + SPACE, labels);
                    dataList.add(Printer.createBig5Data(labelText));
                    dataList.add(Printer.Commands.FEED_LINE);
                }

                dataList.add(Printer.Commands.ALIGN_RIGHT);
                String info = String.format(FORMAT_QTY_UPRICE_TPRICE,
                        product.getQuantity(),
                        setting.format(product.getPrice()),
                        setting.format(product.getTotal())
                );
                dataList.add(info.getBytes());
                dataList.add(Printer.Commands.FEED_LINE);
                // Alignment returns to left after each right-aligned row so the next name starts
                // at the left.
                dataList.add(Printer.Commands.ALIGN_LEFT);
            }
        }

        // Offer Charge List
        if (pattern.isEnabled(PrinterPattern.Item.ORDER_OFFER_CHARGE)) {
            // Each offer or charge prints its name, then a right-aligned row of its signed unit
            // value and the amount taken from the order's price map.
            Map<OrderOfferCharge, Double> offerChargePriceMap = order.getOfferChargePriceMap();
            for (OrderOfferCharge offerCharge : order.getOfferChargeList()) {
                dataList.add(Printer.createBig5Data(offerCharge.getName()));
                dataList.add(Printer.Commands.FEED_LINE);
                dataList.add(Printer.Commands.ALIGN_RIGHT);
                final String offerUnit = getUnitPriceOdOrderOfferCharge(offerCharge);
                final String offerPrice = setting.format(offerChargePriceMap.get(offerCharge));
                dataList.add(String.format(FORMAT_UPRICE_TPRICE, offerUnit, offerPrice).getBytes());
                dataList.add(Printer.Commands.FEED_LINE);
                dataList.add(Printer.Commands.ALIGN_LEFT);
            }
        }

        return dataList;
    }

    private List<byte[]> getProductSummaryData(Order order) {
        List<byte[]> dataList = new ArrayList<>();

        Tax tax = csApplication.getPreferences().getData(Key.TAX, Tax.class);
        // All amounts below come from this map, computed with the tax saved in preferences.
        Map<Order.Title, Double> priceMap = order.calculateAllPrice(tax);

        // Left Quantity of Products & Subtotal
        String leftText;
        String leftQuantity = "";
        if (pattern.isEnabled(PrinterPattern.Item.ORDER_PRODUCT_AMOUNT)) {
            // The localized template's # is replaced by the order's total product quantity.
            leftQuantity = csApplication.getString(R.string.txt_total_items_count)
                    .replace("#", String.valueOf(order.getQuantityOfAllProducts()));
        }
        String leftSubtotal = "";
        if (pattern.isEnabled(PrinterPattern.Item.ORDER_SUBTOTAL)) {
            leftSubtotal = csApplication.getString(R.string.printPatternLayout_demoAllSubtotalTitle)
                    + String.format(FORMAT_PRICE, setting.format(priceMap.get(Order.Title.SUBTOTAL)));
        }

        // Tax Text
        String rightTaxText = "";
        if (pattern.isEnabled(PrinterPattern.Item.ORDER_TAX)) {
            rightTaxText = csApplication.getString(R.string.printPatternLayout_demoAllTaxTitle)
                    + String.format(FORMAT_PRICE, setting.format(priceMap.get(Order.Title.TOTAL_TAX)));
        }

        // Total Text
        String rightTotalText = "";
        if (pattern.isEnabled(PrinterPattern.Item.ORDER_TOTAL)) {
            rightTotalText = csApplication.getString(R.string.printPatternLayout_demoAllTotalTitle)
                    + String.format(FORMAT_PRICE, setting.format(priceMap.get(Order.Title.TOTAL)));
        }

        // Padding is counted in Big5 bytes, where a Chinese character takes two. With a 10-byte
        // quantity and a 25-byte subtotal, 13 spaces go between them to reach 48. If both parts
        // are empty or there is no room, they are joined without spaces.
        int leftTextBytes = 0;
        if (!leftQuantity.isEmpty())
            leftTextBytes += Printer.createBig5Data(leftQuantity).length;
        if (!leftSubtotal.isEmpty())
            leftTextBytes += Printer.createBig5Data(leftSubtotal).length;
        int paddings = Printer.LENGTH_WIDTH - leftTextBytes;
        if (leftTextBytes > 0 && paddings > 0) {
            StringBuilder paddingsText = new StringBuilder(leftQuantity);
            final String whiteSpace = " ";
            for (int i = 0; i < paddings; i++)
                paddingsText.append(whiteSpace);
            paddingsText.append(leftSubtotal);
            leftText = paddingsText.toString();
        } else {
            leftText = leftQuantity + leftSubtotal;
        }

        // Add Items Count and Subtotal *before* tax
        if (!leftText.isEmpty()) {
            dataList.add(Printer.createBig5Data(leftText));
            dataList.add(Printer.Commands.FEED_LINE);
        }

        // Tax
        if (!rightTaxText.isEmpty()) {
            // Tax and total each print as a right-aligned line: the title, then the amount padded
            // to 16 characters.
            dataList.add(Printer.Commands.ALIGN_RIGHT);
            dataList.add(Printer.createBig5Data(rightTaxText));
            dataList.add(Printer.Commands.FEED_LINE);
            dataList.add(Printer.Commands.ALIGN_LEFT);

        }

        // Total amount
        if (!rightTotalText.isEmpty()) {
            dataList.add(Printer.Commands.ALIGN_RIGHT);
            dataList.add(Printer.createBig5Data(rightTotalText));
            dataList.add(Printer.Commands.FEED_LINE);
            dataList.add(Printer.Commands.ALIGN_LEFT);
        }

        return dataList;
    }

    /**
     * The free-text summary prints centred, and only when it is enabled and non-empty.
     */
    private List<byte[]> getSummaryData() {
        List<byte[]> dataList = new ArrayList<>();
        String summary = pattern.getSummary();
        if (pattern.isEnabled(PrinterPattern.Item.SUMMARY) && !TextUtils.isEmpty(summary)) {
            dataList.add(Printer.Commands.ALIGN_CENTER);
            dataList.add(Printer.createBig5Data(summary));
            dataList.add(Printer.Commands.FEED_LINE);
            dataList.add(Printer.Commands.ALIGN_LEFT);
        }
        return dataList;
    }

}
