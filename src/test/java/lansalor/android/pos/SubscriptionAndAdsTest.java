/*
 * Drives the order-limit subscription and the banner ad through the app as a user would. Each test
 * runs the first-run setup, waits until the in-app billing check has finished, and then reads the
 * drawer notice and the ad container. Purchases are written straight to storage through
 * IabTransactionManager. restart clears the singletons so the next start reads those purchases
 * afresh, and the notice, the ad and the stored list are then checked against how old the purchase
 * is.
 */
package lansalor.android.pos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseState;
import com.google.android.gms.ads.AdView;

import org.junit.Test;

import lansalor.android.pos.setting.Language;
import lansalor.android.utility.iab.IabTransaction;
import lansalor.android.utility.iab.IabTransactionManager;

import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

public class SubscriptionAndAdsTest extends PosTestSupport {

    /**
     * Product id of the monthly order-limit subscription; every purchase both tests store uses it.
     */
    private static final String MONTHLY = "subscription_monthly_quantity_limit_order";

    /**
     * The banner is added hidden, stays hidden with no ad (the app goes on), and shows on onAdLoaded
     * even after the order screen set its own listener.
     */
    @Test
    public void bannerShowsOnlyAfterAdLoaded() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "pw1");
        waitForIab(activity);
        AdView adView = activity.getAdView();
        // The AdView is the first child of the ad container, so the banner is in the layout even
        // while it is hidden.
        assertSame(adView, ((ViewGroup) activity.findViewById(R.id.layout_to_add_ad)).getChildAt(0));
        assertEquals(View.GONE, adView.getVisibility());
        nav(activity, R.id.nav_system_setting);
        nav(activity, R.id.nav_order_manage);
        assertEquals(View.GONE, adView.getVisibility());
        // The listener is called by hand because no ad is served here; even after two screen
        // changes it still brings the banner into view.
        adView.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, adView.getVisibility());
    }

    /**
     * A stored order-limit subscription near its end raises the drawer notice and removes the ad;
     * the version page clears the notice for good; once expired it is dropped and the ad is back.
     */
    @Test
    public void subscriptionNoticeAndAdFollowStoredPurchase() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "pw1");
        waitForIab(activity);
        assertEquals(View.GONE, alert(activity).getVisibility());
        // A 28-day-old monthly purchase, near its end; the notice and the missing ad only show
        // once restart reads it from storage.
        IabTransaction transaction = buy(MONTHLY, 28);

        activity = restart();
        assertEquals(View.VISIBLE, alert(activity).getVisibility());
        assertNull(activity.getAdView());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.layout_to_add_ad)).getChildCount());
        nav(activity, R.id.nav_system_setting);
        assertEquals(View.VISIBLE, screen(activity).findViewById(R.id.imv_alert).getVisibility());
        click(screen(activity), R.id.ll_version);
        assertEquals(View.GONE, screen(activity).findViewById(R.id.imv_alert).getVisibility());
        assertEquals(View.GONE, alert(activity).getVisibility());

        activity = restart();
        assertEquals(View.GONE, alert(activity).getVisibility());

        // With the near-end purchase removed, one 31 days old and one dated a day ahead are
        // stored; after restart the test expects the stored list empty and the ad back.
        new IabTransactionManager().remove(transaction);
        buy(MONTHLY, 31);
        buy(MONTHLY, -1);
        activity = restart();
        assertTrue(new IabTransactionManager().getTransactionList().isEmpty());
        assertNotNull(activity.getAdView());
        assertEquals(View.GONE, alert(activity).getVisibility());
    }

    private static IabTransaction buy(String productId, int daysAgo) throws Exception {
        PurchaseData data = new PurchaseData();
        data.productId = productId;
        // The L constant widens daysAgo to long before the multiply: 28 days gives 2,419,200,000
        // ms, past Integer.MAX_VALUE, and -1 gives a time one day in the future.
        data.purchaseTime = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
        data.purchaseState = PurchaseState.PurchasedSuccessfully;
        IabTransaction transaction = new IabTransaction();
        transaction.setPurchaseData(data);
        new IabTransactionManager().save(transaction);
        return transaction;
    }

    /**
     * Order matters: the singletons are cleared first so start() reloads stored purchases, then
     * boss logs in with the password both tests gave firstRun, then the billing check is awaited
     * before any assertion.
     */
    private MainActivity restart() throws Exception {
        clearSingletons();
        MainActivity activity = start();
        login(activity, "boss", "pw1");
        waitForIab(activity);
        return activity;
    }

    /**
     * Blocks through waitUntil until the activity reports the billing results processed; the
     * Callable reads activity, hence the final parameter.
     */
    private static void waitForIab(final MainActivity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isIabProcessed();
            }
        });
    }

    private static ImageView alert(MainActivity activity) {
        return (ImageView) activity.findViewById(R.id.iv_nav_subscription_alert);
    }
}
