/*
 * Runs the checkout dialog for an order using an on-screen numeric keypad. showDialog stores the
 * order, computes its total from the stored tax settings, resets the amounts and shows the dialog.
 * Each keypad press rebuilds the paid amount in tvPaid, regroups it with moneyFormat, and updates
 * the change once the amount exceeds the total. The fully-paid and OK buttons pass an amount to
 * finish. finish rejects any amount below the total; after the user confirms, it writes the paid
 * amount and the chosen payment into the order and reports CHECKED to the change listener.
 * onViewInitialized depends on the context and checkOut that onInitialize sets.
 */
package lansalor.android.pos.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.pay.CheckOut;
import lansalor.android.pos.store.pay.Payment;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.fragment.Orientation;
import lansalor.android.utility.view.AlertDialogHelper;
import lansalor.android.utility.view.CustomLayout;

import java.text.NumberFormat;
import java.util.Objects;

public class OrderCashierView extends CustomLayout
        implements View.OnClickListener {

    /**
     * Kept to build the spinner adapter and the dialog, and to look up the confirmation string.
     */
    private Context context;

    private SystemSetting setting;
    private Tax tax;
    private NumberFormat moneyFormat;

    /**
     * Supplies the payment methods shown in spPayment.
     */
    private CheckOut checkOut;
    private Spinner spPayment;

    private TextView tvPaid;
    private TextView tvPayable;
    private TextView tvChange;

    private Order order;
    /**
     * Total of the order being settled, set in showDialog; finish and the change calculation
     * compare entered amounts against it.
     */
    private double totalPrice;

    /**
     * Built once in initDialog with this view as its content, so showing and dismissing it shows
     * and hides the keypad.
     */
    private AlertDialog dialog;
    private OrderStatusChangeListener changeListener;

    public OrderCashierView(Context context) {
        super(context);
        initialize();
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        this.context = context;
        this.setting = CSApplication.getInstance().getSystemSetting();

        // Tax and checkout settings are read once here; showDialog uses this tax for every order
        // it totals.
        tax = CSApplication.getInstance()
                .getPreferences().getData(Key.TAX, Tax.class);
        checkOut = CSApplication.getInstance()
                .getPreferences().getData(Key.CHECK_OUT, CheckOut.class);

        // Shared by every keystroke; its fraction digits are reset on each press through
        // setMoneyFormatFractionDigits, so no earlier setting carries over. Integer digits beyond
        // ten are dropped when formatting.
        moneyFormat = NumberFormat.getInstance();
        moneyFormat.setMaximumIntegerDigits(10);
        moneyFormat.setMinimumIntegerDigits(1);
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.dialog_order_checkout;
    }

    @Override
    protected void onViewInitialized(View view) {
        super.onViewInitialized(view);
        tvPaid = view.findViewById(R.id.tv_payment);
        tvPayable = view.findViewById(R.id.tv_accountPayable);
        tvChange = view.findViewById(R.id.tv_change);

        spPayment = view.findViewById(R.id.spn_way);
        // ArrayAdapter labels each Payment with its toString().
        ArrayAdapter<Payment> paymentArrayAdapter = new ArrayAdapter<>(context,
                R.layout.style_spinner_text, checkOut.getPaymentList());
        paymentArrayAdapter.setDropDownViewResource(R.layout.style_spinner_down_text);
        spPayment.setAdapter(paymentArrayAdapter);

        // Tapping the amount field itself is handled by the tv_payment case in onClick.
        tvPaid.setOnClickListener(this);
        initDialog();
        // Walks the button panel recursively so every Button in it, including each digit key,
        // reports to onClick.
        setButtonsOnClickListener(view.findViewById(R.id.view_buttons));
    }

    @Override
    public void onClick(View v) {
        // Cases that return are commands; btn_dot and the zero keys only run a guard and then
        // break to the append logic; any other id, such as a digit key, falls straight through to
        // it.
        switch (v.getId()) {
            case R.id.btn_cancel:
                dialog.dismiss();
                return;

            case R.id.btn_clean:
                tvPaid.setText(R.string.orderPage_zero);
                tvChange.setText(setting.format(0));
                return;

            case R.id.btn_dot:
                // Allows a single decimal point.
                if (tvPaid.getText().toString().contains(".")) {
                    return;
                }
                break;

            case R.id.btn_double_zero:
            case R.id.btn_zero:
                // Keeps leading zeros out: while the display reads "0", pressing 0 or 00 does
                // nothing.
                if (tvPaid.getText().toString().equals("0")) {
                    return;
                }
                break;

            case R.id.btn_fully_paid:
                finish(totalPrice);
                return;

            case R.id.btn_ok:
                // Grouping commas are stripped before parsing, so "1,250.5" is read as 1250.5.
                final double paid = Double.valueOf(SystemSetting.removeComma(tvPaid.getText().toString()));
                finish(paid);
                return;

            case R.id.tv_payment:
                tvPaid.setBackgroundResource(R.drawable.border_background_gray6);
                return;
        }

        // Only Buttons and tvPaid have this listener, and tvPaid returned above, so the cast holds
        // here.
        String numberOrDot = ((Button) v).getText().toString();
        String paid = tvPaid.getText().toString();

        // The point is appended raw, because formatting "12." would drop the trailing point.
        if (numberOrDot.equals(".")) {
            tvPaid.setText(paid += numberOrDot);
            return;
        }

        // Digits are appended to the comma-free text and then regrouped, e.g. "1,234" plus "5"
        // becomes "12345" and is shown as "12,345".
        String paidSource = SystemSetting.removeComma(paid);

        try {
            paidSource += numberOrDot;

            double value;
            if (paidSource.contains(".")) {
                // Keystrokes that exceed the allowed money decimals are ignored; with 2 allowed,
                // "3.45" plus "6" gives 3 decimals and the display stays "3.45".
                int decimalPlace = paidSource.split("\\.")[1].length();

                if (decimalPlace > setting.getMoneyDecimalDigit()) {
                    return;
                }

                // The fraction digits are set to exactly the number typed, so trailing zeros stay
                // visible: "12." plus "0" shows "12.0", not "12".
                setMoneyFormatFractionDigits(decimalPlace);
                value = Double.valueOf(paidSource);
                this.tvPaid.setText(moneyFormat.format(value));
            } else {
                setMoneyFormatFractionDigits(0);
                // A digit string longer than int range makes Integer.valueOf throw, so the
                // keystroke is dropped by the catch below.
                value = Integer.valueOf(paidSource);
                tvPaid.setText(moneyFormat.format(value));
            }

            // Change is only rewritten once the amount passes the total; otherwise the change text
            // is left as it was.
            if (value > totalPrice) {
                double change = value - totalPrice;
                tvChange.setText(setting.format(change));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void showDialog(Order order) {
        this.order = order;

        // Reuses the tv_payment branch of onClick to reset the amount field's background before
        // each showing.
        onClick(tvPaid);
        tvPaid.setText(R.string.orderPage_zero);
        //noinspection unchecked
        tvPayable.setText(setting.format(
                totalPrice = order.calculateAllPrice(tax).get(Order.Title.TOTAL))
        );
        tvChange.setText(setting.format(0));
        dialog.show();
    }

    public void setChangeListener(OrderStatusChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /*
     * Helper method
     */

    private void setMoneyFormatFractionDigits(int maxDecimalDigits) {
        moneyFormat.setMaximumFractionDigits(maxDecimalDigits);
        moneyFormat.setMinimumFractionDigits(maxDecimalDigits);
    }

    private void finish(final double paid) {
        // An underpayment only shows a toast; the order is left unchanged and the dialog stays
        // open.
        if (paid < totalPrice) {
            CSApplication.getInstance().shortToast(R.string.msg_paid_not_enough);
            return;
        }

        // The order is changed only after the user confirms. The finally block dismisses the
        // dialog even when the listener throws a CouchbaseLiteException, which is reported as a
        // database error toast.
        AlertDialogHelper.createConfirmation(
                context.getString(R.string.msg_confirm_check_bill),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        order.setPaid(paid);
                        order.setPayment((Payment) spPayment.getSelectedItem());

                        try {
                            changeListener.onChange(order, Order.Status.CHECKED);
                        } catch (CouchbaseLiteException e) {
                            CSApplication.getInstance().toastDbErrorMsg(e);
                        } finally {
                            OrderCashierView.this.dialog.dismiss();
                        }
                    }
                }
        ).show();
    }

    /**
     * Depth-first walk of the view tree; views that are neither groups nor Buttons are skipped.
     */
    private void setButtonsOnClickListener(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, size = vg.getChildCount(); i < size; i++) {
                setButtonsOnClickListener(vg.getChildAt(i));
            }
        } else if (view instanceof Button) {
            view.setOnClickListener(this);
        }
    }

    private void initDialog() {
        // With setCancelable(false), the back key and outside touches do not close the dialog;
        // only cancel or a completed checkout does.
        dialog = new AlertDialog.Builder(context)
                .setView(this)
                .setCancelable(false)
                .create();

        // In the Orientation callback's landscape branch, the window gets a horizontal margin of
        // 0.225, a fraction of the container width, which narrows the dialog.
        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                Window window = Objects.requireNonNull(dialog.getWindow());
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.horizontalMargin = .225f;
                window.setAttributes(layoutParams);
            }
        });
    }
}
