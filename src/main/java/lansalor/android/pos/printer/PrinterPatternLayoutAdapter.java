/*
 * RecyclerView adapter that shows demo line items inside the printer preview. setSample clears the
 * list, adds zero, one or two demo labels built from fixed numbers and string resources, and then
 * calls notifyDataSetChanged. onBindViewHolder copies each label's fields into the row's TextViews
 * and hides the detail line when there is no detail. setPatternItemList swaps in a caller's list
 * without notifying, so the caller must trigger the refresh.
 */
package lansalor.android.pos.printer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansalor.android.pos.R;

import java.util.ArrayList;
import java.util.List;

/**
 * PrinterPatternLayoutAdapter.<br>
 * 打印格式的品項示意項目 (依打印格式設置來顯示內容)
 *
 */
public class PrinterPatternLayoutAdapter extends RecyclerView.Adapter<PrinterPatternLayoutAdapter.ViewHolder> {
    /**
     * Values passed to setSample: ALL adds the product row and the offer/charge row, and NONE
     * leaves the list empty. PRODUCT_ONLY and OFFER_CHARGE_ONLY also tell createPatternItem which
     * single row to build.
     */
    public static final int SAMPLE_TYPE_ALL = 0;
    public static final int SAMPLE_TYPE_NONE = -1;
    public static final int SAMPLE_TYPE_PRODUCT_ONLY = 1;   //僅商品
    public static final int SAMPLE_TYPE_OFFER_CHARGE_ONLY = 2;  //僅優惠自費

    private Context context;
    /**
     * Starts empty, so getItemCount is 0 until setSample or setPatternItemList runs. After
     * setPatternItemList, this field refers to the caller's own list, and a later setSample clears
     * that list.
     */
    private List<PrinterPatternLabel> patternItemList = new ArrayList<>(0);

    PrinterPatternLayoutAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_printer_pattern_list_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PrinterPatternLabel patternLabel = patternItemList.get(position);
        holder.tvName.setText(patternLabel.getName());
        holder.tvQty.setText(patternLabel.getQty());
        holder.tvUnitPrice.setText(patternLabel.getUnitPrice());
        holder.tvPrice.setText(patternLabel.getPrice());
        String detail = patternLabel.getDetail();
        // A null or empty detail collapses the line with GONE. The else branch sets VISIBLE
        // explicitly because a recycled holder may still be GONE from an earlier row.
        if (detail == null || detail.isEmpty()) {
            holder.tvDetail.setVisibility(View.GONE);
        } else {
            holder.tvDetail.setVisibility(View.VISIBLE);
            holder.tvDetail.setText(detail);
        }
    }

    @Override
    public int getItemCount() {
        return patternItemList.size();
    }

    /**
     * 設定示意類型品項
     *
     * @param type {@link PrinterPatternLayoutAdapter#SAMPLE_TYPE_ALL}, {@link PrinterPatternLayoutAdapter#SAMPLE_TYPE_NONE}
     */
    public void setSample(int type) {
        // Clearing first makes each call replace the sample rather than append to it. A type value
        // that matches no case leaves the list empty, the same result as SAMPLE_TYPE_NONE.
        patternItemList.clear();
        switch (type) {
            case PrinterPatternLayoutAdapter.SAMPLE_TYPE_ALL:
                patternItemList.add(createPatternItem(PrinterPatternLayoutAdapter.SAMPLE_TYPE_PRODUCT_ONLY));  //商品
                patternItemList.add(createPatternItem(PrinterPatternLayoutAdapter.SAMPLE_TYPE_OFFER_CHARGE_ONLY)); //優惠自費
                break;
            case PrinterPatternLayoutAdapter.SAMPLE_TYPE_PRODUCT_ONLY:  //商品
            case PrinterPatternLayoutAdapter.SAMPLE_TYPE_OFFER_CHARGE_ONLY: //優惠自費
                patternItemList.add(createPatternItem(type));
                break;
            case PrinterPatternLayoutAdapter.SAMPLE_TYPE_NONE:
                break;
        }
        // Runs for every type, including NONE, so the view always refreshes after a change of
        // sample.
        notifyDataSetChanged();
    }

    public void setPatternItemList(List<PrinterPatternLabel> patternItemList) {
        this.patternItemList = patternItemList;
    }

    /**
     * Returns null for any type other than PRODUCT_ONLY and OFFER_CHARGE_ONLY. setSample only
     * calls it with those two, so no null is added from there.
     */
    private PrinterPatternLabel createPatternItem(int type) {
        PrinterPatternLabel patternLabel = new PrinterPatternLabel();
        switch (type) {
            case PrinterPatternLayoutAdapter.SAMPLE_TYPE_PRODUCT_ONLY:
                //示意使用偽資料
                patternLabel.setName(context.getString(R.string.printPatternLayout_demoItemName));  //商品
                // Fixed demo numbers: quantity 2 at unit price 15.0 gives a price of 30.0.
                // String.valueOf(15.0) yields "15.0".
                patternLabel.setQty(String.valueOf(2));   //2
                patternLabel.setUnitPrice(String.valueOf(15.0));  //@$15
                patternLabel.setPrice(String.valueOf(30.0));  //$30
                return patternLabel;
            case PrinterPatternLayoutAdapter.SAMPLE_TYPE_OFFER_CHARGE_ONLY:
                patternLabel.setName(context.getString(R.string.printPatternLayout_demoOfferChargeName));    //折扣
                // The offer row sets no quantity. Its price of 3.0 equals 10% of the product row's
                // 30.0.
                patternLabel.setUnitPrice("-10%");    //優惠自費
                patternLabel.setPrice(String.valueOf(3.0));
                return patternLabel;
        }
        return null;
    }

    /**
     * Looks up the five TextViews once per inflated row, so binding only sets their text and
     * visibility.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvQty, tvUnitPrice, tvPrice, tvDetail;

        private ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvQty = itemView.findViewById(R.id.tv_qty);
            tvUnitPrice = itemView.findViewById(R.id.tv_unit_price);
            tvPrice = itemView.findViewById(R.id.tv_price);
            tvDetail = itemView.findViewById(R.id.tv_detail);
        }
    }

}
