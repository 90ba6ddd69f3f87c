package lansalor.android.pos.store.tax;

/**
 * The store's tax setting as kept in preferences. Each product carries its own rate in percent;
 * value is the rate a new product starts with.
 */
public class Tax {

    public enum Type {
        /**
         * Tax is added on top of the prices.
         */
        ADDITION,
        /**
         * Prices already include the tax.
         */
        INCLUSION
    }

    private boolean isEnabled;
    /**
     * A Tax never saved starts inclusive and, with isEnabled false, off.
     */
    private Type type = Type.INCLUSION;
    /**
     * Whole-number rate; zero until set.
     */
    private int value;

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
