/*
 * Builds an order-overview CSV: a header with a titled date range and the column names, one row
 * per order from the adapter's order list, and a footer of totals. The tax setting and system
 * setting are read once, when the report object is made. Together they decide whether a tax column
 * appears and how amounts are formatted. The body must be built before the footer, because the
 * footer prints the product count that the body adds up.
 */
package lansalor.android.utility.export.report;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.order.Order;
import lansalor.android.pos.order.OrderListAdapter;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.export.CsvExport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OverViewReport extends CsvCreator {

	/**
	 * Read at construction, so changing the tax toggle afterwards does not add or drop the tax
	 * column for this report.
	 */
	private Tax tax = CSApplication.getInstance().getPreferences().getData(Key.TAX, Tax.class);
	private SystemSetting setting = CSApplication.getInstance().getSystemSetting();

	/**
	 * Running product total filled by getCsvBody and printed by getCsvFooter; it stays zero until
	 * the body has been built.
	 */
	private int productQuantityOfAllOrders;

	public OverViewReport(OrderListAdapter orderListAdapter) {
		super(orderListAdapter);
	}

	@Override
	String getCsvHeader() {

		String timeRange;
		List<String> columnsTitle = new ArrayList<>();
		String title = getString(R.string.order_exportTitle_record);
		String newline = CsvExport.CSV_NEWLINE;

		if (orderListAdapter.getDateBegin() == null) {
			timeRange = getString(R.string.order_all);
		} else {
			// The end date is moved back one day before printing, so an end at the midnight that
			// starts a day shows the preceding day as the last day in range. getDateEnd must be
			// non-null whenever getDateBegin is.
			timeRange = CsvExport.dateToString(orderListAdapter.getDateBegin(),
					"yyyy/MM/dd") + "~" + CsvExport.dateToString(new Date(
					orderListAdapter.getDateEnd().getTime() - 1000 * 60 * 60 * 24),
					"yyyy/MM/dd");
		}

		columnsTitle.add(String.format(Locale.getDefault(), "%s(%s)", title, timeRange));
		// The padding puts the currency cell over the last column. Without tax, the title and 8
		// blanks fill 9 cells and the currency lands in the 10th, matching the 10 column titles.
		// With tax, one more blank shifts it to the 11th.
		for (int i = 0; i < 8; i++) columnsTitle.add("");

		if (tax.isEnabled()) {
			columnsTitle.add("");
		}

		columnsTitle.add("[" + setting.getCurrency() + "]");
		title = CsvExport.listToCsvString(columnsTitle) + newline;

		List<String> columns = new ArrayList<>();
		columns.add(getString(R.string.order_exportColumns_count));
		columns.add(getString(R.string.printerPattern_orderCreateTime));
		columns.add(getString(R.string.order_exportColumns_accountEstablished));
		columns.add(getString(R.string.printerPattern_orderId));
		columns.add(getString(R.string.printerPattern_orderStatus));
		columns.add(getString(R.string.storeTag_custom1));
		columns.add(getString(R.string.storeTag_custom2));
		columns.add(getString(R.string.order_exportColumns_quantityOfAllProducts));
		columns.add(getString(R.string.orderPage_subtotal));
		if (tax.isEnabled()) columns.add(getString(R.string.orderPage_tax));
		columns.add(getString(R.string.orderPage_total));
		// The title row ends with a newline but the column row does not; each body row supplies
		// its own leading newline.
		return title + CsvExport.listToCsvString(columns);
	}

	@Override
	String getCsvBody() {

		// Reset so that building the body a second time does not double the count shown in the
		// footer.
		productQuantityOfAllOrders = 0;

		String newline = CsvExport.CSV_NEWLINE;
		int index = 1;
		StringBuilder contents = new StringBuilder();
		List<String> items;
		for (Order order : orderListAdapter.getOrderList()) {

			contents.append(newline);
			items = new ArrayList<>();
			items.add(String.valueOf(index++));
			items.add(CsvExport.dateToString(order.getDateEstablished(), "yyyy/MM/dd HH:mm:ss"));
			items.add(order.getAccountEstablished());
			items.add(order.getSerialNo());
			items.add(getStatusString(order.getStatus()));
			// Each order is expected to hold at least two option entries; a null name prints as an
			// empty cell.
			items.add(order.getOptionList().get(0).getName() == null ? "" : order.getOptionList().get(0).getName());
			items.add(order.getOptionList().get(1).getName() == null ? "" : order.getOptionList().get(1).getName());
			items.add(String.valueOf(order.getQuantityOfAllProducts()));
			// Amounts are wrapped in quotes so a formatted value containing a comma stays one CSV
			// field. Every order must have an entry in the adapter's prices map.
			items.add("\"" + setting.format(orderListAdapter.getPricesMap().get(order).get(Order.Title.SUBTOTAL)) + "\"");
			if (tax.isEnabled()) items.add("\"" + setting.format(orderListAdapter.getPricesMap().get(order).get(Order.Title.TOTAL_TAX)) + "\"");
			items.add("\"" + setting.format(orderListAdapter.getPricesMap().get(order).get(Order.Title.TOTAL)) + "\"");
			contents.append(CsvExport.listToCsvString(items));
			productQuantityOfAllOrders += order.getQuantityOfAllProducts();
		}
		return contents.toString();
	}

	@Override
	String getCsvFooter() {
		String newline = CsvExport.CSV_NEWLINE;

		List<String> items = new ArrayList<>();
		// Six blanks put the label under the second custom column and the product count under the
		// quantity column. The amounts then line up with subtotal, optional tax and total.
		for (int i = 0; i < 6; i++) items.add("");
		items.add(getString(R.string.order_exportColumns_outturn));
		items.add(String.valueOf(productQuantityOfAllOrders));
		items.add("\"" + setting.format(orderListAdapter.getPricesSummation().get(Order.Title.SUBTOTAL)) + "\"");
		if (tax.isEnabled()) items.add("\"" + setting.format(orderListAdapter.getPricesSummation().get(Order.Title.TOTAL_TAX)) + "\"");
		items.add("\"" + setting.format(orderListAdapter.getPricesSummation().get(Order.Title.TOTAL)) + "\"");
		// Starts with a newline because the last body row ends without one.
		return newline + CsvExport.listToCsvString(items);
	}

	private String getStatusString(Order.Status status) {
		String text = "";
		// Any status other than these three yields an empty cell.
		switch (status) {
			case CHECKED:
				text = getString(R.string.order_checked);
				break;
			case UNCHECK:
				text = getString(R.string.order_uncheck);
				break;
			case CANCELED:
				text = getString(R.string.order_canceled);
				break;
		}
		return text;
	}
}
