/*
 * Shows each product category from a sortable map as a row with a title, an add button, a fold
 * switch and a nested grid of that category's products. Whether a row is expanded is kept in a
 * shared set of adapter positions. Both onBindViewHolder and the fold switch read and write that
 * set, and the span-size lookup uses it to let expanded rows span the outer grid. Listeners and
 * the product touch callback are stored on the adapter and read when each ViewHolder is built, so
 * setting them later does not reach rows already created. Clicks on rows and on nested products
 * are relayed to those listeners.
 */
package lansalor.android.pos.product;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.recyclerview.ItemTouchToDragCallBack;
import lansalor.android.sort.SortableList;
import lansalor.android.sort.SortableMap;
import lansalor.android.utility.fragment.Orientation;
import lansalor.android.utility.keyboard.KeyboardHelper;

import java.util.Set;

/**
 * Adapter for the product categories, each holding its own list of products.
 */
public class ProductCategoryAdapter extends RecyclerView.Adapter<ProductCategoryAdapter.ViewHolder> {
    private Context context;
    private SortableMap<ProductCategory, SortableList<ProductSample>> productMap;
    private ItemClickListener itemClickListener;
    private ItemClickListener productItemClickListener;
    private ItemTouchToDragCallBack.OnDetectItemToDrag onDetectItemToDrag;
    private ItemTouchHelper.Callback productItemTouchCallback;
    private RecyclerView.OnItemTouchListener itemTouchListener;
    private ItemTouchHelper itemTouchHelper;
    private View.OnTouchListener touchListener;
    /**
     * Positions of expanded rows; the set is the caller's own, so the caller sees every change
     * made by expand and the fold switch.
     */
    private Set<Integer> openedItemPositionSet;
    /**
     * Adapter position of the row last touched down on inside its nested list; -1 until the first
     * such touch.
     */
    private int currentPosition = -1;

    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Comparing an Integer with an int unboxes it, so positions are matched by value, not
            // by object identity.
            for (Integer positionSpan : openedItemPositionSet) {
                if (positionSpan == position) return 3;//to make it fill span
            }
            return 1;
        }
    };

    /**
     * ProductCategoryAdapter constructor.
     *
     * @param context The context of ProductCategoryAdapter's acted activity.
     * @param productMap The map for key ProductCategory to value ProductSamples
     */
    ProductCategoryAdapter(
            Context context,
            SortableMap<ProductCategory, SortableList<ProductSample>> productMap,
            Set<Integer> openedItemPositionSet) {
        this.context = context;
        this.productMap = productMap;
        this.openedItemPositionSet = openedItemPositionSet;
    }

    @Override
    public ProductCategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductCategoryAdapter.ViewHolder holder, int position) {
        // The category is found by its position in the map, the same index range that getItemCount
        // counts over.
        ProductCategory productCategory = productMap.getKey(position);
        // A disabled category only gets a different title background; it is still bound and its
        // clicks are still relayed.
        if (productCategory.isEnabled()) {
            holder.llTitle.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.background_group_fillet));
        } else {
            holder.llTitle.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.disable));
        }
        // A new nested adapter is made on every bind, so the nested list always shows the map's
        // current products for this category. Its clicks go to this holder, which relays them.
        ProductItemAdapter productAdapter = new ProductItemAdapter(context,
                                                                   productMap.get(productCategory));
        productAdapter.setItemClickListener(holder);
        productAdapter.setItemTouchHelper(holder.productItemTouchHelper);
        productAdapter.setOnDetectItemToDrag(onDetectItemToDrag);
        holder.recyclerView.setAdapter(productAdapter);
        // The string resource's "#" is replaced by the product count. For a category named Drinks
        // with 4 products, the title is "Drinks(" plus that text with 4 in place of "#", plus ")".
        String title = String.format("%s(%s)",
                productCategory.getName(),
                context.getString(R.string.txt_total_items_count)
                        .replace("#", String.valueOf(productAdapter.getItemCount())));
        holder.tvTitle.setText(title);
        // Fold state is restored from the set on every bind because holders are recycled across
        // positions. Without this, a reused holder would keep the fold state of the row it showed
        // before.
        if (openedItemPositionSet.contains(position)) {
            holder.setVisibility(View.VISIBLE);
        } else {
            holder.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return productMap.size();
    }

    /**
     * Marks a row expanded and rebinds it, which makes onBindViewHolder show its list. Positions
     * at or past the item count are ignored.
     */
    public void expand(int position) {
        if (position >= getItemCount()) {
            return;
        }
        openedItemPositionSet.add(position);
        notifyItemChanged(position);
    }

    /**
     * Set a itemClickListener into productCategoryAdapter
     *
     * @param itemClickListener The onItemClickListener
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Set a productItemClickListener into productCategoryAdapter
     *
     * @param productItemClickListener The onItemClickListener
     */
    public void setProductItemClickListener(ItemClickListener productItemClickListener) {
        this.productItemClickListener = productItemClickListener;
    }

    /**
     * Set a productItemTouchCallback into productCategoryAdapter
     *
     * @param productItemTouchCallback The callback for the product item touch helper
     */
    public void setProductItemTouchCallback(ItemTouchHelper.Callback productItemTouchCallback) {
        this.productItemTouchCallback = productItemTouchCallback;
    }

    public SortableMap<ProductCategory, SortableList<ProductSample>> getProductMap() {
        return productMap;
    }
    /**
     * Replaces the map without notifying observers, so rows change only on a later notify or
     * rebind.
     */
    public void setProductMap(SortableMap<ProductCategory, SortableList<ProductSample>> productMap) {
        this.productMap = productMap;
    }

    /**
     * Set a itemTouchListener into productCategoryAdapter
     *
     * @param itemTouchListener The onItemTouchListener
     */
    public void setItemTouchListener(RecyclerView.OnItemTouchListener itemTouchListener) {
        this.itemTouchListener = itemTouchListener;
    }

    /**
     * Set a touchListener into productCategoryAdapter
     *
     * @param touchListener The onTouchListener
     */
    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Set a itemTouchHelper into productCategoryAdapter
     *
     * @param itemTouchHelper The onItemTouchHelper
     */
    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    /**
     * Set a onDetectItemToDrag listener into productCategoryAdapter
     *
     * @param onDetectItemToDrag The OnDetectItemToDragListener
     */
    public void setOnDetectItemToDrag(ItemTouchToDragCallBack.OnDetectItemToDrag onDetectItemToDrag) {
        this.onDetectItemToDrag = onDetectItemToDrag;
    }

    /**
     * Get the adapter position of the category last touched down on
     *
     * @return The current position, or -1 if none
     */
    public int getCurrentPosition() {
        return currentPosition;
    }


    /**
     * The lookup reads the live position set, so expanding or folding a row changes its span on
     * the next layout pass.
     */
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    /**
     * Holds one category row and also acts as the touch listener of its nested list, the click
     * listener for the switch, add button and row, and the click listener for nested products.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements RecyclerView.OnItemTouchListener, View.OnClickListener,
               ItemClickListener {
        private LinearLayout llTitle;
        private TextView tvTitle;
        private Button btnAdd;
        private ImageButton ivOpenSwitch;
        private RecyclerView recyclerView;
        private ItemTouchHelper productItemTouchHelper;

        private ViewHolder(View view) {
            super(view);
            llTitle = view.findViewById(R.id.ll_title);
            tvTitle = view.findViewById(R.id.tv_title);
            btnAdd = view.findViewById(R.id.btn_addItem);
            recyclerView = view.findViewById(R.id.rv_groupInnerOption);
            ivOpenSwitch = view.findViewById(R.id.imb_openSwitch);

            // The nested grid has one column by default and three when the Orientation callback
            // reports landscape; no other orientation changes it.
            final GridLayoutManager layoutManager = new GridLayoutManager(context, 1);
            CSApplication.getInstance().execute(new Orientation() {
                @Override
                public void landscape() {
                    layoutManager.setSpanCount(3);
                }
            });
            recyclerView.setLayoutManager(layoutManager);

            // The drag handle uses a callback bound to this holder, with the adapter's
            // itemTouchHelper as it is when the holder is built.
            ItemTouchToDragCallBack dragCallBack = new ItemTouchToDragCallBack(this);
            dragCallBack.setItemTouchHelper(itemTouchHelper);

            recyclerView.addOnItemTouchListener(this);
            ivOpenSwitch.setOnClickListener(this);
            view.setOnClickListener(this);
            btnAdd.setOnClickListener(this);
            view.findViewById(R.id.ll_translationLayout).setOnTouchListener(touchListener);
            view.findViewById(R.id.imv_move).setOnTouchListener(dragCallBack);

            // Each holder owns an ItemTouchHelper on its own nested list, built from
            // productItemTouchCallback. onBindViewHolder hands it to each new nested adapter.
            productItemTouchHelper = new ItemTouchHelper(productItemTouchCallback);
            productItemTouchHelper.attachToRecyclerView(recyclerView);
        }

        @Override
        public void onItemClick(View view, int position) {
            // Nested clicks are dropped while the row has no adapter position. Otherwise the
            // product's position within the nested list is forwarded, not the row's.
            if (getAdapterPosition() < 0) return;
            productItemClickListener.onItemClick(view, position);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Every touch on the nested list goes to itemTouchListener first, and on ACTION_DOWN
            // the row position is saved for getCurrentPosition. Returning false leaves the gesture
            // to the nested list itself.
            itemTouchListener.onInterceptTouchEvent(rv, e);
            if (e.getAction() == MotionEvent.ACTION_DOWN) currentPosition = getAdapterPosition();
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

        @Override
        public void onClick(View view) {
            // Any view other than the fold switch, including the row and the add button, reports a
            // click on this row with its adapter position.
            if (view.getId() != R.id.imb_openSwitch) {
                if (getAdapterPosition() < 0) {
                    //If current position is smaller than zero even if clicked nothing
                    return;
                }
                itemClickListener.onItemClick(view, getAdapterPosition());
                return;
            }
            // The switch hides the soft keyboard, then toggles the row. INVISIBLE counts as
            // folded, so the row only ever moves between VISIBLE and GONE.
            KeyboardHelper.hideSoftInputFromWindow(context, view);
            switch (recyclerView.getVisibility()) {
                case View.INVISIBLE:
                case View.GONE:
                    setVisibility(View.VISIBLE);
                    break;
                case View.VISIBLE:
                    setVisibility(View.GONE);
                    break;
            }
        }
        /**
         * Shows or hides the list and the add button together, swaps the switch icon, and records
         * the state in the shared set so the next bind and span lookup agree.
         */
        private void setVisibility(int visibility) {
            recyclerView.setVisibility(visibility);
            btnAdd.setVisibility(visibility);
            switch (visibility) {
                case View.GONE:
                    ivOpenSwitch.setImageResource(R.drawable.ic_icon_unfold);
                    // Set has no index-based remove, so the int is boxed and the position is
                    // removed by value.
                    openedItemPositionSet.remove(getAdapterPosition());
                    break;
                case View.VISIBLE:
                    ivOpenSwitch.setImageResource(R.drawable.ic_icon_fold);
                    openedItemPositionSet.add(getAdapterPosition());
                    break;
            }
        }
    }
}
