/*
 * Lists the options of a Derivative, each with a name, a "+price" detail and a checkbox. It reads
 * and writes the selected flags on the derivative's own option list, so no separate selection
 * state exists. A row tap toggles its checkbox, and the checkbox listener stores the new state.
 * When the derivative does not allow multiple choices, a new selection clears the previous one and
 * rebinds that row.
 */
package lansalor.android.pos.order;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.derivative.Derivative;
import lansalor.android.pos.derivative.DerivativeOption;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.utility.keyboard.KeyboardHelper;

import java.util.List;

public class OrderDerivativeOptionAdapter
        extends RecyclerView.Adapter<OrderDerivativeOptionAdapter.ViewHolder> {

    private Context context;
    private SystemSetting setting;
    private Derivative derivative;

    OrderDerivativeOptionAdapter(Context context, Derivative derivative) {
        this.setting = CSApplication.getInstance().getSystemSetting();
        this.context = context;
        this.derivative = derivative;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(context)
                        .inflate(R.layout.item_order_attached_container_inner, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The list is fetched from the derivative on every bind and count, so changes to the
        // derivative show up after a notify call.
        DerivativeOption option = derivative.getItemList().get(position);
        holder.tvTitle.setText(option.getName());
        holder.tvDetail.setText(String.format("(%s+%s)",
                context.getString(R.string.orderPage_item), setting.format(option.getPrice())
        ));
        // The checked-change listener stays attached during binding, so a state change here also
        // passes through onCheckedChanged, which stores the same value back.
        holder.cbEffective.setChecked(option.isSelected());
    }

    @Override
    public int getItemCount() {
        return derivative.getItemList().size();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder
            implements CompoundButton.OnCheckedChangeListener,
            View.OnClickListener {

        private TextView tvTitle;
        private TextView tvDetail;
        private CheckBox cbEffective;

        private ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDetail = itemView.findViewById(R.id.tv_detail);
            cbEffective = itemView.findViewById(R.id.cb_effective);
            itemView.setOnClickListener(this);
            cbEffective.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignores taps on holders with no adapter position (-1), such as rows being removed.
            if (this.getAdapterPosition() >= 0) {
                cbEffective.setChecked(!cbEffective.isChecked());
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (this.getAdapterPosition() < 0) {
                return;
            }
            // Hides the soft keyboard in case a text field still had focus.
            KeyboardHelper.hideSoftInputFromWindow(context, buttonView);

            List<DerivativeOption> derivativeOptionList = derivative.getItemList();

            int originalIndex = -1;

            // Finds a currently selected option; if several are selected, the highest index wins.
            for (int index = 0; index < derivativeOptionList.size(); index++) {
                if (derivativeOptionList.get(index).isSelected()) {
                    originalIndex = index;
                }
            }

            if (isChecked) {
                derivativeOptionList.get(this.getAdapterPosition()).setSelected(true);

                // Only in single-choice mode, and only when another row was selected. For example,
                // with option 0 selected and option 2 ticked, 2 becomes selected, 0 is cleared,
                // and row 0 is rebound so its checkbox unticks.
                if (!derivative.isMutiple() && originalIndex >= 0 && originalIndex != getAdapterPosition()) {
                    // Single choice, refresh the other checkBoxes
                    derivativeOptionList.get(originalIndex).setSelected(false);
                    notifyItemChanged(originalIndex);
                }
            } else {
                // Unticking only clears this option, so a single-choice derivative can end up with
                // nothing selected.
                derivativeOptionList.get(this.getAdapterPosition()).setSelected(false);
            }
        }
    }
}
