/*
 * A deprecated RecyclerView adapter that shows each string as a row of the order item layout with
 * a gray ball icon. The list is held by reference, and row clicks go to the ItemClickListener.
 */
package lansalor.android.pos.order;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;

import java.util.List;

@Deprecated
public class OrderCanceledAdapter extends RecyclerView.Adapter<OrderCanceledAdapter.ViewHolder> {
    LayoutInflater inflater;
    List<String> data;
    ItemClickListener itemClickListener;

    OrderCanceledAdapter(Context context, List<String> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public OrderCanceledAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_order, parent, false);
        return new OrderCanceledAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderCanceledAdapter.ViewHolder holder, int position) {
        holder.icon.setBackgroundResource(R.drawable.ball_gray);
        holder.title.setText(data.get(position));
        // total is given a fixed string, while the date and detail views are looked up but not set
        // here.
        holder.total.setText("123.00");
    }

    @Override
    public int getItemCount() {
        // The row count follows the list passed to the constructor, so later changes to that list
        // appear after a notify call.
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView
                title,
                date,
                detail,
                total;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imv_icon);
            title = itemView.findViewById(R.id.tv_title);
            date = itemView.findViewById(R.id.tv_date);
            detail = itemView.findViewById(R.id.tv_detail);
            total = itemView.findViewById(R.id.tv_total);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The adapter position is passed on unchanged, including
                    // RecyclerView.NO_POSITION (-1) when the holder is not bound to a row. A
                    // listener must be set before any row is clicked.
                    itemClickListener.onItemClick(view, getAdapterPosition());
                }
            });
        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
