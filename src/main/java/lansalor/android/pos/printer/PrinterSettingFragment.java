/*
 * Shows and saves the printer options (paper width, print mode, cash drawer) and builds the test
 * print job. Saved values are read from the application preferences when the view is set up, and
 * written back when it is torn down. The width and mode radio groups feed one listener, where
 * choosing 58 mm forces picture mode and disables text mode. getTestPrintRunnable reads the
 * current choices and sends either text bytes or a rendered bitmap to the application printer;
 * PrinterWifiFragment reaches it by casting its parent fragment.
 */
package lansalor.android.pos.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.fragment.CustomFragment;

import java.util.ArrayList;
import java.util.List;

public class PrinterSettingFragment extends CustomFragment implements RadioGroup.OnCheckedChangeListener {
	
    /**
     * Explains the currently chosen print mode; only onCheckedChanged sets its text.
     */
    private TextView tvModeinfo;
    private RadioGroup rgWidth;
    private RadioGroup rgMode;
    private RadioButton rbText;
    private CheckBox cbCashDrawer;
    
    public static PrinterSettingFragment newInstance() {
    	
        return new PrinterSettingFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        return inflater.inflate(R.layout.fragment_printer_connection_setting, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);

        tvModeinfo = view.findViewById(R.id.tv_modeInfo);
        rgWidth = view.findViewById(R.id.rg_width);
        rgMode = view.findViewById(R.id.rg_mode);
        rbText = view.findViewById(R.id.rb_text);
        cbCashDrawer = view.findViewById(R.id.cb_cash_drawer);
        
        // The listeners are attached before the saved choices are restored, so the check calls
        // below run onCheckedChanged, which fills in the mode info text and applies the 58 mm
        // rule.
        rgWidth.setOnCheckedChangeListener(this);
        rgMode.setOnCheckedChangeListener(this);
        cbCashDrawer.setChecked(CSApplication.getInstance().getPreferences().getData(Key.IS_CASH_DRAWER, Boolean.class));
        // Mode is restored before width. If the saved width is 58 mm, the width check that follows
        // switches to picture mode even when text was saved. A saved value that matches no case
        // leaves the group unchecked.
        switch (CSApplication.getInstance().getPreferences().getData(Key.PRINT_MODE, Integer.class)) {
	        case PrintOrderHandler.PRINT_MODE_TEXT: // 文字模式
	        	rgMode.check(R.id.rb_text);
	        	break;
	            
	        case PrintOrderHandler.PRINT_MODE_IMAGE: // 圖片模式
	            rgMode.check(R.id.rb_picture);
	            break;
        }
        switch (CSApplication.getInstance().getPreferences().getData(Key.PAPER_WIDTH, Integer.class)) {
	        case Printer.PAPER_WIDTH_58_MM: // 58mm
	            rgWidth.check(R.id.rb_58mm);
	            break;
	            
	        case Printer.PAPER_WIDTH_80_MM: // 80mm
	            rgWidth.check(R.id.rb_80mm);
	            break;
        }
    }

    @Override
    protected void onDeinitView(boolean hasViewInitialized) {
        super.onDeinitView(hasViewInitialized);

        // When the view was never set up, the radio groups are unassigned, so nothing is read or
        // saved.
        if (hasViewInitialized) {
            // With no width checked, the id is -1 and getPaperWidth falls back to 80 mm.
            int width = getPaperWidth(rgWidth.getCheckedRadioButtonId());
            if (CSApplication.getInstance().getPrinter() != null) {
                CSApplication.getInstance().getPrinter().setPaperWidth(width);
            }
            CSApplication.getInstance().getPreferences().saveData(Key.PAPER_WIDTH, width);
            // When no mode is checked, getPrintMode returns -1, and that value is stored as is.
            CSApplication.getInstance().getPreferences().saveData(Key.PRINT_MODE, getPrintMode(rgMode.getCheckedRadioButtonId()));
            CSApplication.getInstance().getPreferences().saveData(Key.IS_CASH_DRAWER, cbCashDrawer.isChecked());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == rgWidth) {
            switch (checkedId) {
                case R.id.rb_58mm:
                	// 58 mm paper allows only picture mode. Switching back to 80 mm re-enables the
                	// text button but keeps the current mode.
                	rgMode.check(R.id.rb_picture);
                    rbText.setEnabled(false);
                    break;
                    
                case R.id.rb_80mm:
                    rbText.setEnabled(true);
                    break;
            }
            
        } else if (group == rgMode) {
            switch (checkedId) {
	            case R.id.rb_picture:
	            	tvModeinfo.setText(R.string.printerPattern_pictureInfo);
	            	break;
	            	
	            case R.id.rb_text:
	            	tvModeinfo.setText(R.string.printerPattern_textInfo);
	            	break;
            }
        }
    }
    
    /**
     * The width is applied to the application printer at once, on the calling thread, but the mode
     * is read only when the runnable runs. getPrinter() is dereferenced here without a check, so a
     * printer must already be set. The callback is passed through to print.
     */
    public Runnable getTestPrintRunnable(final Printer.CallBack callBack) {
    	CSApplication.getInstance().getPrinter().setPaperWidth(getPaperWidth(rgWidth.getCheckedRadioButtonId()));
    	return new Runnable() {
			
			@Override
			public void run() {
	            switch (getPrintMode(rgMode.getCheckedRadioButtonId())) {
		            case PrintOrderHandler.PRINT_MODE_TEXT:
		            	CSApplication.getInstance().getPrinter().print(getTextDataForTest(), callBack);
		            	break;
		            	
		            case PrintOrderHandler.PRINT_MODE_IMAGE:
		            	Bitmap bitmap = getBitmapForTest();
		            	CSApplication.getInstance().getPrinter().print(bitmap, callBack);
		            	break;
	            }
			}
		};
    }
    
    private Bitmap getBitmapForTest() {
    	// The view is never attached to a window. layout() below gives it its 360 by 100 bounds by
    	// hand, because without them draw() would paint into a zero-sized area.
    	TextView textView = new TextView(getActivity());
    	textView.setLayoutParams(new LinearLayout.LayoutParams(360, 100));
    	textView.setText(getString(R.string.txt_printer_test));
    	textView.setTextSize(12);
    	textView.setTextColor(Color.BLACK);
    	textView.setBackgroundColor(Color.WHITE);
    	
        Bitmap bitmap = Bitmap.createBitmap(360, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        textView.layout(0, 0, 360, 100);
        textView.draw(canvas);
        return bitmap;
    }
    
    private List<byte[]> getTextDataForTest() {
    	List<byte[]> textDataList = new ArrayList<byte[]>();
    	// A single entry holding the test string, encoded by Printer.createBig5Data.
    	textDataList.add(Printer.createBig5Data(getString(R.string.txt_printer_test)));
        return textDataList;
    }
    
    private int getPrintMode(@IdRes int id) {
        switch (id) {
	        case R.id.rb_picture:
	            return PrintOrderHandler.PRINT_MODE_IMAGE;
	            
	        case R.id.rb_text:
	        	return PrintOrderHandler.PRINT_MODE_TEXT;
        }
        // Any id other than the two mode buttons, including -1 for no selection, maps to -1.
        return -1;
    }
    
    private int getPaperWidth(@IdRes int id) {
        switch (id) {
	    	case R.id.rb_58mm:
	    		return Printer.PAPER_WIDTH_58_MM;
	    		
	    	case R.id.rb_80mm:
	        // No selection and unknown ids both fall through to 80 mm.
	        default:
	            return Printer.PAPER_WIDTH_80_MM;
        }
    }
}
