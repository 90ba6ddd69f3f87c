/*
 * Produces a best-seller CSV: it totals each product's quantity across all orders, ranks the
 * products by quantity and ends with the grand total. The header names the date range. getCsvBody
 * builds and sorts ProductRank entries, writing their rows and summing their quantities into
 * productQuantityOfAllOrders. getCsvFooter prints that sum, so it gives a correct total only after
 * getCsvBody has run, which is the order getCsvString uses.
 */
package lansalor.android.utility.export.report;

import lansalor.android.pos.R;
import lansalor.android.pos.order.Order;
import lansalor.android.pos.order.OrderListAdapter;
import lansalor.android.pos.product.Product;
import lansalor.android.pos.product.ProductCategoryDAO;
import lansalor.android.utility.export.CsvExport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HeatSellsReport extends CsvCreator {
    private List<ProductRank> productRanks;
    private int productQuantityOfAllOrders;

    public HeatSellsReport(OrderListAdapter orderListAdapter) {
        super(orderListAdapter);
    }

    @Override
    String getCsvHeader() {
        String boundary;
        // A null begin date means the whole order list, and then the end date is not read.
        if (orderListAdapter.getDateBegin() == null) {
            boundary = getString(R.string.order_all);
        } else {
            // The end is printed one day earlier: 1000*60*60*24 = 86,400,000 ms is subtracted
            // before formatting with the same yyyy/MM/dd pattern as the begin.
            boundary = CsvExport.dateToString(orderListAdapter.getDateBegin(), "yyyy/MM/dd") + "~"
                    + CsvExport.dateToString(new Date(orderListAdapter.getDateEnd().getTime() - 1000 * 60 * 60 * 24), "yyyy/MM/dd");
        }

        List<String> columns = new ArrayList<>();
        columns.add(String.format(Locale.getDefault(), "%s(%s)", getString(R.string.order_exportTitle_heatSell), boundary));
        // The title row ends with a newline, but the column-name row does not, because every body
        // row starts with its own newline.
        String resultStr = CsvExport.listToCsvString(columns) + CsvExport.CSV_NEWLINE;

        columns = new ArrayList<>();
        columns.add(getString(R.string.order_exprotColumns_rank));
        columns.add(getString(R.string.order_exprotColumns_category));
        columns.add(getString(R.string.order_exprotColumns_item));
        columns.add(getString(R.string.order_exprotColumns_quantity));
        resultStr += CsvExport.listToCsvString(columns);

        return resultStr;
    }

    @Override
    String getCsvBody() {
        // productList to productRanks
        productRanks = new ArrayList<>();
        for (Order order : orderListAdapter.getOrderList()) {
            for (Product product : order.getProductList()) {
                // Products are merged by name alone, so products with the same name share one row.
                // That row keeps the category of the first one met.
                ProductRank productRank = findRankByItemName(product.getName());
                if (productRank == null) {
                    productRank = new ProductRank();
                    // The category lookup through the DAO happens only for the first occurrence of
                    // a name; later ones just add quantity.
                    productRank.setCategoryName(ProductCategoryDAO.getInstance(context).getById(product.getSample().getCategoryId()).getName());
                    productRank.setItemName(product.getName());
                    productRank.addQuantity(product.getQuantity());

                    productRanks.add(productRank);
                } else {
                    productRank.addQuantity(product.getQuantity());
                }
            }
        }
        // sort
        Collections.sort(productRanks, new Comparator<HeatSellsReport.ProductRank>() {
            @Override
            public int compare(HeatSellsReport.ProductRank o1, HeatSellsReport.ProductRank o2) {
                return Integer.compare(o2.getQuantity(), o1.getQuantity());
            }
        });
        // to string
        productQuantityOfAllOrders = 0;
        StringBuilder stringBuilder = new StringBuilder();
        int index = 1;
        for (ProductRank productRank : productRanks) {
            // The newline goes before each row, not after, so the body ends without a trailing
            // newline and the footer supplies the next one.
            stringBuilder.append(CsvExport.CSV_NEWLINE);

            List<String> columns = new ArrayList<>();
            // Ranks run 1, 2, 3 in sorted order, so tied quantities still get distinct consecutive
            // ranks.
            columns.add(String.valueOf(index++));
            columns.add(productRank.getCategoryName());
            columns.add(productRank.getItemName());
            columns.add(String.valueOf(productRank.getQuantity()));
            stringBuilder.append(CsvExport.listToCsvString(columns));

            productQuantityOfAllOrders += productRank.getQuantity();
        }

        return stringBuilder.toString();
    }

    /**
     * Linear scan comparing exact, case-sensitive names. A null result tells getCsvBody to create
     * a new ProductRank.
     */
    private ProductRank findRankByItemName(String itemName) {
        for (ProductRank productRank : productRanks) {
            if (productRank.getItemName().equals(itemName)) {
                return productRank;
            }
        }
        return null;
    }

    @Override
    String getCsvFooter() {
        String resultStr = CsvExport.CSV_NEWLINE;

        List<String> columns = new ArrayList<>();
        columns.add(getString(R.string.order_exprotColumns_subTotal));
        // Two empty cells push the total into the fourth column, under the quantity heading.
        for (int i = 0; i < 2; i++) {
            columns.add("");
        }
        columns.add(String.valueOf(productQuantityOfAllOrders));

        resultStr += CsvExport.listToCsvString(columns);

        return resultStr;
    }

    /**
     * One ranked row. Quantity starts at 0 and only grows through addQuantity, once per matching
     * product in any order.
     */
    public class ProductRank {
        private String categoryName;
        private String itemName;
        private int quantity = 0;

        String getCategoryName() {
            return categoryName;
        }

        void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        String getItemName() {
            return itemName;
        }

        void setItemName(String itemName) {
            this.itemName = itemName;
        }

        int getQuantity() {
            return quantity;
        }

        void addQuantity(int q) {
            this.quantity += q;
        }
    }
}
