/*
 * Touch listener that starts an ItemTouchHelper drag of one view holder as soon as a finger goes
 * down on the view it listens to. setItemTouchHelper must be called before any touch arrives. An
 * optional OnDetectItemToDrag can refuse the drag; when none is set, dragging is allowed.
 */
package lansalor.android.recyclerview;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

public class ItemTouchToDragCallBack implements View.OnTouchListener{
    private RecyclerView.ViewHolder viewHolder;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_DOWN starts a drag, and a holder with no adapter position (negative) is
        // skipped.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if(onDetectItemToDrag == null || onDetectItemToDrag.isDragEnabled())
                if(viewHolder.getAdapterPosition() >= 0)
                    itemTouchHelper.startDrag(viewHolder);
        }
        // Every event is consumed, so the view gets no click handling of its own.
        return true;
    }

    public interface OnDetectItemToDrag {
        boolean isDragEnabled();
    }

    private ItemTouchHelper itemTouchHelper;
    private OnDetectItemToDrag onDetectItemToDrag;

    public ItemTouchToDragCallBack(RecyclerView.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void setOnDetectItemToDrag(OnDetectItemToDrag onDetectItemToDrag) {
        this.onDetectItemToDrag = onDetectItemToDrag;
    }
}
