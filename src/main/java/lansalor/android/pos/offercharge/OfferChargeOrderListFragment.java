/*
 * Lists the order-level offer and charge entries in a RecyclerView and acts as the Paraent for the
 * detail dialog. On setup it loads the entries from an OrderOfferChargeManager and registers
 * itself with the parent OfferChargeFragment for search and create events. A click or create opens
 * the detail dialog at that position, or at -1 for a new entry. Each search change replaces the
 * shown list with the manager's filter result. Long-press drags reorder through the manager only
 * while no query is set, and a swipe asks for confirmation before deleting.
 */
package lansalor.android.pos.offercharge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.listener.action.ActionCreateListener;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.recyclerview.ItemTouchToDragCallBack;
import lansalor.android.sort.SortableList;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.keyboard.KeyboardHelper;

import java.util.List;

public class OfferChargeOrderListFragment extends CustomFragment implements ItemClickListener, ActionCreateListener,
        SearchView.OnQueryTextListener, OfferChargeOrderDetailView.Paraent, ItemTouchToDragCallBack.OnDetectItemToDrag {
    private OrderOfferChargeManager manager;
    private OfferChargeOrderDetailView detailView;
    /**
     * The list currently shown. Each query change replaces it, and the adapter is given the same
     * reference.
     */
    private List<OrderOfferCharge> offerChargeList;
    private OfferChargeOrderAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Rows can be dragged up or down and swiped to either side.
     */
    private ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean isLongPressDragEnabled() {
            // Long-press drag is tied to isDragEnabled, so it is off while a search query is set.
            return isDragEnabled();
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            final int fromPosition = viewHolder.getAdapterPosition();
            final int toPosition = target.getAdapterPosition();
            try {
                // The move is stored by the manager first, then the list is re-sorted to match.
                // The cast throws ClassCastException unless the list is a SortableList.
                manager.move(fromPosition, toPosition);
                ((SortableList)offerChargeList).sort();
                adapter.notifyItemMoved(fromPosition, toPosition);
            } catch (CouchbaseLiteException e) {
                CSApplication.getInstance().toastDbErrorMsg(e);
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The position and entry are captured at swipe time, and the confirmation listeners
            // use those same values.
            final int position = viewHolder.getAdapterPosition();
            final OrderOfferCharge offerCharge = offerChargeList.get(position);

            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    try {
                        manager.delete(offerCharge);
                        // The row is removed from the list and the view only after the database
                        // delete succeeds.
                        offerChargeList.remove(position);
                        adapter.notifyItemRemoved(position);
                    } catch (CouchbaseLiteException e) {
                        CSApplication.getInstance().toastDbErrorMsg(e);
                    }
                }
            };

            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs after either button. On cancel, rebinding the row brings back the row
                    // that was swiped aside.
                    adapter.notifyItemChanged(position);
                }
            };

            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.msg_confrim_deletion).replace("#", offerCharge.getName()))
                    .setPositiveButton(R.string.txt_ok, positiveListener)
                    .setNegativeButton(R.string.txt_cancel, null)
                    .setOnDismissListener(dismissListener)
                    .create()
                    .show();
        }
    };

    public static OfferChargeOrderListFragment newInstance() {
        return new OfferChargeOrderListFragment();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        manager = new OrderOfferChargeManager();
        offerChargeList = manager.getItemList();
        // The parent fragment has to be an OfferChargeFragment, or the cast throws
        // ClassCastException.
        OfferChargeFragment fragment = (OfferChargeFragment) getParentFragment();
        fragment.setOrderOnQueryTextListener(this);
        fragment.setOrderCreateListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offer_charge_order_list, container, false);
    }

    @Override
    protected void onViewInitialized(View view, @Nullable Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        // A new detail view is made each time the view is created. The adapter is created only
        // once, so a recreated view keeps the current list and filter.
        detailView = new OfferChargeOrderDetailView(getActivity());
        detailView.setParaent(this);
        if (adapter == null) {
            adapter = new OfferChargeOrderAdapter(getActivity(), offerChargeList);
            adapter.setClickListener(this);
            adapter.setOnDetectItemToDrag(this);
        }
        recyclerView = view.findViewById(R.id.rv_orderUseList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // The adapter passes this helper to each row's drag handle, so it must be set before rows
        // are created.
        adapter.setItemTouchHelper(itemTouchHelper);
    }

    @Override
    public void onItemClick(View view, int position) {
        recyclerView.requestFocus();
        detailView.showDialog(position);
    }

    @Override
    public void create() {
        recyclerView.requestFocus();
        // -1 tells showDialog to create a new entry.
        detailView.showDialog(-1);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only hides the keyboard and clears focus; the filtering already happened in
        // onQueryTextChange.
        KeyboardHelper.hideSoftInputFromWindow(getActivity(), getSearchView());
        getSearchView().clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each text change rebuilds the shown list from the manager and rebinds all rows.
        offerChargeList = manager.filter(newText);
        adapter.setOfferChargeList(offerChargeList);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean isDragEnabled() {
        SearchView searchView = ((OfferChargeFragment)getParentFragment()).getSearchView();
        // Dragging is allowed only with no search view or an empty query, so drag positions always
        // refer to the unfiltered list.
        return (searchView == null || searchView.getQuery().toString().isEmpty());
    }

    @Override
    public OrderOfferChargeManager getManager() {
        return manager;
    }

    @Override
    public OfferChargeOrderAdapter getAdapter() {
        return adapter;
    }

    @Override
    public SearchView getSearchView() {
        // Read from the parent on every call, so it may be null; the detail view handles null as
        // no filter.
        return ((OfferChargeFragment) getParentFragment()).getSearchView();
    }
}
