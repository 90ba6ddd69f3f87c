/*
 * Produces an order-by-order CSV: one block per order lists each product with its options and
 * offers, then the order's discount, charge, optional tax and total rows, and grand totals close
 * the file. getCsvBody turns each order into an OrderDetail, pulling subtotal, tax and total from
 * the adapter's price map and adding them to three running sums. It then sorts the details by
 * creation time according to sortType and writes the rows. getCsvFooter prints those sums, so it
 * depends on getCsvBody having run first, as getCsvString ensures. The tax setting, read once at
 * construction, decides whether tax figures are summed and whether tax rows appear.
 */
package lansalor.android.utility.export.report;

import android.support.annotation.NonNull;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.derivative.Derivative;
import lansalor.android.pos.derivative.DerivativeOption;
import lansalor.android.pos.offercharge.OfferCharge;
import lansalor.android.pos.offercharge.OrderOfferCharge;
import lansalor.android.pos.offercharge.ProductOfferCharge;
import lansalor.android.pos.order.Order;
import lansalor.android.pos.order.OrderExportReportView;
import lansalor.android.pos.order.OrderListAdapter;
import lansalor.android.pos.product.Product;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.export.CsvExport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrderDetailReport extends CsvCreator {
    /**
     * Chooses ascending or descending creation-time order in OrderDetail.compareTo.
     */
    private OrderExportReportView.SortType sortType;
    private SystemSetting setting;
    private Tax tax;

    private List<OrderDetail> orderDetails;
    /**
     * Grand totals start at zero, are never reset, grow in getCsvBody and are read by
     * getCsvFooter. allOrderTax grows only when tax is enabled.
     */
    private double allOrderTotalNoTax = 0;
    private double allOrderTax = 0;
    private double allOrderTotal = 0;

    public OrderDetailReport(OrderListAdapter orderListAdapter, OrderExportReportView.SortType sortType) {
        super(orderListAdapter);
        this.sortType = sortType;
        this.setting = CSApplication.getInstance().getSystemSetting();
        // Tax settings are read from shared preferences under Key.TAX. isEnabled on this object
        // gates every tax cell and row in the report.
        this.tax = CSApplication.getInstance().getPreferences().getData(Key.TAX, Tax.class);
    }

    @Override
    String getCsvHeader() {
        String boundary;
        if (orderListAdapter.getDateBegin() == null) {
            boundary = getString(R.string.order_all);
        } else {
            // As in the best-seller report, the printed end is the adapter's end date minus
            // 86,400,000 ms, one day.
            boundary = CsvExport.dateToString(orderListAdapter.getDateBegin(), "yyyy/MM/dd") + "~"
                    + CsvExport.dateToString(new Date(orderListAdapter.getDateEnd().getTime() - 1000 * 60 * 60 * 24), "yyyy/MM/dd");
        }

        List<String> columns = new ArrayList<>();
        columns.add(String.format(Locale.getDefault(), "%s(%s)", getString(R.string.order_exportTitle_orderDetail), boundary));
        // Five empty cells place the bracketed currency in the seventh column, above the money
        // column of the header row below.
        for (int i = 0; i < 5; i++) {
            columns.add("");
        }
        columns.add(String.format("[%s]", setting.getCurrency()));
        String resultStr = CsvExport.listToCsvString(columns) + CsvExport.CSV_NEWLINE;

        columns = new ArrayList<>();
        columns.add(getString(R.string.order_exportColumns_count));
        columns.add(getString(R.string.printerPattern_orderCreateTime));
        columns.add(getString(R.string.printerPattern_orderId));
        columns.add(getString(R.string.order_exprotColumns_itemContent));
        columns.add(getString(R.string.order_exprotColumns_quantity));
        columns.add(getString(R.string.txt_unit_price));
        columns.add(getString(R.string.printerPattern_money));
        // The header row ends without a newline, because each order block starts its first row
        // with one.
        resultStr += CsvExport.listToCsvString(columns);

        return resultStr;
    }

    @Override
    String getCsvBody() {
        // Each order is first turned into an OrderDetail of display-ready values, so the list can
        // be sorted before any row is written.
        orderDetails = new ArrayList<>();
        for (Order order : orderListAdapter.getOrderList()) {
            OrderDetail orderDetail = new OrderDetail();
            orderDetail.setTimeEstablished(order.getDateEstablished());
            orderDetail.setSerialNo(order.getSerialNo());

            // The SUBTOTAL figure from the adapter's per-order price map is what the footer
            // reports as income without tax.
            allOrderTotalNoTax += orderListAdapter.getPricesMap().get(order).get(Order.Title.SUBTOTAL);

            // With tax disabled, the detail's tax stays 0 and neither the per-order nor the
            // overall tax row is written.
            if (tax.isEnabled()) {
                double orderTax = orderListAdapter.getPricesMap().get(order).get(Order.Title.TOTAL_TAX);
                orderDetail.setTax(orderTax);

                allOrderTax += orderTax;
            }

            double orderTotal = orderListAdapter.getPricesMap().get(order).get(Order.Title.TOTAL);
            orderDetail.setTotal(orderTotal);

            allOrderTotal += orderTotal;

            List<ProductData> productDataList = new ArrayList<>();
            // Always returns two entries, discount then charge, so every order gets both rows,
            // with a 0 amount when it has no offers of that kind.
            List<OrderDiscountCharge> discountCharges = getOrderDiscountCharges(order.getOfferChargeList(), order.getOfferChargePriceMap());
            orderDetail.setDiscountCharges(discountCharges);

            for (Product product : order.getProductList()) {
                ProductData productData = new ProductData();
                // Product content is the name followed by parentheses holding the selected
                // options, then the active offers, joined by the delimiter. With one of each it
                // reads name(option<delimiter>offer). The parentheses are added even when empty,
                // giving name().
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(product.getName());
                StringBuilder infoBuilder = new StringBuilder();
                List<String> deriInfo = getDerivativeInfo(product.getDerivativeList());
                for (String name : deriInfo) {
                    if (infoBuilder.length() > 0) {
                        infoBuilder.append(getString(R.string.txt_delimiter));
                    }
                    infoBuilder.append(name);
                }
                List<String> offerInfo = getDiscountChargeInfo(product.getOfferChargeList());
                for (String name : offerInfo) {
                    if (infoBuilder.length() > 0) {
                        infoBuilder.append(getString(R.string.txt_delimiter));
                    }
                    infoBuilder.append(name);
                }
                stringBuilder.append(String.format("(%s)", infoBuilder.toString()));
                productData.setProductContent(stringBuilder.toString());
                productData.setQuantity(product.getQuantity());
                productData.setPrice(product.getPrice());
                productData.setTotal(product.getTotal());

                productDataList.add(productData);
            }
            orderDetail.setProductDataList(productDataList);

            orderDetails.add(orderDetail);
        }

        // Uses OrderDetail.compareTo, which orders by creation time according to sortType.
        Collections.sort(orderDetails);

        int index = 1;
        StringBuilder stringBuilder = new StringBuilder();
        for (OrderDetail orderDetail : orderDetails) {
            // Each order block begins on a new line. Its first row carries the count, creation
            // time and serial number, followed by the first product's cells.
            stringBuilder.append(CsvExport.CSV_NEWLINE);
            List<String> columns = new ArrayList<>();
            columns.add(String.valueOf(index++));
            columns.add(CsvExport.dateToString(orderDetail.getTimeEstablished(), "yyyy/MM/dd HH:mm:ss"));
            columns.add(orderDetail.getSerialNo());

            // Only the first product shares the row with the count, time and serial number. Each
            // later product starts a new line with three empty cells so its data stays under the
            // same headings.
            int folds = 0;
            for (ProductData productData : orderDetail.getProductDataList()) {
                if (folds++ > 0) {
                    stringBuilder.append(CsvExport.CSV_NEWLINE);
                    for (int i = 0; i < 3; i++) {
                        columns.add("");
                    }
                }

                columns.add(productData.getProductContent());
                // Quantity and money cells are wrapped in double quotes here, so a formatted value
                // containing a comma is read as one CSV cell.
                columns.add("\"" + productData.getQuantity() + "\"");
                columns.add("\"" + setting.format(productData.getPrice()) + "\"");
                columns.add("\"" + setting.format(productData.getTotal()) + "\"");

                stringBuilder.append(CsvExport.listToCsvString(columns));

                // Clearing after each product row leaves columns empty after the loop whenever the
                // order had at least one product.
                columns.clear();
            }
            // An order with no products has its count, time and serial number on a row of their
            // own.
            if (!columns.isEmpty()) {
                stringBuilder.append(CsvExport.listToCsvString(columns));
                columns.clear();
            }

            // Two summary rows per order, the discount and then the charge, each indented by three
            // empty cells.
            for (OrderDiscountCharge discountCharge : orderDetail.getDiscountCharges()) {
                stringBuilder.append(CsvExport.CSV_NEWLINE);
                for (int i = 0; i < 3; i++) {
                    columns.add("");
                }
                columns.add(discountCharge.getName());
                // The placeholder text fills the quantity and unit-price columns, which have no
                // meaning for a summary row.
                columns.add(getString(R.string.txt_less));
                columns.add(getString(R.string.txt_less));
                columns.add("\"" + setting.format(discountCharge.getTotal()) + "\"");

                stringBuilder.append(CsvExport.listToCsvString(columns));

                columns.clear();
            }

            if (tax.isEnabled()) {
                stringBuilder.append(CsvExport.CSV_NEWLINE);
                for (int i = 0; i < 3; i++) {
                    columns.add("");
                }
                columns.add(getString(R.string.orderPage_tax));
                columns.add(getString(R.string.txt_less));
                columns.add(getString(R.string.txt_less));
                columns.add("\"" + setting.format(orderDetail.getTax()) + "\"");

                stringBuilder.append(CsvExport.listToCsvString(columns));

                columns.clear();
            }

            // The order total is always the last row of a block. The columns list is not cleared
            // afterwards because the next order builds a fresh list.
            stringBuilder.append(CsvExport.CSV_NEWLINE);
            for (int i = 0; i < 3; i++) {
                columns.add("");
            }
            columns.add(getString(R.string.orderPage_total));
            columns.add(getString(R.string.txt_less));
            columns.add(getString(R.string.txt_less));
            columns.add("\"" + setting.format(orderDetail.getTotal()) + "\"");

            stringBuilder.append(CsvExport.listToCsvString(columns));

        }
        return stringBuilder.toString();
    }

    /**
     * Splits the order-level offers and charges by type. Each is labelled with its name and signed
     * value: positive values get a "+", negative ones keep their own minus, and a percentage
     * method adds the percentage text. Amounts for each group are summed from offerChargePriceMap.
     * A type matching neither case is skipped. With no entries, both results carry the bare label
     * and a 0 total.
     */
    private List<OrderDiscountCharge> getOrderDiscountCharges(List<OrderOfferCharge> orderOfferCharges, Map<OrderOfferCharge, Double> offerChargePriceMap) {
        List<OrderDiscountCharge> discountCharges = new ArrayList<>();

        StringBuilder offerInfoBuilder = new StringBuilder();
        StringBuilder chargeInfoBuilder = new StringBuilder();
        double offerTotal = 0;
        double chargeTotal = 0;
        for (OrderOfferCharge offerCharge : orderOfferCharges) {
            String name = offerCharge.getName();
            name += offerCharge.getValue() > 0 ? "+" + offerCharge.getValue() : offerCharge.getValue();
            if (offerCharge.getMethod() == OfferCharge.Method.PERCENTAGE) {
                name += getString(R.string.txt_percentage);
            }
            switch (offerCharge.getType()) {
                case OFFER:
                    if (offerInfoBuilder.length() > 0) {
                        offerInfoBuilder.append(getString(R.string.txt_delimiter));
                    }
                    offerInfoBuilder.append(name);
                    offerTotal += offerChargePriceMap.get(offerCharge);
                    break;
                case CHARGE:
                    if (chargeInfoBuilder.length() > 0) {
                        chargeInfoBuilder.append(getString(R.string.txt_delimiter));
                    }
                    chargeInfoBuilder.append(name);
                    chargeTotal += offerChargePriceMap.get(offerCharge);
                    break;
            }
        }

        OrderDiscountCharge orderDiscount = new OrderDiscountCharge();
        String discountInfo = offerInfoBuilder.toString();
        String discountName = getString(R.string.order_export_orderDiscount);
        // The parenthesized list of offer names is added only when at least one offer exists, so
        // an order without offers shows just the label.
        if (discountInfo.length() > 0) {
            discountName += "(" + discountInfo + ")";
        }
        orderDiscount.setName(discountName);
        orderDiscount.setTotal(offerTotal);

        OrderDiscountCharge orderCharge = new OrderDiscountCharge();
        String chargeInfo = chargeInfoBuilder.toString();
        String chargeName = getString(R.string.order_export_orderCharge);
        if (chargeInfo.length() > 0) {
            chargeName += "(" + chargeInfo + ")";
        }
        orderCharge.setName(chargeName);
        orderCharge.setTotal(chargeTotal);

        discountCharges.add(orderDiscount);
        discountCharges.add(orderCharge);

        return discountCharges;
    }

    /**
     * Collects only selected options across all derivatives. A zero price leaves the bare name;
     * otherwise a positive price gets "+" and a negative one keeps its minus. The >= test
     * therefore only ever meets nonzero prices.
     */
    private List<String> getDerivativeInfo(List<Derivative> derivativeList) {
        List<String> strings = new ArrayList<>();
        for (Derivative derivative : derivativeList) {
            for (DerivativeOption option : derivative.getItemList()) {
                if (option.isSelected()) {
                    String name;
                    name = option.getName();
                    if (option.getPrice() != 0) {
                        name += option.getPrice() >= 0 ? "+" + option.getPrice() : option.getPrice();
                    }
                    strings.add(name);
                }
            }
        }
        return strings;
    }

    /**
     * Lists product-level offers that are applied at least once, skipping any with quantity 0. A
     * positive value is prefixed with the txt_add text rather than "+", and a percentage method
     * adds the percentage text. A quantity above 1 is appended as "*n", so an offer applied 3
     * times ends in "*3".
     */
    private List<String> getDiscountChargeInfo(List<ProductOfferCharge> productOfferChargeList) {
        List<String> strings = new ArrayList<>();
        for (OfferCharge productOfferCharge : productOfferChargeList) {
            if (productOfferCharge.getQuantity() > 0) {
                String name = productOfferCharge.getName();
                name += productOfferCharge.getValue() > 0 ? getString(R.string.txt_add) + productOfferCharge.getValue() : productOfferCharge.getValue();
                if (productOfferCharge.getMethod() == OfferCharge.Method.PERCENTAGE) {
                    name += getString(R.string.txt_percentage);
                }
                if (productOfferCharge.getQuantity() > 1) {
                    name += "*" + productOfferCharge.getQuantity();
                }
                strings.add(name);
            }
        }
        return strings;
    }

    @Override
    String getCsvFooter() {
        StringBuilder stringBuilder = new StringBuilder();
        // Two newlines leave one blank line between the last order block and the grand totals.
        stringBuilder.append(CsvExport.CSV_NEWLINE).append(CsvExport.CSV_NEWLINE);

        List<String> columns = new ArrayList<>();
        // Each total row is label, empty cell, quoted amount. There are three rows (without tax,
        // tax, total), and the tax row is written only when tax is enabled.
        columns.add(getString(R.string.order_exprotColumns_allIncomeNoTax));
        columns.add("");
        columns.add("\"" + setting.format(allOrderTotalNoTax) + "\"");

        stringBuilder.append(CsvExport.listToCsvString(columns));

        if (tax.isEnabled()) {
            stringBuilder.append(CsvExport.CSV_NEWLINE);
            columns.clear();
            columns.add(getString(R.string.order_exprotColumns_allTax));
            columns.add("");
            columns.add("\"" + setting.format(allOrderTax) + "\"");

            stringBuilder.append(CsvExport.listToCsvString(columns));
        }

        stringBuilder.append(CsvExport.CSV_NEWLINE);
        columns.clear();
        columns.add(getString(R.string.order_exprotColumns_allIncome));
        columns.add("");
        columns.add("\"" + setting.format(allOrderTotal) + "\"");

        stringBuilder.append(CsvExport.listToCsvString(columns));

        return stringBuilder.toString();
    }

    /**
     * Holds one order's display values. compareTo orders by creation time, oldest first for ASC
     * and newest first for DESC. A sortType matching neither case makes every pair equal, so the
     * stable sort keeps the adapter's order.
     */
    private class OrderDetail implements Comparable<OrderDetail> {
        private Date timeEstablished;
        private String serialNo;
        private List<ProductData> productDataList;
        private List<OrderDiscountCharge> discountCharges;
        private double tax;
        private double total;

        public Date getTimeEstablished() {
            return timeEstablished;
        }

        public void setTimeEstablished(Date timeEstablished) {
            this.timeEstablished = timeEstablished;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

        public List<ProductData> getProductDataList() {
            return productDataList;
        }

        public void setProductDataList(List<ProductData> productDataList) {
            this.productDataList = productDataList;
        }

        public List<OrderDiscountCharge> getDiscountCharges() {
            return discountCharges;
        }

        public void setDiscountCharges(List<OrderDiscountCharge> discountCharges) {
            this.discountCharges = discountCharges;
        }

        public double getTax() {
            return tax;
        }

        public void setTax(double tax) {
            this.tax = tax;
        }

        public double getTotal() {
            return total;
        }

        public void setTotal(double total) {
            this.total = total;
        }

        @Override
        public int compareTo(@NonNull OrderDetail o) {
            switch (sortType) {
                case ASC:
                    return Long.compare(this.getTimeEstablished().getTime(), o.getTimeEstablished().getTime());
                case DESC:
                    return Long.compare(o.getTimeEstablished().getTime(), this.getTimeEstablished().getTime());
            }
            return 0;
        }
    }

    /**
     * One summary row, either the order discount or the order charge, with its label and summed
     * amount.
     */
    private class OrderDiscountCharge {
        private String name;
        private double total;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public double getTotal() {
            return total;
        }

        public void setTotal(double total) {
            this.total = total;
        }
    }

    /**
     * One product line: content text, quantity, unit price and line total, taken from the Product
     * as they are and formatted only when written.
     */
    private class ProductData {
        private String productContent;
        private int quantity;
        private double price;
        private double total;

        public String getProductContent() {
            return productContent;
        }

        public void setProductContent(String productContent) {
            this.productContent = productContent;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public double getTotal() {
            return total;
        }

        public void setTotal(double total) {
            this.total = total;
        }
    }
}
