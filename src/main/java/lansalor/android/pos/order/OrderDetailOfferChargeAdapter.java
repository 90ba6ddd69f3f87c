/*
 * Shows the offers and charges applied to an order. Each row reads "type: name(signed value)"
 * alongside a computed price looked up in a map keyed by the same OrderOfferCharge. The caller
 * supplies the list and the map through the setters; neither setter notifies the adapter, so the
 * caller has to trigger a refresh afterwards. Both start empty, so the list shows nothing until
 * set.
 */
package lansalor.android.pos.order;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.offercharge.OrderOfferCharge;
import lansalor.android.pos.setting.SystemSetting;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDetailOfferChargeAdapter
        extends RecyclerView.Adapter<OrderDetailOfferChargeAdapter.ViewHolder> {

    private SystemSetting setting;
    private NumberFormat moneyFormat;
    private Context context;

    private List<OrderOfferCharge> offerChargeList;
    /**
     * Must hold an entry for every item in offerChargeList; a missing entry returns null, and
     * formatting null throws.
     */
    private Map<OrderOfferCharge, Double> offerChargePriceMap;

    OrderDetailOfferChargeAdapter(Context context) {
        this.setting = CSApplication.getInstance().getSystemSetting();
        this.context = context;

        this.offerChargeList = new ArrayList<>(0);
        this.offerChargePriceMap = new HashMap<>(0);

        this.moneyFormat = NumberFormat.getInstance();
        // Prices are shown with one more decimal than the money setting and rounded half up; with
        // 2 money digits, 12.3456 shows as 12.346 and 5 as 5.000.
        moneyFormat.setMinimumFractionDigits(setting.getMoneyDecimalDigit() + 1);
        moneyFormat.setMaximumFractionDigits(setting.getMoneyDecimalDigit() + 1);
        moneyFormat.setMaximumIntegerDigits(10);
        moneyFormat.setMinimumIntegerDigits(1);
        moneyFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    public OrderDetailOfferChargeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(context)
                        .inflate(R.layout.item_order_detail_unified_offer_charge, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(OrderDetailOfferChargeAdapter.ViewHolder holder, int position) {
        OrderOfferCharge offerCharge = offerChargeList.get(position);

        // Both start empty, so an unmatched type or method leaves that part of the label blank.
        String type = "", prefix = "";
        switch (offerCharge.getType()) {
            case OFFER:
                type = context.getString(R.string.txt_offer);
                prefix = "-";
                break;
            case CHARGE:
                type = context.getString(R.string.txt_charge);
                prefix = "+";
                break;
        }
        switch (offerCharge.getMethod()) {
            case NUMERIC:
                // A numeric value is shown as a signed amount, e.g. an offer of 20 becomes "-"
                // followed by the formatted 20.
                prefix += setting.format(offerCharge.getValue());
                break;
            case PERCENTAGE:
                // The percentage is cut to an int, so 12.5 shows as "12%".
                prefix += (int) offerCharge.getValue() + "%";
                break;
        }

        holder.tvOfferCharge.setText(String.format("%s: %s(%s)",
                type, offerCharge.getName(), prefix
                )
        );
        holder.tvPrice.setText(moneyFormat.format(offerChargePriceMap.get(offerCharge)));
    }

    @Override
    public int getItemCount() {
        return offerChargeList.size();
    }

    public void setOfferChargeList(List<OrderOfferCharge> offerChargeList) {
        // Kept by reference; both setters replace what onBindViewHolder reads.
        this.offerChargeList = offerChargeList;
    }

    public void setOfferChargePriceMap(Map<OrderOfferCharge, Double> offerChargePriceMap) {
        this.offerChargePriceMap = offerChargePriceMap;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvPrice;
        private TextView tvOfferCharge;

        private ViewHolder(View itemView) {
            super(itemView);
            this.tvPrice = itemView.findViewById(R.id.tv_totalPrice);
            this.tvOfferCharge = itemView.findViewById(R.id.tv_offerCharge);
        }
    }
}
