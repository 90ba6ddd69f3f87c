/*
 * Holds the orders shown on one list page, optionally limited to a date window. Each order's
 * prices, from calculateAllPrice with the stored tax setting, are cached in pricesMap keyed by the
 * order. set and setOrderList replace the contents, drop orders outside the window and rebuild the
 * cache. save and delete change single orders and keep the cache in step. onBindViewHolder reads
 * totals only from that cache, so every listed order must enter through these methods. The list,
 * cache and date bounds are returned as the live objects, not copies.
 */
package lansalor.android.pos.order;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.tag.Option;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.date.DateHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OrderListAdapter extends
		RecyclerView.Adapter<OrderListAdapter.ViewHolder> {
	private final Context context;
	private List<Order> orderList;
	private ItemClickListener itemClickListener;
	private SystemSetting setting = CSApplication.getInstance()
			.getSystemSetting();
	/**
	 * Read once from preferences when the adapter is created; it drives both the price calculation
	 * and whether the tax column is shown.
	 */
	private Tax tax = CSApplication.getInstance().getPreferences()
			.getData(Key.TAX, Tax.class);
	/**
	 * A null begin means no date filtering. dateEnd holds the end already moved one day forward by
	 * set.
	 */
	private Date dateBegin;
	private Date dateEnd;
	/**
	 * Only stored and returned here; this class never computes it.
	 */
	private Map<Order.Title, Double> pricesSummation;
	/**
	 * Keyed by Order, so lookups depend on Order's equals and hashCode, the same test indexOf uses
	 * for the list.
	 */
	private Map<Order, Map<Order.Title, Double>> pricesMap = new HashMap<>();

	OrderListAdapter(Context context) {
		this.orderList = new LinkedList<>();
		this.context = context;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(
				R.layout.item_order, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Order order = orderList.get(position);
		holder.tvTitle.setText(orderList.get(position).getSerialNo());
		holder.tvTotal.setText(setting.format(0.0));
		holder.tvEstablished
				.setText(String.format("%s(%s)",
						DateHelper.CUSTOM_FORMAT.format(order
								.getDateEstablished()),
						order.getAccountEstablished()));

		// The detail line joins tags with '#': each non-null option name, then the item-count
		// string with its '#' placeholder replaced by the count. For options A and B and 4 items
		// it gives #A#B# followed by that text with 4 in place of its '#'.
		StringBuilder stringBuilder = new StringBuilder();
		for (Option option : order.getOptionList()) {
			if (option.getName() != null) {
				stringBuilder.append("#").append(option.getName());
			}
		}

		stringBuilder
				.append("#")
				.append(context.getString(R.string.txt_total_items_count)
						.replace("#",
								String.valueOf(order.getQuantityOfAllProducts())));
		holder.tvDetail.setText(stringBuilder.toString());
		Map<Order.Title, Double> prices = pricesMap.get(order);
		// The cached map must hold TOTAL, SUBTOTAL and TOTAL_TAX; the last two are unboxed into
		// double parameters, so a missing entry throws.
		holder.tvTotal.setText(setting.format(prices.get(Order.Title.TOTAL)));
		holder.setSubtotal(prices.get(Order.Title.SUBTOTAL));
		holder.setTotalTax(prices.get(Order.Title.TOTAL_TAX));

		switch (order.getStatus()) {
		case UNCHECK:
			holder.icon.setBackgroundResource(R.drawable.ball_yellow);
			break;
		case CHECKED:
			holder.icon.setBackgroundResource(R.drawable.ball_blue);
			break;
		case CANCELED:
			holder.icon.setBackgroundResource(R.drawable.ball_gray);
			break;
		}

	}

	@Override
	public int getItemCount() {
		return orderList.size();
	}

	/**
	 * While a date window is active, orders outside it are ignored. An equal order already listed
	 * is replaced in place; otherwise the order is appended. Its prices are recalculated either
	 * way. Unlike delete, this does not notify the adapter, so the caller must refresh the view.
	 */
	public void save(Order order) {
		if (dateBegin != null && !checkDate(order)) {
			return;
		}

		int index = orderList.indexOf(order);
		if (index >= 0) {
			orderList.set(index, order);
		} else {
			orderList.add(order);
		}
		pricesMap.put(order, order.calculateAllPrice(tax));
	}

	/**
	 * Removes the order from both the list and the price cache and reports the removal at its old
	 * index; returns false and changes nothing when the order is absent.
	 */
	public boolean delete(Order order) {
		int index = orderList.indexOf(order);
		if (index >= 0) {
			orderList.remove(index);
			pricesMap.remove(order);
			this.notifyItemRemoved(index);
			return true;
		}

		return false;
	}

	/**
	 * The end is pushed forward one day so that orders from the whole end day pass the strict
	 * before() test: an end of T becomes T + 86,400,000 ms. A null begin turns filtering off
	 * whatever the end is.
	 */
	public void set(List<Order> orderList, Date dateTimeBegin, Date dateTimeEnd) {
		// extend the end date by one day (in milliseconds)
		if (dateTimeEnd != null) {
			dateTimeEnd = new Date(dateTimeEnd.getTime()
					+ DateUtils.DAY_IN_MILLIS);
		}

		this.dateBegin = dateTimeBegin;
		this.dateEnd = dateTimeEnd;
		setOrderList(orderList);
	}

	protected class ViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		private ImageView icon;
		private TextView tvTitle;
		private TextView tvEstablished;
		private TextView tvDetail;
		private TextView tvTotal;
		private TextView tvTotalTax;
		private TextView tvSubtotal;

		private ViewHolder(View itemView) {
			super(itemView);

			icon = itemView.findViewById(R.id.imv_icon);
			tvTitle = itemView.findViewById(R.id.tv_title);
			tvEstablished = itemView.findViewById(R.id.tv_date);
			tvDetail = itemView.findViewById(R.id.tv_detail);
			tvTotal = itemView.findViewById(R.id.tv_total);
			tvTotalTax = itemView.findViewById(R.id.tv_tax);
			tvSubtotal = itemView.findViewById(R.id.tv_subtotal);

			// Decided once per holder. INVISIBLE keeps the column's space when tax is disabled.
			if (tvTotalTax != null && !tax.isEnabled()) {
				tvTotalTax.setVisibility(View.INVISIBLE);
			}

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// A negative position means the row is detached or being removed, so the click is
			// dropped.
			if (getAdapterPosition() >= 0) {
				itemClickListener.onItemClick(v, getAdapterPosition());
			}
		}

		private void setTotalTax(double totalTax) {
			// With tax disabled the text is never written, matching the column hidden in the
			// constructor.
			if (tvTotalTax != null && tax.isEnabled()) {
				tvTotalTax.setText(setting.format(totalTax));
			}
		}

		private void setSubtotal(double subtotal) {
			if (tvSubtotal != null) {
				tvSubtotal.setText(setting.format(subtotal));
			}
		}
	}

	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public List<Order> getOrderList() {
		return orderList;
	}

	/**
	 * filter removes entries from the caller's own list through its iterator, so that list is
	 * changed and must support removal. The survivors are then copied in and the price cache is
	 * rebuilt from scratch. No change notification is sent here.
	 */
	public void setOrderList(List<Order> orderList) {

		filter(orderList);

		this.orderList.clear();
		this.orderList.addAll(orderList);
		this.pricesMap.clear();

		for (Order order : orderList) {
			pricesMap.put(order, order.calculateAllPrice(tax));
		}
	}

	public Map<Order, Map<Order.Title, Double>> getPricesMap() {
		return pricesMap;
	}

	public Map<Order.Title, Double> getPricesSummation() {
		return pricesSummation;
	}

	public void setPricesSummation(Map<Order.Title, Double> pricesSummation) {
		this.pricesSummation = pricesSummation;
	}

	private boolean checkDate(Order order) {
		Date established = order.getDateEstablished();
		// Both bounds are strict, so an order stamped exactly at begin or at the adjusted end is
		// excluded. A begin given without an end makes before(null) throw, so the two bounds must
		// be set together.
		return established.before(dateEnd) && established.after(dateBegin);
	}

	private void filter(List<Order> orderList) {
		if (dateBegin != null) {
			for (Iterator<Order> iterator = orderList.iterator(); iterator
					.hasNext();) {
				Order order = iterator.next();
				if (!checkDate(order)) {
					iterator.remove();
				}
			}
		}
	}

	public Date getDateBegin() {
		return dateBegin;
	}

	public Date getDateEnd() {
		return dateEnd;
	}
}
