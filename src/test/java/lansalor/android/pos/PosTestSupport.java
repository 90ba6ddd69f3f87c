package lansalor.android.pos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import lansalor.android.pos.setting.Language;
import lansalor.android.volley.RequestSender;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the Robolectric tests: each test starts with the DAO singletons cleared, so every test
 * opens the database in its own fresh files dir; the helpers drive the app as its users do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PosTestSupport {
    /**
     * Each class must have a static INSTANCE field; renaming a class or its field makes every test
     * fail in clearSingletons.
     */
    private static final String[] SINGLETONS = {
            "lansalor.android.pos.user.UserDAO",
            "lansalor.android.pos.order.OrderDAO",
            "lansalor.android.pos.product.ProductDAO",
            "lansalor.android.pos.product.ProductCategoryDAO",
            "lansalor.android.pos.derivative.DerivativeDAO",
            "lansalor.android.pos.offercharge.OrderOfferChargeDAO",
            "lansalor.android.pos.offercharge.ProductOfferChargeDAO",
            "lansalor.android.utility.iab.IabTransactionDAO",
            "lansalor.android.volley.RequestSender",
    };

    @Before
    public void clearSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("INSTANCE");
            // Lets the write reach the field even if it is private.
            field.setAccessible(true);
            // For a static field the target argument is ignored, so null is passed.
            field.set(null, null);
        }
        // The request queue CSApplication.onCreate made in an earlier test is gone with it.
        RequestSender.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper until it and every background looper (the fragments' worker threads)
     * are idle; a worker is only waited for, since it may be waiting for the main thread.
     */
    public static void settle() {
        // quiet counts the rounds in a row in which every looper was idle; three are needed, since
        // a worker may post more work after one idle round.
        int quiet = 0;
        // At most 1000 rounds, about 5 s of sleeping, so a looper that never idles cannot hang the
        // test.
        for (int round = 0; round < 1000 && quiet < 3; round++) {
            // Only the main looper is run here; background loopers run on their own threads and
            // are only checked.
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers())
                idle &= shadowOf(looper).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                // Gives the worker threads time to post their results.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends settling early without failing the test.
                return;
            }
        }
    }

    /**
     * Settles until the condition holds; fails after about ten seconds.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 400 rounds of a 20 ms sleep plus settling make the roughly ten seconds.
        for (int i = 0; i < 400; i++) {
            settle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * Starts MainActivity from the launcher intent, as Android does.
     */
    public static MainActivity start() {
        // The launcher intent carries MAIN and LAUNCHER, as a start from the home screen does.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs the activity through create, start, postCreate, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
        return activity;
    }

    public static void click(View view) {
        view.performClick();
        settle();
    }

    public static void click(View root, int id) {
        click(root.findViewById(id));
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * The view of the screen now in the activity's fragment container.
     */
    public static View screen(MainActivity activity) {
        return activity.findViewById(R.id.layout_for_fragment);
    }

    public static Fragment fragment(MainActivity activity, Class<? extends Fragment> fragmentClass) {
        // Screens are found by their class's simple name as the tag.
        return activity.getFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The decor view of the dialog shown last.
     */
    public static View dialog() {
        // The decor view holds the whole dialog, so findViewById reaches its content and buttons.
        return latestDialog().getWindow().getDecorView();
    }

    /**
     * Presses a button of the alert dialog shown last (framework or support) and lets the app
     * react.
     */
    public static void press(int whichButton) {
        Dialog dialog = latestDialog();
        // The app shows both kinds of dialog; both take the DialogInterface button constants.
        click(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(whichButton)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(whichButton));
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The first run as a new install takes it: language, manager account and password, e-mail;
     * it ends on the order screen, logged in as that ADMIN.
     */
    public static MainActivity firstRun(Language language, String account, String password) throws Exception {
        final MainActivity activity = start();
        ((Spinner) activity.findViewById(R.id.spn_language)).setSelection(Language.LIST.indexOf(language));
        settle();
        click(activity.findViewById(R.id.btn_nextStep));
        type(screen(activity), R.id.et_account, account);
        type(screen(activity), R.id.et_password, password);
        // The password is typed twice, since the form asks to confirm it.
        type(screen(activity), R.id.et_enterPasswordAgain, password);
        click(screen(activity), R.id.btn_nextStep);
        type(screen(activity), R.id.et_email, account + "@example.com");
        click(screen(activity), R.id.btn_start);
        // The run may finish after settle returns, so this waits for the order screen's add button
        // to appear.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.btn_orderAdd) != null;
            }
        });
        return activity;
    }

    /**
     * Logs in on the login screen shown by the given activity.
     */
    public static void login(MainActivity activity, String account, String password) {
        type(screen(activity), R.id.et_account, account);
        type(screen(activity), R.id.et_password, password);
        click(screen(activity), R.id.btn_login);
        // click already settles; this one lets work posted by the login finish.
        settle();
    }

    /**
     * Taps a drawer entry, as the drawer's own click reaches MainActivity.
     */
    public static void nav(MainActivity activity, int entryId) {
        click(activity.findViewById(entryId));
        settle();
    }

    /**
     * Logs out from the drawer, confirming it.
     */
    public static void logout(MainActivity activity) {
        nav(activity, R.id.nav_logout);
        // Positive confirms the logout dialog that nav just opened.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Taps a toolbar action, which must be showing.
     */
    public static void menu(MainActivity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Fails when the action is hidden, since a user could not tap it.
        assertTrue(menu.findItem(id).isVisible());
        // Flags 0 run the item's action as a tap does.
        menu.performIdentifierAction(id, 0);
        settle();
    }

    public static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // null when the row is not laid out, e.g. scrolled off screen.
        return list.findViewHolderForAdapterPosition(position);
    }

    public static View row(RecyclerView list, int position) {
        return holder(list, position).itemView;
    }

    /**
     * The callback of the list's ItemTouchHelper: drags and swipes are impractical under
     * Robolectric, so tests call its onMove and onSwiped as the helper does.
     */
    public static ItemTouchHelper.Callback callback(RecyclerView list) throws Exception {
        // Reads the helper's private field by name, so the name must match the support library in
        // use.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // There is no end bound: a list without an ItemTouchHelper runs past its decorations, and
        // getItemDecorationAt throws.
        for (int i = 0; ; i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper)
                return (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
    }

    /**
     * The texts shown in a view, each followed by "|".
     */
    public static String texts(View view) {
        // Invisible and gone views add nothing, as the user sees neither.
        if (view.getVisibility() != View.VISIBLE) return "";
        // A TextView's text ends the walk; EditText and Button are TextViews, so their texts count
        // too.
        if (view instanceof TextView)
            return ((TextView) view).getText().length() == 0 ? "" : ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
