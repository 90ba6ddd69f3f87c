/*
 * Keeps an in-memory SortableList of Derivative records, loaded once from
 * DerivativeDAO.getAllByCustomId() when constructed, and mirrors changes in both that list and
 * storage. save, delete and move write through the DAO, and delete and move then re-save the items
 * whose index changed. filter, getByKey, getDerivativesByProduct and getItemList all read that
 * same list, and filter with no condition and getItemList hand back the live list itself.
 */
package lansalor.android.pos.derivative;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.product.ProductSample;
import lansalor.android.sort.SortableList;
import lansalor.android.utility.Manager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DerivativeManager implements Manager<Derivative> {
    private DerivativeDAO derivativeDAO;
    private SortableList<Derivative> derivativeList;

    public DerivativeManager() {
        CSApplication application = CSApplication.getInstance();
        derivativeDAO = DerivativeDAO.getInstance(application);
        try {
            derivativeList = new SortableList<Derivative>(derivativeDAO.getAllByCustomId());
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            application.longToast(application.getString(R.string.initializing_database_failed) + ": Derivative");
            // When loading fails, the user is told which kind of record failed to load and the
            // main activity is closed.
            application.getMainActivity().finish();
        }
    }

    /**
     * Removes disabled items only from this manager's in-memory list, not from storage, and
     * returns this so it can be chained right after the constructor.
     */
    public DerivativeManager filterOutDisabledDerivative() {
        Iterator<Derivative> iterator = derivativeList.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isEnabled())
                iterator.remove();
        }
        return this;
    }

    @Override
    public synchronized void save(Derivative derivative) throws CouchbaseLiteException {
        // A null docId marks an item never stored; it gets the current size as its position, so
        // with 3 items it gets position 3 and is appended last.
        if (derivative.getDocId() == null) { // 新資料
            derivative.setPosition(derivativeList.size());
            derivative.setDocId(derivativeDAO.saveWithCustomId(derivative));
            derivativeList.add(derivative);
        } else { // 舊資料
            derivativeDAO.update(derivative);
            int index = derivativeList.indexOf(derivative); // 僅改變 list 裡的 order(position) 要反應改變
            if (index >= 0)
                derivativeList.set(index, derivative);
        }
    }

    @Override
    public synchronized void delete(Derivative derivative) throws CouchbaseLiteException {
        // The item is deleted from storage first; the loop then re-saves every item from the
        // removed one's old position to the end, so deleting position 1 of 4 re-saves list indices
        // 1 and 2 through the update branch of save.
        derivativeDAO.delete(derivative.getDocId());
        int position = derivative.getPosition();
        derivativeList.remove(derivative);
        derivativeList.refreshPositions();
        for (int i = position; i < derivativeList.size(); ++i)
            save(derivativeList.get(i));
    }

    @Override
    public void move(int fromPosition, int toPosition) throws CouchbaseLiteException {
        // Only the items now at fromPosition and toPosition are re-saved, so those two are the
        // only stored positions updated by a move.
        derivativeList.move(fromPosition, toPosition);
        save(derivativeList.get(fromPosition));
        save(derivativeList.get(toPosition));
    }

    @Override
    public List<Derivative> filter(String condition) {
        // With no condition the live list is returned; otherwise a new sorted list holds the items
        // whose name contains condition as a case-sensitive substring.
        if (condition == null || condition.isEmpty())
            return derivativeList;
        SortableList<Derivative> derivativeList = new SortableList<>();
        for (Derivative derivative : this.derivativeList)
            if (derivative.getName().contains(condition))
                derivativeList.add(derivative);
        derivativeList.sort();
        return derivativeList;
    }

    @Override
    public Derivative getByKey(Object key) {
        // Matches on name, not docId, and returns the first match in list order, or null when none
        // matches.
        for (Derivative derivative : derivativeList)
            if (derivative.getName().equals(key))
                return derivative;
        return null;
    }

    public List<Derivative> getDerivativesByProduct(ProductSample productSample) {
        List<Derivative> derivativesOfProduct = new ArrayList<>();
        // The product's map is keyed by derivative docId; results keep this manager's list order.
        for (Derivative derivative : derivativeList)
            if (productSample.getDerivativeIdsWithNecessity().containsKey(derivative.getDocId()))
                derivativesOfProduct.add(derivative);
        return derivativesOfProduct;
    }

    @Override
    public List<Derivative> getItemList() {
        return derivativeList;
    }

}
