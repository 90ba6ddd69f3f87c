/*
 * Shows product samples either as a text list or as a grid of cards with pictures. Every row is
 * inflated from one layout whose ViewFlipper holds both presentations. onBindViewHolder picks the
 * child from mode and fills only that child's views. setMode affects each row from its next bind,
 * and row taps go to the ItemClickListener with the row's position.
 */
package lansalor.android.pos.order;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.product.ProductSample;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.utility.cropimage.Cropper;

import java.util.List;

public class OrderProductListItemAdapter extends RecyclerView.Adapter<OrderProductListItemAdapter.ViewHolder> {
    /**
     * Mode values double as ViewFlipper child indexes, so 0 and 1 must keep matching the order of
     * the children in the layout.
     */
    public static final int MODE_LIST = 0;         // 清單模式
    public static final int MODE_CUBE = 1;         // 網格模式
    private SystemSetting setting = CSApplication.getInstance().getSystemSetting();
    private LayoutInflater inflater;
    private List<ProductSample> productSampleList;
    private int mode = MODE_LIST;
    private ItemClickListener clickListener;

    OrderProductListItemAdapter(Context context, List<ProductSample> productSampleList) {
        inflater = LayoutInflater.from(context);
        this.productSampleList = productSampleList;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_order_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // 指定顯示Layout
        holder.viewFlipper.setDisplayedChild(mode);
        // Because each holder contains both presentations, a recycled holder can switch mode by
        // rebinding without being inflated again.
        ProductSample itemData = productSampleList.get(position);
        // 根據模式顯示應顯示項目
        switch (mode) {
            case MODE_LIST:
                holder.itemName.setText(itemData.getName());
                holder.unitPrice.setText(setting.format(itemData.getPrice()));
                break;
            case MODE_CUBE:
                holder.itemNameGrid.setText(itemData.getName());
                holder.unitPriceGrid.setText(setting.format(itemData.getPrice()));
                // Without a bitmap the default product icon is shown; otherwise the bitmap passes
                // through Cropper.transformToRound before display.
                Bitmap picture = itemData.getPicture().getBitmap();
                if (picture == null) {
                    holder.picture.setImageResource(R.drawable.ic_icon_product);
                } else {
                    holder.picture.setImageBitmap(Cropper.transformToRound(picture, 0));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return productSampleList.size();
    }

    public void setMode(int mode) {
        // Rows already on screen keep their old presentation until they are bound again.
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setProductSampleList(List<ProductSample> productSampleList) {
        // Keeps the caller's list itself, so later changes to it appear on the next bind.
        this.productSampleList = productSampleList;
    }

    public List<ProductSample> getProductSampleList() {
        return productSampleList;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ViewFlipper viewFlipper;
        private OrderProductItemImage picture;
        private TextView itemName;
        private TextView unitPrice;
        private TextView itemNameGrid;
        private TextView unitPriceGrid;

        private ViewHolder(View itemView) {
            super(itemView);
                viewFlipper = itemView.findViewById(R.id.vf_orderProduct);
                itemName = itemView.findViewById(R.id.tv_itemName);
                unitPrice = itemView.findViewById(R.id.tv_unitPrice);
                picture = itemView.findViewById(R.id.imv_picture);
                itemNameGrid = itemView.findViewById(R.id.tv_itemNameGrid);
                unitPriceGrid = itemView.findViewById(R.id.tv_unitPriceGrid);
                // Each product row carries ProductListView.ID_ITEM_PRODUCT as its id, and the
                // listener receives it along with the view.
                itemView.setId(ProductListView.ID_ITEM_PRODUCT);
                itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps on a row with no adapter position are ignored; clickListener must be set before
            // rows can be tapped.
            if (getAdapterPosition() >= 0) {
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
