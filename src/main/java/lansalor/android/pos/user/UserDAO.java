package lansalor.android.pos.user;

import android.content.Context;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;

import lansalor.android.database.BaseDAO;
import lansalor.android.database.DatabaseStartKeyDocId;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Single shared DAO for users, keyed by the "user#" prefix, with a view indexed by account.
 */
public class UserDAO extends BaseDAO<User> {
    private static final String VIEW_GET_BY_ACCOUNT = "viewGetByAccount";
    private static final String COL_ACCOUNT = "account";
    /**
     * volatile, so the double-checked read never sees a half-built instance.
     */
    private static volatile UserDAO INSTANCE;

    private UserDAO(Context context) {
        super(context, User.class, DatabaseStartKeyDocId.USER);
        // The version "0" must be changed whenever this map function changes.
        getDatabase().getView(VIEW_GET_BY_ACCOUNT).setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // The view runs over every document; only ids with the user prefix are indexed,
                // keyed by account.
                if (String.valueOf(document.get("_id")).startsWith(DatabaseStartKeyDocId.USER)) {
                    // The whole document is the value, so a row can be turned back into a User.
                    emitter.emit(document.get(COL_ACCOUNT), document);
                }
            }
        }, "0");
    }

    public static UserDAO getInstance(Context context) {
        // Double-checked creation; the first caller's context is the one kept.
        if (INSTANCE == null) {
            synchronized (UserDAO.class) {
                if (INSTANCE == null)
                    INSTANCE = new UserDAO(context);
            }
        }
        return INSTANCE;
    }

    /**
     * Exact, case-sensitive match; returns null when no user has the account.
     */
    public User getByAccount(String account) throws CouchbaseLiteException {
        Query query = getDatabase().getView(VIEW_GET_BY_ACCOUNT).createQuery();
        query.setStartKeyDocId(DatabaseStartKeyDocId.USER);
        query.setKeys(Collections.singletonList(account));
        List<User> list = getList(query);
        // If several users share the account, the first row is returned.
        return list.isEmpty() ? null : list.get(0);
    }
}
