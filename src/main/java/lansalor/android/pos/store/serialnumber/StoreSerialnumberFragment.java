/*
 * Settings page that edits a SerialNumber loaded from preferences and shows a live preview of its
 * layout. Text fields, checkboxes and the reset spinner write straight into that object. Most
 * edits then refresh the preview through review, which never advances the counter. The parent
 * StoreFragment holds this page as a check-and-save listener. onCheck validates the range fields
 * and, on failure, shows a toast and switches the pager to this page; save writes the whole object
 * back under the same preferences key.
 */
package lansalor.android.pos.store.serialnumber;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.store.StoreFragment;
import lansalor.android.pos.store.serialnumber.SerialNumber.Ending;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;

public class StoreSerialnumberFragment extends CustomFragment
        implements CompoundButton.OnCheckedChangeListener, StoreFragment.OnCheckAndSaveListener,
        AdapterView.OnItemSelectedListener {

    public static StoreSerialnumberFragment newInstance() {
        return new StoreSerialnumberFragment();
    }

    private SerialNumber serialNumber;
    private TextView tvSerialnumber;
    private EditText etEndingMinNo;
    private EditText etEndingMaxNo;
    private CheckBox cbNumber;

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        // After base initialization, registers this page under PAGE_SERIAL_NUMBER so the parent
        // can call onCheck and save; the parent must be a StoreFragment or the cast throws.
        super.onInitialize(savedInstanceState);
        ((StoreFragment) getParentFragment()).getCheckAndSaveListenerSparseArray().put(StoreFragment.PAGE_SERIAL_NUMBER, this);
        // The object loaded here is the one edited and later saved, including its counter and date
        // stamp.
        serialNumber = CSApplication.getInstance()
                .getPreferences()
                .getData(Key.SERIAL_NUMBER, SerialNumber.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_serialnumber, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        tvSerialnumber = view.findViewById(R.id.tv_serialnumber);
        TextView etHead = view.findViewById(R.id.et_head);
        etEndingMinNo = view.findViewById(R.id.ed_start);
        etEndingMaxNo = view.findViewById(R.id.ed_end);
        Spinner spnResetMethod = view.findViewById(R.id.spn_resetMethod);
        CheckBox cbHead = view.findViewById(R.id.cb_head);
        CheckBox cbYear = view.findViewById(R.id.cb_year);
        CheckBox cbMonth = view.findViewById(R.id.cb_month);
        CheckBox cbDay = view.findViewById(R.id.cb_day);
        cbNumber = view.findViewById(R.id.cb_number);

        final CheckBox[] cbList = new CheckBox[]{
                cbHead, cbYear, cbMonth, cbDay, cbNumber};

        tvSerialnumber.setText(serialNumber.review());

        etHead.setText(serialNumber.getStarter().getTitle());
        int minNo = serialNumber.getEnding().getMinNo();
        // A negative bound marks an empty field, so it is shown as blank text rather than -1.
        if (minNo >= 0) etEndingMinNo.setText(String.valueOf(minNo));
        int maxNo = serialNumber.getEnding().getMaxNo();
        if (maxNo >= 0) etEndingMaxNo.setText(String.valueOf(maxNo));

        // Watchers are added only after the initial setText calls, so filling the fields does not
        // write back into the model.
        etHead.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                serialNumber.getStarter().setTitle(s.toString());

                refreshSerialNumber();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etEndingMinNo.addTextChangedListener(new TextWatcher() {

            String beforeText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Kept so an over-long entry can be reverted.
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field stores -1, which review and onViewInitialized treat as unset.
                if (!s.toString().isEmpty()) {
                    // A leading 00 collapses to a single 0. That setText fires this watcher again
                    // with "0", which stores minNo 0 and refreshes, so this call returns early; a
                    // single leading zero such as 05 parses as 5.
                    if (s.toString().startsWith("00")) {
                        etEndingMinNo.setText(String.valueOf(0));
                        return;
                    } else if (s.length() > 9) {
                        etEndingMinNo.setText(beforeText);
                        return;
                    }
                    serialNumber.getEnding().setMinNo(Integer.parseInt(s.toString()));

                } else serialNumber.getEnding().setMinNo(-1);
                refreshSerialNumber();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etEndingMaxNo.addTextChangedListener(new TextWatcher() {

            String beforeText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty()) {
                    // Any leading zero clears the field, so a stored maximum is at least 1; the
                    // nested call sees empty text and stores -1.
                    if (s.charAt(0) == '0') {
                        etEndingMaxNo.setText(null);
                        return;
                    } else if (s.length() > 9) {
                        etEndingMaxNo.setText(beforeText);
                        return;
                    }
                    int maxNumber = Integer.parseInt(s.toString());
                    serialNumber.getEnding().setMaxNo(maxNumber);
                    // Pads to the width of the maximum: 999 gives floor(2.9996)+1 = 3 and 1000
                    // gives 3+1 = 4. Clearing the field leaves digit unchanged.
                    serialNumber.getEnding().setDigit((int) Math.log10(maxNumber) + 1);
                } else serialNumber.getEnding().setMaxNo(-1);
                refreshSerialNumber();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cbHead.setChecked(serialNumber.getStarter().isEnabled());
        cbYear.setChecked(serialNumber.getDateRecorded().isYearEnabled());
        cbMonth.setChecked(serialNumber.getDateRecorded().isMonthEnabled());
        cbDay.setChecked(serialNumber.getDateRecorded().isDayEnabled());
        cbNumber.setChecked(serialNumber.getEnding().isEnabled());
        // Skips the check animation for the initial states; listeners are attached only
        // afterwards, so these setChecked calls do not fire onCheckedChanged.
        for (CheckBox cb : cbList) cb.jumpDrawablesToCurrentState();
        cbHead.setOnCheckedChangeListener(this);
        cbYear.setOnCheckedChangeListener(this);
        cbMonth.setOnCheckedChangeListener(this);
        cbDay.setOnCheckedChangeListener(this);
        cbNumber.setOnCheckedChangeListener(this);

        // The adapter shows each value through TypeToCycle.toString, that is its localized label.
        ArrayAdapter<Ending.TypeToCycle> adapter = new ArrayAdapter<>(
                getActivity(), R.layout.style_spinner_text,
                Ending.TypeToCycle.LIST);
        adapter.setDropDownViewResource(R.layout.style_spinner_down_text);
        spnResetMethod.setAdapter(adapter);
        // The adapter uses LIST in the same order, so indexOf gives the spinner position of the
        // saved cycle.
        spnResetMethod.setSelection(
                Ending.TypeToCycle.LIST.indexOf(
                        serialNumber.getEnding().getTypeToCycle()));
        spnResetMethod.setOnItemSelectedListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox id maps to one enable flag, and the preview is rebuilt after any of them
        // changes.
        switch (buttonView.getId()) {
            case R.id.cb_head:
                serialNumber.getStarter().setEnabled(isChecked);
                break;
            case R.id.cb_year:
                serialNumber.getDateRecorded().setYearEnabled(isChecked);
                break;
            case R.id.cb_month:
                serialNumber.getDateRecorded().setMonthEnabled(isChecked);
                break;
            case R.id.cb_day:
                serialNumber.getDateRecorded().setDayEnabled(isChecked);
                break;
            case R.id.cb_number:
                serialNumber.getEnding().setEnabled(isChecked);
                break;
        }

        refreshSerialNumber();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // No preview refresh here, because the cycle type does not affect review output.
        serialNumber.getEnding().setTypeToCycle((Ending.TypeToCycle) parent.getSelectedItem());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onCheck() {

        String strMinNo = etEndingMinNo.getText().toString();
        String strMaxNo = etEndingMaxNo.getText().toString();

        // With the counter part off, the range fields are not validated at all.
        if (!cbNumber.isChecked()) return true;
        // Validation reads the field text rather than the model; a failure shows a toast and
        // brings this page to the front so the user sees the field.
        if (strMinNo.isEmpty() || strMaxNo.isEmpty()) {
            CSApplication.getInstance().longToast(R.string.msg_data_incomplete);
            ((StoreFragment) getParentFragment()).getViewPager().setCurrentItem(StoreFragment.PAGE_SERIAL_NUMBER);
            return false;
        }
        // Equal bounds pass; min 5 with max 3 fails.
        if (Integer.parseInt(strMinNo) > Integer.parseInt(strMaxNo)) {
            CSApplication.getInstance().longToast(R.string.msg_min_no_larger_than_max_no);
            ((StoreFragment) getParentFragment()).getViewPager().setCurrentItem(StoreFragment.PAGE_SERIAL_NUMBER);
            return false;
        }
        return true;
    }

    @Override
    public void save() {
        // Writes the whole object, counter and stamp included, under the key it was loaded from.
        CSApplication.getInstance().getPreferences()
                .saveData(Key.SERIAL_NUMBER, serialNumber);
    }

    /**
     * Uses review, so refreshing the preview never consumes a serial number.
     */
    private void refreshSerialNumber() {
        tvSerialnumber.setText(serialNumber.review());
    }
}
