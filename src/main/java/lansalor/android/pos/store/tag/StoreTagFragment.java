/*
 * Settings page inside a StoreFragment for two order tags (name, enabled switch, options) and a
 * list of payment methods. onInitialize loads the OrderTagList and CheckOut from preferences and
 * registers this page with the parent for check and save. onViewInitialized binds the loaded lists
 * into three StoreTagAdapters. Add buttons and row clicks share one edit dialog, whose OK handler
 * uses currentIdForEdition and positionForEdition to find its target, and swiping a row deletes
 * it. saveData copies widget state back into both objects, onCheck validates through it, and save
 * writes them to preferences.
 */
package lansalor.android.pos.store.tag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.kyleduo.switchbutton.SwitchButton;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.store.StoreFragment;
import lansalor.android.pos.store.pay.CheckOut;
import lansalor.android.pos.store.pay.Payment;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.sort.SortableList;
import lansalor.android.utility.NameImpl;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.fragment.Orientation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoreTagFragment extends CustomFragment implements View.OnClickListener, DialogInterface.OnClickListener, StoreFragment.OnCheckAndSaveListener {
    /**
     * Ids of the fold buttons whose section is expanded. It is seeded in onInitialize and kept
     * current by setViewVisibilityCorrespondingToFoldButton, and onViewInitialized reads it to
     * restore each section.
     */
    private Set<Integer> expandedFoldIdSet = new HashSet<>();
    private CheckOut checkOut;
    private View llTagOne;
    private View llTagTwo;
    private View llPayment;
    private StoreTagAdapter<Option> tagOneAdapter;
    private StoreTagAdapter<Option> tagTwoAdapter;
    private StoreTagAdapter<Payment> paymentAdapter;
    private OrderTagList orderTagList;
    private EditText etName;
    /**
     * Index i in etTags, sbTags and tagAdapters all refer to entry i of orderTagList.
     */
    private List<EditText> etTags;
    private List<SwitchButton> sbTags;
    private View mainView;
    private AlertDialog dialogForEdition;
    /**
     * RecyclerView id of the list the dialog's OK applies to.
     */
    private int currentIdForEdition;
    /**
     * Row being edited, or -1 when the dialog creates a new item.
     */
    private int positionForEdition;
    private List<StoreTagAdapter<Option>> tagAdapters;

    public static StoreTagFragment newInstance() {
        return new StoreTagFragment();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);

        checkOut = CSApplication.getInstance().getPreferences().getData(Key.CHECK_OUT, CheckOut.class);
        orderTagList = CSApplication.getInstance().getPreferences().getData(Key.ORDER_TAG, OrderTagList.class);
        ((StoreFragment) getParentFragment()).getCheckAndSaveListenerSparseArray().put(StoreFragment.PAGE_TAG, this);

        // The portrait callback marks only the first tag section as expanded, and the landscape
        // one marks all three.
        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void portrait() {
                expandedFoldIdSet.add(R.id.imb_foldSwitchCustom1);
            }

            @Override
            public void landscape() {
                expandedFoldIdSet.add(R.id.imb_foldSwitchCustom1);
                expandedFoldIdSet.add(R.id.imb_foldSwitchCustom2);
                expandedFoldIdSet.add(R.id.imb_foldSwitchCheck);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_tag, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);

        mainView = view;

        llTagOne = view.findViewById(R.id.ll_custom1);
        llTagTwo = view.findViewById(R.id.ll_custom2);
        llPayment = view.findViewById(R.id.ll_check);

        tagOneAdapter = initAdapter(view.findViewById(R.id.rv_orderCustom1));
        tagTwoAdapter = initAdapter(view.findViewById(R.id.rv_orderCustom2));
        paymentAdapter = initAdapter(view.findViewById(R.id.rv_checkOutCustom));

        sbTags = Arrays.asList(
                view.findViewById(R.id.sw_taxRateSwitch),
                view.findViewById(R.id.sw_orderCustomTwo));

        etTags = Arrays.asList(
                view.findViewById(R.id.et_orderCustom1),
                view.findViewById(R.id.et_orderCustom2));

        tagAdapters = Arrays.asList(tagOneAdapter, tagTwoAdapter);

        // These loops index the two-element widget lists by orderTagList's size, so the stored
        // list must hold at most two entries. saveData only ever writes indices 0 and 1.
        for (int i = 0; i < orderTagList.size(); i++)
            sbTags.get(i).setChecked(orderTagList.get(i).isEnabled());

        for (int i = 0; i < orderTagList.size(); i++)
            etTags.get(i).setText(orderTagList.get(i).getName());

        for (int i = 0; i < orderTagList.size(); i++) {
            StoreTagAdapter<Option> tagAdapter = tagAdapters.get(i);
            // The adapter works directly on the stored OrderTag's list object. Edits therefore
            // change that list until saveData replaces it.
            tagAdapter.setItemList(orderTagList.get(i).getOptionList());
            tagAdapter.notifyDataSetChanged();
        }

        paymentAdapter.setItemList(checkOut.getPaymentList());
        paymentAdapter.notifyDataSetChanged();

        view.findViewById(R.id.btn_orderCustomAdd).setOnClickListener(this);
        view.findViewById(R.id.btn_orderCustomAdd2).setOnClickListener(this);
        view.findViewById(R.id.btn_paymentMethodAdd).setOnClickListener(this);

        View dialogView = LinearLayout.inflate(getActivity(), R.layout.dialog_store_tag_edit, null);
        etName = dialogView.findViewById(R.id.et_name);
        // Built once and reused for every add and edit. OK goes to onClick(DialogInterface, int),
        // and Cancel has no listener, so it only closes the dialog.
        dialogForEdition = new AlertDialog.Builder(getActivity()).setView(dialogView).setPositiveButton(R.string.txt_ok, this).setNegativeButton(R.string.txt_cancel, null).create();

        // Applies the remembered fold state to each section and lets the same buttons toggle it
        // later.
        for (int id : Arrays.asList(R.id.imb_foldSwitchCustom1, R.id.imb_foldSwitchCustom2, R.id.imb_foldSwitchCheck)) {
            View btnFold = view.findViewById(id);
            btnFold.setOnClickListener(this);
            expandOrCollapse(btnFold, expandedFoldIdSet.contains(id));
        }
    }

    @Override
    protected void onDeinitView(boolean viewInitialized) {
        super.onDeinitView(viewInitialized);

        // When a fully set up view is destroyed, state is copied back without validation so
        // nothing entered is lost.
        if (viewInitialized)
            saveData(true);
    }

    @Override
    public void onClick(View view) {
        llTagOne.requestFocus();

        // The first switch picks the target list from the add button. The second opens the dialog
        // empty with position -1 for a new item. Any other clicked view, which here is a fold
        // button, toggles its section.
        switch (view.getId()) {
            case R.id.btn_orderCustomAdd:
                currentIdForEdition = R.id.rv_orderCustom1;
                break;

            case R.id.btn_orderCustomAdd2:
                currentIdForEdition = R.id.rv_orderCustom2;
                break;

            case R.id.btn_paymentMethodAdd:
                currentIdForEdition = R.id.rv_checkOutCustom;
                break;
        }

        switch (view.getId()) {
            case R.id.btn_orderCustomAdd:
            case R.id.btn_orderCustomAdd2:
            case R.id.btn_paymentMethodAdd:
                etName.setText(null);
                positionForEdition = -1;
                dialogForEdition.show();
                break;

            default:
                expandOrCollapse(view);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An empty name only shows a toast. The dialog still closes, because AlertDialog buttons
        // dismiss it after the listener runs.
        String name = etName.getText().toString();
        if (name.isEmpty()) {
            CSApplication.getInstance().longToast(R.string.msg_data_incomplete);
            return;
        }

        boolean createNewItem = positionForEdition < 0;

        Tag tagItem = null;
        StoreTagAdapter adapter = null;

        // Chooses the adapter and the item (new, or the one at positionForEdition) from the list
        // the dialog was opened for. Raw types are used because option and payment lists hold
        // different element types.
        switch (currentIdForEdition) {
            case R.id.rv_orderCustom1:
                adapter = tagOneAdapter;

                if (createNewItem)
                    tagItem = new Option();
                else
                    tagItem = (Tag) adapter.getItemList().get(positionForEdition);

                break;

            case R.id.rv_orderCustom2:
                adapter = tagTwoAdapter;

                if (createNewItem)
                    tagItem = new Option();
                else
                    tagItem = (Tag) adapter.getItemList().get(positionForEdition);

                break;

            case R.id.rv_checkOutCustom:
                adapter = paymentAdapter;

                if (createNewItem)
                    tagItem = new Payment();
                else
                    tagItem = (Tag) adapter.getItemList().get(positionForEdition);

                break;
        }

        if (adapter != null) {
            // A new item is rejected if any row already has the same name, compared exactly, so
            // "Cash" and "cash" are both allowed.
            if (createNewItem) {
                Object itemInList = adapter.getByKey(name);

                if (itemInList == null) {
                    tagItem.setName(name);
                    adapter.create(tagItem);
                } else {
                    CSApplication.getInstance().longToast(R.string.msg_item_existed);
                    return;
                }
            } else {
                Tag itemInList = (Tag) adapter.getByKey(name);

                // An edited item may keep its own name: renaming row 1 "Cash" to "Cash" finds
                // itself with position 1 equal to 1 and goes ahead. Taking the name of row 0
                // returns with a toast.
                if (itemInList != null && itemInList.getPosition() != tagItem.getPosition()) {
                    CSApplication.getInstance().longToast(R.string.msg_item_existed);
                    return;
                }

                tagItem.setName(name);
                adapter.update(tagItem);
            }
        }

    }

    @Override
    public boolean onCheck() {
        // Validates and also writes the widget state back into orderTagList and checkOut.
        return saveData(false);
    }

    @Override
    public void save() {
        CSApplication.getInstance().getPreferences().saveData(Key.ORDER_TAG, orderTagList);
        CSApplication.getInstance().getPreferences().saveData(Key.CHECK_OUT, checkOut);
    }

    /**
     * The payment list is always copied back first. Tag validation is skipped when viewDestroyed
     * is true.
     */
    private boolean saveData(boolean viewDestroyed) {
        checkOut.setPaymentList(new SortableList<>(paymentAdapter.getItemList()));

        for (int i = 0; i < tagAdapters.size(); i++) {
            StoreTagAdapter<Option> tagAdapter = tagAdapters.get(i);
            EditText etTag = etTags.get(i);

            try {
                // A tag that has options but an empty name fails the check. The parent pager
                // switches to this page and shows a toast, and the scroll and focus work is posted
                // through postOnUiThread.
                if (!viewDestroyed && tagAdapter.getItemCount() != 0 && etTag.getText().toString().isEmpty()) {
                    ((StoreFragment) getParentFragment()).getViewPager().setCurrentItem(StoreFragment.PAGE_TAG);
                    CSApplication.getInstance().longToast(R.string.msg_data_incomplete);

                    final int index = i;

                    postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EditText etTag = etTags.get(index);
                            if (mainView instanceof ScrollView)
                                ((ScrollView) mainView).smoothScrollTo(0, (etTag.getBottom() + etTag.getTop()) / 2);

                            etTag.requestFocus();
                            etTag.setError(getString(R.string.txt_necessity_to_fill_out));
                        }
                    });

                    return false;
                }
            } finally {
                OrderTag orderTag = new OrderTag();
                orderTag.setName(etTag.getText().toString());
                orderTag.setEnabled(sbTags.get(i).isChecked());
                // Wraps the adapter's items in a new SortableList instead of storing the adapter's
                // list reference.
                orderTag.setOptionList(new SortableList<>(tagAdapter.getItemList()));

                // Replaces an existing entry or appends one, so the list grows to match the two
                // tag widgets.
                if (i < orderTagList.size())
                    orderTagList.set(i, orderTag);
                else
                    orderTagList.add(orderTag);
            }
        }

        return true;
    }

    /**
     * A non-null show sets the state outright. A null show toggles it from the section's current
     * visibility, and INVISIBLE counts as collapsed.
     */
    private void expandOrCollapse(View foldButton, Boolean show) {
        if (show != null) {
            if (show)
                setViewVisibilityCorrespondingToFoldButton(foldButton, View.VISIBLE);
            else
                setViewVisibilityCorrespondingToFoldButton(foldButton, View.GONE);

            return;
        }

        View view = getViewCorrespondingToFoldId(foldButton.getId());
        switch (view.getVisibility()) {
            case View.VISIBLE:
                setViewVisibilityCorrespondingToFoldButton(foldButton, View.GONE);
                break;

            case View.INVISIBLE:
            case View.GONE:
                setViewVisibilityCorrespondingToFoldButton(foldButton, View.VISIBLE);
                break;
        }
    }

    private void expandOrCollapse(View foldButton) {
        expandOrCollapse(foldButton, null);
    }

    /**
     * Keeps the section's visibility, the button icon and expandedFoldIdSet in step. A request for
     * INVISIBLE is applied as GONE.
     */
    private void setViewVisibilityCorrespondingToFoldButton(View foldButton, int visibility) {
        View view = getViewCorrespondingToFoldId(foldButton.getId());

        switch (visibility) {
            case View.VISIBLE:
                view.setVisibility(View.VISIBLE);
                ((ImageButton) foldButton).setImageResource(R.drawable.ic_icon_fold);
                expandedFoldIdSet.add(foldButton.getId());
                break;

            case View.INVISIBLE:
            case View.GONE:
                view.setVisibility(View.GONE);
                ((ImageButton) foldButton).setImageResource(R.drawable.ic_icon_unfold);
                expandedFoldIdSet.remove(foldButton.getId());
                break;
        }
    }

    private View getViewCorrespondingToFoldId(int foldId) {
        switch (foldId) {
            case R.id.imb_foldSwitchCustom1:
                return llTagOne;

            case R.id.imb_foldSwitchCustom2:
                return llTagTwo;

            case R.id.imb_foldSwitchCheck:
                return llPayment;
        }

        // An unknown id gets a new View that is in no layout, so callers never receive null and
        // changes to it do nothing on screen.
        return new View(getActivity());
    }

    /**
     * The click listener and swipe callback store only the RecyclerView id and find the adapter
     * through getAdapter when an event arrives. That lookup works once onViewInitialized has
     * assigned the adapter fields.
     */
    private <T extends Tag<T>> StoreTagAdapter<T> initAdapter(RecyclerView recyclerView) {
        ItemEventListener listener = new ItemEventListener(recyclerView.getId());
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelperCallback(recyclerView.getId()));

        StoreTagAdapter<T> adapter = new StoreTagAdapter<>(getActivity());
        adapter.setClickListener(listener);

        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        return adapter;
    }

    /**
     * Returns null for an id that is not one of the three lists, and every caller checks for it.
     */
    private StoreTagAdapter getAdapter(int recyclerViewId) {
        switch (recyclerViewId) {
            case R.id.rv_orderCustom1:
                return tagOneAdapter;

            case R.id.rv_orderCustom2:
                return tagTwoAdapter;

            case R.id.rv_checkOutCustom:
                return paymentAdapter;

            default:
                return null;
        }
    }

    private class ItemEventListener implements ItemClickListener {
        private int recyclerViewId;

        private ItemEventListener(int recyclerViewId) {
            this.recyclerViewId = recyclerViewId;
        }

        @Override
        public void onItemClick(View view, int position) {
            llTagOne.requestFocus();

            StoreTagAdapter adapter = getAdapter(recyclerViewId);

            if (adapter != null) {
                // Fills the dialog with the row's current name and records which list and row OK
                // should update. The items must implement NameImpl for this cast.
                etName.setText(((NameImpl) adapter.getItemList().get(position)).getName());
                currentIdForEdition = recyclerViewId;
                positionForEdition = position;
                dialogForEdition.show();
            }
        }
    }

    private class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private int recyclerViewId;

        private ItemTouchHelperCallback(int recyclerViewId) {
            this.recyclerViewId = recyclerViewId;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Allows swiping toward start or end.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // A swipe in either direction deletes the row at its current adapter position.
            int index = viewHolder.getAdapterPosition();

            StoreTagAdapter adapter = getAdapter(recyclerViewId);
            if (adapter != null)
                adapter.deleteItem(index);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

    }
}
