/*
 * Lets the user find, pair with, connect to and disconnect from a Bluetooth printer, and start a
 * test print. The adapter and the list of bonded printers are set up at initialization, and a
 * broadcast receiver registered after view creation feeds discovery results, bond changes and
 * adapter power changes into that shared list and the status views. The search button passes
 * through a location permission request and a Bluetooth enable request before discovery starts.
 * The connect button closes the selected printer, bonds an unbonded device, or connects a bonded
 * one on a background thread. The connected printer lives in the application object, and the
 * isPairing and isConnecting flags block searching while either is in progress.
 */
package lansalor.android.pos.printer;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 藍芽印表機控制的Fragment
 */
public class PrinterBluetoothFragment extends CustomFragment implements
        View.OnClickListener, Printer.CallBack, AdapterView.OnItemSelectedListener {
    /**
     * 要求開啟藍牙功能的Request Code
     */
    private final static int REQUEST_CODE_ENABLE_BLUETOOTH = 1;
    /**
     * 要求使用存取位置的權限的Request Code
     */
    private final static int REQUEST_CODE_LOCATION_PERMISSION = 0;
    /**
     * 藍牙配接器
     */
    private BluetoothAdapter mBTAdapter;
    /**
     * 印表機清單
     */
    private List<BluetoothPrinter> printerList;
    /**
     * 印表機清單的Adapter
     */
    private ArrayAdapter<BluetoothPrinter> printerAdapter;
    /**
     * 註冊廣播接收器之後，將變數設置為true，以利解除註冊廣播接收器
     */
    private boolean isRegisterReceiver;
    /**
     * 是否正在配對中
     */
    private boolean isPairing;
    /**
     * 是否正在連線中
     */
    private boolean isConnecting;
    /**
     * 根據藍牙搜尋狀態和取得的附近藍牙裝置
     * 來設置UI的廣播接收器
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            // The device extra is read once for every action, but only the bond and found branches
            // use it.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // The bond state is read from the device itself. The test button stays hidden
                    // while bonding runs, and setConnectionSuccessful shows it again after a
                    // connection.
                    int bondState = device.getBondState();
                    switch (bondState) {
                        case BluetoothDevice.BOND_BONDING:
                            isPairing = true;
                            tvStatus.setText(R.string.txt_bluetooth_device_bonding);
                            btnTest.setVisibility(View.GONE);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            isPairing = false;
                            // List.indexOf compares a fresh wrapper of the bonded device against
                            // the entries, so the connection uses the object already held in the
                            // list. With no match the index is -1 and nothing connects.
                            int index = printerList.indexOf(new BluetoothPrinter(device));
                            if (index >= 0) {
                                connect(printerList.get(index));
                            }
                            break;
                        // BOND_NONE reached through this broadcast follows a bonding attempt, so
                        // it is reported as a pairing failure.
                        case BluetoothDevice.BOND_NONE:
                            isPairing = false;
                            tvStatus.setText(R.string.txt_bluetooth_device_bonded_failure);
                            break;
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    tvStatus.setText(R.string.txt_searching);
                    btnConnect.setText(R.string.txt_connect);
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The ERROR default means a missing extra matches no state. Only a switch to
                    // STATE_OFF empties the list and resets the connect and test views.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        printerList.clear();
                        printerAdapter.notifyDataSetChanged();
                        notifiyDisconnection();
                    }
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    // Unnamed devices are skipped, as in getBoudedPrinters. The contains check
                    // keeps a device found twice, or already listed as bonded, from being added
                    // again. The spinner is not notified until discovery finishes.
                    if (device.getName() == null) break;
                    BluetoothPrinter btPrinter = new BluetoothPrinter(device);
                    if (!printerList.contains(btPrinter))
                        printerList.add(btPrinter);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    // searchPrinter puts the bonded printers back before discovery, so the list is
                    // empty here only when there are no bonded printers and none were found.
                    if (printerList.isEmpty()) {
                        tvStatus.setText(R.string.txt_device_not_found);
                    } else {
                        printerAdapter.notifyDataSetChanged();
                        tvStatus.setText(R.string.txt_search_finished);
                    }
                    break;
            }
        }
    };
    /**
     * The view fields are bound in onViewInitialized, and the receiver and click handlers write to
     * them.
     */
    private TextView tvStatus;
    private Button btnConnect;
    private Button btnTest;
    private Spinner spDevices;

    /**
     * 建構Fragment
     *
     * @return Fragment
     */
    public static PrinterBluetoothFragment newInstance() {
        return new PrinterBluetoothFragment();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        // getDefaultAdapter returns null on hardware without Bluetooth. printerList and
        // printerAdapter are created only when an adapter exists, which is why the later methods
        // check mBTAdapter first.
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBTAdapter == null) {
            CSApplication.getInstance().longToast(R.string.msg_bluetooth_unavailable);
        } else {
            printerList = getBoudedPrinters();
            // The adapter wraps printerList itself, so later changes to the list appear after
            // notifyDataSetChanged.
            printerAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, printerList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration runs through runAsync. isRegisterReceiver records whether it really
        // happened, so onDestroyView unregisters only a receiver that was registered.
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (mBTAdapter != null) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    isRegisterReceiver = isActivityAvailable();
                    if (isRegisterReceiver)
                        getActivity().registerReceiver(receiver, filter);
                }
            }
        });
        return inflater.inflate(R.layout.fragment_printer_bluetooth, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        tvStatus = view.findViewById(R.id.tv_status);
        spDevices = view.findViewById(R.id.sp_devices);
        btnConnect = view.findViewById(R.id.btn_connect);
        btnTest = view.findViewById(R.id.btn_test);

        if (mBTAdapter == null) {
            spDevices.setEnabled(false);
            tvStatus.setText(R.string.msg_bluetooth_unavailable);
        } else {
            spDevices.setAdapter(printerAdapter);

            // If a Bluetooth printer is already connected app-wide, that instance goes into the
            // list and is selected. An equal entry is replaced so the spinner holds the connected
            // object; otherwise it is appended, e.g. with 3 bonded entries it goes to index 3.
            if (CSApplication.getInstance().isPrinterConnected()
                    && CSApplication.getInstance().getPrinter() instanceof BluetoothPrinter) {
                BluetoothPrinter printer = (BluetoothPrinter) CSApplication.getInstance().getPrinter();
                int index = printerList.indexOf(printer);
                if (index < 0) {
                    index = printerList.size();
                    printerList.add(printer);
                } else {
                    printerList.set(index, printer);
                }
                printerAdapter.notifyDataSetChanged();
                spDevices.setSelection(index);
                setConnectionSuccessful(printer);
            }
        }
        view.findViewById(R.id.btn_search).setOnClickListener(this);
        spDevices.setOnItemSelectedListener(this);
        btnConnect.setOnClickListener(this);
        btnTest.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters only when registration happened, and resets the flag so a second call does
        // not unregister again.
        if (mBTAdapter != null && isRegisterReceiver) {
            getActivity().unregisterReceiver(receiver);
            isRegisterReceiver = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the system enable-Bluetooth request goes on to searchPrinter. A
        // refusal leaves the screen unchanged.
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK)
            searchPrinter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 權限請求被中斷時grantResults可能為空
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            clickSearch();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {
        // The connect button label follows the connection state of the printer that is now
        // selected.
        if (((BluetoothPrinter) parent.getSelectedItem()).isConnected()) {
            btnConnect.setText(R.string.txt_disconnect);
        } else {
            btnConnect.setText(R.string.txt_connect);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        // Without a Bluetooth adapter, every button on this screen is ignored.
        if (mBTAdapter == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_search:
                // Searching is refused during connect or pairing, because searchPrinter closes the
                // current printer and clears the list those steps rely on.
                if (isConnecting || isPairing) return;

                // From API 23, discovery needs coarse location. When it is not granted, the flow
                // continues in onRequestPermissionsResult once the user answers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
                } else {
                    clickSearch();
                }
                break;
            case R.id.btn_connect:
                // When a non-Bluetooth printer is connected app-wide, this button does nothing, so
                // that printer is left alone.
                if (CSApplication.getInstance().isPrinterConnected()
                        && !(CSApplication.getInstance().getPrinter() instanceof BluetoothPrinter)) {
                    return;
                }

                int itemSelected = spDevices.getSelectedItemPosition();
                if (itemSelected < 0) {
                    // 沒有可連線的裝置
                    return;
                }

                BluetoothPrinter printer = printerList.get(itemSelected);
                if (printer.isConnected()) {   // 進行斷線
                    try {
                        // A failing close is only logged. The finally block still clears the
                        // application's printer and resets the buttons.
                        printer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        CSApplication.getInstance().setPrinter(null);
                        notifiyDisconnection();
                    }
                    return;
                }

                // Connecting to a different printer first closes the Bluetooth printer that is
                // currently connected. It is cleared from the application even if close throws.
                if (CSApplication.getInstance().isPrinterConnected()
                        && CSApplication.getInstance().getPrinter() instanceof BluetoothPrinter) {
                    try {
                        CSApplication.getInstance().getPrinter().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        CSApplication.getInstance().setPrinter(null);
                    }
                }

                BluetoothDevice device = printer.getBluetoothDevice();
                // createBond is called by reflection. Its outcome arrives as
                // ACTION_BOND_STATE_CHANGED, and the receiver connects once the state is
                // BOND_BONDED. A device already in BOND_BONDING falls through with no action.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        try {
                            Method m = device.getClass().getMethod("createBond");
                            m.invoke(device);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any reflection failure, including a missing method or one that
                            // throws, shows its message in the status line.
                            tvStatus.setText(e.getMessage());
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        if (!printer.isConnected()) connect(printer);
                        break;
                }
                break;
            case R.id.btn_test:
                if (!CSApplication.getInstance().isPrinterConnected())
                    return;

                // The test button stays disabled until didPrint re-enables it. The runnable comes
                // from the parent PrinterSettingFragment, with this fragment as its callback.
                btnTest.setEnabled(false);
                runAsync(((PrinterSettingFragment) getParentFragment()).getTestPrintRunnable(this));
                break;
        }
    }

    @Override
    public void didPrint() {
        // The test print runs through runAsync, so the button change is posted to the UI thread.
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnTest.setEnabled(true);
            }
        });
    }

    @Override
    public void failedToPrint(Exception e) {
        // Logs the failure and shows a short toast.
        e.printStackTrace();
        CSApplication.getInstance().shortToast(R.string.msg_failure_to_print);
    }

    /**
     * 執行click search button
     */
    private void clickSearch() {
        // Hides the test button before searching. When Bluetooth is off, the system enable request
        // is started, and searching resumes in onActivityResult.
        btnTest.setVisibility(View.GONE);
        if (mBTAdapter.isEnabled()) {
            searchPrinter();
        } else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    REQUEST_CODE_ENABLE_BLUETOOTH);
        }
    }

    /**
     * 進行搜索藍牙配置
     */
    private void searchPrinter() {
        // A search already running is left alone and this call does nothing.
        if (!mBTAdapter.isDiscovering()) {
            CSApplication app = CSApplication.getInstance();
            // Discovery and an open Bluetooth connection compete for the radio, so the current
            // printer is closed first, and cleared even if close throws.
            if (app.isPrinterConnected() && app.getPrinter() instanceof BluetoothPrinter) { // 切斷藍牙連線
                try {
                    app.getPrinter().close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    app.setPrinter(null);
                }
            }

            printerList.clear(); // 清空之前的印表機清單
            printerAdapter.notifyDataSetChanged();
            // Bonded printers are put back first so they stay selectable. Discovered ones are
            // appended by the receiver, and the spinner refreshes at DISCOVERY_FINISHED.
            printerList.addAll(getBoudedPrinters());
            mBTAdapter.startDiscovery();
        }
    }

    /**
     * 取得已配對的藍牙印表機
     *
     * @return 藍牙印表機
     */
    private List<BluetoothPrinter> getBoudedPrinters() {
        // Builds a new list on every call and skips bonded devices whose name is null.
        List<BluetoothPrinter> printerList = new ArrayList<>();
        Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            if (device.getName() != null) {
                printerList.add(new BluetoothPrinter(device));
            }
        }
        return printerList;
    }

    /**
     * 連接到藍牙印表機上
     *
     * @param printer 選擇的藍牙印表機
     */
    private void connect(final BluetoothPrinter printer) {
        // The check and set of isConnecting happen under the fragment's lock, so two callers
        // cannot both get past it.
        synchronized (PrinterBluetoothFragment.this) {
            if (isConnecting) return;
            isConnecting = true;
        }
        btnTest.setVisibility(View.GONE);
        tvStatus.setText(R.string.txt_connecting);
        // The progress dialog shown here is dismissed in the finally block, whether connect
        // succeeds or throws.
        CSApplication.getInstance().getProgressDialog().show();
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    printer.connect();
                    postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // connect can return without an open link, so isConnected decides
                            // whether the application receives this printer.
                            if (printer.isConnected()) {
                                CSApplication.getInstance().setPrinter(printer);
                                setConnectionSuccessful(printer);
                            } else {
                                tvStatus.setText(R.string.txt_connection_fialed);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvStatus.setText(R.string.txt_connection_fialed);
                        }
                    });
                } finally {
                    // Resetting the flag in finally means a failed connect does not block later
                    // searches or connects.
                    isConnecting = false;
                    CSApplication.getInstance().getProgressDialog().dismiss();
                }
            }
        });
    }

    /**
     * 設置連線成功後的提示訊息
     */
    private void setConnectionSuccessful(BluetoothPrinter printer) {
        // Builds the status text from the succeed string, ": ", the device name and the active
        // string, e.g. "<succeed>: Printer1<active>".
        String status = getString(R.string.txt_connection_succeed) + ": " +
                printer.getBluetoothDevice().getName() + getString(R.string.txt_device_active);
        tvStatus.setText(status);
        btnConnect.setText(R.string.txt_disconnect);
        btnTest.setVisibility(View.VISIBLE);
    }

    /**
     * Resets only the views: clears the status, hides test and labels the button as connect. The
     * application's printer is not touched.
     */
    private void notifiyDisconnection() {
        tvStatus.setText(null);
        btnTest.setVisibility(View.GONE);
        btnConnect.setText(R.string.txt_connect);
    }
}
