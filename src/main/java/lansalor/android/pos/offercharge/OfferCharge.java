package lansalor.android.pos.offercharge;

import lansalor.android.couchdb.Mappable;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.sort.Sortable;

import java.util.Arrays;
import java.util.List;

/**
 * An offer (taken off) or a charge (added on), as a fixed amount or a percentage. The quantity
 * counts how many times it is applied to a product or an order.
 */
public abstract class OfferCharge<T extends OfferCharge<T>> extends Mappable implements Sortable<T>, Cloneable {

    public enum Type {
        OFFER, CHARGE
    }

    public enum Method {
        NUMERIC, PERCENTAGE;

        /**
         * In declaration order, so a spinner index maps straight to a method.
         */
        public static final List<Method> LIST = Arrays.asList(values());

        /**
         * The unit shown in the method spinner: the currency or the percent sign.
         */
        @Override
        public String toString() {
            // The currency is read on every call, so a changed setting shows at once.
            CSApplication app = CSApplication.getInstance();
            return this == NUMERIC ? app.getSystemSetting().getCurrency() : app.getString(R.string.txt_percentage);
        }
    }

    private String name;
    /**
     * A new item starts as a fixed-amount offer.
     */
    private Type type = Type.OFFER;
    private Method method = Method.NUMERIC;
    private double value;
    /**
     * 0 until applied; the order screen sets 1 for the order offers and charges it adds
     * automatically.
     */
    private int quantity;
    private int position = -1; // Starts from 0. The -1 is used for default
    private boolean isEnabled = true;

    /**
     * A shallow copy with the same doc id, so it equals the original.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T clone() {
        try {
            // The cast holds when each subclass passes itself as T, because super.clone keeps the
            // runtime class.
            return (T) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new RuntimeException(e);
        }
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

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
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
