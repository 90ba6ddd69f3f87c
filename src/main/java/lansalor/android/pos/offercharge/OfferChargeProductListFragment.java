/*
 * Lists the stored product offers and charges and lets the user create, edit, reorder and delete
 * them. It must sit inside OfferChargeFragment, which forwards search text and the create action
 * here and owns the search view. A tap or a create action opens the shared detail dialog at that
 * position, or at -1 for a new item. The fragment acts as that dialog's host, so the dialog and
 * the swipe handler both change the same list the adapter shows. Long-press drag reorders items
 * only while the search is empty, and a swipe asks for confirmation before deleting.
 */
package lansalor.android.pos.offercharge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import lansalor.android.pos.product.ProductCategory;
import lansalor.android.pos.product.ProductManager;
import lansalor.android.pos.product.ProductSample;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.recyclerview.ItemTouchToDragCallBack;
import lansalor.android.sort.SortableList;
import lansalor.android.sort.SortableMap;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.keyboard.KeyboardHelper;

import java.util.List;

public class OfferChargeProductListFragment extends CustomFragment implements ItemClickListener, SearchView.OnQueryTextListener, OfferChargeProductDetailView.Paraent, ActionCreateListener, ItemTouchToDragCallBack.OnDetectItemToDrag {
    private ProductOfferChargeManager offerChargeManager;
    /**
     * The list the adapter shows: all items at first, then the filtered list after each change to
     * the search text.
     */
    private List<ProductOfferCharge> offerChargeList;
    private OfferChargeProductAdapter adapter;
    private ProductManager productManager;
    private RecyclerView recyclerView;
    private OfferChargeProductDetailView detailView;

    public static OfferChargeProductListFragment newInstance() {
        return new OfferChargeProductListFragment();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState)
            throws InternalException {
        super.onInitialize(savedInstanceState);
        productManager = new ProductManager(false);
        offerChargeManager = new ProductOfferChargeManager();
        offerChargeList = offerChargeManager.getItemList();
        // The cast fails unless the parent fragment is an OfferChargeFragment.
        OfferChargeFragment paraent = (OfferChargeFragment) getParentFragment();
        paraent.setProductOnQueryTextListener(this);
        paraent.setProductCreateListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offer_charge_product_list, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);

        // A new detail view is made each time the view is rebuilt, while the adapter below is
        // created only once and then kept.
        detailView = new OfferChargeProductDetailView(getActivity(), this);

        if (adapter == null) {
            adapter = new OfferChargeProductAdapter(getActivity(), offerChargeList, productManager);
            adapter.setClickListener(this);
        }

        recyclerView = view.findViewById(R.id.rv_productUseList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.setItemTouchHelper(itemTouchHelper);
        adapter.setOnDetectItemToDrag(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        KeyboardHelper.hideSoftInputFromWindow(getActivity(), getSearchView());
        getSearchView().clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Replaces the list object, so later edits, inserts and deletions act on the filtered list
        // that is on screen.
        offerChargeList = offerChargeManager.filter(newText);
        adapter.setOfferChargeList(offerChargeList);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean isDragEnabled() {
        SearchView searchView = ((OfferChargeFragment) getParentFragment()).getSearchView();
        // Dragging is allowed only when the whole list is shown: no search view, or an empty
        // query.
        return searchView == null || searchView.getQuery().toString().isEmpty();
    }

    @Override
    public void create() {
        recyclerView.requestFocus();
        // -1 tells showDialog to create a new item.
        detailView.showDialog(-1);
    }

    @Override
    public void onItemClick(View view, int position) {
        recyclerView.requestFocus();
        detailView.showDialog(position);
    }

    @Override
    public ProductOfferChargeManager getOfferChargeManager() {
        return offerChargeManager;
    }

    @Override
    public ProductManager getProductManager() {
        return productManager;
    }

    @Override
    public OfferChargeProductAdapter getAdapter() {
        return adapter;
    }

    @Override
    public SearchView getSearchView() {
        return ((OfferChargeFragment) getParentFragment()).getSearchView();
    }

    private ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean isLongPressDragEnabled() {
            return isDragEnabled();
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Vertical movement drags; horizontal movement in either direction swipes.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            try {
                // The manager records the new order, then the shown list is re-sorted by position
                // before the move is animated. true is returned even when saving fails, so the row
                // still moves on screen.
                offerChargeManager.move(from, to);
                ((SortableList<ProductOfferCharge>) offerChargeList).sort();
                adapter.notifyItemMoved(from, to);
            } catch (CouchbaseLiteException e) {
                CSApplication.getInstance().toastDbErrorMsg(e);
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            final int position = viewHolder.getAdapterPosition();
            final ProductOfferCharge offerCharge = offerChargeList.get(position);

            DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On confirm, the item's doc id is removed from every sample linked to it and
                    // each sample is saved; then the item is deleted and its row removed. A
                    // database error stops this chain and shows a message.
                    try {
                        SortableMap<ProductCategory, SortableList<ProductSample>> map
                                = productManager.getProductMapByOfferChargeId(offerCharge.getDocId());
                        for (SortableList<ProductSample> list : map.values()) {
                            for (ProductSample sample : list) {
                                sample.getOfferChargeIds().remove(offerCharge.getDocId());
                                productManager.save(sample);
                            }
                        }
                        offerChargeManager.delete(offerCharge);
                        offerChargeList.remove(position);
                        adapter.notifyItemRemoved(position);
                    } catch (CouchbaseLiteException e) {
                        CSApplication.getInstance().toastDbErrorMsg(e);
                    }
                }
            };
            DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Redraws the swiped row, so it returns to place when deletion is cancelled.
                    adapter.notifyItemChanged(position);
                }
            };
            // "#" in the message is replaced by the item's name.
            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.msg_confrim_deletion).replace("#", offerCharge.getName())).setPositiveButton(R.string.txt_ok, onPositiveClickListener).setNegativeButton(R.string.txt_cancel, null).setOnDismissListener(onDismissListener).create().show();
        }
    };
}
