/*
 * Shows a list of Tag subtypes as one text row per item and edits that list in place, telling the
 * RecyclerView which row changed. The fragment swaps in a stored list with setItemList and then
 * edits it through create, update and deleteItem. Row clicks are passed to the ItemClickListener
 * along with the row position.
 */
package lansalor.android.pos.store.tag;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.sort.SortableList;

import java.util.List;

public class StoreTagAdapter<T extends Tag<T>> extends RecyclerView.Adapter<StoreTagAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private List<T> itemList;
    private ItemClickListener clickListener;

    StoreTagAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        itemList = new SortableList<>();
    }

    @Override
    public StoreTagAdapter<T>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_store_tag, parent, false));
    }

    @Override
    public void onBindViewHolder(StoreTagAdapter.ViewHolder holder, int position) {
        holder.itemText.setText(itemList.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public void create(T tagItem) {
        // Numbers the new item by the count before adding, so with 2 rows it gets position 2 and
        // row 2 is reported as inserted.
        tagItem.setPosition(getItemCount());
        itemList.add(tagItem);

        notifyItemInserted(getItemCount() - 1);
    }

    public void update(T tagItem) {
        // Looks the item up with indexOf, which matches through equals. The fragment passes the
        // same object it read from this list, so that object is found.
        int i = itemList.indexOf(tagItem);
        itemList.set(i, tagItem);

        notifyItemChanged(i);
    }

    public void deleteItem(int position) {
        // The cast requires itemList to be a SortableList, as the constructor and the fragment
        // supply. refreshPositions is called before the removal is reported.
        itemList.remove(position);
        ((SortableList<T>) itemList).refreshPositions();

        notifyItemRemoved(position);
    }

    /**
     * Linear scan that returns the first item whose name equals the argument exactly, or null if
     * none does. The argument must not be null.
     */
    public T getByKey(Object name) {
        for (T t : itemList) {
            if (name.equals(t.getName())) return t;
        }

        return null;
    }

    public List<T> getItemList() {
        return itemList;
    }

    public void setItemList(List<T> itemList) {
        this.itemList = itemList;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView itemText;

        private ViewHolder(View itemView) {
            super(itemView);
            itemText = itemView.findViewById(R.id.ed_item);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The adapter position is -1 while the row is being removed or laid out again, so such
            // clicks are dropped. setClickListener must have been called before any click gets
            // through.
            if (getAdapterPosition() > -1)
                clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }
}
