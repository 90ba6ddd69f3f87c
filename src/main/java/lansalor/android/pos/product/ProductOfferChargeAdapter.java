/*
 * RecyclerView adapter that shows one row per offer or charge attached to a product: its name and
 * a signed amount. The list is replaced as a whole through setOfferChargeList, and that setter
 * sends no change notification itself.
 */
package lansalor.android.pos.product;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.offercharge.OfferCharge;
import lansalor.android.pos.offercharge.ProductOfferCharge;
import lansalor.android.pos.setting.SystemSetting;

import java.util.ArrayList;
import java.util.List;

public class ProductOfferChargeAdapter extends RecyclerView.Adapter<ProductOfferChargeAdapter.ViewHolder> {

    /**
     * Supplies the number formatting used for NUMERIC amounts.
     */
    private SystemSetting setting = CSApplication.getInstance().getSystemSetting();
    /**
     * Starts empty, so getItemCount is 0 until a list is set.
     */
    private List<ProductOfferCharge> offerChargeList = new ArrayList<>(0);
    private LayoutInflater inflater;

    ProductOfferChargeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_product_offer_charge, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProductOfferCharge offerCharge = offerChargeList.get(position);
        holder.tvTitle.setText(offerCharge.getName());

        String value;
        // PERCENTAGE values are truncated to an int, so 12.5 shows as "12%". NUMERIC values use
        // the settings format, and any other method shows nothing after the sign.
        switch (offerCharge.getMethod()) {
            case PERCENTAGE:
                value = (int) offerCharge.getValue() + "%";
                break;
            case NUMERIC:
                value = setting.format(offerCharge.getValue());
                break;
            default:
                value = "";
                break;
        }

        // OFFER rows get a "-" prefix and every other type gets "+". For example, an offer of 10
        // percent reads "-10%".
        holder.tvDetail.setText(String.format("%s%s",
                offerCharge.getType() == OfferCharge.Type.OFFER ? "-" : "+", value));
    }

    @Override
    public int getItemCount() {
        return offerChargeList.size();
    }

    public void setOfferChargeList(List<ProductOfferCharge> offerChargeList) {
        this.offerChargeList = offerChargeList;
    }

    /*************************************************************
     * ViewHolder Class                                          *
     *************************************************************/

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private TextView tvDetail;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDetail = itemView.findViewById(R.id.tv_detail);
            // The row layout's imv_hasPage view is hidden in every row this adapter creates.
            itemView.findViewById(R.id.imv_hasPage).setVisibility(View.GONE);
        }
    }
}
