/*
 * Edits the app-wide SystemSetting: the currency text, the language chosen in a spinner, and the
 * money decimal digits, stepped between 0 and 4. Edits are held in this fragment's fields and
 * reach the shared object only when Save is pressed. Save then persists the setting through the
 * application and applies the language. If the language changed, Save also replaces the whole
 * settings container with a new one so its text is rebuilt.
 */
package lansalor.android.pos.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.fragment.FragmentHelper;

public class SystemSettingFragment extends CustomFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Upper bound for the decimal-digit stepper; the lower bound of 0 is checked in onClick.
     */
    private static final int MAX_DIGIT = 4;
    public static SystemSettingFragment newInstance() {
        return new SystemSettingFragment();
    }

    private SystemSetting setting;
    private EditText etCurrency;
    private Language selectedLanguage;
    /**
     * Working copy of the digit count shown in tvMoneyDecimalDigit; it is written to the setting
     * only on Save.
     */
    private int moneyDecimalDigit;
    private TextView tvMoneyDecimalDigit;

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        // This is the application's shared instance, so the setters called on Save change it for
        // the whole app.
        setting = CSApplication.getInstance().getSystemSetting();
        moneyDecimalDigit = setting.getMoneyDecimalDigit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment add its save menu to the action bar.
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.nav_system_setting);
        return inflater.inflate(R.layout.fragment_system_setting, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);

        etCurrency = view.findViewById(R.id.et_currency);
        etCurrency.setText(setting.getCurrency());

        ArrayAdapter<Language> adapter = new ArrayAdapter<Language>(getActivity(),
                R.layout.style_spinner_text, Language.LIST);
        adapter.setDropDownViewResource(R.layout.style_spinner_down_text);

        Spinner spnLanguage = view.findViewById(R.id.spn_language);
        spnLanguage.setAdapter(adapter);
        spnLanguage.setOnItemSelectedListener(this);
        // Records the stored language as the current choice and selects its index in
        // Language.LIST; any later spinner selection overwrites selectedLanguage through
        // onItemSelected.
        spnLanguage.setSelection(Language.LIST.indexOf(selectedLanguage = setting.getLanguage()));

        tvMoneyDecimalDigit = view.findViewById(R.id.tv_number);
        tvMoneyDecimalDigit.setText(String.valueOf(moneyDecimalDigit));
        view.findViewById(R.id.btn_subtract).setOnClickListener(this);
        view.findViewById(R.id.btn_add).setOnClickListener(this);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the save action, whatever the activity or other fragments
        // added.
        menu.clear();
        inflater.inflate(R.menu.menu_save_only, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // The comparison uses the stored language before it is overwritten on the next line.
            boolean changeLanguage = !setting.getLanguage().equals(selectedLanguage);
            setting.setLanguage(selectedLanguage);
            // saveSystemSetting then refreshes the money formatter with the new digit count.
            setting.setMoneyDecimalDigit(moneyDecimalDigit);
            setting.setCurrency(etCurrency.getText().toString());
            CSApplication.getInstance().saveSystemSetting();
            // Applied on every save, even when the language is unchanged.
            Language.changeLanguage(getActivity(), selectedLanguage);
            if (changeLanguage) {
                // The replacement goes through the container's own fragment manager, so the
                // container is rebuilt with both pages and the new language.
                FragmentHelper.newInstance(getParentFragment().getFragmentManager())
                        .replace(SettingContainerFragment.newInstance())
                        .commit();
            }
            CSApplication.getInstance().longToast(R.string.msg_save_successfully);
        }
        // Also reached for non-save items, which are passed on to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        selectedLanguage = Language.LIST.get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_subtract:
                // The bounds check comes before the pre-decrement, so at 0 the tap does nothing;
                // for example, 1 becomes 0, and a further tap is ignored.
                if(moneyDecimalDigit > 0)
                    tvMoneyDecimalDigit.setText(String.valueOf(--moneyDecimalDigit));
                break;
            case R.id.btn_add:
                if (moneyDecimalDigit < MAX_DIGIT)
                    tvMoneyDecimalDigit.setText(String.valueOf(++moneyDecimalDigit));
                break;
        }
    }
}
