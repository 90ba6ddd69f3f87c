/*
 * RecyclerView adapter for the product-level offer and charge entries. Each row shows a title
 * built from the entry's name, the unit-price label, a sign and the value. The row detail lists
 * each category with the products that use the entry, queried from the ProductManager on every
 * bind. The click listener, drag detector and ItemTouchHelper are read when holders are built and
 * bound, so they must be set before the first row is created.
 */
package lansalor.android.pos.offercharge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.product.ProductCategory;
import lansalor.android.pos.product.ProductManager;
import lansalor.android.pos.product.ProductSample;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.recyclerview.ItemTouchToDragCallBack;
import lansalor.android.sort.SortableList;
import lansalor.android.sort.SortableMap;

import java.util.ArrayList;
import java.util.List;

public class OfferChargeProductAdapter extends RecyclerView.Adapter<OfferChargeProductAdapter.ViewHolder> {
    /**
     * Each holder wires its move handle to its own ItemTouchToDragCallBack, using the helper and
     * drag detector the adapter holds at creation time.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvTitle;
        private TextView tvDetail;
        private ImageView ivMove;

        @SuppressLint("ClickableViewAccessibility")
        private ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDetail = itemView.findViewById(R.id.tv_detail);
            ivMove = itemView.findViewById(R.id.imv_move);
            ItemTouchToDragCallBack touchCallBack = new ItemTouchToDragCallBack(this);
            touchCallBack.setItemTouchHelper(itemTouchHelper);
            touchCallBack.setOnDetectItemToDrag(onDetectItemToDrag);
            ivMove.setOnTouchListener(touchCallBack);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, which can differ from the
            // position it was bound at; clickListener must be set before any click.
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    private ItemClickListener clickListener;
    private ItemTouchToDragCallBack.OnDetectItemToDrag onDetectItemToDrag;
    private ItemTouchHelper itemTouchHelper;

    private List<ProductOfferCharge> offerChargeList;
    private Context context;

    private SystemSetting setting;
    private ProductManager productManager;

    OfferChargeProductAdapter(Context context, List<ProductOfferCharge> offerChargeList, ProductManager productManager) {
        this.setting = CSApplication.getInstance().getSystemSetting();
        this.context = context;
        this.productManager = productManager;
        this.offerChargeList = offerChargeList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_offer_charge_product_use, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProductOfferCharge offerCharge = offerChargeList.get(position);
        // Enabled entries get the gray border background; disabled entries get the "disable"
        // drawable.
        if (offerCharge.isEnabled())
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.border_gray7));
        else
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.disable));

        String value = "";
        switch (offerCharge.getMethod()) {
            case NUMERIC:
                value = setting.format(offerCharge.getValue());
                break;
            case PERCENTAGE:
                // Percentages are truncated to a whole number, so 12.7 shows as "12%"; numeric
                // values go through setting.format.
                value = (int)offerCharge.getValue() + "%";
                break;
        }
        // For example, an offer named "Member" at 10 percent gives "Member(<unit price
        // label>-10%)"; a charge would use "+".
        String title = String.format("%s(%s%s%s)", offerCharge.getName(), context.getString(R.string.txt_unit_price)
                , offerCharge.getType() == OfferCharge.Type.OFFER ? "-" : "+", value);
        holder.tvTitle.setText(title);

        // Maps each category to the products that use this entry, keyed by the entry's document
        // id.
        SortableMap<ProductCategory, SortableList<ProductSample>> usedProductMap = productManager.getProductMapByOfferChargeId(offerCharge.getDocId());
        List<String> categoryDetail = new ArrayList<>(usedProductMap.size());
        for (ProductCategory category : usedProductMap.getKeys()) {
            List<String> sampleNames = new ArrayList<>();
            for (ProductSample sample : usedProductMap.get(category)) {
                sampleNames.add(sample.getName());
            }
            // Each category becomes "Drinks(Tea<delim>Coffee)", and the categories are then joined
            // with the same delimiter text.
            categoryDetail.add(String.format("%s(%s)", category.getName(), TextUtils.join(context.getString(R.string.txt_delimiter), sampleNames)));
        }
        holder.tvDetail.setText(TextUtils.join(context.getString(R.string.txt_delimiter), categoryDetail));
        // The move handle is hidden whenever the detector reports that dragging is off, such as
        // during a search in the fragment that owns the list.
        if (onDetectItemToDrag.isDragEnabled())
            holder.ivMove.setVisibility(View.VISIBLE);
        else
            holder.ivMove.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return offerChargeList.size();
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void setOnDetectItemToDrag(ItemTouchToDragCallBack.OnDetectItemToDrag onDetectItemToDrag) {
        this.onDetectItemToDrag = onDetectItemToDrag;
    }

    public List<ProductOfferCharge> getOfferChargeList() {
        return offerChargeList;
    }

    public void setOfferChargeList(List<ProductOfferCharge> offerChargeList) {
        // Only the reference is replaced; the caller must notify the adapter for rows to refresh.
        this.offerChargeList = offerChargeList;
    }
}
