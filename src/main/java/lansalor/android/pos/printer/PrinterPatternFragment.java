/*
 * Settings pane of the printer pattern screen. It reads the stored PrinterPattern from the app
 * preferences and shows each item's enabled flag in a checkbox. It also fills the summary text
 * box. After that, it forwards every checkbox toggle and every summary edit to the parent
 * container through a Transmitter. The Transmitter wraps the parent's pattern communicator. This
 * pane never writes preferences itself. The changes reach whatever receiver the communicator
 * holds. onInitialize must run before any listener fires, because both listeners use the
 * transmitter it creates.
 */
package lansalor.android.pos.printer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;

/**
 * PrinterPatternFragment.<br>
 * 打印格式設定 區域
 *
 */
public class PrinterPatternFragment extends CustomFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Created in onInitialize and shared by the checkbox listener and the summary TextWatcher. It
     * stays null until onInitialize runs.
     */
    private PrinterPatternContainerFragment.Transmitter transmitter;

    public static PrinterPatternFragment newInstance() {
        return new PrinterPatternFragment();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        // Precondition: this fragment must be nested as a child of
        // PrinterPatternContainerFragment. Any other parent fails the cast, and having no parent
        // gives a null parent, which fails on the next call.
        PrinterPatternContainerFragment parent = (PrinterPatternContainerFragment) getParentFragment();
        // The transmitter is built on the parent's communicator, which is the same one the preview
        // pane registers itself on as receiver. This shared communicator is the link between the
        // two panes.
        transmitter = new PrinterPatternContainerFragment.Transmitter(parent.getPatternCommunicator());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_pattern_setting, container, false);
    }

    @Override
    protected void onViewInitialized(View rootView, Bundle savedInstanceState) {
        super.onViewInitialized(rootView, savedInstanceState);
        // The stored pattern is dereferenced at once by every checkbox line below, so preferences
        // must already hold a PrinterPattern under this key. The preview pane saves under the same
        // key.
        PrinterPattern pattern = CSApplication.getInstance()
                .getPreferences().getData(Key.PRINTER_PATTERN, PrinterPattern.class);
        //商店資訊（Store Information）
        setCheckBox(rootView.findViewById(R.id.cb_logo), pattern.isEnabled(PrinterPattern.Item.LOGO));
        setCheckBox(rootView.findViewById(R.id.cb_storeName), pattern.isEnabled(PrinterPattern.Item.STORE_NAME));
        setCheckBox(rootView.findViewById(R.id.cb_taxIdNumber), pattern.isEnabled(PrinterPattern.Item.TAX_ID));
        setCheckBox(rootView.findViewById(R.id.cb_phone), pattern.isEnabled(PrinterPattern.Item.PHONE));
        setCheckBox(rootView.findViewById(R.id.cb_address), pattern.isEnabled(PrinterPattern.Item.ADDRESS));
        // The two website items map to separate checkboxes: cb_url goes to WEB_SITE_1 and cb_url2
        // goes to WEB_SITE_2.
        setCheckBox(rootView.findViewById(R.id.cb_url), pattern.isEnabled(PrinterPattern.Item.WEB_SITE_1));
        setCheckBox(rootView.findViewById(R.id.cb_url2), pattern.isEnabled(PrinterPattern.Item.WEB_SITE_2));

        //訂單（Order）
        setCheckBox(rootView.findViewById(R.id.cb_orderCreateTime), pattern.isEnabled(PrinterPattern.Item.ORDER_ESTABLISHED_DATE));
        setCheckBox(rootView.findViewById(R.id.cb_orderId), pattern.isEnabled(PrinterPattern.Item.ORDER_SERIAL_NUMBER));
        setCheckBox(rootView.findViewById(R.id.cb_orderStatus), pattern.isEnabled(PrinterPattern.Item.ORDER_STATUS));
        setCheckBox(rootView.findViewById(R.id.cb_orderOption), pattern.isEnabled(PrinterPattern.Item.ORDER_TAG_1));
        setCheckBox(rootView.findViewById(R.id.cb_orderOption2), pattern.isEnabled(PrinterPattern.Item.ORDER_TAG_2));

        //標題
        setCheckBox(rootView.findViewById(R.id.cb_title), pattern.isEnabled(PrinterPattern.Item.ORDER_TITLE));

        //內容
        setCheckBox(rootView.findViewById(R.id.cb_content), pattern.isEnabled(PrinterPattern.Item.ORDER_CONTENT));
        setCheckBox(rootView.findViewById(R.id.cb_offerChargeOption), pattern.isEnabled(PrinterPattern.Item.ORDER_OFFER_CHARGE));
        setCheckBox(rootView.findViewById(R.id.cb_allQyantity), pattern.isEnabled(PrinterPattern.Item.ORDER_PRODUCT_AMOUNT));
        setCheckBox(rootView.findViewById(R.id.cb_allSubtotal), pattern.isEnabled(PrinterPattern.Item.ORDER_SUBTOTAL));
        setCheckBox(rootView.findViewById(R.id.cb_allTax), pattern.isEnabled(PrinterPattern.Item.ORDER_TAX));
        setCheckBox(rootView.findViewById(R.id.cb_allTotal), pattern.isEnabled(PrinterPattern.Item.ORDER_TOTAL));
        setCheckBox(rootView.findViewById(R.id.cb_conclusion), pattern.isEnabled(PrinterPattern.Item.SUMMARY));
        // The saved summary is shown before the TextWatcher is attached. That way, loading the
        // text does not send a change back to the preview.
        EditText etConclusion = rootView.findViewById(R.id.et_conclusion);
        etConclusion.setText(pattern.getSummary());
        etConclusion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged runs once per edit and passes the whole current text, so the
                // receiver always gets the complete summary rather than a delta. The other two
                // callbacks are left empty because only the final text matters.
                transmitter.beamConclusionTextChange(s.toString());
            }
        });
    }

    /**
     * Every checkbox set up through setCheckBox shares this single listener. Only the view id is
     * forwarded, and the receiver maps that id back to a pattern item. An id added here must
     * therefore also be handled on the receiving side.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        transmitter.beamCheckedChange(buttonView.getId(), isChecked);
    }

    /**
     * The checked state is set before the listener is attached. This keeps the initial state from
     * being forwarded as a user toggle.
     */
    private void setCheckBox(CheckBox checkBox, boolean isChecked) {
        checkBox.setChecked(isChecked);
        checkBox.setOnCheckedChangeListener(this);
    }
}
