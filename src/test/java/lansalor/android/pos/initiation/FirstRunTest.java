/*
 * Walks a fresh install through the setup steps on screen, from language to manager account to
 * e-mail, and checks what the finished setup leaves behind. Each bad entry must raise its toast
 * and keep the same step visible. assertRefused resets the toasts after each check, so the next
 * attempt is judged by its own message. Once the e-mail passes, the test waits for the order
 * screen and then reads the stored user, the initiation flag, the current user, the drawer and the
 * default store data written in the chosen language.
 */
package lansalor.android.pos.initiation;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.R;
import lansalor.android.pos.derivative.DerivativeManager;
import lansalor.android.pos.product.ProductManager;
import lansalor.android.pos.product.ProductSample;
import lansalor.android.pos.setting.Language;
import lansalor.android.pos.store.Store;
import lansalor.android.pos.store.pay.CheckOut;
import lansalor.android.pos.user.User;
import lansalor.android.pos.user.UserManager;
import lansalor.android.sharedpreferences.Key;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;

public class FirstRunTest extends PosTestSupport {

    /**
     * A new install in 繁體中文: each wrong entry keeps its step; the ADMIN is saved, the initiation
     * recorded, the manager logged in on the order screen and the default data written in Chinese.
     */
    @Test
    public void firstRunInTraditionalChinese() throws Exception {
        final MainActivity activity = start();
        assertTrue(fragment(activity, InitLangFragment.class).isVisible());
        ((Spinner) activity.findViewById(R.id.spn_language)).setSelection(Language.LIST.indexOf(Language.CHINESE_TRADITIONAL));
        // The spinner selection is settled before Next is clicked; the Chinese title checked next
        // shows that the language took effect.
        settle();
        click(activity.findViewById(R.id.btn_nextStep));
        assertEquals("初始設定", activity.getTitle().toString());

        // Three refusals in turn: an empty account, then an empty password, then a confirmation
        // that differs; the fourth call has matching passwords and moves on to the e-mail step.
        managerStep(activity, "", "pw1", "pw1");
        assertRefused(activity, R.string.msg_account_format_incorrect, InitManagerFragment.class);
        managerStep(activity, "boss", "", "");
        assertRefused(activity, R.string.msg_password_format_incorrect, InitManagerFragment.class);
        managerStep(activity, "boss", "pw1", "pw2");
        assertRefused(activity, R.string.msg_comfirmed_password_incorrect, InitManagerFragment.class);
        managerStep(activity, "boss", "pw1", "pw1");

        type(screen(activity), R.id.et_email, "boss.example.com");
        click(screen(activity), R.id.btn_start);
        assertRefused(activity, R.string.msg_email_format_incorrect, InitEmailFragment.class);
        // A refused e-mail leaves the app not yet initialized, so the initiation is only recorded
        // once the e-mail passes.
        assertFalse(CSApplication.getInstance().didInitialize());
        type(screen(activity), R.id.et_email, "boss@example.com");
        click(screen(activity), R.id.btn_start);
        // Setup finishes on its own after the click; the test polls until the order screen's add
        // button exists before checking anything.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.btn_orderAdd) != null;
            }
        });

        CSApplication cs = CSApplication.getInstance();
        User boss = new UserManager().getByAccount("boss");
        assertEquals(User.Auth.ADMIN, boss.getAuth());
        assertEquals("boss@example.com", boss.getEmail());
        // checkUser accepts the plain password given at setup.
        assertTrue(new UserManager().checkUser("boss", "pw1"));
        assertTrue(cs.didInitialize());
        assertEquals("boss", cs.getCurrentUser().getAccount());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
        assertEquals("登出", ((TextView) activity.findViewById(R.id.nav_logout)).getText().toString());

        // Traditional Chinese expects a sample price of 100 and the currency NT$, where English
        // expects 3 and USD.
        assertDefaultData("範例商店", "現金", "冰塊", "飲料", "紅茶", 100, "NT$");
    }

    /** English writes its names and dollar values. */
    @Test
    public void firstRunInEnglish() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "pw1");
        assertEquals("Log out", ((TextView) activity.findViewById(R.id.nav_logout)).getText().toString());
        assertDefaultData("Sample Store", "Cash", "Ice", "Drinks", "Black tea", 3, "USD");
    }

    /**
     * Checks the first stored payment, the first option group, the first category, the first
     * product in that category's list and the currency; the price must match exactly, as the delta
     * is 0.
     */
    private static void assertDefaultData(String store, String payment, String derivative, String category,
                                          String product, double price, String currency) {
        CSApplication cs = CSApplication.getInstance();
        assertEquals(store, cs.getPreferences().getData(Key.STORE, Store.class).getName());
        assertEquals(payment, cs.getPreferences().getData(Key.CHECK_OUT, CheckOut.class).getPaymentList().get(0).getName());
        assertEquals(derivative, new DerivativeManager().getItemList().get(0).getName());
        assertEquals(category, new ProductManager(false).getProductMap().getKey(0).getName());
        ProductSample first = new ProductManager(false).getProductMap().values().iterator().next().get(0);
        assertEquals(product, first.getName());
        assertEquals(price, first.getPrice(), 0);
        assertEquals(currency, cs.getSystemSetting().getCurrency());
    }

    /**
     * Fills all three manager fields, replacing whatever the last attempt left, then presses Next.
     */
    private static void managerStep(MainActivity activity, String account, String password, String again) {
        type(screen(activity), R.id.et_account, account);
        type(screen(activity), R.id.et_password, password);
        type(screen(activity), R.id.et_enterPasswordAgain, again);
        click(screen(activity), R.id.btn_nextStep);
    }

    /**
     * Besides the toast text, the step passed in must still be visible; the toasts are reset so a
     * later check cannot read this one.
     */
    private static void assertRefused(MainActivity activity, int message, Class<? extends android.app.Fragment> step) {
        assertEquals(activity.getString(message), latestToast());
        assertTrue(fragment(activity, step).isVisible());
        ShadowToast.reset();
    }
}
