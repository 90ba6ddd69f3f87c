/*
 * Shows product categories as a list, drawing the selected one in a highlight colour and the rest
 * in black. A row tap records its position as selected and passes the view and position to the
 * ItemClickListener. setSelectedPosition lets the caller set the selection directly.
 */
package lansalor.android.pos.order;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansalor.android.pos.R;
import lansalor.android.pos.product.ProductCategory;
import lansalor.android.recyclerview.ItemClickListener;

import java.util.List;

public class OrderProductListCategoryAdapter extends RecyclerView.Adapter<OrderProductListCategoryAdapter.ViewHolder> {
    private LayoutInflater inflater;
    private List<ProductCategory> categoryList;
    /**
     * Starts at 0, so the first category is highlighted until another one is chosen.
     */
    private int selectedPosition;
    private ItemClickListener itemClickListener;

    OrderProductListCategoryAdapter(Context context, List<ProductCategory> categoryList) {
        this.inflater = LayoutInflater.from(context);
        this.categoryList = categoryList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_order_product_list_category, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.categoryName.setText(categoryList.get(position).getName());
        if (selectedPosition == position) {
            holder.categoryName.setTextColor(Color.rgb(253, 119, 79));
        } else {
            holder.categoryName.setTextColor(Color.BLACK);
        }
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    public void setCategoryList(List<ProductCategory> categoryList) {
        // Replaces the list reference; the adapter reads the caller's list directly.
        this.categoryList = categoryList;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView categoryName;

        private ViewHolder(View view) {
            super(view);
            categoryName = view.findViewById(R.id.tv_categoryName);
            // Each category row carries ProductListView.ID_ITEM_CATEGORY as its id, and the
            // listener receives it along with the view.
            view.setId(ProductListView.ID_ITEM_CATEGORY);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A negative position means the row is not in the adapter at that moment, so the tap
            // is ignored. itemClickListener must be set before any row is tapped.
            if (getAdapterPosition() >= 0) {
                selectedPosition = getAdapterPosition();
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
