/*
 * Lets the user pick products for an order: enabled products are grouped by category, with a
 * horizontal category strip above a list of that category's products. The selected category and
 * the filtered product map are shared state. Category clicks, search text and sort headers each
 * replace or reorder the product adapter's list, and then reapply the last sort. A product click
 * stores the chosen sample and passes the click on to the external listener. setSearchView and
 * setProductClickListener must be called before any clicks, since onItemClick uses both.
 */
package lansalor.android.pos.order;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.product.ProductCategory;
import lansalor.android.pos.product.ProductManager;
import lansalor.android.pos.product.ProductSample;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.sort.SortableList;
import lansalor.android.sort.SortableMap;
import lansalor.android.utility.fragment.Orientation;
import lansalor.android.utility.keyboard.KeyboardHelper;
import lansalor.android.utility.view.CustomLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProductListView extends CustomLayout implements ItemClickListener, SearchView.OnQueryTextListener, OrderListSortView.SortListener {
    public static final int ID_ITEM_CATEGORY = 100;
    public static final int ID_ITEM_PRODUCT = 200;

    private Context context;
    private ProductManager manager;
    private ProductCategory category;
    private ProductSample sample;
    private SortableMap<ProductCategory, SortableList<ProductSample>> productMap;
    private OrderProductListCategoryAdapter categoryAdapter;
    private OrderProductListItemAdapter productAdapter;
    private ItemClickListener clickListener;
    private Set<OrderListSortView> sortViews = new HashSet<>();
    private RecyclerView recyclerView;
    private SearchView searchView;
    private OrderListSortView currentSortView;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;

    public ProductListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        this.context = context;
        // Disabled products are filtered out once here, and later searches filter only this
        // manager's products.
        this.manager = new ProductManager().filterOutDisabledProducts();
        this.productMap = this.manager.getProductMap();

        this.categoryAdapter = new OrderProductListCategoryAdapter(context, productMap.getKeys());
        this.categoryAdapter.setItemClickListener(this);

        SortableList<ProductSample> productSamples;
        // The first category is selected by default. With no categories, category stays null and
        // the product list starts empty.
        if (productMap.size() > 0) {
            this.category = productMap.getKey(0);
            productSamples = productMap.get(this.category);
        } else {
            productSamples = new SortableList<>();
        }

        this.productAdapter = new OrderProductListItemAdapter(context, productSamples);
        this.productAdapter.setClickListener(this);
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.fragment_order_product_list;
    }

    @Override
    protected void onViewInitialized(View view) {
        super.onViewInitialized(view);

        this.sortViews.add(view.findViewById(R.id.title_product));
        this.sortViews.add(view.findViewById(R.id.title_unit_price));
        // Every header reports back to onSort. The set is also returned from onSort so the caller
        // gets all headers.
        for (OrderListSortView sortView : sortViews) {
            sortView.setSortListener(this);
        }

        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.requestFocus();

        initCategotyRecycleView(view);
        initProductRecycleView(view);
    }

    @Override
    public Collection<OrderListSortView> onSort(final View v, final int sortType) {
        // Remembered so that refreshList can reapply this header's sort after the list is
        // replaced.
        this.currentSortView = (OrderListSortView) v;
        // sortType 0 sorts ascending, 1 descending
        Comparator<ProductSample> comparator = new Comparator<ProductSample>() {
            @Override
            public int compare(ProductSample sample1, ProductSample sample2) {
                // Headers are matched by view id. Names compare as strings and prices through
                // Double.compare, and swapping the arguments gives descending order.
                switch (v.getId()) {
                    case R.id.title_product:
                        switch (sortType) {
                            case OrderListSortView.SORT_ASC:
                                return sample1.getName().compareTo(sample2.getName());
                            case OrderListSortView.SORT_DESC:
                                return sample2.getName().compareTo(sample1.getName());
                        }
                    case R.id.title_unit_price:
                        switch (sortType) {
                            case 0:
                                return Double.compare(sample1.getPrice(), sample2.getPrice());
                            case 1:
                                return Double.compare(sample2.getPrice(), sample1.getPrice());
                        }
                }
                return 0;
            }
        };
        // The adapter's current list is sorted in place, and notifyDataSetChanged redraws it.
        Collections.sort(this.productAdapter.getProductSampleList(), comparator);
        this.productAdapter.notifyDataSetChanged();
        return sortViews;
    }

    @Override
    public void onItemClick(View v, int position) {
        this.searchView.clearFocus();
        // The two ID constants are matched against the clicked view's id to tell a category click
        // from a product click.
        switch (v.getId()) {
            case ID_ITEM_CATEGORY:
                this.categoryAdapter.notifyDataSetChanged();
                // The product list is replaced with the clicked category's products, and
                // refreshList keeps the active sort order.
                this.category = this.productMap.getKey(position);
                this.productAdapter.setProductSampleList(this.productMap.get(this.category));
                this.productAdapter.notifyDataSetChanged();
                refreshList();
                break;
            case ID_ITEM_PRODUCT:
                // position indexes the selected category's list in productMap, and the result is
                // kept for getSelectedProductSample before the click is forwarded.
                sample = this.productMap.get(this.category).get(position);
                this.clickListener.onItemClick(v, position);
                break;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        KeyboardHelper.hideSoftInputFromWindow(context, this.searchView);
        this.searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change rebuilds the map from the manager's filter, so results do not narrow step by
        // step from the previous query.
        this.productMap = this.manager.filter(newText);
        // Categories left with no matches are dropped only for non-empty text. An empty or null
        // query keeps every category the filter returns.
        if (newText != null && !newText.isEmpty()) {
            Iterator<Map.Entry<ProductCategory, SortableList<ProductSample>>> iterator = this.productMap.entrySet().iterator();
            while (iterator.hasNext()) {
                SortableList<ProductSample> productSamples = iterator.next().getValue();
                if (productSamples.isEmpty()) {
                    iterator.remove();
                }
            }
        }

        this.categoryAdapter.setCategoryList(this.productMap.getKeys());
        // The first category is always reselected after a search. For example, a query leaving two
        // categories selects the first of them and shows its products.
        this.categoryAdapter.setSelectedPosition(0);
        this.categoryAdapter.notifyDataSetChanged();

        if (this.productMap.isEmpty()) {
            this.productAdapter.setProductSampleList(new ArrayList<ProductSample>());
            this.productAdapter.notifyDataSetChanged();
        } else {
            this.category = this.productMap.getKey(0);
            this.productAdapter.setProductSampleList(this.productMap.get(this.category));
            this.productAdapter.notifyDataSetChanged();
            refreshList();
        }
        return true;
    }

    // mode 0 shows a list, mode 1 a grid
    public void switchMode() {
        // Toggles between the two modes, swapping in the matching layout manager so a list or a
        // grid is drawn.
        switch (this.productAdapter.getMode()) {
            case OrderProductListItemAdapter.MODE_LIST:
                this.recyclerView.setLayoutManager(this.gridLayoutManager);
                this.productAdapter.setMode(OrderProductListItemAdapter.MODE_CUBE);
                break;
            case OrderProductListItemAdapter.MODE_CUBE:
                this.recyclerView.setLayoutManager(this.linearLayoutManager);
                this.productAdapter.setMode(OrderProductListItemAdapter.MODE_LIST);
                break;
        }
        this.productAdapter.notifyDataSetChanged();
    }

    public void setModeMenuIcon(MenuItem item) {
        // Can run before onInitialize has built the adapter, and then the icon is left unchanged.
        if (this.productAdapter == null) {
            return;
        }

        // The icon shows the mode the next switch will go to: the lattice icon in list mode and
        // the list icon in grid mode.
        switch (this.productAdapter.getMode()) {
            case OrderProductListItemAdapter.MODE_LIST:
                item.setIcon(R.drawable.ic_icon_lattice);
                break;
            case OrderProductListItemAdapter.MODE_CUBE:
                item.setIcon(R.drawable.ic_icon_list);
                break;
        }
    }

    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
        this.searchView.setOnQueryTextListener(this);
    }

    public ProductSample getSelectedProductSample() {
        return sample;
    }

    public void setProductClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void refreshList() {
        // Asks the header last used for sorting to sort again with its current sort type. Nothing
        // happens if no header has been used yet.
        if (this.currentSortView != null) {
            this.currentSortView.sort(this.currentSortView.getSortType());
        }
    }

    private void initCategotyRecycleView(View view) {
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(context);
        categoryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        RecyclerView categoryRecyclerView = view.findViewById(R.id.rv_productCategory);
        categoryRecyclerView.setLayoutManager(categoryLayoutManager);
        categoryRecyclerView.setAdapter(this.categoryAdapter);
    }

    private void initProductRecycleView(View view) {
        recyclerView = view.findViewById(R.id.rv_productList);
        linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(this.productAdapter);
        // The grid uses 3 columns, and the orientation callback raises this to 4 in landscape. The
        // list layout is the starting mode.
        gridLayoutManager = new GridLayoutManager(context, 3);
        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                gridLayoutManager.setSpanCount(4);
            }
        });
    }
}
