/*
 * Shows a list of offers and charges in one of two modes chosen at construction. In order-detail
 * mode each row has a checkbox, and in order-product mode each row has add and subtract buttons
 * with a read-only quantity field. setOfferChargeList fills the adapter with clone() results and
 * seeds the selection set. The row handlers then change those objects' quantities and the set
 * together, and the getters hand back the live list and set for the caller to read the outcome.
 */
package lansalor.android.pos.order;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.offercharge.OfferCharge;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.utility.keyboard.KeyboardHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrderOfferChargeAdapter extends RecyclerView.Adapter<OrderOfferChargeAdapter.ViewHolder> {
    /**
     * Reads the outer adapter's inWhich, so the mode must be fixed before any holder is created;
     * only that mode's widgets are looked up, and the others stay null.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        /**
         * Row id set in detail mode so onClick can tell a tap on the row itself from the
         * product-mode buttons.
         */
        private static final int ID_VIEW = 410;
        private TextView tvTitle;
        private TextView tvDetail;
        private CheckBox cbEffective;
        private EditText etQuantity;

        private ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDetail = itemView.findViewById(R.id.tv_detail);
            switch (inWhich) {
                case IN_ORDER_DETAIL:
                    cbEffective = itemView.findViewById(R.id.cb_effective);
                    cbEffective.setOnCheckedChangeListener(this);
                    itemView.setId(ID_VIEW);
                    itemView.setOnClickListener(this);
                    break;
                case IN_ORDER_PRODUCT:
                    etQuantity = itemView.findViewById(R.id.et_number);
                    etQuantity.setEnabled(false);
                    itemView.findViewById(R.id.btn_add).setOnClickListener(this);
                    itemView.findViewById(R.id.btn_subtract).setOnClickListener(this);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // getAdapterPosition is negative while the row has no position in the adapter, for
            // example during a pending update, so no item is touched then.
            if (getAdapterPosition() < 0) {
                return;
            }
            KeyboardHelper.hideSoftInputFromWindow(context, buttonView);
            final OfferCharge offerCharge = offerChargeList.get(getAdapterPosition());
            // Keeps the detail-mode rule that a selected item has quantity 1 and an unselected one
            // has quantity 0.
            if (isChecked) {
                offerCharge.setQuantity(1);
                selectedOfferCharges.add(offerCharge);
            } else {
                offerCharge.setQuantity(0);
                selectedOfferCharges.remove(offerCharge);
            }
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() < 0) {
                return;
            }
            switch (v.getId()) {
                case ID_VIEW:
                    // Toggling the checkbox fires onCheckedChanged, so a row tap updates quantity
                    // and selection through that same path.
                    cbEffective.setChecked(!cbEffective.isChecked());
                    break;
                case R.id.btn_add:
                    OfferCharge addedOfferCharge = offerChargeList.get(getAdapterPosition());
                    addedOfferCharge.setQuantity(addedOfferCharge.getQuantity() + 1);
                    etQuantity.setText(String.valueOf(addedOfferCharge.getQuantity()));
                    // The set ignores duplicates: going from 0 to 1 adds the item, while going
                    // from 2 to 3 leaves the set unchanged.
                    selectedOfferCharges.add(addedOfferCharge);
                    break;
                case R.id.btn_subtract:
                    OfferCharge subtractedOfferCharge = offerChargeList.get(getAdapterPosition());
                    // Quantity never drops below zero; at 1 a tap gives 0 and removes the item
                    // from the selection, and at 0 nothing happens.
                    if (subtractedOfferCharge.getQuantity() > 0) {
                        subtractedOfferCharge.setQuantity(subtractedOfferCharge.getQuantity() - 1);
                        etQuantity.setText(String.valueOf(subtractedOfferCharge.getQuantity()));
                        if (subtractedOfferCharge.getQuantity() == 0) {
                            selectedOfferCharges.remove(subtractedOfferCharge);
                        }
                    }
                    break;
            }
        }
    }

    public static final int IN_ORDER_DETAIL = 1;
    public static final int IN_ORDER_PRODUCT = 2;
    private SystemSetting setting = CSApplication.getInstance().getSystemSetting();
    private Context context;
    private int inWhich;
    private List<OfferCharge> offerChargeList = new ArrayList<>(0);
    /**
     * In product mode an item enters this set on its first add and leaves when its quantity falls
     * back to 0.
     */
    private Set<Object> selectedOfferCharges = new HashSet<>(0);

    OrderOfferChargeAdapter(Context context, int inWhich) {
        this.context = context;
        this.inWhich = inWhich;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (inWhich) {
            case IN_ORDER_DETAIL:
                return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order_attached_container_inner, parent, false));
            case IN_ORDER_PRODUCT:
                return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_product_offer_charge_in_order, parent, false));
        }
        // Any inWhich other than the two constants gets a bare empty View.
        return new ViewHolder(new View(context));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        OfferCharge item = offerChargeList.get(position);
        holder.tvTitle.setText(item.getName());
        // The detail reads label, then sign, then amount. An OFFER with PERCENTAGE value 10.5
        // shows the label followed by -10% in parentheses, because the cast drops the fraction. A
        // CHARGE with a NUMERIC value shows + and the setting-formatted amount.
        String detail = context.getString(R.string.orderPage_item);
        switch (item.getType()) {
            case OFFER:
                detail += "-";
                break;
            case CHARGE:
                detail += "+";
                break;
            default:
                break;
        }
        switch (item.getMethod()) {
            case PERCENTAGE:
                detail += (int) item.getValue();
                detail += "%";
                break;
            case NUMERIC:
                detail += setting.format(item.getValue());
                break;
            default:
                break;
        }
        holder.tvDetail.setText(String.format("(%s)", detail));
        switch (inWhich) {
            case IN_ORDER_DETAIL:
                // Checkbox state comes from the selection set, not from the quantity.
                holder.cbEffective.setChecked(selectedOfferCharges.contains(item));
                break;
            case IN_ORDER_PRODUCT:
                holder.etQuantity.setText(String.valueOf(item.getQuantity()));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return offerChargeList.size();
    }

    public void setOfferChargeList(List<? extends OfferCharge<?>> offerChargeList, Collection<? extends OfferCharge<?>> selectedOfferCharges) {
        this.offerChargeList.clear();
        this.selectedOfferCharges.clear();
        OfferCharge<?> offerCharge;
        // The adapter keeps the clone() results, and later quantity changes are made on them. An
        // item counts as selected only if the given collection's contains accepts the clone, which
        // rests on OfferCharge's equals.
        for (OfferCharge<?> sourceOfferCharge : offerChargeList) {
            offerCharge = sourceOfferCharge.clone();
            this.offerChargeList.add(offerCharge);
            if (selectedOfferCharges.contains(offerCharge)) {
                this.selectedOfferCharges.add(offerCharge);
            }
        }
    }

    /**
     * Returns the adapter's own list, so the caller sees the quantities set by the row controls.
     */
    public List<OfferCharge> getOfferChargeList() {
        return offerChargeList;
    }

    public Set<Object> getSelectedOfferCharges() {
        return selectedOfferCharges;
    }
}
