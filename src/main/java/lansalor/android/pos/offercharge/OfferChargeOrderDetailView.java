/*
 * Shows an AlertDialog to create or edit one order-level offer or charge entry. The caller (a
 * Paraent) supplies the manager, the adapter and the search view. showDialog(position) loads the
 * entry at that adapter position, or a new one when the position is negative, and fills the
 * controls from it. The positive button is routed to onClick, which checks the input, writes the
 * fields back, saves through the manager and updates the adapter's visible list. setParaent must
 * be called before showDialog, because both showDialog and onClick go through paraent.
 */
package lansalor.android.pos.offercharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.IdRes;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.kyleduo.switchbutton.SwitchButton;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.utility.keyboard.KeyboardHelper;
import lansalor.android.utility.view.CustomLayout;
import lansalor.android.utility.view.TagInputView;

import java.util.List;

public class OfferChargeOrderDetailView extends CustomLayout implements AdapterView.OnItemSelectedListener, DialogInterface.OnShowListener, View.OnClickListener{
    /**
     * Gives this view the shared manager, adapter and search view, so the edited entry and the
     * visible list stay the same objects the list screen uses.
     */
    interface Paraent {
        OrderOfferChargeManager getManager ();
        OfferChargeOrderAdapter getAdapter ();
        SearchView getSearchView ();
    }

    /**
     * The entry currently being edited; each call to showDialog replaces it.
     */
    private OrderOfferCharge offerCharge;
    private Paraent paraent;
    /**
     * Adapter position of the edited entry, or negative for a new entry; onClick uses it to choose
     * between change, insert and remove.
     */
    private int position;

    private Context context;
    private SystemSetting setting;

    private Spinner spMethod;
    private TextView tvSuffixLeft;
    private EditText etNumber;
    private EditText etName;
    private CheckBox cbActive;
    private RadioGroup rgType;
    private SwitchButton sbStatus;
    private AlertDialog dialog;

    public OfferChargeOrderDetailView(Context context) {
        super(context);
        initialize();
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        // onViewInitialized reads context for the spinner adapter, so this assignment has to run
        // before the view is set up.
        this.context = context;
        this.setting = CSApplication.getInstance().getSystemSetting();
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.dialog_offer_charge_order_use_detail;
    }

    @Override
    protected void onViewInitialized(View view) {
        super.onViewInitialized(view);
        sbStatus = view.findViewById(R.id.sw_status);
        rgType = view.findViewById(R.id.rg_type);
        cbActive = view.findViewById(R.id.cb_auto);
        etName = view.findViewById(R.id.et_name);
        spMethod = view.findViewById(R.id.spn_type);

        // The amount field and its left tag come from one TagInputView; the tag starts with the
        // "less" text, the same text the offer radio button sets.
        TagInputView tagInputView = view.findViewById(R.id.ti_money);
        etNumber = tagInputView.getEtInput();
        tvSuffixLeft = tagInputView.getTvTagLeft();
        tvSuffixLeft.setText(R.string.txt_less);

        // The spinner items are OfferCharge.Method.LIST in order, so a spinner position equals an
        // index into LIST; onItemSelected and showDialog both rely on this.
        ArrayAdapter<OfferCharge.Method> adapter = new ArrayAdapter<>(context, R.layout.style_spinner_text, OfferCharge.Method.LIST);
        adapter.setDropDownViewResource(R.layout.style_spinner_down_text);
        spMethod.setAdapter(adapter);
        spMethod.setOnItemSelectedListener(this);

        // The switch is made focusable in touch mode so the requestFocus in showDialog can put
        // focus on it.
        sbStatus.setFocusableInTouchMode(true);
        sbStatus.setFocusable(true);

        TextInputLayout ilInputLayout = view.findViewById(R.id.il_inputLayout);
        // Keeps the left tag and the name hint in step with the type: charge shows the "add" text
        // and the charge-name hint, offer shows the "less" text and the offer-name hint.
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.rb_chargeType:
                        // 新增
                        tvSuffixLeft.setText(R.string.txt_add);
                        ilInputLayout.setHint(OfferChargeOrderDetailView.this.context.getString(R.string.offerChargePage_chargeName));
                        break;
                    case R.id.rb_offerType:
                        // 減少
                        tvSuffixLeft.setText(R.string.txt_less);
                        ilInputLayout.setHint(OfferChargeOrderDetailView.this.context.getString(R.string.offerChargePage_offerName));
                        break;
                }
            }
        });

        // The dialog is built once per view and reused by every showDialog call.
        initDialog();
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        KeyboardHelper.hideSoftInputFromWindow(context, view);

        String name = etName.getText().toString();
        if (name.isEmpty()) {
            CSApplication.getInstance().longToast(R.string.msg_data_incomplete);
            return;
        }
        // A name that another entry already uses is rejected. A match on the edited entry itself
        // passes, because the two are compared by getPosition.
        OrderOfferCharge anotherOfferCharge = paraent.getManager().getByKey(name);
        if (anotherOfferCharge != null && anotherOfferCharge.getPosition() != offerCharge.getPosition()) {
            CSApplication.getInstance().longToast(R.string.msg_name_repeated);
            return;
        }
        String value = etNumber.getText().toString();
        // An empty amount counts as zero, so "" is parsed as "0" and gives 0.0.
        if (value.isEmpty()) {
            value = "0";
        }
        double number;
        try {
            number = Double.parseDouble(SystemSetting.removeComma(value));
        } catch (NumberFormatException e) { // such as a lone "."
            CSApplication.getInstance().longToast(R.string.msg_data_incomplete);
            return;
        }

        // Fields are written only after every check has passed, so rejected input leaves the entry
        // unchanged.
        offerCharge.setEnabled(sbStatus.isChecked());
        offerCharge.setActive(cbActive.isChecked());
        offerCharge.setName(etName.getText().toString());
        offerCharge.setMethod((OfferCharge.Method) spMethod.getSelectedItem());
        offerCharge.setValue(number);
        // If neither radio button is checked, the entry keeps its previous type.
        switch (rgType.getCheckedRadioButtonId()) {
            case R.id.rb_offerType:
                offerCharge.setType(OfferCharge.Type.OFFER);
                break;
            case R.id.rb_chargeType:
                offerCharge.setType(OfferCharge.Type.CHARGE);
                break;
        }

        try {
            // If the save throws, the error is shown as a toast and the adapter is left untouched;
            // the dialog is still dismissed below.
            paraent.getManager().save(offerCharge);
            List<OrderOfferCharge> offerChargeList = paraent.getAdapter().getOfferChargeList();
            // Only the visible filtered list is updated. An edited row that no longer matches the
            // query is removed from view, and a new entry that does not match is never shown. A
            // missing search view counts as no filter.
            SearchView searchView = paraent.getSearchView();
            if (offerCharge.getName().contains(searchView == null ? "" : searchView.getQuery()))
                if (position >= 0)
                    paraent.getAdapter().notifyItemChanged(position);
                else {
                    // The new entry is appended to the adapter's current list.
                    offerChargeList.add(offerCharge);
                    // The new entry has the last position, so it ends the shown list too.
                    paraent.getAdapter().notifyItemInserted(offerChargeList.size() - 1);
                }
            else if (position >= 0) {
                offerChargeList.remove(position);
                paraent.getAdapter().notifyItemRemoved(position);
            }
            CSApplication.getInstance().longToast(R.string.msg_save_successfully);
        } catch (CouchbaseLiteException e) {
            CSApplication.getInstance().toastDbErrorMsg(e);
        }

        // This is reached after a successful save or a database error, never after a failed check,
        // since those return early.
        dialog.dismiss();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        OfferCharge.Method method = OfferCharge.Method.LIST.get(position);
        switch (method) {
            case PERCENTAGE:
                etNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case NUMERIC:
                etNumber.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * A position of zero or more edits that entry from the adapter's current, possibly filtered,
     * list; a negative position starts a new OrderOfferCharge.
     */
    public void showDialog(int position) {
        sbStatus.requestFocus();
        this.position = position;
        if (position >= 0)
            offerCharge = paraent.getAdapter().getOfferChargeList().get(position);
        else
            offerCharge = new OrderOfferCharge();

        sbStatus.setChecked(offerCharge.isEnabled());
        cbActive.setChecked(offerCharge.isActive());
        etName.setText(offerCharge.getName());
        // Setting the spinner selection fires onItemSelected, which sets the input type to match
        // the loaded method.
        spMethod.setSelection(OfferCharge.Method.LIST.indexOf(offerCharge.getMethod()));
        switch (offerCharge.getType()) {
            case OFFER:
                rgType.check(R.id.rb_offerType);
                break;
            case CHARGE:
                rgType.check(R.id.rb_chargeType);
                break;
        }
        switch (offerCharge.getMethod()) {
            case PERCENTAGE:
                // Percentages are shown truncated to a whole number, so a value of 12.7 appears as
                // "12"; numeric values use setting.format.
                etNumber.setText(String.valueOf((int)offerCharge.getValue()));
                break;
            case NUMERIC:
                etNumber.setText(setting.format(offerCharge.getValue()));
                break;
        }

        dialog.show();
    }

    public void setParaent(Paraent paraent) {
        this.paraent = paraent;
    }

    private void initDialog() {
        // The positive button gets no listener here; onShow attaches the real one. The dialog is
        // not cancelable, so only its buttons close it.
        dialog = new AlertDialog.Builder(context)
                .setView(this)
                .setPositiveButton(R.string.txt_ok, null)
                .setNegativeButton(R.string.txt_cancel, null)
                .setCancelable(false)
                .create();
        dialog.setOnShowListener(this);
    }
}
