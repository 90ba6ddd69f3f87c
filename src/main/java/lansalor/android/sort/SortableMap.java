package lansalor.android.sort;

import java.util.LinkedHashMap;

/**
 * A map whose keys are kept in position order; key equality is the keys' own equals.
 */
public class SortableMap<K extends Sortable<K>, V> extends LinkedHashMap<K, V> {

    /**
     * An equal key already in the map is replaced by the given one, so an updated copy of a key
     * takes its place along with the value.
     */
    @Override
    public V put(K key, V value) {
        // A plain LinkedHashMap put keeps the old key object and its place, so the entry is
        // removed first and goes back in at the end with this key.
        V old = remove(key);
        super.put(key, value);
        return old;
    }

    /**
     * A new list of the keys in position order; changing the list leaves the map as it is, but
     * changing a key's position does reorder it.
     */
    public SortableList<K> getKeys() {
        return new SortableList<>(keySet());
    }

    public K getKey(int index) {
        // Builds and sorts the full key list on every call, so each lookup costs a sort.
        return getKeys().get(index);
    }

    /**
     * Reinserts the entries in key position order, so iterating the map follows the positions.
     */
    public void sort() {
        // getKeys is a copy, so removing while iterating is allowed. The arguments run before
        // super.put, so each key is removed and then re-added at the end. After the loop the
        // insertion order is the position order.
        for (K key : getKeys())
            super.put(key, remove(key));
    }

    /**
     * Moves the key at index fromPosition to toPosition as SortableList.move does, renumbering the
     * key positions.
     */
    public void move(int fromPosition, int toPosition) {
        // The list is a copy, but its items are the map's own keys, so the renumbered positions
        // reach the map; sort then reorders the entries to match.
        getKeys().move(fromPosition, toPosition);
        sort();
    }
}
