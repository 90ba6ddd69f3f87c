/*
 * Deprecated RecyclerView adapter that keeps one SwipingItemViewSetting per position alongside its
 * item list, recording whether that row is swiped open. Binding applies the setting to the holder,
 * and attaching a holder applies any pending reset, animating only rows inside the visible range
 * captured when the reset began. setItemList, notifyInsertion and notifyDeletion keep the two
 * lists the same size. A nested AdapterDataObserver, linked back through
 * registerAdapterDataObserver, adjusts the selected position when rows are inserted or removed.
 */
package lansalor.android.recyclerview;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public abstract class SwipingViewAdapter<T extends SwipingViewHolder, E> extends RecyclerView.Adapter<T> {
    /**
     * Replaced by reference in setItemList; the adapter reads it but never adds or removes items
     * itself.
     */
    private List<E> itemList = new ArrayList<>(0);
    /**
     * Indexed by adapter position in binding and attaching, so its size must equal itemList's.
     */
    private List<SwipingItemViewSetting> swipingItemViewSettingList = new ArrayList<>(0);
    private int selectedPosition = RecyclerView.NO_POSITION;

    private VisibleItemPositionProvider visibleItemPositionProvider;

    /**
     * Range captured by an animated reset; with both at NO_POSITION (-1), no row falls inside, so
     * every reset row closes instantly.
     */
    private int firstVisibleItemPosition = RecyclerView.NO_POSITION;
    private int lastVisibleItemPosition = RecyclerView.NO_POSITION;


    @Override
    public void onBindViewHolder(T holder, int position) {
        if(swipingItemViewSettingList.get(position).isVisible())
            holder.show();
        else
            holder.hide();
    }

    @Override
    public void onViewAttachedToWindow(T holder) {
        int position = holder.getAdapterPosition();
        SwipingItemViewSetting swipingItemViewSetting = swipingItemViewSettingList.get(position);
        // A pending reset is applied once and then cleared; e.g. with range 3 to 7, row 5 animates
        // closed and row 12 snaps closed.
        if (swipingItemViewSetting.isToBeReset()) {
            if (position >= firstVisibleItemPosition && position <= lastVisibleItemPosition)
                holder.animateToHide();
            else
                holder.hide();
            swipingItemViewSetting.setVisible(false);
            swipingItemViewSetting.setToBeReset(false);
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Takes the nested observer type, so it overloads rather than overrides; it links the observer
     * to this adapter, which its callbacks read.
     */
    public void registerAdapterDataObserver(AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        observer.adapter = this;
    }

    public E getItem(int position){
        return itemList.get(position);
    }

    /**
     * Call after inserting into the item list, so the settings grow at the same index before the
     * RecyclerView is told.
     */
    public void notifyInsertion(int position){
        swipingItemViewSettingList.add(position, new SwipingItemViewSetting());
        this.notifyItemInserted(position);
    }

    /**
     * Call after removing from the item list; the matching setting is dropped before observers are
     * notified.
     */
    public void notifyDeletion(int position){
        swipingItemViewSettingList.remove(position);
        this.notifyItemRemoved(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Rebinds every row so holders can reflect the new selection.
        notifyDataSetChanged();
    }

    /**
     * With resetItemViews false, only the selection is cleared, with no redraw; animated
     * picks an animated or an instant close.
     */
    public void resetPosition(boolean resetItemViews, boolean animated) {
        // Rows are flagged first, so the rebind triggered by setSelectedPosition sees the new
        // settings.
        if(resetItemViews) {
            setResetingAllItemViews(animated);
            setSelectedPosition(RecyclerView.NO_POSITION);
        }else
            selectedPosition = RecyclerView.NO_POSITION;
    }

    public void setVisibleItemPositionProvider(VisibleItemPositionProvider visibleItemPositionProvider) {
        this.visibleItemPositionProvider = visibleItemPositionProvider;
        if(visibleItemPositionProvider == null) {
            firstVisibleItemPosition = RecyclerView.NO_POSITION;
            lastVisibleItemPosition = RecyclerView.NO_POSITION;
        }
    }

    /**
     * Animated marks every row for a reset applied on its next attach, leaving isVisible until
     * then; otherwise every row is hidden at its next bind.
     */
    public void setResetingAllItemViews(boolean animated) {
        if (animated) {
            if (visibleItemPositionProvider != null) {
                firstVisibleItemPosition = visibleItemPositionProvider.getFirstVisibleItemPosition();
                lastVisibleItemPosition = visibleItemPositionProvider.getLastVisibleItemPosition();
            }
            for (SwipingItemViewSetting swipingItemViewSetting : swipingItemViewSettingList) {
                swipingItemViewSetting.setToBeReset(true);
            }
        } else {
            for (SwipingItemViewSetting swipingItemViewSetting : swipingItemViewSettingList) {
                swipingItemViewSetting.setVisible(false);
            }
        }
    }

    /**
     * Clears the selection and creates one hidden setting per item, e.g. four items give four
     * settings; the RecyclerView is not notified.
     */
    public void setItemList(List<E> itemList) {
        this.itemList = itemList;
        selectedPosition = RecyclerView.NO_POSITION;
        swipingItemViewSettingList = new ArrayList<>(getItemCount());
        for(int i = 0; i < getItemCount(); i++)
            swipingItemViewSettingList.add(new SwipingItemViewSetting());
    }

    public List<E> getItemList() {
        return itemList;
    }

    protected SwipingItemViewSetting getSwipingItemViewSetting(int position){
        return swipingItemViewSettingList.get(position);
    }

    /**
     * Must be registered through the adapter's overload so its adapter field is set before any
     * callback.
     */
    public static class AdapterDataObserver extends android.support.v7.widget.RecyclerView.AdapterDataObserver{
        private RecyclerView recyclerView;
        private SwipingViewAdapter<?, ?> adapter;

        public AdapterDataObserver(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            int selectedPosition = adapter.getSelectedPosition();
            // Only positionStart is compared: removing the selected row clears the selection
            // without a redraw, and removing one above it shifts it, e.g. 5 becomes 4.
            if (selectedPosition == positionStart) {
                adapter.resetPosition(false, false);
                onSelectedItemRemoved();
            } else if (selectedPosition > positionStart) {
                adapter.setSelectedPosition(selectedPosition - 1);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Needs a layout manager; scrolls to the first inserted row, then selects it.
            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, positionStart);
            adapter.setSelectedPosition(positionStart);
        }

        /**
         * Subclass hook run after a removed row's selection is cleared; empty by default.
         */
        public void onSelectedItemRemoved(){

        }
    }

}
