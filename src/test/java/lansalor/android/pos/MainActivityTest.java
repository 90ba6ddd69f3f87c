/*
 * Drives MainActivity as a user would, through the PosTestSupport helpers. Each test begins with
 * firstRun, which creates an ADMIN account and logs in. One test checks which drawer entries each
 * role sees and which screen each entry opens. The other checks the logout confirmation and how
 * repeated back presses on the login screen finish the activity.
 */
package lansalor.android.pos;

import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import lansalor.android.pos.login.LoginFragment;
import lansalor.android.pos.order.OrderManagementFragment;
import lansalor.android.pos.setting.Language;
import lansalor.android.pos.user.User;
import lansalor.android.pos.user.UserManager;
import lansalor.android.utility.security.Cypher;

import static org.junit.Assert.*;

public class MainActivityTest extends PosTestSupport {

    /**
     * User management is hidden for GENERAL and shown for ADMIN; each drawer entry opens its screen.
     */
    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "pw1");
        User clerk = new User();
        clerk.setAccount("clerk");
        // The password is set through Cypher.encryptSHA1, and the login below with the plain "pw2"
        // depends on that.
        clerk.setPassword(Cypher.encryptSHA1("pw2"));
        new UserManager().save(clerk);
        logout(activity);
        login(activity, "clerk", "pw2");
        assertEquals(View.GONE, activity.findViewById(R.id.nav_user_manage).getVisibility());
        logout(activity);
        login(activity, "boss", "pw1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_user_manage).getVisibility());

        // Parallel to screens: entry i must open the fragment tagged screens[i], so a new entry
        // needs its tag at the same index.
        int[] entries = {R.id.nav_store_setting, R.id.nav_user_manage, R.id.nav_order_manage, R.id.nav_offer_charge,
                R.id.nav_product_manage, R.id.nav_derivative, R.id.nav_printer, R.id.nav_system_setting};
        String[] screens = {"StoreFragment", "UserFragment", "OrderManagementFragment", "OfferChargeFragment",
                "ProductFragment", "DerivativeFragment", "PrinterFragment", "SettingContainerFragment"};
        for (int i = 0; i < entries.length; i++) {
            nav(activity, entries[i]);
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.layout_for_fragment);
            // Fragments are tagged with their class's simple name, the same lookup that the
            // fragment() helper uses.
            assertEquals(screens[i], shown.getTag());
            assertTrue(shown.isVisible());
        }
    }

    /**
     * Logout asks first and returns to login; there a back press warns, and a second within 2 s
     * finishes the activity.
     */
    @Test
    public void logoutThenBackTwiceLeaves() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "pw1");
        nav(activity, R.id.nav_logout);
        assertEquals(activity.getString(R.string.msg_confirming_log_out),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // Declining leaves the session and the order screen in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("boss", CSApplication.getInstance().getCurrentUser().getAccount());
        assertTrue(fragment(activity, OrderManagementFragment.class).isVisible());
        logout(activity);
        assertNull(CSApplication.getInstance().getCurrentUser());
        assertTrue(fragment(activity, LoginFragment.class).isVisible());

        activity.onBackPressed();
        settle();
        assertEquals(activity.getString(R.string.msg_back_press_again_to_leave), latestToast());
        // Clears the recorded toasts, so the next assertion can only pass on a toast shown after
        // this point.
        ShadowToast.reset();
        // Waiting past 2 s lets the first press expire, so the next press warns again instead of
        // leaving.
        Thread.sleep(2100);
        activity.onBackPressed();
        settle();
        assertEquals(activity.getString(R.string.msg_back_press_again_to_leave), latestToast());
        assertFalse(activity.isFinishing());
        // This press comes within 2 s of the previous warning, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
