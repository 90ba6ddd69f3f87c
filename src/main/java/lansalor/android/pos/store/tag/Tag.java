package lansalor.android.pos.store.tag;

import android.support.annotation.NonNull;

import lansalor.android.sort.Sortable;
import lansalor.android.utility.NameImpl;

/**
 * A named entry of a store list (order tag options, payments), kept in order by position.
 */
public abstract class Tag<T extends Tag<T>> implements Sortable<T>, NameImpl {
    private String name;
    private int position;

    @Override
    public int compareTo(@NonNull T other) {
        // Ascending by position. The subtraction needs positions whose difference fits in an int.
        return position - other.getPosition();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }
}
