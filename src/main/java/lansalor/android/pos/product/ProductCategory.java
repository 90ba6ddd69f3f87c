package lansalor.android.pos.product;

import android.support.annotation.NonNull;

import lansalor.android.couchdb.Mappable;
import lansalor.android.sort.Sortable;

/**
 * A named group of products, stored in the document database and ordered by position.
 */
public class ProductCategory extends Mappable implements Sortable<ProductCategory> {

    private String name;
    private int position = -1; // Starts from 0. The -1 is used for default
    private boolean isEnabled = true;

    @Override
    public int compareTo(@NonNull ProductCategory another) {
        // Ascending by position, so a category still at -1 sorts before every placed one. For
        // example, 0 against 2 gives -2.
        return position - another.position;
    }

    @Override
    public String toString() {
        // Gives the bare name, so a category shown as text shows just its name. It is null until
        // setName is called.
        return name;
    }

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

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
