package lansalor.android.sort;

/**
 * An item kept in order by its position; compareTo orders by that position.
 */
public interface Sortable<T> extends Comparable<T> {

    /**
     * The item's place in its list; refreshPositions sets it to the item's index.
     */
    int getPosition();

    void setPosition(int position);
}
