/*
 * Shows each Derivative as a collapsible group row whose body is a nested RecyclerView of its
 * options, each nested list having its own DerivativeOptionsAdapter cached in adapterSparseArray
 * under the group's position. openedItemPositionSet, shared with the caller, records which groups
 * are open; binding, search and spanSizeLookup all read it. selectedPosition records the group
 * last clicked or touched, and onCreated, onUpdated, onDeleted and the check methods act on that
 * group, save it through manager and redraw its row. queringText is applied to every group's
 * options on bind and by search. The listener and itemTouchHelper setters need to run before rows
 * are created, because the ViewHolder constructor reads touchListener and itemTouchHelper.
 */
package lansalor.android.pos.derivative;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.recyclerview.ItemTouchToDragCallBack;
import lansalor.android.utility.Manager;
import lansalor.android.utility.exception.CSException;
import lansalor.android.utility.fragment.Orientation;
import lansalor.android.utility.keyboard.KeyboardHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DerivativeAdapter extends RecyclerView.Adapter<DerivativeAdapter.ViewHolder> {

    /**
     * Replaced in the constructor by the manager's own list, so groups added or removed there are
     * what this adapter shows.
     */
    private List<Derivative> itemList = new ArrayList<>(0);
    /**
     * -1 means no group is selected; the option-changing methods return without doing anything
     * while it is negative.
     */
    private int selectedPosition = -1;
    /**
     * Keyed by group position; an entry is made the first time a group opens and reused
     * afterwards, and notifyDeletion rekeys entries when a group is removed.
     */
    private SparseArray<DerivativeOptionsAdapter> adapterSparseArray = new SparseArray<>();
    private Context context;
    private View.OnTouchListener touchListener;
    private Manager<Derivative> manager;
    /**
     * Empty means no filtering: Derivative.filter returns the full option list for it.
     */
    private String queringText = "";
    private RecyclerView.OnItemTouchListener optionItemTouchListener;
    private ItemTouchHelper itemTouchHelper;
    private ItemClickListener derivativeClickListener;
    private ItemClickListener optionClickListener;
    private ItemTouchToDragCallBack.OnDetectItemToDrag onDetectItemToDrag;
    private ItemClickListener addOptionItemClickListener;
    /**
     * Owned by the caller and changed in place here, so the caller sees which groups were opened
     * or closed.
     */
    private Set<Integer> openedItemPositionSet;

    public DerivativeAdapter(Context context, DerivativeManager manager,
                             Set<Integer> openedItemPositionSet) {
        this.manager = manager;
        this.context = context;
        this.openedItemPositionSet = openedItemPositionSet;
        setItemList(manager.getItemList());
    }

    @Override
    public DerivativeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Derivative derivative = getItemList().get(position);

        if (derivative.isEnabled()) {
            holder.llTitle.setBackground(
                    ContextCompat.getDrawable(context, R.drawable.background_group_fillet));
        } else {
            holder.llTitle.setBackground(
                    ContextCompat.getDrawable(context, R.drawable.disable));
        }

        // Open groups get their cached option adapter reloaded with the current filter; a group
        // opened through expand may have no cached adapter yet, in which case setVisibility
        // creates one.
        if(openedItemPositionSet.contains(position)) {
            DerivativeOptionsAdapter adapter = adapterSparseArray.get(position);
            if(adapter != null)
                adapter.setItemList(derivative.filter(queringText));
            holder.setVisibility(View.VISIBLE);
        }else {
            holder.setVisibility(View.GONE);
            // Closed groups are still filtered so that getCurrentCount, used in the title below,
            // matches the search.
            derivative.filter(queringText);
        }

        // The count is inserted wherever # occurs in the txt_total_items_count string, e.g. a
        // count of 4 replaces # with 4, and the result is wrapped in brackets after the group
        // name.
        String text = derivative.getName() + "(" +
                context.getString(R.string.txt_total_items_count)
                        .replace("#", String.valueOf(derivative.getCurrentCount()))
                + ")";
        holder.tvTitle.setText(text);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * One group row: title, open switch, add button and a nested option list with its own touch
     * helper for dragging and swiping options. As an item touch listener on the nested list it
     * records which group a touch started in.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, RecyclerView.OnItemTouchListener {
        private LinearLayout llTitle;
        private TextView tvTitle;
        private RecyclerView recyclerView;
        private ImageButton imbOpenSwitch;
        private Button btnAddOptionItem;
        private DerivativeOptionsAdapter adapter;
        private ItemTouchHelper optionItemTouchHelper;

        private ViewHolder(View view) {
            super(view);
            llTitle = view.findViewById(R.id.ll_title);
            tvTitle = view.findViewById(R.id.tv_title);
            recyclerView = view.findViewById(R.id.rv_groupInnerOption);
            imbOpenSwitch = view.findViewById(R.id.imb_openSwitch);
            btnAddOptionItem = view.findViewById(R.id.btn_addItem);
            btnAddOptionItem.setOnClickListener(this);

            ItemTouchToDragCallBack callBack = new ItemTouchToDragCallBack(this);
            // Reads itemTouchHelper now, so setItemTouchHelper has to be called before rows are
            // created or this row's drag handle gets null; touchListener below is read the same
            // way.
            callBack.setItemTouchHelper(itemTouchHelper);
            view.findViewById(R.id.imv_move).setOnTouchListener(callBack);
            view.findViewById(R.id.imb_openSwitch).setOnClickListener(this);
            view.findViewById(R.id.ll_translationLayout).setOnTouchListener(touchListener);
            recyclerView.addOnItemTouchListener(this);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 (NO_POSITION) while the row is unbound or
                    // being removed, so such clicks are ignored.
                    if (getAdapterPosition() > -1) {
                        setSelectedPosition(getAdapterPosition());
                        derivativeClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });

            // One column by default; the landscape branch switches the nested grid to three.
            final GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
            CSApplication.getInstance().execute(new Orientation() {
                @Override
                public void landscape() {
                    layoutManager.setSpanCount(3);
                }
            });

            recyclerView.setLayoutManager(layoutManager);

            // Each row has its own helper for its nested list, separate from itemTouchHelper,
            // which is used for dragging whole groups by the imv_move handle.
            optionItemTouchHelper = new ItemTouchHelper(optionItemTouchCallback);
            optionItemTouchHelper.attachToRecyclerView(recyclerView);
        }


        private ItemTouchHelper.Callback optionItemTouchCallback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT |
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = ItemTouchHelper.START |
                        ItemTouchHelper.END;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                                  RecyclerView.ViewHolder target) {

                // getAdapterPosition here is the enclosing row's, i.e. the group whose options are
                // being reordered, so it is selected before the move is applied.
                setSelectedPosition(getAdapterPosition());
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                // The move goes to the model first, then to the nested adapter, then is saved; if
                // saving fails a toast is shown but the in-memory move stays.
                itemList.get(getSelectedPosition()).move(fromPosition, toPosition);
                adapter.notifyItemMoved(fromPosition, toPosition);

                try {
                    manager.save(itemList.get(getSelectedPosition()));
                } catch (CouchbaseLiteException e) {
                    CSApplication.getInstance().toastDbErrorMsg(e);
                }
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return onDetectItemToDrag.isDragEnabled();
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                setSelectedPosition(getAdapterPosition());

                // Position of the swiped option within the nested list, not of the group.
                final int position = viewHolder.getAdapterPosition();
                DerivativeOption derivativeOption = adapter.getItem(position);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            onDeleted(adapter.getItem(position));
                        } catch (CouchbaseLiteException e) {
                            CSApplication.getInstance().toastDbErrorMsg(e);
                        }
                    }
                };
                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs after either button; redrawing the swiped row brings it back into
                        // view when the deletion is cancelled.
                        adapter.notifyItemChanged(position);
                    }
                };
                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.msg_confrim_deletion)
                                .replace("#", derivativeOption.getName()))
                        .setPositiveButton(R.string.txt_ok, onClickListener)
                        .setNegativeButton(R.string.txt_cancel, null)
                        .setOnDismissListener(onDismissListener)
                        .create()
                        .show();
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }
        };

        @Override
        public void onClick(View v) {
            // Ignores clicks from a row that is not bound to a position.
            if (getAdapterPosition() < 0) return;
            switch (v.getId()) {
                case R.id.imb_openSwitch:
                    KeyboardHelper.hideSoftInputFromWindow(context, v);
                    // Opening calls setVisibility first so the cached adapter exists before it is
                    // given the filtered options; closing only hides the body.
                    switch (recyclerView.getVisibility()) {
                        case View.GONE:
                        case View.INVISIBLE:
                            setVisibility(View.VISIBLE);
                            adapter.setItemList(getItem(getAdapterPosition()).filter(queringText));
                            adapter.notifyDataSetChanged();
                            break;
                        case View.VISIBLE:
                            setVisibility(View.GONE);
                    }
                    // Rebinds every row, which also lets spanSizeLookup give this row its new
                    // width.
                    notifyDataSetChanged();

                    break;
                case R.id.btn_addItem:
                    addOptionItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        /**
         * VISIBLE reuses or creates the cached adapter, wires it to this row and marks the
         * position open; GONE hides the body and unmarks it while keeping the cached adapter;
         * other values do nothing.
         */
        private void setVisibility(int visibility) {
            switch (visibility) {
                case View.VISIBLE:
                    adapter = adapterSparseArray.get(getAdapterPosition());
                    if (adapter == null) {
                        adapter = new DerivativeOptionsAdapter(context, DerivativeOptionsAdapter.IN_DERIVATIVE_LIST);
                        adapterSparseArray.put(getAdapterPosition(), adapter);
                    }
                    // The click handler reads this row's position when the click happens, so the
                    // right group is selected before optionClickListener runs.
                    adapter.setItemClickListener(new ItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            setSelectedPosition(getAdapterPosition());
                            optionClickListener.onItemClick(view, position);
                        }
                    });
                    adapter.setItemTouchHelper(optionItemTouchHelper);
                    adapter.setOnDetectItemToDrag(onDetectItemToDrag);
                    recyclerView.setAdapter(adapter);
                    openedItemPositionSet.add(getAdapterPosition());
                    imbOpenSwitch.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_icon_fold));
                    recyclerView.setVisibility(visibility);
                    btnAddOptionItem.setVisibility(visibility);
                    break;
                case View.GONE:
                    recyclerView.setVisibility(visibility);
                    btnAddOptionItem.setVisibility(visibility);
                    imbOpenSwitch.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_icon_unfold));
                    openedItemPositionSet.remove(getAdapterPosition());
            }
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Every event is forwarded, so setOptionItemTouchListener has to be called before
            // touches arrive. Recording the group on ACTION_DOWN makes later option clicks and
            // swipes act on it; returning false leaves the touch to the nested list.
            optionItemTouchListener.onInterceptTouchEvent(rv, e);
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                selectedPosition = getAdapterPosition();
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Open groups take three spans and closed ones one, e.g. with {0, 2} open, positions 0, 1, 2
     * get 3, 1, 3.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            for (int i : openedItemPositionSet) {
                if (i == position) return 3;
            }
            return 1;
        }
    };

    /**
     * Call after a group has been removed from the list; later adapter keys and open positions
     * move down by one, e.g. with position 1 removed, key 3 becomes 2.
     */
    public void notifyDeletion(int position) {
        // Boxed removal by value; the positions above the removed one are then shifted down.
        openedItemPositionSet.remove(position);
        // The removed group's cached adapter is dropped before the rest are rekeyed.
        adapterSparseArray.remove(position);
        Set<Integer> shiftedSet = new HashSet<>();
        for (int opened : openedItemPositionSet)
            shiftedSet.add(opened > position ? opened - 1 : opened);
        openedItemPositionSet.clear();
        openedItemPositionSet.addAll(shiftedSet);

        SparseArray<DerivativeOptionsAdapter> oldSparseArray = this.adapterSparseArray;
        // Built as a new array, because shifting keys in place could overwrite entries not yet
        // moved; keys {0, 2, 3} with position 1 removed become {0, 1, 2}.
        this.adapterSparseArray = new SparseArray<>(getItemCount());
        for (int i = 0; i < oldSparseArray.size(); i++) {
            int key = oldSparseArray.keyAt(i);
            if (key >  position)
                this.adapterSparseArray.put(key - 1, oldSparseArray.get(key));
            else
                this.adapterSparseArray.put(key, oldSparseArray.get(key));
        }
        // The structural notify comes last, after positions and keys already match the shortened
        // list.
        notifyItemRemoved(position);
    }

    /**
     * Rejects a name already used in the selected group, compared exactly; with no group selected
     * nothing is checked.
     */
    public void checkForCreating(DerivativeOption derivativeOption) throws CSException {
        if (getSelectedPosition() < 0) return;

        Derivative derivative = getItem(getSelectedPosition());
        if (derivative.getByKey(derivativeOption.getName()) != null)
            throw new CSException(context.getString(R.string.msg_derivative_option_repeated));
    }

    /**
     * A name already in use is allowed only when the holder has the same position, i.e. it is the
     * option being edited; renaming the option at position 2 to the name held at position 0
     * throws.
     */
    public void checkForUpdating(DerivativeOption derivativeOption) throws CSException {
        if (getSelectedPosition() < 0) return;

        Derivative derivative = getItem(getSelectedPosition());
        DerivativeOption curDerivativeOption = derivative.getByKey(derivativeOption.getName());

        if (curDerivativeOption != null && curDerivativeOption.getPosition() != derivativeOption.getPosition())
            throw new CSException(context.getString(R.string.msg_derivative_option_repeated));
    }

    public void onCreated(DerivativeOption derivativeOption) throws CouchbaseLiteException {
        if (getSelectedPosition() < 0) return;

        Derivative derivative = getItem(getSelectedPosition());
        // save appends the new option, giving it the next free position.
        derivative.save(derivativeOption);

        // The nested list only needs reloading when the group is open and the new name passes the
        // current search.
        if(openedItemPositionSet.contains(getSelectedPosition()) &&
                derivativeOption.getName().contains(queringText)) {
            DerivativeOptionsAdapter adapter = adapterSparseArray.get(getSelectedPosition());
            adapter.setItemList(derivative.filter(queringText));
            adapter.notifyDataSetChanged();
            adapter.notifyItemInserted(adapter.getItemCount() - 1);
        }

        // Saved after the in-memory change, then the row is redrawn so its title count updates.
        manager.save(derivative);
        notifyItemChanged(getSelectedPosition());
    }

    public void onUpdated(DerivativeOption derivativeOption) throws CouchbaseLiteException {
        if (getSelectedPosition() < 0) return;

        Derivative derivative = getItem(getSelectedPosition());
        derivative.save(derivativeOption);

        if(openedItemPositionSet.contains(getSelectedPosition())) {
            // Reloads the nested list only when the edited name no longer matches the search,
            // which takes the option out of the filtered view.
            if(!derivativeOption.getName().contains(queringText))
                adapterSparseArray.get(getSelectedPosition()).setItemList(derivative.filter(queringText));
        }

        manager.save(derivative);
        notifyItemChanged(getSelectedPosition());
    }

    public void onDeleted(DerivativeOption derivativeOption) throws CouchbaseLiteException {
        if (getSelectedPosition() < 0) return;

        Derivative derivative = getItem(getSelectedPosition());
        DerivativeOptionsAdapter adapter = adapterSparseArray.get(getSelectedPosition());

        int position;

        if(openedItemPositionSet.contains(getSelectedPosition()) && adapter != null) {
            // The index is taken before delete so notifyItemRemoved gets the row the option
            // occupied; -1 means the group is closed or has no cached adapter and no nested row
            // needs removing.
            position = adapter.getItemList().indexOf(derivativeOption);
        }
        else {
            position = -1;
        }

        derivative.delete(derivativeOption);

        if (position > -1) {
            adapter.getItemList().remove(derivativeOption);
            adapter.notifyItemRemoved(position);
        }

        manager.save(derivative);
        notifyItemChanged(getSelectedPosition());
    }

    /**
     * Stored for later binds. Each open group must already have a cached adapter, since its entry
     * is used without a null check; the full rebind then recounts closed groups too.
     */
    public void search(String text) {
        this.queringText = text;

        for(int i : openedItemPositionSet) {
            adapterSparseArray.get(i).setItemList(getItem(i).filter(text));
        }

        notifyDataSetChanged();
    }

    /**
     * Marks the group open and rebinds it, so onBindViewHolder shows its body.
     */
    public void expand(int position) {
        openedItemPositionSet.add(position);
        notifyItemChanged(position);
    }

    public void setItemList(List<Derivative> itemList) {
        this.itemList = itemList;
    }

    public List<Derivative> getItemList() {
        return itemList;
    }

    public Derivative getItem(int position) {
        return itemList.get(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Must be a valid group index or negative; the option-changing methods use it as an index into
     * itemList.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Read by each ViewHolder constructor, so it must be set before rows are created.
     */
    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void setOnDetectItemToDrag(ItemTouchToDragCallBack.OnDetectItemToDrag onDetectItemToDrag) {
        this.onDetectItemToDrag = onDetectItemToDrag;
    }

    public void setDerivativeClickListener(ItemClickListener derivativeClickListener) {
        this.derivativeClickListener = derivativeClickListener;
    }

    public void setOptionClickListener(ItemClickListener optionClickListener) {
        this.optionClickListener = optionClickListener;
    }

    public void setAddOptionItemClickListener(ItemClickListener addOptionItemClickListener) {
        this.addOptionItemClickListener = addOptionItemClickListener;
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setOptionItemTouchListener(RecyclerView.OnItemTouchListener optionItemTouchListener) {
        this.optionItemTouchListener = optionItemTouchListener;
    }

    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }
}
