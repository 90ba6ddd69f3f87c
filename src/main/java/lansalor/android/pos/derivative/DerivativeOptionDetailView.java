/*
 * Shows an AlertDialog for editing one DerivativeOption of a Derivative and writes accepted input
 * back through the parent adapter. The constructor inflates the form and builds the dialog once;
 * setParent must be called before OK is pressed, and showDialog loads an option into the form each
 * time it opens. onShow takes over the OK button so onClick can validate first: it rejects empty
 * fields or a second default in a single-choice group and runs the adapter's checks on a copy.
 * Only after that does it change the real option, save it and dismiss the dialog.
 */
package lansalor.android.pos.derivative;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.kyleduo.switchbutton.SwitchButton;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.utility.exception.CSException;
import lansalor.android.utility.view.TagInputView;

/**
 * 編輯 DerivativeOption
 */
public class DerivativeOptionDetailView extends FrameLayout implements DialogInterface.OnShowListener, View.OnClickListener {

    private Context context;
    private DerivativeGroupDetailView.Parent parent;
    private AlertDialog dialog;
    /**編輯中的 DerivativeOption
     */ private DerivativeOption derivativeOption;
    /** derivativeOption 所屬的 Derivative
     */ private Derivative derivative;
    /**
     * True when the edited option has no name yet; it chooses between the adapter's create and
     * update calls.
     */
    private boolean isNew;
    /**
     * Supplies the data observer that onClick notifies after an update.
     */
    private DerivativeListeners derivativeListeners;

    private TextView tvTitle;
    private SwitchButton sbStatus;
    private CheckBox cbDefault;
    private TextView tvGroup; // 所屬DerivativeGroup
    private EditText etOptionName;
    private EditText etMoney;

    @Deprecated
    public DerivativeOptionDetailView(@NonNull Context context) {
        super(context);
    }
    
    public DerivativeOptionDetailView(Context context, DerivativeListeners derivativeListeners) {
        super(context);
        this.context = context;
        this.derivativeListeners = derivativeListeners;
        View view = inflate(context, R.layout.dialog_derivative_option_detail, null);

        tvTitle = view.findViewById(R.id.tv_title);
        sbStatus = view.findViewById(R.id.sw_status);
        cbDefault = view.findViewById(R.id.cb_default);
        tvGroup = view.findViewById(R.id.tv_group);
        etOptionName = view.findViewById(R.id.ed_optionName);
        TagInputView tagInputView = view.findViewById(R.id.ti_money);
        etMoney = tagInputView.getEtInput();
        // The currency from the system setting is shown as a tag beside the price input.
        tagInputView.getTvTagRight().setText(CSApplication.getInstance().getSystemSetting().getCurrency());

        // Lets the switch take focus so showDialog can move focus onto it rather than onto a text
        // field.
        sbStatus.setFocusableInTouchMode(true);
        sbStatus.setFocusable(true);
        addView(view);

        initDialog();
    }

    /** 把使用者輸入存入 DerivativeOption
     */
    private void setData(DerivativeOption derivativeOption) {
        derivativeOption.setName(etOptionName.getText().toString());
        derivativeOption.setEnabled(sbStatus.isChecked());
        derivativeOption.setSelected(cbDefault.isChecked());
        // The price text goes through SystemSetting.removeComma before Double.parseDouble, which
        // throws NumberFormatException on text it cannot read; onClick catches that and reports
        // incomplete data.
        derivativeOption.setPrice(Double.parseDouble(SystemSetting.removeComma(etMoney.getText().toString())));
    }

    private void refreshFare() {
        // Redisplays the option's stored price in the system setting's number format, replacing
        // whatever was typed.
        etMoney.setText((CSApplication.getInstance().getSystemSetting().format(derivativeOption.getPrice())));
    }

    /** 編輯 derivativeOption 前, 把 derivativeOption 帶入 DerivativeOptionDetailView
     */
    public void showDialog(DerivativeOption derivativeOption, Derivative derivative) {
        this.derivative = derivative;
        this.derivativeOption = derivativeOption;
        // A null name is the only sign used to recognise a new option.
        isNew = this.derivativeOption.getName() == null;

        tvTitle.setText(this.derivativeOption.getName());
        sbStatus.setChecked(this.derivativeOption.isEnabled());
        cbDefault.setChecked(this.derivativeOption.isSelected());
        tvGroup.setText(derivative.getName());
        etOptionName.setText(this.derivativeOption.getName());
        refreshFare();

        sbStatus.requestFocus();
        dialog.show();
    }

    private void initDialog() {
        // Not cancelable, so only the two buttons close it; OK gets a null listener here and its
        // real one in onShow.
        dialog = new AlertDialog.Builder(context)
                .setView(this)
                .setCancelable(false)
                .setPositiveButton(R.string.txt_ok, null)
                .setNegativeButton(R.string.txt_cancel, null)
                .create();
        dialog.setOnShowListener(this);
    }

    public void setParent(DerivativeGroupDetailView.Parent parent) {
        this.parent = parent;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Button btnAccept = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        // A listener set directly on the button replaces the dialog's own click handling, so OK no
        // longer closes the dialog by itself and the dialog stays open when validation fails;
        // onClick dismisses it only after a successful save.
        btnAccept.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (etOptionName.getText().toString().isEmpty() || etMoney.getText().toString().isEmpty()) {
            CSApplication.getInstance().shortToast(R.string.msg_data_incomplete);
            return;
        }
        // getSelectSize counts the other options already marked default, so in a single-choice
        // group that already has one default, checking this one too is refused.
        if (cbDefault.isChecked() && !derivative.isMutiple() && getSelectSize() > 0) {  // 單選時只能有一個預設選項
            CSApplication.getInstance().shortToast(R.string.msg_single_selection_error);
            return;
        }

        // Input goes first into a throwaway copy with the same position, so if the adapter's
        // checks throw, the real option is left unchanged.
        DerivativeOption derivativeOptionCopy = new DerivativeOption();
        derivativeOptionCopy.setPosition(derivativeOption.getPosition());
        try {
            setData(derivativeOptionCopy);
            if (isNew)
                parent.getAdapter().checkForCreating(derivativeOptionCopy);
            else
                parent.getAdapter().checkForUpdating(derivativeOptionCopy);
        } catch (CSException e) {
            CSApplication.getInstance().shortToast(e.getMessage());
            return;
        } catch (NumberFormatException e) { // a price such as a lone "."
            CSApplication.getInstance().shortToast(R.string.msg_data_incomplete);
            return;
        }
        // Checks passed, so the same input is now applied to the option itself.
        setData(derivativeOption);

        try {
            if (isNew) {
                parent.getAdapter().onCreated(derivativeOption);
                // After creation the option counts as existing for the rest of this dialog
                // session.
                isNew = false;
            } else {
                parent.getAdapter().onUpdated(derivativeOption);
                // Tells the observer that the single row at the option's position changed.
                derivativeListeners.getOptionsInDerivativeContainerAdapterDataObserver().onItemRangeChanged(derivativeOption.getPosition(), 1);
            }
            tvTitle.setText(derivativeOption.getName());
        } catch (CouchbaseLiteException e) {
            // On a database error the dialog stays open and the typed input is kept.
            CSApplication.getInstance().toastDbErrorMsg(e);
            return;
        }
        refreshFare();
        CSApplication.getInstance().longToast(R.string.msg_save_successfully);
        dialog.dismiss();
    }

    private int getSelectSize() {
        int size = 0;
        // The identity check skips the option being edited, so its own earlier selected flag is
        // not counted.
        for (DerivativeOption otherOption : derivative.getItemList())
            if (otherOption != derivativeOption && otherOption.isSelected())
                ++size;
        return size;
    }

}
