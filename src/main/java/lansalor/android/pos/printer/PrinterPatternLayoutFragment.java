/*
 * Preview pane and save target of the printer pattern screen. In onInitialize it registers itself
 * on the parent container in two ways: as receiver of the shared pattern communicator and as the
 * save listener. As a result, toggles and summary edits from the settings pane arrive here. Each
 * checkbox id maps to one PrinterPattern.Item, whose visibility is switched in the
 * PrinterPatternView. Summary text goes both to a TextView and to the pattern. save() writes the
 * view's pattern to preferences under the key the settings pane reads, then shows a toast.
 */
package lansalor.android.pos.printer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansalor.android.listener.action.ActionSaveListener;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;

/**
 * PrinterPatternLayoutFragment.<br>
 * 打印格式預覽 區域
 *
 */
public class PrinterPatternLayoutFragment extends CustomFragment
        implements PrinterPatternContainerFragment.Receiver, ActionSaveListener {

    /**
     * Holds the pattern being edited. save() persists whatever getPattern returns at that moment.
     */
    private PrinterPatternView patternView;
    private TextView tvSummary;

    public static PrinterPatternLayoutFragment newInstance() {
        return new PrinterPatternLayoutFragment();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        // Requires the same nesting as the settings pane: the parent must be a
        // PrinterPatternContainerFragment.
        PrinterPatternContainerFragment parent = (PrinterPatternContainerFragment) getParentFragment();
        // Registering here connects this pane to the Transmitter that the settings pane builds on
        // the same communicator. Without it, toggles from that pane would not reach this preview.
        parent.getPatternCommunicator().setReceiver(this);
        parent.setSaveListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_pattern, container, false);
    }

    @Override
    protected void onViewInitialized(View rootView, Bundle savedInstanceState) {
        super.onViewInitialized(rootView, savedInstanceState);
        // Both views are assigned only here, and the receive methods dereference them. Events that
        // arrive before the view is initialized would find them null.
        patternView = rootView.findViewById(R.id.view_printer_patter);
        tvSummary = rootView.findViewById(R.id.tv_conclusion);
    }

    @Override
    public void save() {
        // Writes under Key.PRINTER_PATTERN, which is the key the settings pane loads from. Toggles
        // change only the in-memory view until save is called.
        CSApplication.getInstance().getPreferences().saveData(Key.PRINTER_PATTERN, patternView.getPattern());
        CSApplication.getInstance().longToast(R.string.msg_save_successfully);
    }

    @Override
    public void receiveCheckedChange(int checkBoxId, boolean isChecked) {
        // This mapping must mirror the checkbox ids the settings pane forwards. An unlisted id
        // matches no case and is silently ignored. For example, an event for cb_url2 with
        // isChecked false hides WEB_SITE_2.
        switch (checkBoxId) {
            case R.id.cb_logo: patternView.setVisibility(PrinterPattern.Item.LOGO, isChecked); break;
            //商店資訊（Store Information）
            case R.id.cb_storeName: patternView.setVisibility(PrinterPattern.Item.STORE_NAME, isChecked); break;
            case R.id.cb_taxIdNumber: patternView.setVisibility(PrinterPattern.Item.TAX_ID, isChecked); break;
            case R.id.cb_phone: patternView.setVisibility(PrinterPattern.Item.PHONE, isChecked); break;
            case R.id.cb_address: patternView.setVisibility(PrinterPattern.Item.ADDRESS, isChecked); break;
            case R.id.cb_url: patternView.setVisibility(PrinterPattern.Item.WEB_SITE_1, isChecked); break;
            case R.id.cb_url2: patternView.setVisibility(PrinterPattern.Item.WEB_SITE_2, isChecked); break;
            //訂單（Order）
            case R.id.cb_orderCreateTime: patternView.setVisibility(PrinterPattern.Item.ORDER_ESTABLISHED_DATE, isChecked); break;
            case R.id.cb_orderId: patternView.setVisibility(PrinterPattern.Item.ORDER_SERIAL_NUMBER, isChecked); break;
            case R.id.cb_orderStatus: patternView.setVisibility(PrinterPattern.Item.ORDER_STATUS, isChecked); break;
            case R.id.cb_orderOption: patternView.setVisibility(PrinterPattern.Item.ORDER_TAG_1, isChecked); break;
            case R.id.cb_orderOption2: patternView.setVisibility(PrinterPattern.Item.ORDER_TAG_2, isChecked); break;
            //標題
            case R.id.cb_title: patternView.setVisibility(PrinterPattern.Item.ORDER_TITLE, isChecked); break;
            //內容
            case R.id.cb_content: patternView.setVisibility(PrinterPattern.Item.ORDER_CONTENT, isChecked); break;
            case R.id.cb_offerChargeOption: patternView.setVisibility(PrinterPattern.Item.ORDER_OFFER_CHARGE, isChecked); break;
            case R.id.cb_allQyantity: patternView.setVisibility(PrinterPattern.Item.ORDER_PRODUCT_AMOUNT, isChecked); break;
            case R.id.cb_allSubtotal: patternView.setVisibility(PrinterPattern.Item.ORDER_SUBTOTAL, isChecked); break;
            case R.id.cb_allTax: patternView.setVisibility(PrinterPattern.Item.ORDER_TAX, isChecked); break;
            case R.id.cb_allTotal: patternView.setVisibility(PrinterPattern.Item.ORDER_TOTAL, isChecked); break;
            case R.id.cb_conclusion: patternView.setVisibility(PrinterPattern.Item.SUMMARY, isChecked); break;
        }
    }

    @Override
    public void receiveConclusionTextChange(String value) {
        // The label updates on screen, and the same text is passed to setSummary on the pattern
        // taken from patternView. Which pattern save() receives depends on what getPattern
        // returns.
        tvSummary.setText(value);
        patternView.getPattern().setSummary(value);
    }
}
