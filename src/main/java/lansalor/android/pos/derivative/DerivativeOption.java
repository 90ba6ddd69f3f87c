/*
 * Holds one derivative option's name, price, flags and order slot; compareTo, equals and hashCode
 * read only the slot, so a list sorts into its saved order and matches by slot alone.
 */
package lansalor.android.pos.derivative;

import android.support.annotation.NonNull;

import lansalor.android.sort.Sortable;

/**
 * One option of a Derivative, stored inside it. An option is identified by its position in the
 * Derivative, so an edited copy equals the option it was made from.
 */
public class DerivativeOption implements Sortable<DerivativeOption>, Cloneable {

    private String name;
    private double price;
    private int position = -1; // -1 until the Derivative saves it
    private boolean isSelected;
    private boolean isEnabled = true;

    @Override
    public DerivativeOption clone() {
        try {
            // A field-by-field copy; every field is a primitive or an immutable String, so setting
            // values on the copy leaves the original unchanged.
            return (DerivativeOption) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int compareTo(@NonNull DerivativeOption other) {
        // Difference of slots: 2 against 5 gives -3, so slot 2 sorts first; an unsaved option at
        // -1 sorts before every saved one.
        return position - other.position;
    }

    @Override
    public boolean equals(Object o) {
        // Two options not yet saved both hold -1 and so count as equal.
        return o instanceof DerivativeOption && ((DerivativeOption) o).position == position;
    }

    @Override
    public int hashCode() {
        return position;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
