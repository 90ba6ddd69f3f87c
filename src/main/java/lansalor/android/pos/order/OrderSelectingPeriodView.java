/*
 * Lets the user choose a begin and end date in an AlertDialog with two tappable date labels, each
 * of which opens its own DatePickerDialog. showDialog loads both calendars from the given dates,
 * normalized by DateHelper.setTimeZero, builds fresh picker dialogs and shows the main dialog.
 * Picking a date only updates a label. On OK the picker dates are copied into the calendars, and
 * the listener's onCheckDate decides whether the dialog closes and onSelectedDate is called. Reset
 * restores the defaults from setDefaultDate and reports them. The picker dialogs are released
 * whenever the dialog closes, so showDialog must run before each use.
 */
package lansalor.android.pos.order;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import lansalor.android.pos.R;
import lansalor.android.utility.date.DateHelper;
import lansalor.android.utility.view.CustomLayout;

import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class OrderSelectingPeriodView extends CustomLayout implements View.OnClickListener, DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener, DialogInterface.OnShowListener {
    /**
     * Ids set on each picker's DatePicker, so onDateSet and createDatePickerDialog can tell begin
     * from end.
     */
    private static final int ID_DATE_PICKER_BEGIN = 938;
    private static final int ID_DATE_PICKER_END = 139;

    private Context context;
    private TextView tvBegin;
    private TextView tvEnd;
    /**
     * Defaults restored by Reset; when they are null, resetDate uses the current time instead.
     */
    private Calendar defaultCalBegin;
    private Calendar defaultCalEnd;
    /**
     * The working range. It is rebuilt in showDialog and resetDate and overwritten from the
     * pickers on OK.
     */
    private Calendar calBegin;
    private Calendar calEnd;
    private AlertDialog dialog;
    private DatePickerDialog dialogEnd;
    private DatePickerDialog dialogBegin;
    private OnSelectedDateListener onSelectedDateListener;

    public OrderSelectingPeriodView(@NonNull Context context) {
        super(context);
        initialize();
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        this.context = context;
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.dialog_select_order_period;
    }

    @Override
    protected void onViewInitialized(View view) {
        super.onViewInitialized(view);

        tvBegin = view.findViewById(R.id.tv_begin_date);
        tvEnd = view.findViewById(R.id.tv_end_date);

        tvBegin.setOnClickListener(this);
        tvEnd.setOnClickListener(this);

        initDialog();
    }

    @Override
    public void onClick(View view) {
        // The labels open their picker dialogs. Any other view, which is the OK button wired in
        // onShow, is routed to the dialog handler as a positive click.
        switch (view.getId()) {
            case R.id.tv_begin_date:
                dialogBegin.show();
                break;
            case R.id.tv_end_date:
                dialogEnd.show();
                break;
            default:
                onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the click listener keeps the dialog open when onCheckDate returns false,
        // instead of the default dismiss-on-click.
        positiveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Decides whether the pickers are released in finally. It starts true, so Reset and the
        // no-listener path release them too.
        boolean isClose = true;
        try {
            // With no listener the dialog closes, clearing the pickers, and reports nothing.
            if (onSelectedDateListener == null) {
                isClose = true;
                this.dialog.dismiss();
                return;
            }

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    setDate(dialogBegin.getDatePicker(), calBegin);
                    setDate(dialogEnd.getDatePicker(), calEnd);
                    // false keeps the dialog and both pickers, so the user can pick again and
                    // retry.
                    isClose = onSelectedDateListener.onCheckDate(calBegin.getTime(), calEnd.getTime());

                    if (!isClose) {
                        return;
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Reset loads the defaults into the calendars, then falls through to report
                    // them and close, just as OK does.
                    resetDate();
                    break;
                // initDialog configures no neutral button; this case would report the current
                // calendars unchanged.
                case DialogInterface.BUTTON_NEUTRAL:
                    break;
            }

            onSelectedDateListener.onSelectedDate(calBegin.getTime(), calEnd.getTime());
            this.dialog.dismiss();
        } finally {
            // Pickers are dropped only when closing. A false onCheckDate skips this, so the open
            // dialog can still use them.
            if (isClose) {
                dialogBegin = null;
                dialogEnd = null;
            }
        }
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int day) {
        TextView tv;
        switch (picker.getId()) {
            case ID_DATE_PICKER_BEGIN:
                tv = tvBegin;
                break;
            case ID_DATE_PICKER_END:
                tv = tvEnd;
                break;
            default:
                return;
        }

        // A calendar at the current time with its date fields replaced, used only to format the
        // label.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        tv.setText(DateHelper.CUSTOM_WITHOUT_TIME_FORMAT.format(cal.getTime()));
    }

    /**
     * Stores copies of the defaults for Reset and immediately resets the working calendars to
     * them.
     */
    public void setDefaultDate(Date dateBegin, Date dateEnd) {
        defaultCalBegin = Calendar.getInstance();
        defaultCalBegin.setTime(dateBegin);

        defaultCalEnd = Calendar.getInstance();
        defaultCalEnd.setTime(dateEnd);

        resetDate();
    }

    public void setOnSelectedDateListener(OnSelectedDateListener onSelectedDateListener) {
        this.onSelectedDateListener = onSelectedDateListener;
    }

    /**
     * Must run before every use, because closing the dialog nulls both pickers.
     */
    public void showDialog(Date dateBegin, Date dateEnd) {
        calBegin = Calendar.getInstance();
        calBegin.setTime(dateBegin);
        DateHelper.setTimeZero(calBegin);

        calEnd = Calendar.getInstance();
        calEnd.setTime(dateEnd);
        DateHelper.setTimeZero(calEnd);

        tvBegin.setText(DateHelper.CUSTOM_WITHOUT_TIME_FORMAT.format(calBegin.getTime()));
        tvEnd.setText(DateHelper.CUSTOM_WITHOUT_TIME_FORMAT.format(calEnd.getTime()));

        dialogBegin = createDatePickerDialog(ID_DATE_PICKER_BEGIN);
        dialogEnd = createDatePickerDialog(ID_DATE_PICKER_END);

        dialog.show();
    }

    /**
     * Builds a picker opened on the matching calendar's date, with this view as its date listener.
     * Any id other than the two constants returns null.
     */
    private DatePickerDialog createDatePickerDialog(int id) {
        Calendar cal;
        switch (id) {
            case ID_DATE_PICKER_BEGIN:
                cal = calBegin;
                break;
            case ID_DATE_PICKER_END:
                cal = calEnd;
                break;
            default:
                return null;
        }

        DatePickerDialog dialog = new DatePickerDialog(
                context,
                android.R.style.Theme_DeviceDefault_Dialog,
                this,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setId(id);
        return dialog;
    }

    /**
     * Copies only year, month and day into cal, and leaves its other fields as they were.
     */
    private static void setDate(DatePicker datePicker, Calendar cal) {
        cal.set(Calendar.YEAR, datePicker.getYear());
        cal.set(Calendar.MONTH, datePicker.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
    }

    /**
     * Clones the defaults, so later edits to calBegin and calEnd don't change them.
     */
    private void resetDate() {
        if (defaultCalBegin == null) {
            calBegin = Calendar.getInstance();
        } else {
            calBegin = (Calendar) defaultCalBegin.clone();
        }
        DateHelper.setTimeZero(calBegin);

        if (defaultCalEnd == null) {
            calEnd = Calendar.getInstance();
        } else {
            calEnd = (Calendar) defaultCalEnd.clone();
        }
        DateHelper.setTimeZero(calEnd);
    }

    private void initDialog() {
        // Reset uses this view as its listener and closes through the default button behavior. OK
        // has a null listener here, which onShow replaces.
        dialog = new AlertDialog.Builder(context)
                .setView(this)
                .setPositiveButton(R.string.txt_ok, null)
                .setNegativeButton(R.string.txt_reset, this)
                .create();

        dialog.setOnShowListener(this);
    }

    /**
     * onCheckDate returns true to accept the range and close, and false to keep the dialog open.
     * onSelectedDate then receives the accepted or reset range.
     */
    interface OnSelectedDateListener {
        void onSelectedDate(Date begin, Date end);

        boolean onCheckDate(Date begin, Date end);
    }
}
