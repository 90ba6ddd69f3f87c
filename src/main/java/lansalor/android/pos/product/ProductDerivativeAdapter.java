/*
 * RecyclerView adapter showing one row per derivative, with its name, its items joined by slashes,
 * and a checkbox holding its necessity flag. set() fills a list of flags in parallel with the
 * derivatives. Checkbox changes write back into that list by row position, and
 * getDerivativeIdsWithNecessity turns both lists back into a map from document id to flag.
 */
package lansalor.android.pos.product;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import lansalor.android.pos.R;
import lansalor.android.pos.derivative.Derivative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductDerivativeAdapter extends RecyclerView.Adapter<ProductDerivativeAdapter.ViewHolder> {
    private LayoutInflater inflater;
    private List<Derivative> derivativeList = new ArrayList<>(0);
    /**
     * Index i holds the checkbox state for derivativeList index i; set() keeps the two lists the
     * same length.
     */
    private List<Boolean> necessityList = new ArrayList<>();

    ProductDerivativeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_derivative_option, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Derivative derivative = derivativeList.get(position);
        holder.tvTitle.setText(derivative.getName());
        holder.tvDetail.setText(TextUtils.join("/", derivative.getItemList()));
        holder.cbCheck.setChecked(necessityList.get(position));
    }

    @Override
    public int getItemCount() {
        return derivativeList.size();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        private TextView tvTitle;
        private TextView tvDetail;
        private CheckBox cbCheck;

        public ViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tv_title);
            tvDetail = view.findViewById(R.id.tv_detail);
            cbCheck = view.findViewById(R.id.cb_check);
            // The row layout's page and move icons are hidden because this list only toggles.
            view.findViewById(R.id.imv_hasPage).setVisibility(View.GONE);
            view.findViewById(R.id.imv_move).setVisibility(View.GONE);
            cbCheck.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // getAdapterPosition returns a negative value while the holder is unbound or its
            // position is pending, and such changes are skipped.
            int position = this.getAdapterPosition();
            if (position >= 0) {
                necessityList.set(position, isChecked);
            }
        }
    }

    /**
     * The derivative list is kept by reference. A derivative missing from the map gets a null
     * flag, and get() returns null for it.
     */
    public void set(List<Derivative> derivativeList, Map<String, Boolean> derivativeIdsWithNecessity) {
        this.derivativeList = derivativeList;
        necessityList.clear();
        for (Derivative derivative : derivativeList) {
            necessityList.add(derivativeIdsWithNecessity.get(derivative.getDocId()));
        }
    }

    public List<Boolean> getNecessityList() {
        return necessityList;
    }
    /**
     * A new map is built from the current flags, so the edits can be returned without changing the
     * map passed to set(); derivatives that share an id end up as a single entry.
     */
    public Map<String, Boolean> getDerivativeIdsWithNecessity() {
        Map<String, Boolean> derivativeIdsWithNecessity = new HashMap<>();
        for (int i = 0; i < getItemCount(); i++) {
            derivativeIdsWithNecessity.put(derivativeList.get(i).getDocId(), necessityList.get(i));
        }
        return derivativeIdsWithNecessity;
    }
}
