/*
 * Hosts the point-of-sale screens inside a navigation drawer. It swaps in a fragment for each
 * drawer item and shows the current user's account, picture and the admin-only menu entry. On
 * creation it applies the stored language, fixes the orientation, chooses between the login and
 * language-setup fragments, and starts a background task. That task syncs in-app billing records,
 * updates the subscription-expiry notice and, unless a qualifying purchase exists, adds a banner
 * ad. A Bluetooth state receiver and onDestroy both close the shared printer held by CSApplication
 * and clear it.
 */
package lansalor.android.pos;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import lansalor.android.common.activity.BaseActivity;
import lansalor.android.common.fragment.BaseFragment;
import lansalor.android.pos.derivative.DerivativeFragment;
import lansalor.android.pos.initiation.InitLangFragment;
import lansalor.android.pos.login.LoginFragment;
import lansalor.android.pos.offercharge.OfferChargeFragment;
import lansalor.android.pos.order.OrderManagementFragment;
import lansalor.android.pos.printer.BluetoothPrinter;
import lansalor.android.pos.printer.PrinterFragment;
import lansalor.android.pos.product.ProductFragment;
import lansalor.android.pos.setting.Language;
import lansalor.android.pos.setting.SettingContainerFragment;
import lansalor.android.pos.store.StoreFragment;
import lansalor.android.pos.user.ResetPasswordView;
import lansalor.android.pos.user.User;
import lansalor.android.pos.user.UserFragment;
import lansalor.android.shared.Preferences;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.admob.AdMobHelper;
import lansalor.android.utility.cropimage.Cropper;
import lansalor.android.utility.fragment.FragmentHelper;
import lansalor.android.utility.fragment.RepresentationFragment;
import lansalor.android.utility.iab.IabHandler;
import lansalor.android.utility.iab.IabTransaction;
import lansalor.android.utility.iab.IabTransactionManager;
import lansalor.android.utility.iab.IabUpdateRecord;
import lansalor.android.utility.iab.product.subscription.IabSubscription;
import lansalor.android.utility.iab.product.subscription.IabSubscriptionNotify;
import lansalor.android.utility.iab.product.subscription.SubscriptionQtyLimitOrder;
import lansalor.android.utility.network.NetworkHelper;
import lansalor.android.utility.view.AlertDialogHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends BaseActivity
{
    /**
     * Fragments registered through addFragmentForBackPressing get the first chance at a back
     * press. A HashSet has no order, so when several are visible, which one is asked first is
     * unspecified.
     */
    private Set<BaseFragment> fragmentsForBackPressing = new HashSet<>();
    /**
     * Set only on the main thread in onPostExecute, once the billing task has finished; read
     * through isIabProcessed.
     */
    private boolean isIabProcessed;
    /**
     * Null until the billing task adds an ad, and stays null when a qualifying purchase suppresses
     * ads, so every reader must handle null.
     */
    private AdView adView;
    private FragmentHelper fh;
    /**
     * Time in milliseconds of the last back press that showed the leave hint; it starts at 0, so
     * the first press never exits.
     */
    private long backPressedTime;
    /**
     * Closes the printer when Bluetooth starts turning off, but only if the connected printer is a
     * BluetoothPrinter; other printer types stay open.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null)
                return;

            switch(action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // With Integer.MIN_VALUE as the default, a missing extra matches no state and
                    // the receiver does nothing.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    if(state == BluetoothAdapter.STATE_TURNING_OFF) {
                        if(CSApplication.getInstance().isPrinterConnected() && CSApplication.getInstance().getPrinter() instanceof BluetoothPrinter) {
                            try {
                                CSApplication.getInstance().getPrinter().close();
                            }catch(IOException e) {
                                e.printStackTrace();
                            }finally {
                                // Runs in finally, so the shared printer reference is cleared even
                                // when close throws.
                                CSApplication.getInstance().setPrinter(null);
                            }
                        }
                    }
                    break;
            }
        }
    };

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        register(toolbar, drawerLayout);
        // Makes this activity reachable through CSApplication for code outside it.
        CSApplication.getInstance().setMainActivity(this);

        //如果 SystemSetting 裡面有設定語系，則強制更改語系
        Language systemLanguage = CSApplication.getInstance().getSystemSetting().getLanguage();
        if(systemLanguage != null)
        {
            Language.changeLanguage(this, systemLanguage);
        }

        //依目前螢幕方向設定直向或感應橫向
        if(!CSApplication.checkModeLevel(0))
        {
            // When checkModeLevel(0) is false, orientation is locked to the one in effect at
            // startup: landscape becomes sensor landscape (either landscape direction), anything
            // else becomes portrait.
            if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // The alert icon starts hidden; ProcessIabTask.onPostExecute sets its final visibility
        // once billing data is processed.
        makeSubscriptionAlertIconGone();
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the serial default executor, which matters because doInBackground sleeps and does
        // billing work.
        new ProcessIabTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        fh = FragmentHelper.newInstance(getFragmentManager());
        // After recreation with a logged-in user, the fragment manager restores the screens, so
        // only the drawer header is refilled. Otherwise (a fresh start, or a restore with no user)
        // any restored back stack is dropped and the app shows login, or language setup if
        // initialization hasn't been done.
        if(!(savedInstanceState != null && CSApplication.getInstance().getCurrentUser() != null))
        {
            if(savedInstanceState != null)
                fh.popAllBackStacks();
            if(CSApplication.getInstance().didInitialize())
                fh.replace(LoginFragment.newInstance()).commit();
            else
                fh.replace(InitLangFragment.newInstance()).commit();
        }
        else
            setUserInfo(CSApplication.getInstance().getCurrentUser());

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.acticity_background));

        //讓藍牙時隨時偵測是否開啟或關閉
        registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        Log.d(this.getClass().getSimpleName(), "onCreate");
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        //每次fragment附加到activity時，check目前的語系，若與設定的不同，比須強制更改。
        Locale locale;

        // API 24 and later expose a locale list whose first entry is the primary locale; older
        // releases have only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = getResources().getConfiguration().getLocales().get(0);
        else
            locale = getResources().getConfiguration().locale;

        Language systemLanguage = CSApplication.getInstance().getSystemSetting().getLanguage();
        // Re-applies the stored language whenever the active configuration has drifted from it;
        // when no language is stored, the system locale is left alone.
        if(systemLanguage != null && Language.getByLocale(locale) != systemLanguage)
            Language.changeLanguage(this, systemLanguage);

        super.onAttachFragment(fragment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        if(adView != null)
            adView.destroy();
        // Unlike the receiver, this closes any connected printer, Bluetooth or not, so the
        // connection does not outlive the activity.
        if(CSApplication.getInstance().isPrinterConnected()) {
            try {
                CSApplication.getInstance().getPrinter().close();
            }catch(IOException e) {
                e.printStackTrace();
            }finally {
                CSApplication.getInstance().setPrinter(null);
            }
        }
        Log.d(this.getClass().getSimpleName(), "onDestroy");
    }

    @Override
    public void onBackPressed()
    {
        if(isDrawerOpen())
        {
            closeDrawer();
            return;
        }

        // A fragment consumes the press by returning true from onBackPressed; fragments that are
        // registered but not visible are skipped.
        for(BaseFragment f : fragmentsForBackPressing)
            if(f != null && f.isVisible() && f.onBackPressed())
                return;

        if(getFragmentManager().getBackStackEntryCount() == 0)
        {
            // Example: presses at 10000 ms and 11500 ms are 1500 ms apart, so the second one
            // finishes the activity; a press at 12500 ms instead (2500 ms later) only resets the
            // timer and shows the hint again.
            if(new Date().getTime() - backPressedTime < 2000)
            {
                finish();
                return;
            }

            backPressedTime = new Date().getTime();
            CSApplication.getInstance().shortToast(R.string.msg_back_press_again_to_leave);
        }
        else
            super.onBackPressed();
    }

    public void onNavigationItemSelected(View view)
    {
        // Each drawer choice starts from an empty back stack, so screens from different menu items
        // never pile up.
        fh.popAllBackStacks();
        resetBack();

        closeDrawer();
        switch(view.getId())
        {
            case R.id.nav_store_setting:
                fh.replace(StoreFragment.newInstance()).commit();
                break;
            case R.id.nav_user_manage:
                fh.replace(UserFragment.newInstance()).commit();
                break;
            case R.id.nav_order_manage:
                // Unlike the other entries, order management is wrapped in RepresentationFragment
                // and committed with its simple class name as the tag.
                fh.replace(RepresentationFragment.newInstance(OrderManagementFragment.class), OrderManagementFragment.class.getSimpleName()).commit();
                break;
            case R.id.nav_offer_charge:
                fh.replace(OfferChargeFragment.newInstance()).commit();
                break;
            case R.id.nav_product_manage:
                fh.replace(ProductFragment.newInstance()).commit();
                break;
            case R.id.nav_derivative:
                fh.replace(DerivativeFragment.newInstance()).commit();
                break;
            case R.id.nav_printer:
                fh.replace(PrinterFragment.newInstance()).commit();
                break;
            case R.id.nav_system_setting:
                fh.replace(SettingContainerFragment.newInstance()).commit();
                break;
            case R.id.nav_change_password:
                ResetPasswordView.changePassword(this);
                break;
            case R.id.nav_logout:
                // Logout happens only after confirmation: the drawer scrolls back to the top, the
                // current user is cleared and login replaces the screen, whose back stack was
                // already emptied above.
                AlertDialogHelper.createConfirmation(getString(R.string.msg_confirming_log_out), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        findViewById(R.id.sv_drawer).scrollTo(0,0);
                        CSApplication.getInstance().setUser(null);
                        fh.replace(LoginFragment.newInstance()).commit();
                    }
                }).show();
                break;
        }
    }

    public void refreshDrawerMenu()
    {
        // Re-inflating the navigation view creates a fresh alert icon, so the old icon's
        // visibility is saved first and restored afterward; the user header is then refilled
        // because the new views are blank.
        int visibility = findViewById(R.id.iv_nav_subscription_alert).getVisibility();
        ((LinearLayout)findViewById(R.id.nav_view)).removeView(findViewById(R.id.view_navigation));
        getLayoutInflater().inflate(R.layout.view_navigation, findViewById(R.id.nav_view));
        findViewById(R.id.iv_nav_subscription_alert).setVisibility(visibility);
        setUserInfo(CSApplication.getInstance().getCurrentUser());
    }

    public void setUserInfo(User user)
    {
        if(user != null)
        {
            String name = user.getName();
            // Example: account "cashier1" with name "Clerk" shows "cashier1" and "(Clerk)" on a
            // second line; with a null or empty name, only the account shows.
            name = name != null && !name.isEmpty() ? String.format("\n(%s)", name) : "";

            ((TextView)findViewById(R.id.tv_user_name)).setText(user.getAccount() + name);

            Bitmap bitmap = user.getPicture().getBitmap();

            // With no bitmap, the default person icon is shown; otherwise the picture is cropped
            // round.
            if(bitmap == null)
                ((ImageView) findViewById(R.id.iv_user_pic)).setImageResource(R.drawable.ic_icon_person);
            else
                ((ImageView) findViewById(R.id.iv_user_pic)).setImageBitmap(Cropper.transformToRound(bitmap));

            // Only ADMIN shows user management and GENERAL hides it; any other auth value leaves
            // its visibility unchanged.
            switch(user.getAuth())
            {
                case ADMIN:
                    findViewById(R.id.nav_user_manage).setVisibility(View.VISIBLE);
                    break;
                case GENERAL:
                    findViewById(R.id.nav_user_manage).setVisibility(View.GONE);
                    break;
            }
        }
    }

    public void makeSubscriptionAlertIconGone()
    {
        findViewById(R.id.iv_nav_subscription_alert).setVisibility(View.GONE);
    }

    public void addFragmentForBackPressing(BaseFragment fragment)
    {
        fragmentsForBackPressing.add(fragment);
    }

    public void removeFragmentForBackPressing(BaseFragment fragment)
    {
        fragmentsForBackPressing.remove(fragment);
    }

    public boolean isIabProcessed()
    {
        return isIabProcessed;
    }

    public AdView getAdView()
    {
        return adView;
    }

    private static class ProcessIabTask extends AsyncTask<Void, Void, Void>
    {
        private IabTransactionManager manager;
        /**
         * A weak reference keeps the background task from holding a finished activity in memory;
         * onPostExecute checks whether it is still there.
         */
        private WeakReference<MainActivity> wMainActivity;

        private ProcessIabTask(MainActivity mainActivity)
        {
            wMainActivity = new WeakReference<>(mainActivity);
            // The same manager is rewritten or pruned in doInBackground and then read in
            // onPostExecute to decide on ads.
            manager = new IabTransactionManager();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            IabHandler iabHandler = null;
            try
            {
                // When the billing service is unavailable the handler stays null, and processIab
                // then takes the offline path over stored records.
                iabHandler = new IabHandler(CSApplication.getInstance());
            }
            catch(IabHandler.IabServiceUnavailableException e)
            {
                // ignore
            }
            // Waits one second before querying the handler; an interruption just ends the wait
            // early.
            try { Thread.sleep(1000); } catch(InterruptedException e) {}
            try
            {
                Preferences preferences = CSApplication.getInstance().getPreferences();
                IabUpdateRecord updateRecord = preferences.getData(Key.IAB_UPDATE_RECORD, IabUpdateRecord.class);
                // Stores whether billing was reachable during this update in the saved
                // IAB_UPDATE_RECORD; the finally block releases the handler even if processing
                // throws.
                updateRecord.setIabConnectedWhenUpdading(processIab(iabHandler));
                preferences.saveData(Key.IAB_UPDATE_RECORD, updateRecord);
            }
            finally
            {
                if(iabHandler != null)
                    iabHandler.release();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            MainActivity mainActivity = wMainActivity.get();
            // The activity may have been destroyed or collected while the task ran; touching its
            // views then would fail.
            if(mainActivity == null || mainActivity.isDestroyed())
                return;
            mainActivity.isIabProcessed = true;

            // 訂閱功能過期提醒
            if(CSApplication.getInstance().getPreferences().getData(Key.IAB_SUBSCRIPTION_NOTIFY, IabSubscriptionNotify.class).isNotified())
                mainActivity.findViewById(R.id.iv_nav_subscription_alert).setVisibility(View.GONE);
            else
                mainActivity.findViewById(R.id.iv_nav_subscription_alert).setVisibility(View.VISIBLE);

            boolean shouldShowAd = true;

            // Any stored transaction whose product id is in
            // SubscriptionQtyLimitOrder.LIST_PRODUCT_ID suppresses the ad. The list checked is the
            // one already refreshed or pruned in doInBackground.
            for(IabTransaction record : manager.getTransactionList())
            {
                if(SubscriptionQtyLimitOrder.LIST_PRODUCT_ID.contains(record.getProductId()))
                {
                    shouldShowAd = false;
                    break;
                }
            }

            if(shouldShowAd)
                mainActivity.adView = initAd(mainActivity);
        }

        private boolean processIab(IabHandler iabHandler)
        {
            CSApplication csa = CSApplication.getInstance();
            // All three conditions are needed: a handler, a network and a purchase-ready service;
            // if any one fails, the stored records are used instead.
            boolean isConnected = iabHandler != null && NetworkHelper.isNetworkAvailable(csa) && iabHandler.isReadyToPurchase();

            if(isConnected)
            {
                // Online, the stored records are replaced wholesale by the list from billing. If
                // saving fails, the exception is printed and processing continues with whatever
                // the manager now holds.
                List<IabTransaction> transactionList = iabHandler.processIabProducts();
                try
                {
                    manager.removeAll();
                    manager.saveAll(transactionList);
                }
                catch(CouchbaseLiteException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // 無法連線時，從已儲存的紀錄中移除已過期或購買時間在未來的訂閱
                Iterator<IabTransaction> transIterator = manager.getTransactionList().iterator();

                while(transIterator.hasNext())
                {
                    IabTransaction trans = transIterator.next();
                    if(!IabHandler.LIST_PRODUCT_ID_SUBSCRIPTION.contains(trans.getProductId()))
                        continue;

                    // Non-subscription products and ids without an IabSubscription are kept.
                    // Example: a record is dropped if today is past its computed expiry, or if its
                    // purchase time lies after today. Each drop is removed from storage first,
                    // then from the iterated list; if the storage removal fails, the record stays
                    // in both.
                    IabSubscription sub = IabSubscription.createByProductId(csa, trans.getProductId());
                    if(sub == null)
                        continue;

                    Date dateTransaction = trans.getPurchaseTime();
                    Date dateExpired = sub.getExpiredDate(dateTransaction);
                    Date today = new Date();

                    if(today.after(dateExpired) || today.before(dateTransaction))
                    {
                        try
                        {
                            manager.remove(trans);
                            transIterator.remove();
                        }
                        catch(CouchbaseLiteException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // dateCache starts at the epoch, so it stays there only when no subscription
            // qualifies. The check below relies on that sentinel, and it picks the latest expiry
            // among non-renewing subscriptions whose expiry falls within the coming three days or
            // has already passed.
            Date dateCache = new Date(0);
            Date today = new Date();
            for(IabTransaction record : manager.getTransactionList())
            {
                if(!IabHandler.LIST_PRODUCT_ID_SUBSCRIPTION.contains(record.getProductId()))
                    continue;

                // Auto-renewing subscriptions are skipped, so they never raise the expiry warning.
                if(record.getPurchaseData().autoRenewing)
                    continue;

                IabSubscription subscription = IabSubscription.createByProductId(csa, record.getProductId());
                if(subscription == null)
                    continue;

                Date dateExpired = subscription.getExpiredDate(record.getPurchaseTime());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateExpired);
                // Example: an expiry of 20 March gives a warning date of 17 March. On 18 March
                // today is after the warning date, so this expiry qualifies, unless a later
                // qualifying expiry replaces it.
                calendar.add(Calendar.DAY_OF_YEAR, -3);
                Date dateWarn = calendar.getTime(); // 即將過期時間

                if(today.after(dateWarn) && dateExpired.after(dateCache))
                    dateCache = dateExpired;
            }
            Preferences preferences = CSApplication.getInstance().getPreferences();
            IabSubscriptionNotify notify = preferences.getData(Key.IAB_SUBSCRIPTION_NOTIFY, IabSubscriptionNotify.class);
            // Only a qualifying expiry that differs from the saved one resets notified to false,
            // which makes the drawer icon appear; seeing the same expiry again keeps the earlier
            // state.
            if(dateCache.after(new Date(0)))
            {
                // 不相等代表是新的過期日
                if(dateCache.getTime() != notify.getDateLastExpired().getTime())
                {
                    // 更新即將過期日與通知狀態
                    notify.setDateLastExpired(dateCache);
                    notify.setNotified(false);
                    preferences.saveData(Key.IAB_SUBSCRIPTION_NOTIFY, notify);
                }
            }
        // 將已經過期（包含已續訂）且尚未顯示已過期的通知設成顯示已過期
        if(notify.getDateLastExpired().before(today) && !notify.isNotified())
        {
            // Once the saved expiry has passed, the notice is marked notified, so onPostExecute
            // hides the icon after that date.
            notify.setNotified(true);
            preferences.saveData(Key.IAB_SUBSCRIPTION_NOTIFY, notify);
        }

            // The return value is what doInBackground records as whether billing was connected
            // during this update.
            return isConnected;
        }

        private AdView initAd(final MainActivity activity)
        {
            // The ads SDK is initialized with the app id before the view is created and added to
            // the activity's ad container.
            MobileAds.initialize(activity, activity.getString(R.string.admob_app_id));
            final AdView adView = AdMobHelper.createAdView(activity);
            ((ViewGroup) activity.findViewById(R.id.layout_to_add_ad)).addView(adView);
            // The ad stays hidden until onAdLoaded. If loading fails it is never shown, so it
            // takes no visible space.
            adView.setVisibility(View.GONE); // 先隱藏，廣告載入完成後才顯示
            adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            // 請求一則新的廣告
            AdRequest adRequest = AdMobHelper.createAdRequest();
            adView.loadAd(adRequest);

            // The log line reports whether this request treats the device as an ad test device.
            Log.d("AdMobHelper", "是否為廣告測式裝置: " + adRequest.isTestDevice(activity));

            return adView;
        }
    }
}
