/*
 * Lists the three export report kinds and gives each a display name from the app's string
 * resources.
 */
package lansalor.android.utility.export.report;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;

import java.util.Arrays;
import java.util.List;

public enum ReportType {

	ORDER_SUMMARY, ITEM_RANK, ORDER_DETAIL;

	/**
	 * Fixed-size list in declaration order; adding or removing elements throws.
	 */
	public static final List<ReportType> LIST = Arrays.asList(values());

	@Override
	public String toString() {
		// Names are looked up through the main activity, so it must be set whenever toString is
		// called.
		switch (this) {
			case ORDER_SUMMARY:
				return CSApplication.getInstance().getMainActivity().getString(R.string.order_export_orderSummary);
			case ITEM_RANK:
				return CSApplication.getInstance().getMainActivity().getString(R.string.order_export_ItemRanking);
			case ORDER_DETAIL:
				return CSApplication.getInstance().getMainActivity().getString(R.string.order_export_OrderDetail);
			default:
				return super.toString();
		}
	}
}
