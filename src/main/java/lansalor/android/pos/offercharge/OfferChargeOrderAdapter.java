/*
 * Binds order-use offers and charges to rows in a RecyclerView. Each row shows a title built from
 * the item's name, sign and value, a background showing whether it is enabled, an active marker,
 * and a drag handle. Row clicks go to the registered ItemClickListener. Touches on the drag handle
 * go to an ItemTouchToDragCallBack that each ViewHolder builds from the adapter's touch helper and
 * drag detector. The setters for those two must therefore run before any rows are created.
 */
package lansalor.android.pos.offercharge;

import android.annotation.SuppressLint;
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
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.recyclerview.ItemTouchToDragCallBack;

import java.util.List;

public class OfferChargeOrderAdapter extends RecyclerView.Adapter<OfferChargeOrderAdapter.ViewHolder> {

    private Context context;
    private ItemClickListener clickListener;
    private List<OrderOfferCharge> offerChargeList;
    private ItemTouchHelper itemTouchHelper;
    private ItemTouchToDragCallBack.OnDetectItemToDrag onDetectItemToDrag;

    private SystemSetting setting;

    OfferChargeOrderAdapter(Context context, List<OrderOfferCharge> offerChargeList) {
        setting = CSApplication.getInstance().getSystemSetting();
        this.context = context;
        this.offerChargeList = offerChargeList;
    }

    public OfferChargeOrderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_offer_charge_order_use, parent, false));
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        OrderOfferCharge item = offerChargeList.get(position);
        if (item.isEnabled()) {
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.border_gray7));
        } else {
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.disable));
        }

        // Other methods leave the value empty. For PERCENTAGE the cast drops the fraction, so 12.5
        // shows as "12%"; for NUMERIC the system setting's number format is used.
        String valueText = "";
        switch (item.getMethod()) {
            case NUMERIC:
                valueText = setting.format(item.getValue());
                break;
            case PERCENTAGE:
                valueText = (int) item.getValue() + "%";
                break;
        }
        // Offers get a minus sign and charges a plus, giving a title such as
        // "Service(<unit>+10%)", where the unit text comes from resources.
        String title =String.format("%s(%s%s%s)",
                item.getName(),
                context.getString(R.string.offerChargePage_orderUseUnit),
                item.getType() == OfferCharge.Type.OFFER ? "-" : "+",
                valueText);
        holder.tvTitle.setText(title);

        // INVISIBLE keeps the marker's space when the item is inactive, so titles stay aligned,
        // while the drag handle below uses GONE and frees its space.
        if (item.isActive()) {
            holder.tvActive.setVisibility(View.VISIBLE);
        } else {
            holder.tvActive.setVisibility(View.INVISIBLE);
        }

        // onDetectItemToDrag must be set before binding, as it is read here with no null check.
        if (onDetectItemToDrag.isDragEnabled()) {
            holder.ivMove.setVisibility(View.VISIBLE);
        } else {
            holder.ivMove.setVisibility(View.GONE);
        }
    }

    public int getItemCount() {
        return offerChargeList.size();
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public List<OrderOfferCharge> getOfferChargeList() {
        return offerChargeList;
    }

    /**
     * Only replaces the list reference; the caller still has to notify the adapter so rows redraw.
     */
    public void setOfferChargeList(List<OrderOfferCharge> offerChargeList) {
        this.offerChargeList = offerChargeList;
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void setOnDetectItemToDrag(ItemTouchToDragCallBack.OnDetectItemToDrag onDetectItemToDrag) {
        this.onDetectItemToDrag = onDetectItemToDrag;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvTitle;
        private TextView tvActive;
        private ImageView ivMove;

        @SuppressLint("ClickableViewAccessibility")
        private ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvActive = itemView.findViewById(R.id.tv_auto);
            ivMove = itemView.findViewById(R.id.imv_move);
            // The touch helper and drag detector are read once, when the holder is built, so
            // setting them later does not reach rows that already exist.
            ItemTouchToDragCallBack dragCallBack = new ItemTouchToDragCallBack(this);
            dragCallBack.setItemTouchHelper(itemTouchHelper);
            dragCallBack.setOnDetectItemToDrag(onDetectItemToDrag);
            ivMove.setOnTouchListener(dragCallBack);
            itemView.setOnClickListener(this);
        }

        public void onClick(View v) {
            // Reports the holder's current adapter position, which RecyclerView gives as
            // NO_POSITION (-1) while the row is being removed or rebound.
            clickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
