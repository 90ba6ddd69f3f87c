/*
 * Shows each product of one order as a RecyclerView row, filling the name, unit price, quantity
 * and line total through the application's SystemSetting formatter. Optional derivative, offer,
 * charge and remark lines are shown only when they have text. The order status given to the
 * constructor decides, for every row alike, whether the page indicator is visible. A click passes
 * the adapter position to the registered ItemClickListener and marks the row as selected.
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
import lansalor.android.pos.offercharge.OfferCharge;
import lansalor.android.pos.product.Product;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.recyclerview.ItemClickListener;

import java.util.List;
import java.util.Map;

public class OrderDetailProductAdapter extends
		RecyclerView.Adapter<OrderDetailProductAdapter.ViewHolder> {
	private List<Product> productList;
	private Context context;
	private ItemClickListener itemClickListener;
	/**
	 * Fetched once when the adapter is created and shared by every row for price formatting and
	 * for building the derivative and offer/charge labels.
	 */
	private SystemSetting setting = CSApplication.getInstance()
			.getSystemSetting();
	/**
	 * Fixed at construction; no setter exists, so a status change needs a new adapter.
	 */
	private Order.Status status;

	OrderDetailProductAdapter(Context context, List<Product> productList,
			Order.Status status) {
		this.context = context;
		this.productList = productList;
		this.status = status;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(
				R.layout.item_order_item_detail, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Each optional view is set to VISIBLE or GONE on every bind, because a recycled holder
		// still carries the visibility left by the product it showed before.
		Product product = productList.get(position);
		holder.title.setText(product.getName());
		holder.unitPrice.setText(setting.format(product.getPrice()));
		// The quantity is printed after a multiplication sign, so a quantity of 3 reads as ×3.
		holder.quantity
				.setText(String.format("×%s", product.getQuantity()));
		holder.totalPrice.setText(setting.format(product.getTotal()));
		String derivativeLabel = product.getDerivativeLabel(context, setting);
		if (derivativeLabel == null) {
			holder.tvDerivative.setVisibility(View.GONE);
		} else {
			holder.tvDerivative.setText(derivativeLabel);
			holder.tvDerivative.setVisibility(View.VISIBLE);
		}
		// A type with no entry in the returned map yields null below, which hides that label.
		Map<OfferCharge.Type, String> offerChargeLabelMap = product.getOfferChargeLabelMap(
				context, setting);
		String offerLabel = offerChargeLabelMap.get(OfferCharge.Type.OFFER);
		if (offerLabel == null) {
			holder.tvOffer.setVisibility(View.GONE);
		} else {
			holder.tvOffer.setText(offerLabel);
			holder.tvOffer.setVisibility(View.VISIBLE);
		}
		String chargeLabel = offerChargeLabelMap.get(OfferCharge.Type.CHARGE);
		if (chargeLabel == null) {
			holder.tvCharge.setVisibility(View.GONE);
		} else {
			holder.tvCharge.setText(chargeLabel);
			holder.tvCharge.setVisibility(View.VISIBLE);
		}

		String remark = product.getRemark();
		// A null or empty remark hides the line; any other text is prefixed with the localized
		// remark label and a colon, e.g. "<label>: no ice".
		if (remark == null || remark.isEmpty()) {
			holder.tvRemark.setVisibility(View.GONE);
		} else {
			holder.tvRemark.setText(String.format("%s: %s",
					context.getString(R.string.txt_remark), remark));
			holder.tvRemark.setVisibility(View.VISIBLE);
		}

		// Only UNCHECK orders show the indicator; every other status uses INVISIBLE, which keeps
		// its space so rows stay aligned.
		switch (status) {
		case UNCHECK:
			holder.viewHasPage.setVisibility(View.VISIBLE);
			break;
		default:
			holder.viewHasPage.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public int getItemCount() {
		return productList.size();
	}

	protected class ViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		private TextView title;
		private TextView quantity;
		private TextView unitPrice;
		private TextView totalPrice;
		private TextView tvDerivative;
		private TextView tvRemark;
		private TextView tvOffer;
		private TextView tvCharge;
		private View viewHasPage;
		/**
		 * The row's root view, flagged as selected when a click is delivered.
		 */
		private View viewBg;

		private ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.tv_title);
			quantity = itemView.findViewById(R.id.tv_quantity);
			unitPrice = itemView.findViewById(R.id.tv_unitPrice);
			totalPrice = itemView.findViewById(R.id.tv_totalPrice);
			tvDerivative = itemView.findViewById(R.id.tv_derivative);
			tvRemark = itemView.findViewById(R.id.tv_note);
			tvOffer = itemView.findViewById(R.id.tv_offer);
			tvCharge = itemView.findViewById(R.id.tv_charge);
			viewHasPage = itemView.findViewById(R.id.imv_hasPage);
			viewBg = itemView;
			itemView.setOnClickListener(this);
			itemView.setId(110);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition is negative while the row is detached or being removed, so such
			// clicks are dropped; the row is marked selected only when a listener is set.
			if (itemClickListener != null && getAdapterPosition() >= 0) {
				itemClickListener.onItemClick(v, getAdapterPosition());
				viewBg.setSelected(true);
			}
		}

		/**
		 * Gives code that holds only a holder access to the adapter that created it.
		 */
		public OrderDetailProductAdapter getAdapter() {
			return OrderDetailProductAdapter.this;
		}
	}

	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

}
