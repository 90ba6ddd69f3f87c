/*
 * Base for CSV reports over the orders in an OrderListAdapter: getCsvString joins a subclass's
 * header, body and footer. getString reads resource text through the main activity taken at
 * construction.
 */
package lansalor.android.utility.export.report;

import android.content.Context;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.order.OrderListAdapter;

abstract public class CsvCreator {
    protected Context context;
    protected OrderListAdapter orderListAdapter;

    public CsvCreator(OrderListAdapter orderListAdapter) {
        this.orderListAdapter = orderListAdapter;
        this.context = CSApplication.getInstance().getMainActivity();
    }

    public String getCsvString() {
        // Operands are evaluated left to right, so the body always runs before the footer, and
        // subclasses use this to pass totals along.
        return getCsvHeader() + getCsvBody() + getCsvFooter();
    }

    abstract String getCsvHeader();

    abstract String getCsvBody();

    abstract String getCsvFooter();

    protected String getString(int resId) {
        return context.getString(resId);
    }
}
