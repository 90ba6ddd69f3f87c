/*
 * Displays an order's timestamps and accounts, plus status-specific details, in a dialog built
 * around this view. onInitialize loads the system setting and the stored tax. onViewInitialized
 * finds the text field and creates the dialog once. showDialog then composes a single text block
 * from the order and shows it.
 */
package lansalor.android.pos.order;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.pay.Payment;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.date.DateHelper;
import lansalor.android.utility.view.CustomLayout;

import java.util.Map;

public class OrderOtherDetailView extends CustomLayout {
    private SystemSetting setting;
    private Tax tax;
    private Context context;
    private TextView tvContent;
    private AlertDialog dialog;

    public OrderOtherDetailView(@NonNull Context context) {
        super(context);
        initialize();
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        this.context = context;
        setting = CSApplication.getInstance().getSystemSetting();
        // Tax is read from preferences under Key.TAX and later passed to calculateAllPrice to get
        // the order total.
        tax = CSApplication.getInstance().getPreferences().getData(Key.TAX, Tax.class);
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.view_order_other_detail;
    }

    @Override
    protected void onViewInitialized(View view) {
        super.onViewInitialized(view);
        tvContent = view.findViewById(R.id.tv_content);
        // The dialog is created here with this view as its content, so showDialog only refreshes
        // the text and shows it again.
        initDialog();
    }

    public void showDialog(Order order) {
        StringBuilder content = new StringBuilder();
        content.append(context.getString(R.string.txt_established_time));
        content.append(": ");
        // Each timestamp line reads as the formatted date followed by the account in parentheses.
        content.append(String.format("%s(%s)", DateHelper.CUSTOM_FORMAT.format(order.getDateEstablished()), order.getAccountEstablished()));
        content.append("\n");
        content.append(context.getString(R.string.txt_last_updated));
        content.append(": ");
        content.append(String.format("%s(%s)", DateHelper.CUSTOM_FORMAT.format(order.getDateLastUpdated()), order.getAccountLastUpdated()));
        // Only CANCELED and CHECKED orders get extra lines; every other status shows just the two
        // timestamp lines.
        switch (order.getStatus()) {
            case CANCELED:
                // A missing cancel reason prints as an empty value after its label.
                String reason = order.getReasonOfCanceling() == null ? "" : order.getReasonOfCanceling();
                content.append("\n");
                content.append(context.getString(R.string.txt_reason_of_canceling));
                content.append(": ");
                content.append(reason);
                break;
            case CHECKED:
                Payment payment = order.getPayment();
                if (payment != null) {
                    content.append("\n");
                    content.append(context.getString(R.string.storeTag_paymentMethod));
                    content.append(": ");
                    // The payment is appended through its toString.
                    content.append(payment);
                }
                content.append("\n");
                content.append(context.getString(R.string.orderPage_payment));
                content.append(": ");
                content.append(setting.format(order.getPaid()));
                Map<Order.Title, Double> priceMap = order.calculateAllPrice(tax);
                Double total = priceMap.get(Order.Title.TOTAL);
                content.append("\n");
                content.append(context.getString(R.string.orderPage_change));
                content.append(": ");
                // Change is the amount paid minus the TOTAL entry from calculateAllPrice: paid 500
                // against a total of 420 shows 80, and an underpayment shows a negative amount.
                content.append(setting.format(order.getPaid() - total));
                break;
        }
        tvContent.setText(content.toString());
        dialog.show();
    }

    private void initDialog() {
        // The OK button has no listener, so it only closes the dialog.
        dialog = new AlertDialog.Builder(context).
                setView(this).
                setPositiveButton(R.string.txt_ok, null).
                create();
    }
}
