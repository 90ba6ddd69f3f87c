/*
 * Application subclass that holds process-wide state and exposes it through the static
 * getInstance(). At startup it creates the preference store, HTTP manager and progress views,
 * loads the system setting, and seeds default preference values when the stored data version is
 * missing or older than VERSION_DATA. Toasts, snackbars and the progress dialog all go through
 * mainActivity, so setMainActivity must run before they can show anything. Until then
 * runOnUiThread returns false and messages are dropped. The current user and printer live only in
 * memory, while settings and the last login account are written to preferences.
 */
package lansalor.android.pos;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.pos.order.OrderDailyQuantityLimit;
import lansalor.android.pos.printer.PrintOrderHandler;
import lansalor.android.pos.printer.Printer;
import lansalor.android.pos.printer.PrinterPattern;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.Store;
import lansalor.android.pos.store.pay.CheckOut;
import lansalor.android.pos.store.serialnumber.SerialNumber;
import lansalor.android.pos.store.tag.OrderTagList;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.pos.user.User;
import lansalor.android.progressview.ProgressView;
import lansalor.android.shared.Preferences;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.fragment.Orientation;
import lansalor.android.utility.iab.IabUpdateRecord;
import lansalor.android.utility.iab.product.subscription.IabSubscriptionNotify;
import lansalor.android.utility.volley.HttpManager;

public class CSApplication extends Application {

    // version info
    public static final String PREFERENCE_NAME = "POS_PREFERENCE";
    /**
     * checkModeLevel compares against SELECTED_MODE_LEVEL. With FORMAL (1000) selected,
     * checkModeLevel(MODE_LEVEL_TEST = 100) is false and checkModeLevel(1000) is true.
     */
    public static final int MODE_LEVEL_DEVELOPMENT = 0;
    public static final int MODE_LEVEL_TEST = 100;
    public static final int MODE_LEVEL_FORMAL = 1000;
    public static final int SELECTED_MODE_LEVEL = MODE_LEVEL_FORMAL;// 選擇目前版本

    /**
     * Compared with the stored DATA_VERSION on each start. Raising it makes onCreate run the
     * seeding block once more, and values already stored are kept because each key is written only
     * when absent.
     */
    private static final int VERSION_DATA = 5;


    /**
     * Null until onCreate runs.
     */
    private static CSApplication INSTANCE;
    public static final boolean IS_WITH_AD = true;
    /**
     * Kept only in memory; setUser persists just the account name.
     */
    private User user;
    private Printer printer;
    private Preferences preferences;
    private ProgressView progressBar;
    private ProgressView progressDialog;
    private SystemSetting systemSetting;
    private HttpManager httpManager;
    /**
     * Null until setMainActivity is called; every UI helper below depends on it.
     */
    private MainActivity mainActivity;


    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so getInstance() returns this object from here on.
        INSTANCE = this;
        preferences = new Preferences(this, PREFERENCE_NAME);
        httpManager = new HttpManager(this);
        progressBar = new ProgressView.Bar();
        progressDialog = new ProgressView.Dialog();
        // May be null when nothing was saved yet. It is only replaced inside the version block, so
        // if the stored version is already current, a missing setting stays null.
        systemSetting = preferences.getData(Key.SYSTEM_SETTING, SystemSetting.class);
        Integer dataVersion = preferences.getData(Key.DATA_VERSION, Integer.class);
        // A null version means no data was ever seeded. For example, a stored version of 4 is
        // below 5, so the block runs; a stored 5 skips it. Each key is filled only when getData
        // returns null, so values the user changed survive the upgrade.
        if (dataVersion == null || dataVersion < VERSION_DATA) {
            if (systemSetting == null) {
                systemSetting = new SystemSetting();
                preferences.saveData(Key.SYSTEM_SETTING, systemSetting);
            }

            if(preferences.getData(Key.STORE, Store.class)==null) {
                preferences.saveData(Key.STORE, new Store());
            }
            if(preferences.getData(Key.ORDER_TAG, OrderTagList.class)==null) {
                preferences.saveData(Key.ORDER_TAG, new OrderTagList());
            }
            if(preferences.getData(Key.CHECK_OUT, CheckOut.class)==null) {
                preferences.saveData(Key.CHECK_OUT, new CheckOut());
            }
            if(preferences.getData(Key.SERIAL_NUMBER, SerialNumber.class)==null) {
                preferences.saveData(Key.SERIAL_NUMBER, new SerialNumber());
            }
            if(preferences.getData(Key.TAX, Tax.class)==null) {
                preferences.saveData(Key.TAX, new Tax());
            }
            if(preferences.getData(Key.PRINTER_PATTERN, PrinterPattern.class)==null) {
                preferences.saveData(Key.PRINTER_PATTERN, new PrinterPattern());
            }
            // The print mode, printer address, port, cash drawer flag and paper width are stored
            // as plain values rather than objects, each with its own type when read back.
            if(preferences.getData(Key.PRINT_MODE, Integer.class)==null){
                preferences.saveData(Key.PRINT_MODE, PrintOrderHandler.PRINT_MODE_TEXT);
            }
            if(preferences.getData(Key.WIFI_PRINTER_IP, String.class)==null){
                preferences.saveData(Key.WIFI_PRINTER_IP, "127.0.0.1");
            }
            if(preferences.getData(Key.WIFI_PRINTER_PORT, Integer.class)==null){
                preferences.saveData(Key.WIFI_PRINTER_PORT, 9100);
            }
            if(preferences.getData(Key.ORDER_DAILY_QUANTITY_LIMIT, OrderDailyQuantityLimit.class)==null){
                preferences.saveData(Key.ORDER_DAILY_QUANTITY_LIMIT, new OrderDailyQuantityLimit());
            }
            if(preferences.getData(Key.IAB_UPDATE_RECORD, IabUpdateRecord.class)==null){
                preferences.saveData(Key.IAB_UPDATE_RECORD, new IabUpdateRecord());
            }
            if(preferences.getData(Key.IAB_SUBSCRIPTION_NOTIFY, IabSubscriptionNotify.class)==null){
                preferences.saveData(Key.IAB_SUBSCRIPTION_NOTIFY, new IabSubscriptionNotify());
            }
            if(preferences.getData(Key.IS_CASH_DRAWER, Boolean.class)==null){
                preferences.saveData(Key.IS_CASH_DRAWER, false);
            }
            if(preferences.getData(Key.PAPER_WIDTH, Integer.class)==null){
                preferences.saveData(Key.PAPER_WIDTH, Printer.PAPER_WIDTH_80_MM);
            }

            // Written only after every default is in place. If the process stops part way through,
            // the next start runs the block again, which fills only the keys still missing.
            preferences.saveData(Key.DATA_VERSION, VERSION_DATA);
        }

    }
    public static CSApplication getInstance(){
        return INSTANCE;
    }

    /**
     * Prints the stack trace and shows a long toast. The toast appears only while a live main
     * activity is set.
     */
    public void toastDbErrorMsg(CouchbaseLiteException e) {
        e.printStackTrace();
        longToast(R.string.msg_db_error);
    }

    public void toastErrorMsg(Exception e) {
        e.printStackTrace();
        longToast(R.string.msg_unexpected_error);
    }

    /**
     * A missing flag counts as not initialized; recordInitiation stores true.
     */
    public boolean didInitialize() {
        Boolean value = preferences.getData(Key.INITIATION, Boolean.class);
        if (value == null) {
            return false;
        } else {
            return value;
        }
    }

    /**
     * Dispatches on the current configuration orientation; square and undefined orientations call
     * neither method.
     */
    public void execute(Orientation orientation) {

        switch (getScreenOrientation()) {
            case Configuration.ORIENTATION_PORTRAIT:
                orientation.portrait();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation.landscape();
                break;
            case Configuration.ORIENTATION_SQUARE:
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                break;
        }
    }

    public void recordInitiation(){
        preferences.saveData(Key.INITIATION, true);
    }

    /**
     * The setting is persisted first, then refreshFormat is called on the same object so its
     * derived state matches what was saved.
     */
    public void saveSystemSetting(){
        preferences.saveData(Key.SYSTEM_SETTING, systemSetting);
        systemSetting.refreshFormat();
    }

    /**
     * A null printer counts as not connected.
     */
    public boolean isPrinterConnected() {
        return printer!=null && printer.isConnected();
    }

    /**
     * Binds a fresh ProgressDialog to the current activity. It does nothing when no activity is
     * set.
     */
    public void refreshProgressDialog(){
        if(mainActivity!=null && progressDialog!=null) {
            ((ProgressView.Dialog) progressDialog).setDialog(new ProgressDialog(mainActivity));
        }
    }

    /**
     * mainActivity must be non-null because its views are looked up here. The progress bar is
     * bound to the pb_progress view and a new dialog is created for this activity.
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        ((ProgressView.Bar) progressBar).setProgressBar(mainActivity.findViewById(R.id.pb_progress));
        ((ProgressView.Dialog) progressDialog).setDialog(new ProgressDialog(mainActivity));
    }

    /**
     * Returns true when the runnable was posted, not when it ran. The destroyed check is repeated
     * inside the posted runnable because the activity can be destroyed between posting and
     * running, in which case the runnable is skipped. Returns false when no activity is set or it
     * is already destroyed.
     */
    public boolean runOnUiThread(final Runnable runnable){
        if (mainActivity != null && !mainActivity.isDestroyed()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mainActivity.isDestroyed()) {
                        runnable.run();
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Null or empty messages are ignored. The toast uses mainActivity as its context.
     */
    public void shortToast(final String msg) {
        if (!TextUtils.isEmpty(msg)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void longToast(final String msg) {
        if (!TextUtils.isEmpty(msg)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Resolves the text through getMyResources, so the activity's resources are used when one is
     * set.
     */
    public void shortToast(@StringRes int stringRes) {
        shortToast(getMyResources().getString(stringRes));
    }

    public void longToast(@StringRes int stringRes) {
        longToast(getMyResources().getString(stringRes));
    }

    /**
     * The snackbar is anchored to the layout_for_fragment view. An action button is added only
     * when actionTitle is non-empty, so onClick is ignored otherwise.
     */
    public void showSnackBar(final String msg, final String actionTitle, final View.OnClickListener onClick) {
        if (!TextUtils.isEmpty(msg)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar snackbar = Snackbar.make(mainActivity.findViewById(R.id.layout_for_fragment), msg, Snackbar.LENGTH_LONG);
                    if (!TextUtils.isEmpty(actionTitle)) {
                        snackbar.setAction(actionTitle, onClick);
                    }
                    snackbar.show();
                }
            });
        }
    }

    public void showSnackBar(final String msg) {
        showSnackBar(msg, null, null);
    }

    /**
     * Resolves the string through the Application's own getString rather than getMyResources,
     * unlike the toast overloads.
     */
    public void showSnackBar(@StringRes int stringRes) {
        showSnackBar(getString(stringRes));
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public ProgressView getProgressBar() {
        return progressBar;
    }

    /**
     * Returns ProgressView.EMPTY instead of null; progressDialog is set in onCreate, so EMPTY is
     * seen only before that.
     */
    public ProgressView getProgressDialog(){
        if(progressDialog==null){
            return ProgressView.EMPTY;
        }
        return progressDialog;
    }

    public HttpManager getHttpManager() {
        return httpManager;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public SystemSetting getSystemSetting() {
        return systemSetting;
    }

    public String getLastLoginAccount() {
        return preferences.getData(Key.LAST_LOGIN_ACCOUNT, String.class);
    }

    public void setLastLoginAccount(String userId) {
        preferences.saveData(Key.LAST_LOGIN_ACCOUNT, userId);
    }

    public User getCurrentUser() {
        return user;
    }

    /**
     * Passing null clears the user and leaves the stored last account untouched. A non-null user
     * also updates the stored account and the main activity's user info, which requires
     * mainActivity to be set.
     */
    public void setUser(User user) {
        this.user = user;
        if (user != null) {
            setLastLoginAccount(user.getAccount());
            getMainActivity().setUserInfo(user);
        }
    }

    public int getScreenOrientation(){
        return getResources().getConfiguration().orientation;
    }

    public Printer getPrinter() {
        return printer;
    }

    public void setPrinter(Printer printer) {
        this.printer = printer;
    }

    /**
     * Prefers the activity's resources and falls back to the Application's own when no activity is
     * set.
     */
    private Resources getMyResources(){
        if(mainActivity==null){
            return getResources();
        }else {
            return mainActivity.getResources();
        }
    }

    /**
     * True when modeLevel is at or above the selected level, so lower levels are excluded.
     */
    public static boolean checkModeLevel(int modeLevel) {
        return modeLevel >= CSApplication.SELECTED_MODE_LEVEL;
    }
}
