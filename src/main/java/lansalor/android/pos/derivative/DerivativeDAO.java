/*
 * Provides one shared BaseDAO for Derivative documents under the DERIVATIVE start key; getInstance
 * uses double-checked locking on a volatile field, so only the first caller's Context is used.
 */
package lansalor.android.pos.derivative;

import android.content.Context;

import lansalor.android.database.BaseDAO;
import lansalor.android.database.DatabaseStartKeyDocId;

public class DerivativeDAO extends BaseDAO<Derivative> {
    private static volatile DerivativeDAO INSTANCE;

    private DerivativeDAO(Context context) {
        super(context, Derivative.class, DatabaseStartKeyDocId.DERIVATIVE);
    }

    public static DerivativeDAO getInstance(Context context) {
        if(INSTANCE == null) {
            synchronized (DerivativeDAO.class) {
                if(INSTANCE == null)
                    INSTANCE = new DerivativeDAO(context);
            }
        }
        return INSTANCE;
    }
}
