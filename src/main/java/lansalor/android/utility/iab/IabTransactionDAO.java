/*
 * Gives lazily created shared DAO access to IabTransaction records, using double-checked locking
 * on the class and storing them under the prefix passed to BaseDAO.
 */
package lansalor.android.utility.iab;

import android.content.Context;

import lansalor.android.database.BaseDAO;

public class IabTransactionDAO extends BaseDAO<IabTransaction> {
    private static IabTransactionDAO INSTANCE;

    public static IabTransactionDAO getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (IabTransactionDAO.class) {
                if (INSTANCE == null) {
                    INSTANCE = new IabTransactionDAO(context);
                }
            }
        }
        return INSTANCE;
    }

    protected IabTransactionDAO(Context context) {
        super(context, IabTransaction.class, "iab_transaction#");
    }
}
