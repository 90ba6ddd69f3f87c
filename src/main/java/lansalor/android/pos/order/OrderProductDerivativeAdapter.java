/*
 * Lists an order product's derivatives, and each row shows the derivative name with a nested list
 * of its options driven by an OrderDerivativeOptionAdapter. setDerivativeList stores clone()
 * results, and the option adapters are built on those objects. getDerivativeList returns that same
 * list so the caller can read the choices back. Names whose doc id is in the necessary set are
 * marked with an asterisk.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrderProductDerivativeAdapter extends RecyclerView.Adapter<OrderProductDerivativeAdapter.ViewHolder> {
    private Context context;
    private List<Derivative> derivativeList = new ArrayList<>();
    /**
     * Replaced as a whole, not copied, by setNecessaryDerivativeIds.
     */
    private Set<String> necessaryDerivativeIds = new HashSet<>(0);

    OrderProductDerivativeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public OrderProductDerivativeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order_attached_container, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Derivative derivative = derivativeList.get(position);
        String title = derivative.getName();
        if (necessaryDerivativeIds.contains(derivative.getDocId())) {
            // A derivative named Size whose id is in the set shows as *Size.
            title = "*" + title;
        }
        viewHolder.derivative.setText(title);
        // Each bind installs a new layout manager and option adapter, so a recycled row's inner
        // list reflects the derivative at its new position.
        viewHolder.innerRecycler.setLayoutManager(new LinearLayoutManager(context));
        viewHolder.innerRecycler.setAdapter(new OrderDerivativeOptionAdapter(context, derivative));
        // The separator is hidden only on the last row: with 3 items, positions 0 and 1 show it
        // and position 2 does not.
        if (position < getItemCount() - 1) {
            viewHolder.viewSeparator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.viewSeparator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return derivativeList.size();
    }

    public void setDerivativeList(List<Derivative> derivativeList) {
        this.derivativeList.clear();
        for (Derivative derivative : derivativeList) {
            this.derivativeList.add(derivative.clone());
        }
    }

    public List<Derivative> getDerivativeList() {
        return derivativeList;
    }

    public void setNecessaryDerivativeIds(Set<String> necessaryDerivativeIds) {
        this.necessaryDerivativeIds = necessaryDerivativeIds;
    }

    public Set<String> getNecessaryDerivativeIds() {
        return necessaryDerivativeIds;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private TextView derivative;
        private RecyclerView innerRecycler;
        private View viewSeparator;

        private ViewHolder(View itemView) {
            super(itemView);
            derivative = itemView.findViewById(R.id.tv_title);
            innerRecycler = itemView.findViewById(R.id.rv_groupInnerOption);
            viewSeparator = itemView.findViewById(R.id.view_separator);
        }
    }
}
