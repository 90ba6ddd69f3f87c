/*
 * RecyclerView adapter that shows a list of strings as order rows. Each row gets the blue ball
 * icon and the string as its title, and each tap is forwarded with the row's adapter position to
 * the ItemClickListener given through setItemClickListener.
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
public class OrderCheckedAdapter extends RecyclerView.Adapter<OrderCheckedAdapter.ViewHolder> {

    /**
     * Held by reference, so changes to the caller's list show up after a notify call; its size is
     * the item count.
     */
    List<String> data;
    LayoutInflater inflater;
    /**
     * Must be set before any row is tapped, since the row click handler calls it directly.
     */
    ItemClickListener itemClickListener;

    OrderCheckedAdapter(Context context, List<String> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.icon.setBackgroundResource(R.drawable.ball_blue);
        holder.title.setText(data.get(position));
        holder.total.setText("532.00");
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        TextView date;
        TextView detail;
        TextView total;

        public ViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.imv_icon);
            title = itemView.findViewById(R.id.tv_title);
            date = itemView.findViewById(R.id.tv_date);
            detail = itemView.findViewById(R.id.tv_detail);
            total = itemView.findViewById(R.id.tv_total);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the holder's position at tap time, which follows later inserts or
                    // removals.
                    itemClickListener.onItemClick(v, getAdapterPosition());
                }
            });
        }
    }
}
