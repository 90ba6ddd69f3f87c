/*
 * Lists printer name strings, one row each, in a RecyclerView. Each row can be swiped sideways
 * through SwipingViewHolder to uncover a delete button. The adapter is marked deprecated.
 */
package lansalor.android.pos.printer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansalor.android.pos.R;
import lansalor.android.recyclerview.SwipingViewHolder;

import java.util.List;

@Deprecated
public class PrinterSettingAdapter extends RecyclerView.Adapter<PrinterSettingAdapter.ViewHolder>{

    LayoutInflater inflater;
    List<String> data;

    PrinterSettingAdapter(Context context, List<String> data){
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public PrinterSettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_printer_setting , parent , false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PrinterSettingAdapter.ViewHolder holder, int position) {
        // Row text is the string at the same index of data, and getItemCount follows data.size().
        holder.machine.setText(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    public class ViewHolder extends SwipingViewHolder{

        TextView machine;
        float translationX;

        public ViewHolder(View itemView) {
            super(itemView);
            machine = itemView.findViewById(R.id.tv_machine);
            // The delete button's translationX from the inflated layout is kept as the base offset
            // that getTranslationX supplies to the swipe logic.
            translationX = itemView.findViewById(R.id.imb_delete).getTranslationX();
        }

        @Override
        protected View getItemView() {
            // The swipe moves this inner layout, while getHiddenView supplies the delete button it
            // uncovers.
            return itemView.findViewById(R.id.ll_translationLayout);
        }

        @Override
        protected View getHiddenView() {
            return itemView.findViewById(R.id.imb_delete);
        }

        @Override
        protected float getTranslationX() {
            return translationX;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Every touch is passed to the swipe handling and reported as handled by returning
            // true.
            this.swipe(view, motionEvent);
            return true;
        }
    }
}
