/*
 * Caches orders in one list per status, loaded by filter for a date range, and writes saves and
 * deletes through OrderDAO before updating the cache. filter has to run before save or
 * getOrderList, since it creates the status lists. Each method is synchronized on the manager, and
 * the readers return new lists.
 */
package lansalor.android.pos.order;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.pos.CSApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderManager {

    private Map<Order.Status, List<Order>> orderMap = new HashMap<>();
    private OrderDAO orderDAO = OrderDAO.getInstance(CSApplication.getInstance());

    /**
     * A new order gets its id from the DAO; an existing one is updated and removed from every
     * status list, since its status may have changed, and then it is added to its current status
     * list.
     */
    public synchronized void save(Order order) throws CouchbaseLiteException {
        String docId = order.getDocId();

        if (docId == null) {
            docId = orderDAO.saveWithCustomId(order);
            order.setDocId(docId);
        } else {
            orderDAO.update(order);
            for (List<Order> list : orderMap.values()) {
                list.remove(order);
            }
        }

        orderMap.get(order.getStatus()).add(order);
    }

    public synchronized void delete(Order order) throws CouchbaseLiteException {
        orderDAO.delete(order.getDocId());
        // Removed from every status list, as its status may have changed since it was cached.
        for (List<Order> list : orderMap.values()) {
            list.remove(order);
        }
    }

    /**
     * Rebuilds every status list, dropping cached orders outside the new range.
     */
    public synchronized void filter(Date begin, Date end) throws CouchbaseLiteException {

        for (Order.Status status : Order.Status.values()) {
            orderMap.put(status, new ArrayList<Order>());
        }

        for (Order order : orderDAO.getByEstablishedDate(begin, end)) {
            orderMap.get(order.getStatus()).add(order);
        }
    }

    /**
     * Returns a copy, so callers can add to or sort it without changing the cache.
     */
    public synchronized List<Order> getOrderList(Order.Status status) {
        return new ArrayList<>(orderMap.get(status));
    }

    /**
     * Concatenates the status lists in the HashMap's iteration order, so the result order is not
     * fixed by status.
     */
    public synchronized List<Order> getAllOrders() {
        List<Order> orders = new ArrayList<>();
        for (List<Order> orderList : orderMap.values()) {
            orders.addAll(orderList);
        }
        return orders;
    }
}
