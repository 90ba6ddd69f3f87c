/*
 * Caches all users loaded from UserDAO and performs saves and deletes both in the database and in
 * that cache. Readers get copies of the cache through getItemList, so callers' lists change only
 * when they re-read. The constructor loads the users, and optionally each user's picture
 * attachment. The class also holds the static format checks for account, password and email, and a
 * password check that reads a single user straight from the DAO.
 */
package lansalor.android.pos.user;

import android.text.TextUtils;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.utility.Manager;
import lansalor.android.utility.security.Cypher;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UserManager implements Manager<User> {
    private UserDAO userDAO;
    private List<User> userList;

    public UserManager() {
        this(false);
    }

    /**
     * On a database error it logs the exception, shows a long toast ending in ": User", and
     * finishes the main activity.
     */
    public UserManager(boolean loadPicture) {
        CSApplication application = CSApplication.getInstance();
        this.userDAO = UserDAO.getInstance(application);
        try {
            this.userList = this.userDAO.getAllByCustomId();
            if (!loadPicture) {
                return;
            }
            for (User user : this.userList) {
                // Each user's picture is read from the attachment named by the picture on that
                // user's document.
                InputStream inputStream = this.userDAO.getAttachment(user.getDocId(), user.getPicture().getName());
                user.getPicture().loadByInputStream(inputStream);
            }

        }  catch (CouchbaseLiteException e) {
            e.printStackTrace();
            application.longToast(application.getString(R.string.initializing_database_failed) + ": User");
            application.getMainActivity().finish();
        }
    }

    @Override
    public synchronized void save(User user) throws CouchbaseLiteException {
        // A null document id marks a new user. The DAO supplies the id, which is stored on the
        // user before it is appended to the cache. An existing user is updated in place, and only
        // if the cache already contains an equal entry.
        if (user.getDocId() == null) {
            String id = this.userDAO.saveWithCustomId(user);
            user.setDocId(id);
            this.userList.add(user);

        } else {
            this.userDAO.update(user);
            int index = this.userList.indexOf(user);
            if (index >= 0) {
                this.userList.set(index, user);
            }
        }
        // The picture is saved after the document, because it is stored under the document id,
        // which a new user only has once the document is saved.
        user.getPicture().save(user.getDocId(), this.userDAO);
    }

    @Override
    public synchronized void delete(User user) throws CouchbaseLiteException {
        this.userDAO.delete(user.getDocId());
        this.userList.remove(user);
    }

    @Override
    public List<User> filter(String keyword) {
        // A null or empty keyword returns a copy of the full list rather than the cache itself.
        if (TextUtils.isEmpty(keyword)) {
            return getItemList();
        }
        keyword = keyword.toLowerCase();
        List<User> resultList = new ArrayList<>();
        for (User user : this.userList) {
            // Matching is a case-insensitive substring test on account or name; for example
            // keyword "AD" matches account "admin". Users with no name are matched by account
            // only.
            if (user.getAccount().toLowerCase().contains(keyword) ||
                    user.getName() != null && user.getName().toLowerCase().contains(keyword)) {
                resultList.add(user);
            }
        }

        return resultList;
    }

    @Override
    public User getByKey(Object value) {
        for (User user : getItemList()) {
            // Compared with equals, so the key must be a String with the exact same case as the
            // account.
            if (user.getAccount().equals(value)) {
                return user;
            }
        }
        return null;
    }

    @Override
    public void move(int from, int to) throws CouchbaseLiteException { }

    @Override
    public List<User> getItemList() {
        // A new list is returned each time, so callers can add or remove entries without touching
        // the cache.
        return new ArrayList<>(this.userList);
    }

    public static boolean checkAccPwdFormat(String value) {
        return value != null && value.matches("^[a-zA-Z0-9]+$");
    }

    public static boolean checkEmailFormat(String value) {
        // Requires exactly one "@" with at least one non-whitespace, non-"@" character on each
        // side; for example "a@b" passes, while "a@b@c" and "a b@c" fail.
        return value != null && value.matches("^[\\S&&[^@]]+@[\\S&&[^@]]+$");
    }

    public User getByAccount(String account, boolean withPicture) throws CouchbaseLiteException {
        // Reads from the DAO, not the cached list, so the result reflects the database and is a
        // separate object from any cached user.
        User result = this.userDAO.getByAccount(account);
        if (result == null) {
            return null;
        }
        if (withPicture) {
            String attId = result.getPicture().getName();
            InputStream is = this.userDAO.getAttachment(result.getDocId(), attId);
            result.getPicture().loadByInputStream(is);
        }
        return result;
    }

    public User getByAccount(String account) throws CouchbaseLiteException {
        return getByAccount(account, false);
    }

    public boolean checkUser(String account, String password) throws CouchbaseLiteException {
        User user = getByAccount(account);
        // An unknown account yields false. Otherwise Cypher.checkPassword compares the given
        // password with the stored value; the picture is not loaded for this check.
        return user != null && Cypher.checkPassword(password, user.getPassword());
    }

}
