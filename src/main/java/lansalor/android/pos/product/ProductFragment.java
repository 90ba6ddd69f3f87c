/*
 * Shows product categories as a list whose rows open onto their own product lists, with
 * ProductManager saving every move and deletion and the adapter holding the category-to-products
 * map it draws. Two ItemTouchHelper callbacks split the gestures: one drags and swipes whole
 * categories, the other is shared by every open category's product list. The isTouchingProducts
 * flag, set by a touch listener on both kinds of list, decides which of them may swipe. The detail
 * dialogs reach back here through getManager, getAdapter, getCropper and getSearchView. The
 * positions of open categories sit in a set shared with the adapter and are remapped here by hand
 * whenever categories move or are removed.
 */
package lansalor.android.pos.product;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.recyclerview.ItemTouchToDragCallBack;
import lansalor.android.utility.cropimage.Cropper;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.fragment.Orientation;
import lansalor.android.utility.keyboard.KeyboardHelper;
import lansalor.android.utility.view.SearchViewHealper;

import java.util.HashSet;
import java.util.Set;

/**
 * Product categories, each opening onto its products: tap to edit, add from the menu or a
 * category's add button, drag the handles to reorder, swipe to delete, and search by name.
 */
public class ProductFragment extends CustomFragment implements ItemClickListener, SearchView.OnQueryTextListener,
        ProductCategoryDetailView.Paraent, ProductDetailView.Paraent, ItemTouchToDragCallBack.OnDetectItemToDrag {
    /**
     * Saves moves and deletions and hands out the full or filtered map that the adapter shows.
     */
    private ProductManager manager;
    private ProductCategoryAdapter adapter;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private Cropper cropper;
    private ProductCategoryDetailView categoryDetailView;
    private ProductDetailView productDetailView;
    /**
     * Holds the adapter positions of open categories and is the same set the adapter reads, so
     * edits here change what it draws; because it is keyed by position, every move or removal of a
     * category has to remap it.
     */
    private Set<Integer> openedItemPositionSet = new HashSet<>();
    /**
     * Whether the touch going on began in a category's product list; a product swipe must not
     * swipe the whole category.
     */
    private boolean isTouchingProducts;

    public static ProductFragment newInstance() {
        return new ProductFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Made before super.onCreate, so a crop result arriving before the view is set up finds
        // the cropper.
        categoryDetailView = new ProductCategoryDetailView(getActivity());
        categoryDetailView.setParaent(this);
        productDetailView = new ProductDetailView(getActivity());
        productDetailView.setParaent(this);
        cropper = new Cropper(getActivity(), productDetailView);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        // Built in onInitialize because the adapter below needs its map, and onViewInitialized in
        // turn uses the adapter.
        manager = new ProductManager();
        // The adapter gets the manager's copy, so the detail views can add to its lists after
        // the manager has saved.
        adapter = new ProductCategoryAdapter(getActivity(), manager.getProductMap(), openedItemPositionSet);
        adapter.setItemClickListener(this);
        adapter.setProductItemClickListener(productClickListener);
        adapter.setProductItemTouchCallback(productTouchCallback);
        adapter.setItemTouchListener(itemTouchListener);
        adapter.setOnDetectItemToDrag(this);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // A new category opens at once, so products can be added to it.
                adapter.expand(positionStart);
                recyclerView.scrollToPosition(positionStart);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu would not run and the add and search items would
        // not show.
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.nav_product_manage);
        return inflater.inflate(R.layout.fragment_product, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.rv_productCategory);
        // One category a row; in landscape closed categories sit three a row and open ones take
        // the full row.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                layoutManager.setSpanCount(3);
                // The adapter's lookup decides how many of the three columns each row takes.
                layoutManager.setSpanSizeLookup(adapter.getSpanSizeLookup());
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(categoryTouchCallback);
        // Long-press drag is turned off in categoryTouchCallback, so a category drag can only be
        // started by calling this helper directly; that is why the adapter is given it two lines
        // below.
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // The same listener is handed to the adapter for the product lists, so both kinds of list
        // write isTouchingProducts.
        recyclerView.addOnItemTouchListener(itemTouchListener);
        adapter.setItemTouchHelper(itemTouchHelper);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cropper gets the result first; only results it does not claim go on to super.
        if (!cropper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left from an earlier inflation so the add and search items are not added
        // twice.
        menu.clear();
        inflater.inflate(R.menu.menu_add, menu);
        searchView = SearchViewHealper.initialize(getActivity(), menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                recyclerView.requestFocus();
                // -1 asks for an empty dialog that creates a new category rather than editing one.
                categoryDetailView.showDialog(-1);
                break;
            case R.id.action_search:
                SearchViewHealper.focusWithKeyboard(searchView);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        KeyboardHelper.hideSoftInputFromWindow(getActivity(), searchView);
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke swaps in a new map from the manager and redraws the whole list.
        adapter.setProductMap(manager.filter(newText));
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Products can be reordered only while the search query is empty, when the lists shown hold
     * every product.
     */
    @Override
    public boolean isDragEnabled() {
        // The search view is null until the options menu has been built, which is treated as an
        // empty query.
        return searchView == null || searchView.getQuery().toString().isEmpty();
    }

    /**
     * A category's add button adds a product to it; a tap anywhere else on it edits the category.
     */
    @Override
    public void onItemClick(View view, int position) {
        recyclerView.requestFocus();
        if (view.getId() == R.id.btn_addItem) {
            // -1 opens an empty product dialog for the category at this row.
            productDetailView.showDialog(adapter.getProductMap().getKey(position), -1);
        } else {
            categoryDetailView.showDialog(position);
        }
    }

    @Override
    public ProductManager getManager() {
        return manager;
    }

    @Override
    public ProductCategoryAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Cropper getCropper() {
        return cropper;
    }

    @Override
    public SearchView getSearchView() {
        return searchView;
    }

    private ItemClickListener productClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            recyclerView.requestFocus();
            // The position here counts within a product list; its category comes from
            // getCurrentPosition, the one last touched.
            productDetailView.showDialog(adapter.getProductMap().getKey(adapter.getCurrentPosition()), position);
        }
    };

    /**
     * Called on the category list and on every product list; the product list is the later one
     * to see a touch going down there.
     */
    private RecyclerView.OnItemTouchListener itemTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Only ACTION_DOWN sets the flag, so it keeps its value for the rest of that gesture.
            if (e.getAction() == MotionEvent.ACTION_DOWN) isTouchingProducts = rv != recyclerView;
            return false;
        }
    };

    private ItemTouchHelper.Callback categoryTouchCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // All four drag directions are allowed because in landscape the categories sit side by
            // side in a grid.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            // Turned off when the gesture began inside a product list, so that swiping a product
            // does not also swipe its category.
            return !isTouchingProducts;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            try {
                manager.move(from, to);
                // After the manager saves new positions, the adapter's map is re-sorted by
                // position so its order matches.
                adapter.getProductMap().sort();
                // The open state moves along with the two categories.
                boolean isFromOpened = openedItemPositionSet.remove(from);
                if (openedItemPositionSet.remove(to)) openedItemPositionSet.add(from);
                if (isFromOpened) openedItemPositionSet.add(to);
                adapter.notifyItemMoved(from, to);
            } catch (CouchbaseLiteException e) {
                CSApplication.getInstance().toastDbErrorMsg(e);
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Nothing is deleted on the swipe itself; the database and the map change only when OK
            // is pressed.
            final int position = viewHolder.getAdapterPosition();
            final ProductCategory category = adapter.getProductMap().getKey(position);
            DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        manager.delete(category);
                        adapter.getProductMap().remove(category);
                        // Open categories after the removed one move up by one.
                        Set<Integer> opened = new HashSet<>();
                        // Removing position 1 when {0, 1, 3} are open leaves {0, 2}.
                        for (int i : openedItemPositionSet) if (i != position) opened.add(i > position ? i - 1 : i);
                        openedItemPositionSet.clear();
                        openedItemPositionSet.addAll(opened);
                        // The dismiss listener in showDeletion runs after this and redraws
                        // whatever row has moved into this position.
                        adapter.notifyItemRemoved(position);
                    } catch (CouchbaseLiteException e) {
                        CSApplication.getInstance().toastDbErrorMsg(e);
                    }
                }
            };
            showDeletion(category.getName(), onPositiveClickListener, position);
        }
    };

    /**
     * Shared by the product lists of all categories; the category is the one last touched.
     */
    private ItemTouchHelper.Callback productTouchCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Dragging products is blocked while a search query is set, because the filtered list
            // does not hold every product.
            return isDragEnabled();
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            // The product list has no link to its category, so the category is taken from the
            // adapter's current position.
            ProductCategory category = adapter.getProductMap().getKey(adapter.getCurrentPosition());
            try {
                manager.move(category, from, to);
                adapter.getProductMap().get(category).sort();
                // This recyclerView is the product list passed in, not the category list field, so
                // only the product list is told about the move.
                recyclerView.getAdapter().notifyItemMoved(from, to);
            } catch (CouchbaseLiteException e) {
                CSApplication.getInstance().toastDbErrorMsg(e);
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            final int categoryPosition = adapter.getCurrentPosition();
            final ProductCategory category = adapter.getProductMap().getKey(categoryPosition);
            // The sample is read from the displayed list at swipe time, before the dialog opens,
            // so the OK handler deletes that same sample.
            final ProductSample sample = adapter.getProductMap().get(category).get(viewHolder.getAdapterPosition());
            DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        manager.delete(sample);
                        // The product list is not notified here; instead the dismiss listener
                        // redraws the category row at categoryPosition.
                        adapter.getProductMap().get(category).remove(sample);
                    } catch (CouchbaseLiteException e) {
                        CSApplication.getInstance().toastDbErrorMsg(e);
                    }
                }
            };
            showDeletion(sample.getName(), onPositiveClickListener, categoryPosition);
        }
    };

    /**
     * Asks before deleting; on closing, the category at position is redrawn, which brings a
     * swiped row back after Cancel and updates the product count after a deletion.
     */
    private void showDeletion(String name, DialogInterface.OnClickListener onPositiveClickListener, final int position) {
        // The resource message carries a # mark that is replaced by the item's name; the dismiss
        // listener runs after OK and after Cancel alike.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.msg_confrim_deletion).replace("#", name))
                .setPositiveButton(R.string.txt_ok, onPositiveClickListener)
                .setNegativeButton(R.string.txt_cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        adapter.notifyItemChanged(position);
                    }
                })
                .create().show();
    }
}
