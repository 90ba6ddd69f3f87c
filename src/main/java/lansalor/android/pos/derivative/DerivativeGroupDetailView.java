package lansalor.android.pos.derivative;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.couchbase.lite.CouchbaseLiteException;
import com.kyleduo.switchbutton.SwitchButton;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;

/**
 * Dialog for creating or editing a Derivative itself: its name, status, whether several of its
 * options may be chosen and which options are the defaults; one instance is reused across
 * showDialog calls.
 */
public class DerivativeGroupDetailView extends FrameLayout implements DialogInterface.OnShowListener, View.OnClickListener {

    private Parent parent;
    private AlertDialog dialog;
    /**
     * The derivative being shown: the adapter's own instance, or a new one.
     */
    private Derivative derivative;
    private Derivative copy; // shown and edited by the dialog until OK
    private int position; // adapter position of the derivative, negative for a new one

    private SwitchButton sbStatus;
    private EditText etName;
    private CheckBox cbMultiple;
    private DerivativeOptionsAdapter optionsAdapter;

    public DerivativeGroupDetailView(Context context) {
        super(context);
        // Inflated without a root and added below, so this frame is the whole of the dialog's
        // view.
        View view = inflate(context, R.layout.dialog_derivative_group_detail, null);

        sbStatus = view.findViewById(R.id.sw_status);
        etName = view.findViewById(R.id.et_name);
        cbMultiple = view.findViewById(R.id.cb_multiple);
        optionsAdapter = new DerivativeOptionsAdapter(context, DerivativeOptionsAdapter.IN_DERIVATIVE_GROUP_DETAIL);
        optionsAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap on the row marks or unmarks it, as its checkbox does.
                ((CheckBox) view.findViewById(R.id.cb_check)).toggle();
            }
        });
        RecyclerView rvOption = view.findViewById(R.id.rv_derivativeOption);
        rvOption.setLayoutManager(new LinearLayoutManager(context));
        rvOption.setAdapter(optionsAdapter);
        // The handle reorders the copy of the options; OK keeps the order, Cancel drops it.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                copy.move(fromPosition, toPosition);
                optionsAdapter.notifyItemMoved(fromPosition, toPosition);
                // The default marks follow their options to the new indexes.
                optionsAdapter.refreshPositionOfDefault(false);
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Drags start from the handle, which the adapter wires to this helper. The swipe
                // flags are 0, so onSwiped is never called.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        touchHelper.attachToRecyclerView(rvOption);
        optionsAdapter.setItemTouchHelper(touchHelper);

        // Focus goes to the switch, so the dialog does not open with the name field focused.
        sbStatus.setFocusableInTouchMode(true);
        sbStatus.setFocusable(true);
        addView(view);

        // Not cancelable, so only the buttons close the dialog. OK is given no listener here; it
        // is bound in onShow.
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
        // An edited derivative is the adapter's own instance, so the fields set on OK change it in
        // place.
        derivative = position < 0 ? new Derivative() : parent.getAdapter().getItem(position);

        sbStatus.setChecked(derivative.isEnabled());
        cbMultiple.setChecked(derivative.isMutiple());
        etName.setText(derivative.getName());
        // The default marks and the order are set on copies of the options; OK carries them over.
        copy = derivative.clone();
        optionsAdapter.setItemList(copy.getItemList());
        optionsAdapter.refreshPositionOfDefault(false);
        optionsAdapter.notifyDataSetChanged();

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
        if (!cbMultiple.isChecked() && optionsAdapter.getPosOfDefaultSet().size() > 1) {  // 單選時只能有一個預設選項
            CSApplication.getInstance().shortToast(R.string.msg_single_selection_error);
            return;
        }

        // Reached only after every check has passed; nothing is written to the derivative before
        // this point.
        derivative.setName(name);
        derivative.setEnabled(sbStatus.isChecked());
        derivative.setMutiple(cbMultiple.isChecked());
        // Each copy replaces the option of its renumbered position, so the options take the new order.
        for (DerivativeOption option : copy.getItemList()) derivative.save(option);
        // Defaults are passed as positions, which by now match the copy's order.
        derivative.changeDefaultsDerivativeItem(optionsAdapter.getPosOfDefaultSet());
        try {
            // A new derivative is appended to the manager's list, which the adapter shows.
            parent.getManager().save(derivative);
        } catch (CouchbaseLiteException e) {
            CSApplication.getInstance().toastDbErrorMsg(e);
            return;
        }
        // A new row is announced at the position read after saving; an edited row is redrawn where
        // it was.
        if (position < 0)
            parent.getAdapter().notifyItemInserted(derivative.getPosition());
        else
            parent.getAdapter().notifyItemChanged(position);
        CSApplication.getInstance().longToast(R.string.msg_save_successfully);
        // Only the successful path dismisses the dialog; a failed check or save leaves it open
        // with the input kept.
        dialog.dismiss();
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
