/*
 * Connects the application to a network printer using a typed IP address and port, disconnects it,
 * and starts a test print. Connecting runs on a background thread through runAsync, and the
 * outcome is posted back to the UI thread, which updates the status text and the enabled state of
 * the controls. The address is saved to preferences only after a successful connection. As a
 * Printer.CallBack, the fragment receives the result of the test print, whose job comes from the
 * parent PrinterSettingFragment.
 */
package lansalor.android.pos.printer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.fragment.CustomFragment;

import java.io.IOException;

public class PrinterWifiFragment extends CustomFragment implements View.OnClickListener, Printer.CallBack {
	
	private EditText etIp;
	private EditText etPort;
	private TextView tvStatus;
	private Button btnConnect, btnTest;
	
    public static PrinterWifiFragment newInstance() {
        return new PrinterWifiFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        return inflater.inflate(R.layout.fragment_printer_wifi, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        
		etIp = view.findViewById(R.id.et_ip);
		etPort = view.findViewById(R.id.et_port);
		tvStatus = view.findViewById(R.id.tv_status);
		btnConnect = view.findViewById(R.id.btn_connect);
		btnTest = view.findViewById(R.id.btn_test);
		
		etIp.setText(CSApplication.getInstance().getPreferences().getData(Key.WIFI_PRINTER_IP, String.class));
		etPort.setText(CSApplication.getInstance().getPreferences().getData(Key.WIFI_PRINTER_PORT, String.class));
		
		btnConnect.setOnClickListener(this);
		btnTest.setOnClickListener(this);
    	
        // The connected state is shown only if the current printer is a WifiPrinter, so a
        // connection of another kind leaves the form editable.
        if (CSApplication.getInstance().isPrinterConnected() &&
        		CSApplication.getInstance().getPrinter() instanceof WifiPrinter) {
        	notifyConnection();
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_test:
				// The button stays disabled until didPrint posts its re-enable.
				if (!CSApplication.getInstance().isPrinterConnected()) return;
				
				btnTest.setEnabled(false);
				// The cast requires this fragment to be hosted in a PrinterSettingFragment, whose
				// radio groups decide the width and mode of the test job.
				runAsync(((PrinterSettingFragment) getParentFragment()).getTestPrintRunnable(this));
				break;
				
			// Every other click comes from the connect button, which connects or disconnects
			// depending on isPrinterConnected.
			default:
				if (!CSApplication.getInstance().isPrinterConnected()) {
					final String ip = etIp.getText().toString();
					final String strPort = etPort.getText().toString();
					// An empty field returns with no status message.
					if (ip.isEmpty() || strPort.isEmpty()) return;
					
					// A port that is no int fails here, one out of range fails in connect().
					final WifiPrinter printer;
					try {
						printer = new WifiPrinter(ip, Integer.valueOf(strPort));
					} catch (NumberFormatException e) {
						tvStatus.setText(R.string.txt_connection_fialed);
						return;
					}
					// Posted to the UI thread after connect() returns normally. isConnected is
					// still checked before the printer is installed. The address and port, kept as
					// the typed strings, are saved only here, so a failed attempt never replaces
					// the stored ones.
					final Runnable finished = new Runnable() { // 連接線程結束後執行
						
						@Override
						public void run() {
							if (printer.isConnected()) {
								CSApplication.getInstance().setPrinter(printer);
								notifyConnection();
								CSApplication.getInstance().getPreferences().saveData(Key.WIFI_PRINTER_IP, ip);
								CSApplication.getInstance().getPreferences().saveData(Key.WIFI_PRINTER_PORT, strPort);
								
							} else {
								tvStatus.setText(R.string.txt_connection_fialed);
							}
						}
					};
					final Runnable error = new Runnable() { // 連接線程發生Exception時執行
						
						@Override
						public void run() {
							tvStatus.setText(R.string.txt_connection_fialed);
						}
					};
					tvStatus.setText(R.string.txt_connecting);
					CSApplication.getInstance().getProgressDialog().show();
					// connect() blocks, so it runs off the UI thread. The finally block closes the
					// progress dialog whether connect() returns or throws.
					runAsync(new Runnable() { // 開啟另一線程連接
						
						@Override
						public void run() {
							try {
								printer.connect();
								postOnUiThread(finished);
							} catch (IOException | IllegalArgumentException e) {
								e.printStackTrace();
								postOnUiThread(error);
							} finally {
								CSApplication.getInstance().getProgressDialog().dismiss();
							}
						}
					});
					
				} else {
                	Printer printer = CSApplication.getInstance().getPrinter();
                	// Only a WifiPrinter is closed here. The finally block resets the form and
                	// clears the application printer even when close() throws.
                	if (printer instanceof WifiPrinter) {
	                	try {
	                		printer.close();
	                		
	        			} catch (IOException e) {
	        				e.printStackTrace();
	        				
	        			} finally {
	        				notifyDisconnection();
	        				CSApplication.getInstance().setPrinter(null);
	        			}
                	}
				}
				break;
		}
	}

	@Override
	public void didPrint() {
		// Posted so that the button is always changed on the UI thread, whichever thread reports
		// the print.
		postOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				btnTest.setEnabled(true);
			}
		});
	}

	@Override
	public void failedToPrint(Exception e) {
		e.printStackTrace();
		CSApplication.getInstance().shortToast(R.string.msg_failure_to_print);
	}
	
	/**
	 * Locks the address fields while connected, so they show the connection that is open;
	 * notifyDisconnection reverses each step.
	 */
	private void notifyConnection() {
		tvStatus.setText(R.string.txt_connection_succeed);
		btnConnect.setText(R.string.txt_disconnect);
		btnTest.setVisibility(View.VISIBLE);
		etIp.setEnabled(false);
        etPort.setEnabled(false);
	}
	
	private void notifyDisconnection() {
		tvStatus.setText(null);
		btnConnect.setText(R.string.txt_connect);
		btnTest.setVisibility(View.GONE);
		etIp.setEnabled(true);
        etPort.setEnabled(true);
	}
}
