/*
 * Drives user management through MainActivity, logged in as the ADMIN boss, and checks both the
 * screen and the stored users. Each test first calls openUsers, which sets the shared activity
 * field, stores any extra users and opens the list from the drawer; every helper below reads that
 * field. Tests act through toolbar items, the detail page's fields and the list's rows, then read
 * the result back from the RecyclerView (list, accounts) and from storage through UserManager and
 * UserDAO. list lays the RecyclerView out on each call, so rows read after a save or a search
 * reflect the current data.
 */
package lansalor.android.pos.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import lansalor.android.pos.MainActivity;
import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.R;
import lansalor.android.pos.setting.Language;
import lansalor.android.utility.security.Cypher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * User management as an ADMIN works it: from the drawer, with the toolbar's actions, the list's
 * rows and the detail page's fields.
 */
public class UserManagementTest extends PosTestSupport {
    /**
     * Set only by openUsers; every helper reads it, so openUsers must run before any of them.
     */
    private MainActivity activity;

    @Test
    public void addUserWithPictureWhoThenLogsIn() throws Exception {
        // With no extra users stored, boss is the only row, so the new clerk is expected as the
        // second row (index 1).
        openUsers();
        menu(activity, R.id.action_add);
        fill("clerk", "pass1", "Mary", "mary@shop.com", R.id.rb_general);
        // Clicking the picture must start a GET_CONTENT pick; the test answers it with the file
        // Uri from picture(), as a picker would.
        click(screen(activity), R.id.imv_picture);
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));
        settle();
        menu(activity, R.id.action_save);

        assertEquals(text(R.string.msg_save_successfully), latestToast());
        assertEquals("[boss, clerk]", accounts().toString());
        View row = list().getChildAt(1);
        assertEquals("Mary", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The row icon must now show the picked red image rather than the default icon.
        assertTrue(showsRed(row.findViewById(R.id.img_icon)));
        User clerk = new UserManager().getByAccount("clerk");
        // The picture is kept as an attachment of the user's stored document, looked up by its
        // docId and the picture's name.
        assertNotNull(UserDAO.getInstance(activity).getAttachment(clerk.getDocId(), clerk.getPicture().getName()));

        logout(activity);
        login(activity, "clerk", "pass1");
        // The order button appears only after a successful login, so its presence proves clerk got
        // in.
        assertNotNull(activity.findViewById(R.id.btn_orderAdd));
        assertEquals("clerk\n(Mary)", ((TextView) activity.findViewById(R.id.tv_user_name)).getText().toString());
        // Clerk was saved with rb_general, and the user management entry is hidden from that role.
        assertEquals(View.GONE, activity.findViewById(R.id.nav_user_manage).getVisibility());
        assertTrue(showsRed(activity.findViewById(R.id.iv_user_pic)));
    }

    @Test
    public void editUsersAndOneself() throws Exception {
        // Stores clerk named Mary with the hash of pass1, before the list is opened.
        openUsers("clerk", "Mary");
        click(list().getChildAt(1));
        assertEquals("clerk", ((TextView) screen(activity).findViewById(R.id.et_account)).getText().toString());
        // An existing user's account cannot be edited, which is why fill is given null for it
        // here.
        assertFalse(screen(activity).findViewById(R.id.et_account).isEnabled());
        fill(null, "newpw2", "Mary Lee", "lee@shop.com", R.id.rb_admin);
        // Toggles the status switch; the stored clerk ends up disabled, as asserted below.
        click(screen(activity), R.id.sw_status);
        menu(activity, R.id.action_save);
        User clerk = new UserManager().getByAccount("clerk");
        assertEquals("Mary Lee", clerk.getName());
        assertEquals("lee@shop.com", clerk.getEmail());
        assertEquals(User.Auth.ADMIN, clerk.getAuth());
        assertFalse(clerk.isEnabled());
        assertEquals("Mary Lee", ((TextView) list().getChildAt(1).findViewById(R.id.tv_name)).getText().toString());

        // Oneself, with the password left empty: the hash stays and the drawer header follows,
        // also when the drawer is rebuilt later (as a language change does).
        click(list().getChildAt(0));
        // boss1 still works afterwards, so an empty password keeps the stored hash instead of
        // replacing it.
        fill(null, "", "Big Boss", "boss@shop.com", R.id.rb_admin);
        menu(activity, R.id.action_save);
        assertEquals("boss\n(Big Boss)", ((TextView) activity.findViewById(R.id.tv_user_name)).getText().toString());
        // Rebuilding the drawer must read the updated name again rather than keep the old header.
        activity.refreshDrawerMenu();
        assertEquals("boss\n(Big Boss)", ((TextView) activity.findViewById(R.id.tv_user_name)).getText().toString());
        assertTrue(new UserManager().checkUser("boss", "boss1"));

        // The disabled clerk's new password is right, yet the login is refused.
        logout(activity);
        login(activity, "clerk", "newpw2");
        assertEquals(text(R.string.msg_user_disabled), latestToast());
        assertNull(activity.findViewById(R.id.btn_orderAdd));
    }

    @Test
    public void searchByAccountOrName() throws Exception {
        // Arguments come in account and name pairs: clerk/Mary and cook/Tom.
        openUsers("clerk", "Mary", "cook", "Tom");
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Upper-case "CO" still finds cook, so matching ignores case; "mary" below matches clerk
        // through the name, not the account.
        search.setQuery("CO", false);
        settle();
        assertEquals("[cook]", accounts().toString());
        search.setQuery("mary", false);
        settle();
        assertEquals("[clerk]", accounts().toString());
        // An empty query brings back every row, boss included.
        search.setQuery("", false);
        settle();
        assertEquals("[boss, clerk, cook]", accounts().toString());
    }

    /**
     * A real fling is impractical under Robolectric: the list's ItemTouchHelper callback gets
     * onSwiped for the row, as the helper calls it at the end of a swipe.
     */
    @Test
    public void deleteBySwipeButNotOneself() throws Exception {
        openUsers("clerk", "Mary");
        // Row 1 is clerk; the swipe only asks for confirmation, and deletion happens on the
        // positive button.
        swipe(1);
        assertTrue(latestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[boss]", accounts().toString());
        assertNull(new UserManager().getByAccount("clerk"));

        // Row 0 is boss, the logged-in user: a toast refuses it, no confirmation is showing and
        // nothing is removed.
        swipe(0);
        assertEquals(text(R.string.msg_deletion_forbidden), latestToast());
        assertFalse(latestDialog().isShowing());
        assertEquals("[boss]", accounts().toString());
        assertNotNull(new UserManager().getByAccount("boss"));
    }

    @Test
    public void wrongInputShowsItsMessageAndSavesNothing() throws Exception {
        openUsers();
        // Each case holds account, password, email and the expected message. a@b passes as an
        // email; a space in the account, an empty password, a hyphen in the password and a second
        // @ each fail.
        Object[][] cases = {
                {"boss", "pass1", "a@b", R.string.msg_account_repeated},
                {"new clerk", "pass1", "a@b", R.string.msg_account_format_incorrect},
                {"clerk", "", "a@b", R.string.msg_password_format_incorrect},
                {"clerk", "pass-1", "a@b", R.string.msg_password_format_incorrect},
                {"clerk", "pass1", "a@b@c", R.string.msg_email_format_incorrect},
        };
        for (Object[] c : cases) {
            // Cleared so that latestToast reports only this save's message.
            ShadowToast.reset();
            menu(activity, R.id.action_add);
            fill((String) c[0], (String) c[1], "Mary", (String) c[2], R.id.rb_general);
            menu(activity, R.id.action_save);
            // The failure message names the case by its account/password/email.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], text((Integer) c[3]), latestToast());
            // Only boss may remain in storage after each rejected save.
            assertEquals(1, UserDAO.getInstance(activity).getAllByCustomId().size());
        }
        // Updating is checked too.
        click(list().getChildAt(0));
        fill(null, "", "Boss", "boss.example.com", R.id.rb_admin);
        menu(activity, R.id.action_save);
        assertEquals(text(R.string.msg_email_format_incorrect), latestToast());
        // The rejected update must leave the stored email at its earlier value.
        assertEquals("boss@example.com", new UserManager().getByAccount("boss").getEmail());
        assertEquals("[boss]", accounts().toString());
    }

    /**
     * Logged in as the ADMIN boss, with GENERAL users (account, name, ...; password pass1) stored
     * beforehand, opens user management from the drawer.
     */
    private void openUsers(String... accountsAndNames) throws Exception {
        // Starts the app in English with boss / boss1 as the first account, logged in.
        activity = firstRun(Language.ENGLISH, "boss", "boss1");
        // Reads pairs, so an odd number of arguments throws on the missing name.
        for (int i = 0; i < accountsAndNames.length; i += 2) {
            User user = new User();
            user.setAccount(accountsAndNames[i]);
            // Stored as the Cypher.encryptSHA1 hash of pass1, not as plain text.
            user.setPassword(Cypher.encryptSHA1("pass1"));
            user.setName(accountsAndNames[i + 1]);
            new UserManager().save(user);
        }
        nav(activity, R.id.nav_user_manage);
    }

    private void swipe(int row) throws Exception {
        RecyclerView rv = list();
        // Calls the list's ItemTouchHelper callback directly with the START direction, then lets
        // queued work run.
        callback(rv).onSwiped(holder(rv, row), ItemTouchHelper.START);
        settle();
    }

    /**
     * Types into the detail page; a null account leaves that field as it is.
     */
    private void fill(String account, String password, String name, String email, int role) {
        View detail = screen(activity);
        // Skipped when null because the account field is disabled while editing an existing user.
        if (account != null) type(detail, R.id.et_account, account);
        type(detail, R.id.et_password, password);
        type(detail, R.id.et_name, name);
        type(detail, R.id.et_email, email);
        click(detail, role);
    }

    private RecyclerView list() {
        RecyclerView rv = screen(activity).findViewById(R.id.rv_accountList);
        // An exact 1080x1920 measure and layout make the RecyclerView create child views for its
        // rows; otherwise getChildAt would find none.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private List<String> accounts() {
        RecyclerView rv = list();
        List<String> accounts = new ArrayList<>();
        // Reads only the laid-out children, which hold every row for the few users these tests
        // store.
        for (int i = 0; i < rv.getChildCount(); i++)
            accounts.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_account)).getText().toString());
        return accounts;
    }

    /**
     * Whether the view shows the picked picture (red in its centre), not the default icon.
     */
    private static boolean showsRed(View view) {
        // Throws ClassCastException if the view does not hold a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // The thresholds leave room for scaling: pure red (255, 0, 0) passes, while a colour with
        // notable green or blue fails.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    /**
     * A small PNG in the app's cache dir, as a picker would hand over.
     */
    private Uri picture() throws Exception {
        // A 40x30 bitmap filled with red, so its centre pixel is red for showsRed; PNG is
        // lossless, so the quality argument does not change it.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
