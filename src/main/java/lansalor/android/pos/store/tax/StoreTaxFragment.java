/*
 * Loads the Tax from preferences on initialize and registers itself with the parent StoreFragment
 * under PAGE_TAX, so the parent can call onCheck and then save. The view shows the on switch, the
 * addition or inclusion choice and the integer rate. Input flows into the tax object only through
 * saveData: unchecked when the view is torn down, checked from onCheck. Preferences are written
 * only in save.
 */
package lansalor.android.pos.store.tax;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.kyleduo.switchbutton.SwitchButton;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.store.StoreFragment;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.view.TagInputView;

/**
 * Settings page for the store's tax. It edits the Tax loaded from preferences and writes it back
 * only when the parent calls save().
 */
public class StoreTaxFragment extends CustomFragment implements StoreFragment.OnCheckAndSaveListener {

    /**
     * The working copy the page edits; it outlives the view, so input survives the pager dropping
     * and rebuilding the page.
     */
    private Tax tax;
    private SwitchButton sbTax;
    private RadioGroup rgType;
    private EditText etRate;

    public static StoreTaxFragment newInstance() {
        return new StoreTaxFragment();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        ((StoreFragment) getParentFragment()).getCheckAndSaveListenerSparseArray().put(StoreFragment.PAGE_TAX, this);
        tax = CSApplication.getInstance().getPreferences().getData(Key.TAX, Tax.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_tax, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        sbTax = view.findViewById(R.id.sw_tax);
        rgType = view.findViewById(R.id.rg_taxType);
        TagInputView tiRate = view.findViewById(R.id.ti_taxRate);
        etRate = tiRate.getEtInput();

        sbTax.setChecked(tax.isEnabled());
        // Any type but ADDITION selects the inclusion button.
        rgType.check(tax.getType() == Tax.Type.ADDITION ? R.id.rb_addition : R.id.rb_inclusion);
        // The rate shows as plain integer text, for example 5 becomes "5".
        etRate.setText(String.valueOf(tax.getValue()));
    }

    @Override
    protected void onDeinitView(boolean viewInitialized) {
        super.onDeinitView(viewInitialized);
        // The pager may drop this view before saving; the input is kept in tax, unchecked.
        if (viewInitialized) saveData(false);
    }

    @Override
    public boolean onCheck() {
        // Fails, with a toast and a jump back to this page, only when tax is on and the rate is
        // empty; otherwise the input is copied into tax.
        return saveData(true);
    }

    @Override
    public void save() {
        // Stores tax as last copied; if the view was never built, the loaded values go back
        // unchanged.
        CSApplication.getInstance().getPreferences().saveData(Key.TAX, tax);
    }

    /**
     * Copies the input into tax; with check set, an empty rate while tax is on fails instead.
     */
    private boolean saveData(boolean check) {
        String rate = etRate.getText().toString();
        // Only the checked path can fail; with tax switched off an empty rate passes.
        if (check && sbTax.isChecked() && rate.isEmpty()) {
            CSApplication.getInstance().longToast(R.string.msg_data_incomplete);
            ((StoreFragment) getParentFragment()).getViewPager().setCurrentItem(StoreFragment.PAGE_TAX);
            return false;
        }
        tax.setEnabled(sbTax.isChecked());
        // Any checked id other than rb_addition, including none checked, gives INCLUSION.
        tax.setType(rgType.getCheckedRadioButtonId() == R.id.rb_addition ? Tax.Type.ADDITION : Tax.Type.INCLUSION);
        // An empty rate keeps the stored one.
        if (!rate.isEmpty()) tax.setValue(Integer.parseInt(rate));
        return true;
    }
}
