/*
 * Binds a list of DerivativeOption items to RecyclerView rows for two screens chosen by inWhere.
 * In IN_DERIVATIVE_LIST the default checkbox is hidden and the drag handle appears only when drag
 * is enabled; in IN_DERIVATIVE_GROUP_DETAIL each row shows a checkbox for the default option and
 * the handle is always shown. posOfDefaultSet holds the indices of selected options: ticking a
 * checkbox updates both that set and the item's selected flag, and refreshPositionOfDefault
 * rebuilds the set from the items. The touch helper must be set before rows are created, the click
 * listener before rows are clicked, and the drag detector before list-screen rows are bound.
 */
package lansalor.android.pos.derivative;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.recyclerview.ItemTouchToDragCallBack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DerivativeOptionsAdapter extends RecyclerView.Adapter<DerivativeOptionsAdapter.ViewHolder> {

    public static final int IN_DERIVATIVE_LIST = 0;
    public static final int IN_DERIVATIVE_GROUP_DETAIL = 1;

    private Context context;
    /**
     * Starts empty, so the row count is zero until setItemList is called.
     */
    private List<DerivativeOption> itemList = new ArrayList<>(0);
    /**
     * Row indices whose checkbox shows as checked; onBindViewHolder reads the check state from
     * here, not from the items, so it must match their selected flags.
     */
    private Set<Integer> posOfDefaultSet = new HashSet<>();
    private int inWhere;
    private ItemClickListener itemClickListener;
    private ItemTouchHelper itemTouchHelper;
    private ItemTouchToDragCallBack.OnDetectItemToDrag onDetectItemToDrag;

    public class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        private LinearLayout llContent;
        private TextView tvTitle;
        private TextView tvDetail;
        private CheckBox cbCheck;
        private ImageView ivMove;

        private ViewHolder(View view) {
            super(view);
            llContent = view.findViewById(R.id.ll_content);
            tvTitle = view.findViewById(R.id.tv_title);
            tvDetail = view.findViewById(R.id.tv_detail);
            cbCheck = view.findViewById(R.id.cb_check);
            ivMove = view.findViewById(R.id.imv_move);

            // inWhere is read from the adapter while the holder is built, which is why the
            // constructor sets it.
            if (inWhere == IN_DERIVATIVE_LIST)
                cbCheck.setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() < 0) return; // ItemView被刪除
                    // The set is rebuilt from the items' selected flags without redrawing, so the
                    // click handler sees indices that match the current list.
                    refreshPositionOfDefault(false);
                    itemClickListener.onItemClick(v, getAdapterPosition());
                }
            });

            // Touching the move icon starts a drag through the shared ItemTouchHelper, which must
            // already be set when holders are created.
            ItemTouchToDragCallBack itemTouchToDragCallBack = new ItemTouchToDragCallBack(this);
            itemTouchToDragCallBack.setItemTouchHelper(itemTouchHelper);
            view.findViewById(R.id.imv_move).setOnTouchListener(itemTouchToDragCallBack);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int position = getAdapterPosition();
            if (position < 0) return; //ItemView被刪除
            if (isChecked) {
                posOfDefaultSet.add(position);
                itemList.get(position).setSelected(true);
            } else {
                // Set has no remove(int index), so this removes the boxed position value, not an
                // element at that index.
                posOfDefaultSet.remove(position);
                itemList.get(position).setSelected(false);
            }
        }

    }

    public DerivativeOptionsAdapter(Context context, int inWhere) {
        this.context = context;
        this.inWhere = inWhere;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater. from(context)
                .inflate(R.layout.item_derivative_option, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DerivativeOption derivativeOption = itemList.get(position);

        // Disabled options only get a different background; their rows still respond to clicks.
        if (derivativeOption.isEnabled())
            holder.llContent.setBackground(ContextCompat.getDrawable(context, R.drawable.border_gray7));
        else
            holder.llContent.setBackground(ContextCompat.getDrawable(context, R.drawable.disable));

        holder.tvTitle.setText(derivativeOption.getName());
        StringBuilder detail = new StringBuilder();
        detail.append(context.getString(R.string.txt_unit_price));
        detail.append(" ");
        detail.append(CSApplication.getInstance().getSystemSetting().format(derivativeOption.getPrice()));
        holder.tvDetail.setText(detail.toString());

        if (inWhere == IN_DERIVATIVE_GROUP_DETAIL) { // detach the listener so setChecked() does not trigger it
            CheckBox cbCheck = holder.cbCheck;
            cbCheck.setOnCheckedChangeListener(null);
            cbCheck.setChecked(posOfDefaultSet.contains(position));
            cbCheck.setOnCheckedChangeListener(holder);
        }
        // On the group detail screen the handle always shows and onDetectItemToDrag is never
        // consulted, so it needs setting only for the list screen.
        if (inWhere == IN_DERIVATIVE_GROUP_DETAIL || onDetectItemToDrag.isDragEnabled())
            holder.ivMove.setVisibility(View.VISIBLE);
        else
            holder.ivMove.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Replaces the list reference without notifying the view; the caller must trigger a refresh
     * afterwards.
     */
    public void setItemList(List<DerivativeOption> itemList) {
        this.itemList = itemList;
    }

    public List<DerivativeOption> getItemList() {
        return itemList;
    }

    public DerivativeOption getItem(int position) {
        return itemList.get(position);
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    /**
     * Compares the old and new sets and redraws only rows whose membership changed: old {0, 2} and
     * new {2, 3} give an exclusive-or true at 0 and 3, so only those two rows are notified. With
     * false, the set is updated silently.
     */
    public void refreshPositionOfDefault(boolean notifyDataSetChanged) {
        Set<Integer> lastPosOfDefaultSet = new HashSet<>(posOfDefaultSet);
        posOfDefaultSet.clear();
        for (int i = 0; i < itemList.size(); ++i)
            if (itemList.get(i).isSelected())
                posOfDefaultSet.add(i);
        if (notifyDataSetChanged) {
            for (int i = 0; i < itemList.size(); ++i)
                if (lastPosOfDefaultSet.contains(i) ^ posOfDefaultSet.contains(i))
                    notifyItemChanged(i);
        }
    }

    /** 把 posOfDefaultSet 和該 position 的 itemList.selected 同步
     */
    public void updatePositionOfDefaultByPosition(int position) {
        // Call this after changing one item's selected flag so that row's index is added to or
        // dropped from the set.
        if (itemList.get(position).isSelected())
            posOfDefaultSet.add(position);
        else
            posOfDefaultSet.remove(position);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Returns the live set, so changes made by the caller affect which checkboxes are bound as
     * checked.
     */
    public Set<Integer> getPosOfDefaultSet() {
        return posOfDefaultSet;
    }

    public void setOnDetectItemToDrag(ItemTouchToDragCallBack.OnDetectItemToDrag onDetectItemToDrag) {
        this.onDetectItemToDrag = onDetectItemToDrag;
    }

}
