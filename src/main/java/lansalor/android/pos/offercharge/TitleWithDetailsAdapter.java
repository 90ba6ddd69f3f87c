/*
 * Shows a RecyclerView list of paired strings, taking the title from one list and the detail from
 * the same index of a second list. Both lists are held by reference, so the row count and text
 * follow whatever the caller does to them. A click on a row goes to the registered
 * ItemClickListener with that row's adapter position.
 */
package lansalor.android.pos.offercharge;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class TitleWithDetailsAdapter extends RecyclerView.Adapter<TitleWithDetailsAdapter.ViewHolder> {
    private List<String> titleList = new ArrayList<>(0);
    private List<String> detailsList = new ArrayList<>(0);
    private LayoutInflater inflater;
    private ItemClickListener clickListener;

    public TitleWithDetailsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_offer_charge_product_use, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvTitle.setText(titleList.get(position));
        holder.tvDetail.setText(detailsList.get(position));
    }

    @Override
    public int getItemCount() {
        // A row exists only when both lists have the same size. For example, three titles with two
        // details gives 0 rows, so onBindViewHolder never indexes past the shorter list.
        return titleList.size() == detailsList.size() ? titleList.size() : 0;
    }

    /**
     * Empties the held lists in place, which also empties any list a caller passed to the setters.
     * It does not notify the RecyclerView, so the caller must refresh it.
     */
    public void clear() {
        titleList.clear();
        detailsList.clear();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvTitle;
        private TextView tvDetail;

        /**
         * The shared row layout carries two extra icons, and these plain title and detail rows
         * hide both.
         */
        private ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tv_title);
            tvDetail = view.findViewById(R.id.tv_detail);
            {
                //設定 圖示
                view.findViewById(R.id.imv_hasPage).setVisibility(View.GONE);
                view.findViewById(R.id.imv_move).setVisibility(View.GONE);
            }
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Ignores clicks while the holder has no adapter position (RecyclerView.NO_POSITION,
            // -1), such as during a removal animation.
            if (getAdapterPosition() >= 0) {
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The list is stored without copying. Set titles and details to equal sizes before refreshing,
     * or getItemCount reports no rows.
     */
    public void setTitleList(List<String> titleList) {
        this.titleList = titleList;
    }

    public void setDetailsList(List<String> detailsList) {
        this.detailsList = detailsList;
    }
}
