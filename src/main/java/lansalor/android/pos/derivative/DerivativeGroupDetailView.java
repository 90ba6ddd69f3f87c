package lansalor.android.pos.derivative;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.couchbase.lite.CouchbaseLiteException;
import com.kyleduo.switchbutton.SwitchButton;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;

/**
 * Dialog for creating or editing a Derivative itself: its name, status and whether several of its
 * options may be chosen; one instance is reused across showDialog calls.
 */
public class DerivativeGroupDetailView extends FrameLayout implements DialogInterface.OnShowListener, View.OnClickListener {

    private Parent parent;
    private AlertDialog dialog;
    private Derivative derivative;
    private int position; // adapter position of the derivative, negative for a new one

    private SwitchButton sbStatus;
    private EditText etName;
    private CheckBox cbMultiple;

    public DerivativeGroupDetailView(Context context) {
        super(context);
        View view = inflate(context, R.layout.dialog_derivative_group_detail, null);

        sbStatus = (SwitchButton) view.findViewById(R.id.sw_status);
        etName = (EditText) view.findViewById(R.id.et_name);
        cbMultiple = (CheckBox) view.findViewById(R.id.cb_multiple);

        // Focus goes to the switch, so the dialog does not open with the name field focused.
        sbStatus.setFocusableInTouchMode(true);
        sbStatus.setFocusable(true);
        addView(view);

        dialog = new AlertDialog.Builder(context)
                .setView(this)
                .setCancelable(false)
                .setPositiveButton(R.string.txt_ok, null)
                .setNegativeButton(R.string.txt_cancel, null)
                .create();
        dialog.setOnShowListener(this);
    }

    /**
     * Opens the derivative at the given adapter position, or a new one when position is negative.
     */
    public void showDialog(int position) {
        this.position = position;
        derivative = position < 0 ? new Derivative() : parent.getAdapter().getItem(position);

        sbStatus.setChecked(derivative.isEnabled());
        cbMultiple.setChecked(derivative.isMutiple());
        etName.setText(derivative.getName());

        sbStatus.requestFocus();
        dialog.show();
    }

    public void setParent(Parent parent) {
        this.parent = parent;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Rebound so that bad input keeps the dialog open.
        Button btnAccept = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        btnAccept.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String name = etName.getText().toString();
        if (name.isEmpty()) {
            CSApplication.getInstance().shortToast(R.string.msg_data_incomplete);
            return;
        }
        // Names are unique; the derivative being edited may keep its own.
        Derivative derivativeByName = parent.getManager().getByKey(name);
        if (derivativeByName != null && derivativeByName != derivative) {
            CSApplication.getInstance().shortToast(R.string.msg_name_repeated);
            return;
        }
        if (!cbMultiple.isChecked() && getSelectSize() > 1) {  // 單選時只能有一個預設選項
            CSApplication.getInstance().shortToast(R.string.msg_single_selection_error);
            return;
        }

        derivative.setName(name);
        derivative.setEnabled(sbStatus.isChecked());
        derivative.setMutiple(cbMultiple.isChecked());
        try {
            // A new derivative is appended to the manager's list, which the adapter shows.
            parent.getManager().save(derivative);
        } catch (CouchbaseLiteException e) {
            CSApplication.getInstance().toastDbErrorMsg(e);
            return;
        }
        if (position < 0)
            parent.getAdapter().notifyItemInserted(derivative.getPosition());
        else
            parent.getAdapter().notifyItemChanged(position);
        CSApplication.getInstance().longToast(R.string.msg_save_successfully);
        dialog.dismiss();
    }

    private int getSelectSize() {
        int size = 0;
        for (DerivativeOption option : derivative.getItemList())
            if (option.isSelected())
                ++size;
        return size;
    }

    /**
     * The host of the derivative dialogs: the adapter of the derivative list, which also checks
     * and stores the options, and the manager that stores the derivatives.
     */
    interface Parent {
        DerivativeAdapter getAdapter();

        DerivativeManager getManager();
    }
}
