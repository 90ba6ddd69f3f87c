/*
 * Exercises the login screen and the two ways to replace a password, starting each test from
 * firstRun with account boss and password pw1. A restart clears the singletons and starts the
 * activity again, so stored data is read as on a second launch. Logins and dialogs are driven
 * through the widgets. assertRefused checks each failure by its toast, by the login screen staying
 * up and by no user being current, then resets the toasts. assertOnlyNewPasswordLogsIn ends both
 * password flows by showing that pw1 now fails and pw9 succeeds.
 */
package lansalor.android.pos.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.R;
import lansalor.android.pos.order.OrderManagementFragment;
import lansalor.android.pos.product.ProductManager;
import lansalor.android.pos.setting.Language;
import lansalor.android.pos.user.User;
import lansalor.android.pos.user.UserManager;
import lansalor.android.utility.security.Cypher;

import static org.junit.Assert.*;

public class LoginTest extends PosTestSupport {

    /**
     * A second start opens login with the last account filled in and the data kept; the manager's
     * password opens the order screen, unlocks the drawer and names the user in its header.
     */
    @Test
    public void restartThenManagerLogsIn() throws Exception {
        firstRun(Language.ENGLISH, "boss", "pw1");
        UserManager users = new UserManager();
        User boss = users.getByAccount("boss");
        // The password is kept salted and slowly hashed, not as its plain SHA-1 digest.
        assertNotEquals(Cypher.encryptSHA1("pw1"), boss.getPassword());
        assertNotEquals(Cypher.hashPassword("pw1"), boss.getPassword());
        // A manager made without pictures still holds the stored users.
        assertNotNull(users.getByKey("boss"));
        // The name is saved before the restart so that the drawer header after login can show it
        // as boss with (Ann) on a second line.
        boss.setName("Ann");
        users.save(boss);

        // Clearing the singletons before start makes this a second launch over the data the first
        // run stored.
        clearSingletons();
        MainActivity activity = start();
        assertTrue(fragment(activity, LoginFragment.class).isVisible());
        // Before login the drawer is locked closed; after a successful login it must be unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lockMode(activity));
        assertEquals("boss", ((EditText) screen(activity).findViewById(R.id.et_account)).getText().toString());
        // The English sample data from the first run is still there after the restart.
        assertEquals("Black tea", new ProductManager(false).getProductMap().values().iterator().next().get(0).getName());

        type(screen(activity), R.id.et_password, "pw1");
        click(screen(activity), R.id.btn_login);
        assertTrue(fragment(activity, OrderManagementFragment.class).isVisible());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lockMode(activity));
        assertEquals("boss\n(Ann)", ((TextView) activity.findViewById(R.id.tv_user_name)).getText().toString());
    }

    /**
     * A wrong password, an unknown account and a disabled user stay on login, logged out.
     */
    @Test
    public void wrongOrDisabledLoginsAreRefused() throws Exception {
        MainActivity activity = loggedOut();
        User clerk = new User();
        clerk.setAccount("clerk");
        // The clerk's password is pw2's SHA-1 digest and the user is disabled; the test expects
        // its refusal to carry msg_user_disabled, a message apart from the one for a wrong
        // password or an unknown account.
        clerk.setPassword(Cypher.encryptSHA1("pw2"));
        clerk.setEnabled(false);
        new UserManager().save(clerk);

        // pw2 belongs to the clerk, not boss; an unknown account gets the same message as a wrong
        // password.
        login(activity, "boss", "pw2");
        assertRefused(activity, R.string.msg_acc_or_pwd_incorrect);
        login(activity, "nobody", "pw1");
        assertRefused(activity, R.string.msg_acc_or_pwd_incorrect);
        login(activity, "clerk", "pw2");
        assertRefused(activity, R.string.msg_user_disabled);
    }

    /**
     * Matching account and e-mail open the new-password dialog; then only the new password logs in.
     */
    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        MainActivity activity = loggedOut();
        click(screen(activity), R.id.tv_forgetPassword);
        // The first dialog is kept in a variable because latestDialog points to the new-password
        // dialog once account and e-mail match.
        Dialog ask = latestDialog();
        forgot("boss", "");
        assertRefused(activity, R.string.msg_data_incomplete);
        forgot("boss", "ann@example.com");
        assertRefused(activity, R.string.msg_acc_or_email_incorrect);
        forgot("nobody", "boss@example.com");
        assertRefused(activity, R.string.msg_acc_or_email_incorrect);
        // The three refusals leave the dialog open; only the matching pair closes it.
        assertTrue(ask.isShowing());
        forgot("boss", "boss@example.com");
        assertFalse(ask.isShowing());

        Dialog reset = latestDialog();
        newPassword("pw9", "pw9");
        assertOnlyNewPasswordLogsIn(activity, reset);
    }

    /**
     * The drawer's change password refuses a bad or unconfirmed password; then only the new one
     * logs in.
     */
    @Test
    public void changePasswordFromDrawer() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "pw1");
        nav(activity, R.id.nav_change_password);
        Dialog dialog = latestDialog();
        // A password with a space is refused for its format, and mismatched entries are refused
        // for the confirmation; the dialog stays open through both.
        newPassword("p w", "p w");
        assertEquals(activity.getString(R.string.msg_password_format_incorrect), latestToast());
        newPassword("pw9", "pw8");
        assertEquals(activity.getString(R.string.msg_comfirmed_password_incorrect), latestToast());
        assertTrue(dialog.isShowing());
        newPassword("pw9", "pw9");
        // Logging out first lets the helper try both passwords from the login screen.
        logout(activity);
        assertOnlyNewPasswordLogsIn(activity, dialog);
    }

    private static MainActivity loggedOut() throws Exception {
        MainActivity activity = firstRun(Language.ENGLISH, "boss", "pw1");
        logout(activity);
        return activity;
    }

    /**
     * Fills the newest dialog, so it acts on whichever forgot-password dialog is open, then
     * presses OK.
     */
    private static void forgot(String account, String email) {
        ((EditText) latestDialog().findViewById(R.id.et_account)).setText(account);
        ((EditText) latestDialog().findViewById(R.id.et_email)).setText(email);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Shared by the reset dialog and the drawer's change-password dialog, which use the same field
     * ids.
     */
    private static void newPassword(String password, String again) {
        ((EditText) latestDialog().findViewById(R.id.et_password)).setText(password);
        ((EditText) latestDialog().findViewById(R.id.et_enterPasswordAgain)).setText(again);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Checks the change toast and the closed dialog, and resets the toasts so the refusal check
     * below reads its own message; then pw1 must be refused for boss and pw9 accepted.
     */
    private static void assertOnlyNewPasswordLogsIn(MainActivity activity, Dialog dialog) {
        assertEquals(activity.getString(R.string.msg_password_changed), latestToast());
        assertFalse(dialog.isShowing());
        ShadowToast.reset();
        login(activity, "boss", "pw1");
        assertRefused(activity, R.string.msg_acc_or_pwd_incorrect);
        login(activity, "boss", "pw9");
        assertEquals("boss", CSApplication.getInstance().getCurrentUser().getAccount());
    }

    private static void assertRefused(MainActivity activity, int message) {
        assertEquals(activity.getString(message), latestToast());
        assertTrue(fragment(activity, LoginFragment.class).isVisible());
        assertNull(CSApplication.getInstance().getCurrentUser());
        ShadowToast.reset();
    }

    /**
     * Lock mode of the drawer on the start side, the one the tests expect locked before login and
     * unlocked after.
     */
    private static int lockMode(MainActivity activity) {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START);
    }
}
