/*
 * Called with an order and its new status; returns an Order.
 */
package lansalor.android.pos.order;

import com.couchbase.lite.CouchbaseLiteException;

public interface OrderStatusChangeListener {
    Order onChange(Order order, Order.Status status) throws CouchbaseLiteException;
}
