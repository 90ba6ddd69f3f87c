/*
 * Shows an order's products grouped by tax rate: each row of the outer list is one tax group,
 * holding a title and its own nested product list. The row count and row keys come from the
 * order's products sparse array, and each bind builds a fresh OrderDetailProductAdapter for that
 * group. The touch and callback state are fields of the adapter, so every view holder shares them.
 * A row's touch state decides which row lets events through to its nested list. The touch callback
 * must be set before rows are created, because each holder attaches it in its constructor.
 */
package lansalor.android.pos.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.product.Product;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.sharedpreferences.Key;

import java.util.List;

public class OrderTaxCategoryAdapter extends RecyclerView.Adapter<OrderTaxCategoryAdapter.ViewHolder> {
    private Context context;
    private Order order;
    private Tax tax;
    private ItemClickListener productClickListener;
    private ItemTouchHelper.Callback productTouchHelperCallback;

    private int currentPosition;
    private boolean isTouching;

    OrderTaxCategoryAdapter(Context context) {
        // The tax settings are read once from preferences, so later changes to them do not reach
        // this adapter.
        this.tax = CSApplication.getInstance().getPreferences().getData(Key.TAX, Tax.class);
        this.order = new Order();
        // -1 means no row is tracked yet.
        this.currentPosition = -1;
        this.context = context;
    }

    @Override
    public OrderTaxCategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_order_category_detail, parent, false);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(OrderTaxCategoryAdapter.ViewHolder holder, int position) {
        // The adapter position is replaced by the sparse array key, and that key is the tax rate.
        // For example, a key of 5 gives the title text followed by "5%" and selects the products
        // filed under 5.
        position = order.getProductsSparseArray().keyAt(position);
        List<Product> products = order.getProductList(position);
        if (tax.isEnabled()) {
            String title = String.format("%s%s", context.getString(R.string.txt_tax), position) + "%";
            holder.title.setText(title);
        }
        OrderDetailProductAdapter adapter = new OrderDetailProductAdapter(context, products, order.getStatus());
        // Products are clickable only while the order status is UNCHECK. Any other status clears
        // the listener on the new adapter.
        switch (order.getStatus()) {
            case UNCHECK:
                adapter.setItemClickListener(productClickListener);
                break;
            default:
                adapter.setItemClickListener(null);
                break;
        }

        holder.recyclerView.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return order.getProductsSparseArray().size();
    }

    public void setProductClickListener(ItemClickListener productClickListener) {
        this.productClickListener = productClickListener;
    }

    /**
     * Nothing is refreshed here, so the caller has to notify the adapter after swapping the order.
     */
    public void setOrder(Order order) {
        this.order = order;
    }

    @SuppressLint("ClickableViewAccessibility")
    protected class ViewHolder extends RecyclerView.ViewHolder implements RecyclerView.OnItemTouchListener, View.OnTouchListener {
        private TextView title;
        private RecyclerView recyclerView;

        private ViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.tv_title);
            this.recyclerView = itemView.findViewById(R.id.rv_orderDetail);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
            this.recyclerView.addOnItemTouchListener(this);
            this.recyclerView.setOnTouchListener(this);

            if (!tax.isEnabled()) {
                title.setVisibility(View.GONE);
            }
            // This uses whatever callback is set when the holder is built. Setting a new callback
            // later does not change rows that already exist.
            new ItemTouchHelper(productTouchHelperCallback).attachToRecyclerView(this.recyclerView);
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (!isTouching)
                currentPosition = getAdapterPosition();

            return !setTouchingByMotionEvent(e);
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            setTouchingByMotionEvent(event);
            return false;
        }

        /**
         * Returns whether this row is the tracked row. Only then does it update isTouching from
         * the event action, and other actions leave the state as it was.
         */
        private boolean setTouchingByMotionEvent(MotionEvent event) {
            if (currentPosition == getAdapterPosition()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isTouching = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isTouching = false;
                        break;
                }
                return true;
            }
            return false;
        }
    }

    public void setProductTouchHelperCallback(ItemTouchHelper.Callback productTouchHelperCallback) {
        this.productTouchHelperCallback = productTouchHelperCallback;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

}
