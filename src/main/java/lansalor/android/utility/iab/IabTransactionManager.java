/*
 * Keeps an in-memory list of IabTransaction records in step with the database through
 * IabTransactionDAO. The constructor loads all records, and save, saveAll, remove and removeAll
 * change the database before updating the list. Those four methods are synchronized on the
 * manager, while filter and getTransactionList return new lists, so callers cannot change the
 * cached one.
 */
package lansalor.android.utility.iab;

import android.text.TextUtils;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;

import java.util.ArrayList;
import java.util.List;

public class IabTransactionManager {
    private IabTransactionDAO dao;
    private List<IabTransaction> transactionList;

    public IabTransactionManager() {
        CSApplication app = CSApplication.getInstance();
        dao = IabTransactionDAO.getInstance(app);
        try {
            // On a database error the user gets a toast and the main activity is finished.
            transactionList = dao.getAllByCustomId();
        } catch (CouchbaseLiteException e) {
            app.longToast(app.getString(R.string.initializing_database_failed) + ": IabTransaction");
            app.getMainActivity().finish();
        }
    }

    /**
     * The document id is stored on the object so remove can delete it later.
     */
    public synchronized void save(IabTransaction iabTransaction) throws CouchbaseLiteException {
        String docId = dao.saveWithCustomId(iabTransaction);
        iabTransaction.setDocId(docId);
        transactionList.add(iabTransaction);
    }

    /**
     * Replaces the cached list with the given list object itself; earlier cached entries absent
     * from it leave memory but are not deleted from the database.
     */
    public synchronized void saveAll(List<IabTransaction> transactionList) throws CouchbaseLiteException {
        for (IabTransaction transaction : transactionList) {
            String docId = dao.saveWithCustomId(transaction);
            transaction.setDocId(docId);
        }
        this.transactionList = transactionList;
    }

    public synchronized void remove(IabTransaction iabTransaction) throws CouchbaseLiteException {
        dao.delete(iabTransaction.getDocId());
        transactionList.remove(iabTransaction);
    }

    public synchronized void removeAll() throws CouchbaseLiteException {
        for (IabTransaction transaction : transactionList) {
            dao.delete(transaction.getDocId());
        }
        transactionList.clear();
    }

    public List<IabTransaction> filter(String keyword) {
        // A null or empty keyword returns a copy of every record.
        if (TextUtils.isEmpty(keyword)) {
            return getTransactionList();
        }
        List<IabTransaction> transactionList = new ArrayList<>(this.transactionList.size());
        for (IabTransaction iabTransaction : this.transactionList) {
            // Case-sensitive substring match on the product id, e.g. keyword monthly matches
            // subscription_monthly_quantity_limit_order.
            if (iabTransaction.getProductId().contains(keyword)) {
                transactionList.add(iabTransaction);
            }
        }
        return transactionList;
    }

    public List<IabTransaction> getTransactionList() {
        return new ArrayList<>(transactionList);
    }
}
