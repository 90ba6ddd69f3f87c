/*
 * Marked deprecated, this adapter shows one row per title in data, and each row holds a nested
 * list driven by an OrderDerivativeOptionAdapter.
 */
package lansalor.android.pos.order;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansalor.android.pos.R;
import lansalor.android.pos.derivative.Derivative;

import java.util.List;

@Deprecated
public class OrderProductOfferChargeAdapter extends RecyclerView.Adapter<OrderProductOfferChargeAdapter.ViewHolder> {
    private Context context;
    LayoutInflater inflater;
    List<String> data;
    List<List<String>> innerData;

    OrderProductOfferChargeAdapter(Context context, List<String> data, List<List<String>> innerData) {
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.innerData = innerData;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same container layout as OrderProductDerivativeAdapter, so the holder finds
        // tv_title and rv_groupInnerOption in it.
        View view = inflater.inflate(R.layout.item_order_attached_container, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Row count and titles both come from data: three titles give three rows.
        String title = data.get(position);
        holder.offerCharge.setText(title);

        // The inner layout manager and adapter are replaced on every bind, including for recycled
        // holders.
        holder.innerRecycler.setLayoutManager(new LinearLayoutManager(context));
        // Each bind passes a newly created Derivative to the inner adapter, so the nested list
        // does not depend on the row's title.
        OrderDerivativeOptionAdapter innerAdapter = new OrderDerivativeOptionAdapter(context, new Derivative());
        holder.innerRecycler.setAdapter(innerAdapter);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView offerCharge;
        RecyclerView innerRecycler;

        public ViewHolder(View itemView) {
            super(itemView);
            offerCharge = itemView.findViewById(R.id.tv_title);
            innerRecycler = itemView.findViewById(R.id.rv_groupInnerOption);
        }
    }
}
