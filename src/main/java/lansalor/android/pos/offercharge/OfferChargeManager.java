/*
 * Keeps an in-memory, position-ordered list of one kind of offer or charge, loaded from its DAO.
 * Every change is written through to the database. save, delete and move are synchronized, and
 * delete and move call save, so list positions and stored positions change together. Reads search
 * this in-memory list rather than the database.
 */
package lansalor.android.pos.offercharge;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.database.BaseDAO;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.sort.SortableList;
import lansalor.android.utility.Manager;

import java.util.Iterator;
import java.util.List;

public class OfferChargeManager<T extends OfferCharge<T>> implements Manager<T> {

    private BaseDAO<T> dao;
    private SortableList<T> itemList;

    protected OfferChargeManager(BaseDAO<T> dao) {
        CSApplication app = CSApplication.getInstance();
        this.dao = dao;
        try {
            // On a load failure the app shows an error and finishes the main activity; itemList is
            // not assigned then.
            itemList = new SortableList<T>(dao.getAllByCustomId());
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            app.longToast(app.getString(R.string.initializing_database_failed) + ": OfferCharge");
            app.getMainActivity().finish();
        }
    }

    /**
     * Removes disabled entries from the in-memory list only, leaving the database unchanged;
     * returns this so it can be chained after construction.
     */
    public OfferChargeManager<T> filterOutDisabledOfferCharge() {
        Iterator<T> iterator = itemList.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isEnabled()) {
                iterator.remove();
            }
        }
        return this;
    }

    public synchronized void save(T item) throws CouchbaseLiteException {
        // A null document id marks a new item. It takes the next position, for example 3 when
        // three items exist, so it goes to the end of the list.
        if (item.getDocId() == null) {
            item.setPosition(itemList.size());
            item.setDocId(dao.saveWithCustomId(item));
            itemList.add(item);
        } else {
            dao.update(item);
            // indexOf goes by equals; an updated item not found in the list is saved but not
            // placed in it.
            int index = itemList.indexOf(item);
            if (index >= 0) {
                itemList.set(index, item);
            }
        }
    }

    public synchronized void delete(T item) throws CouchbaseLiteException {
        dao.delete(item.getDocId());
        itemList.remove(item);
        itemList.refreshPositions();
        int startPosition = item.getPosition();
        if (startPosition < 0) {
            return;
        }
        // Re-saves every item from the deleted item's position onward so their shifted positions
        // are stored too; for example, deleting position 1 of four re-saves the items now at 1 and
        // 2.
        for (int i = startPosition; i < itemList.size(); i++) {
            T offerCharge = itemList.get(i);
            save(offerCharge);
        }
    }

    public synchronized void move(int fromPosition, int toPosition) throws CouchbaseLiteException {
        itemList.move(fromPosition, toPosition);
        // Only the two entries at the given indexes are re-saved after the move.
        save(itemList.get(fromPosition));
        save(itemList.get(toPosition));
    }

    public List<T> filter(String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            return getItemList();
        } else {
            SortableList<T> resultList = new SortableList<T>();
            for (T item : itemList) {
                // The match is a case-sensitive substring test on the name, and the results are
                // sorted before they are returned.
                if (item.getName().contains(keyword)) {
                    resultList.add(item);
                }
            }
            resultList.sort();
            return resultList;
        }
    }

    /**
     * Looks up by name: the first item whose name equals the key, or null if none does.
     */
    public T getByKey(Object key) {
        for (T offerCharge : itemList) {
            if (offerCharge.getName().equals(key)) {
                return offerCharge;
            }
        }
        return null;
    }

    public List<T> getItemList() {
        return new SortableList<T>(itemList);
    }

}
