package lansalor.android.sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A list of sortable items in position order.
 */
public class SortableList<T extends Sortable<T>> extends ArrayList<T> {

    public SortableList() {
        super();
    }

    /**
     * The copy is sorted by position, so items loaded in any order come out in position order.
     */
    public SortableList(Collection<? extends T> collection) {
        super(collection);
        sort();
    }

    /**
     * Stable, so items with equal positions keep their order.
     */
    public void sort() {
        Collections.sort(this);
    }

    /**
     * Sets every item's position to its index.
     */
    public void refreshPositions() {
        // After this, positions run 0 to size-1 with no gaps or repeats, whatever they were
        // before.
        for (int i = 0; i < size(); i++)
            get(i).setPosition(i);
    }

    /**
     * Takes the item out at fromPosition and puts it in at toPosition, shifting the items between
     * by one, as RecyclerView's notifyItemMoved shows it; positions are then renumbered to the new
     * indexes. For neighbouring indexes, as a drag reports each step, only the two items change.
     */
    public void move(int fromPosition, int toPosition) {
        // toPosition is an index into the list after the removal. Example: [A,B,C,D] with move(0,
        // 2) becomes [B,C,A,D], and the positions become 0,1,2,3 in that order.
        add(toPosition, remove(fromPosition));
        refreshPositions();
    }
}
