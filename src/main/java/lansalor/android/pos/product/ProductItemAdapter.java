/*
 * Binds a list of ProductSample entries to rows showing the name, a unit price line formatted by
 * the system setting and a move handle, with a different background for disabled samples. Each
 * holder hands its handle to an ItemTouchToDragCallBack built from the adapter's touch helper and
 * drag detector. Row clicks reach the item click listener with the row's adapter position. The
 * drag detector is read on every bind and the click listener on every click, so all three setters
 * must be called before rows appear.
 */
package lansalor.android.pos.product;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.recyclerview.ItemTouchToDragCallBack;

import java.util.List;

/**
 * Product rows of one category, each with its unit price and a drag handle.
 */
public class ProductItemAdapter extends RecyclerView.Adapter<ProductItemAdapter.ViewHolder> {
    private Context context;
    /**
     * The constructor keeps the caller's list itself, so later changes to it show only after a
     * RecyclerView notify call.
     */
    private List<ProductSample> sampleList;
    private ItemClickListener itemClickListener;
    private ItemTouchHelper itemTouchHelper;
    private ItemTouchToDragCallBack.OnDetectItemToDrag onDetectItemToDrag;

    ProductItemAdapter(Context context, List<ProductSample> sampleList) {
        this.context = context;
        this.sampleList = sampleList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_offer_charge_product_use, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position comes from the RecyclerView and indexes sampleList directly, so it is
        // within 0 to size minus 1 of the list as last notified.
        ProductSample sample = sampleList.get(position);
        holder.itemView.setBackground(ContextCompat.getDrawable(context,
                sample.isEnabled() ? R.drawable.border_gray7 : R.drawable.disable));
        holder.tvTitle.setText(sample.getName());
        // The detail text is the unit price label, one space, then the price as the system setting
        // formats it.
        holder.tvDetail.setText(context.getString(R.string.txt_unit_price) + " "
                + CSApplication.getInstance().getSystemSetting().format(sample.getPrice()));
        // The handle is hidden while dragging is off, such as during a search.
        holder.ivMove.setVisibility(onDetectItemToDrag.isDragEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // The count follows the list's current size on each call.
        return sampleList.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void setOnDetectItemToDrag(ItemTouchToDragCallBack.OnDetectItemToDrag onDetectItemToDrag) {
        this.onDetectItemToDrag = onDetectItemToDrag;
    }

    /**
     * An inner, non-static class, so each holder reads the adapter's touch helper, drag detector
     * and click listener as they stand when the holder is built or clicked.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvTitle;
        private TextView tvDetail;
        private ImageView ivMove;

        private ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tv_title);
            tvDetail = view.findViewById(R.id.tv_detail);
            ivMove = view.findViewById(R.id.imv_move);
            // Dragging starts from the handle only; the helper and detector are read here, so
            // they must be set before the first holder is created.
            ItemTouchToDragCallBack callBack = new ItemTouchToDragCallBack(this);
            callBack.setItemTouchHelper(itemTouchHelper);
            callBack.setOnDetectItemToDrag(onDetectItemToDrag);
            // Only the handle gets the drag touch listener; the rest of the row takes plain
            // clicks.
            ivMove.setOnTouchListener(callBack);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() returns RecyclerView.NO_POSITION (-1) while the holder is being
            // removed or not yet laid out, so such clicks are dropped instead of reaching the
            // listener with a bad index.
            if (getAdapterPosition() >= 0) itemClickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
