/*
 * RecyclerView adapter for in-app purchase products, working in one of two modes fixed at
 * construction. In available mode it shows a priced purchase button, which opens a confirmation
 * dialog. In purchased mode it shows the expiry date of subscriptions and an alert near expiry.
 * Purchase dates and auto-renew flags are supplied by product id through setters and default to
 * empty maps. Confirming the dialog reports the row to itemClickListener, which must be set before
 * a purchase is confirmed.
 */
package lansalor.android.pos.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.utility.date.DateHelper;
import lansalor.android.utility.iab.product.IabProduct;
import lansalor.android.utility.iab.product.IabProductImpl;
import lansalor.android.utility.iab.product.subscription.IabSubscription;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseAdapter extends RecyclerView.Adapter<PurchaseAdapter.ViewHolder> {

    /**
     * Mode constants. Both the ViewHolder constructor and onBindViewHolder switch on the chosen
     * value.
     */
    public final static int TYPE_AVAILABLE = 0;
    public final static int TYPE_PURCHASED = 1;

    private Context context;
    private List<IabProductImpl> productList;
    private int type;

    /**
     * Both maps start empty, so lookups return null until the setters supply data.
     */
    private Map<String, Date> productIdMapToPurchaseDate = new HashMap<>(0);
    private Map<String, Boolean> productIdMapToAutoRenewing = new HashMap<>(0);

    private ItemClickListener itemClickListener;

    PurchaseAdapter(Context context, List<IabProductImpl> productList, int type) {
        this.context = context;
        this.productList = productList;
        this.type = type;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_purchase_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        IabProductImpl product = productList.get(position);

        holder.tvTitle.setText(product.getTitle());
        holder.tvContent.setText(product.getDescription());
        holder.btnPurchase.setText(product.getPriceText());
        switch (type) {
            case TYPE_AVAILABLE:
                holder.btnPurchase.setText(product.getPriceText());

                // Counts the listed products sharing this product's category, including itself,
                // and compares that count with the number of product ids for that category. With 3
                // ids and 2 listed entries the button is disabled; with 2 ids and 2 entries it is
                // enabled.
                int category = product.getCategory();
                int alreadyBoughtCount = 0;
                for (IabProductImpl _product : productList) {
                    if (_product.getCategory() == category) {
                        alreadyBoughtCount++;
                    }
                }

                if (IabProduct.getrProductIdListByCategory(category).size() > alreadyBoughtCount) {
                    holder.btnPurchase.setEnabled(false);
                } else {
                    holder.btnPurchase.setEnabled(true);
                }
                break;
            case TYPE_PURCHASED:
                Date purchaseDate = productIdMapToPurchaseDate.get(product.getId());
                // Non-subscriptions, and products with no known purchase date, hide both the date
                // and the alert, and break leaves the switch.
                if (purchaseDate == null || !(product instanceof IabSubscription)) {
                    holder.tvDate.setVisibility(View.GONE);
                    holder.imvAlert.setVisibility(View.GONE);
                    break;
                }

                // Expiry is the purchase date plus the subscription's day period. A 30-day period
                // adds 30 days.
                Calendar deadLine = Calendar.getInstance();
                deadLine.setTime(purchaseDate);
                deadLine.add(Calendar.DAY_OF_YEAR, ((IabSubscription) product).getDayPeriod());
                holder.tvDate.setText(String.format("[%s: %s]",
                        context.getString(R.string.txt_expired_date),
                        DateHelper.CUSTOM_FORMAT.format(deadLine.getTime())));
                holder.tvDate.setVisibility(View.VISIBLE);

                // A missing flag is treated as not auto-renewing.
                Boolean isAutoRenewing = productIdMapToAutoRenewing.get(product.getId());
                if (isAutoRenewing != null && isAutoRenewing) {
                    holder.imvAlert.setVisibility(View.GONE);
                } else {
                    // Moves the deadline 3 days earlier, so for a 30-day subscription the alert
                    // appears from day 27 onward.
                    deadLine.add(Calendar.DAY_OF_YEAR, -3);
                    if (new Date().after(deadLine.getTime())) {
                        holder.imvAlert.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    public void setProductIdMapToPurchaseDate(Map<String, Date> productIdMapToPurchaseDate) {
        this.productIdMapToPurchaseDate = productIdMapToPurchaseDate;
    }

    public void setProductIdMapToAutoRenewing(Map<String, Boolean> productIdMapToAutoRenewing) {
        this.productIdMapToAutoRenewing = productIdMapToAutoRenewing;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /*************************************************************
     * ViewHolder Class                                          *
     *************************************************************/

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, DialogInterface.OnClickListener {

        /**
         * Kept so the dialog callback can pass the row view to the listener.
         */
        private View itemView;
        private TextView tvTitle;
        private TextView tvContent;
        private ImageView imvAlert;
        private TextView tvDate;
        private Button btnPurchase;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvContent = itemView.findViewById(R.id.tv_content);
            imvAlert = itemView.findViewById(R.id.imv_alert);
            tvDate = itemView.findViewById(R.id.tv_date);
            btnPurchase = itemView.findViewById(R.id.btn_purchase);

            // Available rows hide the date and alert and listen on the button. Purchased rows hide
            // the button.
            switch (type) {
                case TYPE_AVAILABLE:
                    tvDate.setVisibility(View.GONE);
                    imvAlert.setVisibility(View.GONE);

                    btnPurchase.setOnClickListener(this);
                    break;
                case TYPE_PURCHASED:
                    btnPurchase.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_purchase:
                    View contentView = LinearLayout.inflate(context, R.layout.view_remind_before_subscription, null);
                    contentView.findViewById(R.id.tv_url).setOnClickListener(this);

                    new AlertDialog.Builder(CSApplication.getInstance().getMainActivity())
                            .setView(contentView)
                            .setPositiveButton(R.string.txt_ok, this)
                            .setNegativeButton(R.string.txt_cancel, null)
                            .create()
                            .show();
                    break;
                case R.id.tv_url:
                    CSApplication.getInstance().getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(context.getString(R.string.url_google_play_cancel_subscription))));
                    break;
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (getAdapterPosition() >= 0) {
                itemClickListener.onItemClick(itemView, getAdapterPosition());
            }
        }
    }
}
