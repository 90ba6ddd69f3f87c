package lansalor.android.pos.derivative;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import org.junit.Test;

import lansalor.android.pos.MainActivity;
import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.R;
import lansalor.android.pos.setting.Language;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Option groups, from the drawer; the first run leaves the single choice group Ice with Regular
 * ice (the default), Less ice and No ice. Drags and swipes are impractical under Robolectric: the
 * lists' ItemTouchHelper callbacks get onMove and onSwiped.
 */
public class DerivativeJobsTest extends PosTestSupport {
    private static final int OK = DialogInterface.BUTTON_POSITIVE;
    /**
     * The first-run group as describe writes it: Regular ice is the default, and every price is
     * 0.0.
     */
    private static final String ICE = "Ice[Regular ice*=0.0, Less ice=0.0, No ice=0.0]";
    private MainActivity activity;

    @Test
    public void optionGroupsJob() throws Exception {
        open();
        menu(activity, R.id.action_add);
        type(dialog(), R.id.et_name, "Size");
        click(dialog(), R.id.cb_multiple);
        press(OK);
        // Row 1 is the new Size group, after Ice at row 0.
        click(row(groups(), 1), R.id.btn_addItem);
        option("Small", "0", false);
        click(row(groups(), 1), R.id.btn_addItem);
        option("Large", "1.5", true);
        // Opens Small, switches it off and renames it Medium at 0.5, hence "Medium-" in the stored
        // text.
        click(row(options(1), 0));
        click(dialog(), R.id.sw_status);
        option("Medium", "0.5", false);
        assertEquals(ICE + " Size[Medium-=0.5, Large*=1.5]", stored());

        // Large is dragged above Medium, then the row now at 1, Medium, is swiped away; the OK
        // below confirms the delete.
        callback(options(1)).onMove(options(1), holder(options(1), 1), holder(options(1), 0));
        callback(options(1)).onSwiped(holder(options(1), 1), ItemTouchHelper.END);
        press(OK);
        assertEquals(ICE + " Size[Large*=1.5]", stored());

        // Renamed, and Large marked as the default no more.
        click(row(groups(), 1));
        type(dialog(), R.id.et_name, "Cup");
        // Large is the only option, so row 0 is its mark; clicking it clears the default.
        click(row(marks(), 0));
        press(OK);
        assertEquals(ICE + " Cup[Large=1.5]", stored());

        // A group drag is stored at once, with no dialog to confirm.
        callback(groups()).onMove(groups(), holder(groups(), 1), holder(groups(), 0));
        assertEquals("Cup[Large=1.5] " + ICE, stored());
        // With the second group open, deleting the first leaves it open with its own options.
        options(1);
        // Swiping Cup away must leave Ice expanded, now at row 0, showing its 3 options.
        callback(groups()).onSwiped(holder(groups(), 0), ItemTouchHelper.START);
        press(OK);
        assertEquals(ICE, stored());
        RecyclerView left = row(groups(), 0).findViewById(R.id.rv_groupInnerOption);
        assertTrue(left.isShown());
        assertEquals(3, left.getAdapter().getItemCount());
    }

    /**
     * A single choice group takes one default at most, whether marked in the group or in an
     * option; marks set in the group and cancelled leave the options as they were.
     */
    @Test
    public void defaultsOfSingleChoice() throws Exception {
        open();
        click(row(groups(), 0));
        // Row 1 is Less ice; a second default in a single choice group is refused, and Cancel must
        // leave both the stored and the shown list unchanged.
        click(row(marks(), 1));
        press(OK);
        assertEquals(text(R.string.msg_single_selection_error), latestToast());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ICE, stored());
        assertEquals(ICE, shown());

        // No ice, marked default in its own option dialog, meets the same refusal.
        click(row(options(0), 2));
        click(dialog(), R.id.cb_default);
        press(OK);
        assertEquals(text(R.string.msg_single_selection_error), latestToast());
        press(DialogInterface.BUTTON_NEGATIVE);

        click(row(groups(), 0));
        click(row(marks(), 1));
        // With multiple choice ticked in the same dialog, the two defaults are accepted.
        click(dialog(), R.id.cb_multiple);
        press(OK);
        assertEquals("Ice[Regular ice*=0.0, Less ice*=0.0, No ice=0.0]", stored());
        click(row(options(0), 2));
        click(dialog(), R.id.cb_default);
        press(OK);
        assertEquals("Ice[Regular ice*=0.0, Less ice*=0.0, No ice*=0.0]", stored());
    }

    /**
     * Dragged in the group dialog, the options keep the new order and their default marks on OK;
     * Cancel drops the order.
     */
    @Test
    public void reorderingInTheGroupDialog() throws Exception {
        open();
        click(row(groups(), 0));
        // Regular ice is dragged to the end and then cancelled, so the stored order must not
        // change.
        callback(marks()).onMove(marks(), holder(marks(), 0), holder(marks(), 2));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ICE, stored());

        click(row(groups(), 0));
        // Moving row 0 to 1 swaps Regular and Less ice; the default mark must move with Regular
        // ice.
        callback(marks()).onMove(marks(), holder(marks(), 0), holder(marks(), 1));
        press(OK);
        assertEquals("Ice[Less ice=0.0, Regular ice*=0.0, No ice=0.0]", stored());
        // The fragment's list must match storage after OK.
        assertEquals(stored(), shown());
    }

    @Test
    public void namesMustBeGivenAndUnique() throws Exception {
        open();
        menu(activity, R.id.action_add);
        // An empty group name is refused.
        press(OK);
        assertEquals(text(R.string.msg_data_incomplete), latestToast());
        press(DialogInterface.BUTTON_NEGATIVE);
        click(row(groups(), 0), R.id.btn_addItem);
        // "Less ice" already exists in Ice, so the name is refused as a repeat.
        option("Less ice", "1", false);
        assertEquals(text(R.string.msg_derivative_option_repeated), latestToast());
        // "." is no price; the dialog stays open for correction and nothing is stored.
        option("Hot", ".", false);
        assertEquals(text(R.string.msg_data_incomplete), latestToast());
        assertTrue(latestDialog().isShowing());
        assertEquals(ICE, stored());
    }

    private void open() throws Exception {
        activity = firstRun(Language.ENGLISH, "boss", "pass1234");
        nav(activity, R.id.nav_derivative);
    }

    private void option(String name, String price, boolean isDefault) {
        type(dialog(), R.id.ed_optionName, name);
        type(dialog().findViewById(R.id.ti_money), R.id.et_input, price);
        if (isDefault) click(dialog(), R.id.cb_default);
        press(OK);
    }

    private RecyclerView groups() {
        return screen(activity).findViewById(R.id.rv_derivative);
    }

    private RecyclerView options(int group) {
        RecyclerView options = row(groups(), group).findViewById(R.id.rv_groupInnerOption);
        // The switch toggles, so clicking it on an open group would close it.
        if (!options.isShown()) click(row(groups(), group), R.id.imb_openSwitch);
        return row(groups(), group).findViewById(R.id.rv_groupInnerOption);
    }

    /**
     * The options with their default marks in the group dialog.
     */
    private static RecyclerView marks() {
        return dialog().findViewById(R.id.rv_derivativeOption);
    }

    /**
     * The list the screen holds, as against stored(), which reads storage through a new manager.
     */
    private String shown() {
        return describe(((DerivativeFragment) fragment(activity, DerivativeFragment.class)).getManager().getItemList());
    }

    private static String stored() {
        return describe(new DerivativeManager().getItemList());
    }

    /**
     * The groups in order, each with its options: * marks a default, - a disabled option.
     */
    private static String describe(List<Derivative> derivatives) {
        // The "*" is appended before the "-", so a disabled default reads as "Name*-=price".
        StringBuilder groups = new StringBuilder();
        for (Derivative derivative : derivatives) {
            StringBuilder options = new StringBuilder();
            for (DerivativeOption option : derivative.getItemList())
                options.append(options.length() == 0 ? "" : ", ").append(option.getName())
                        .append(option.isSelected() ? "*" : "").append(option.isEnabled() ? "" : "-")
                        .append("=").append(option.getPrice());
            groups.append(groups.length() == 0 ? "" : " ").append(derivative.getName())
                    .append("[").append(options).append("]");
        }
        return groups.toString();
    }
}
