package lansalor.android.pos.user;

import lansalor.android.couchdb.Mappable;
import lansalor.android.utility.Picture;

import java.io.Serializable;

/**
 * A login account. The password is kept as its salted hash (see Cypher.hashPassword). The
 * picture is a document attachment; only its empty holder goes into the document. Serializable so
 * it can pass through fragment arguments (the document id, kept in Mappable, is not carried).
 */
public class User extends Mappable implements Serializable {

    public enum Auth {
        ADMIN,
        GENERAL
    }

    /**
     * Key of UserDAO's account view, matched exactly.
     */
    private String account;
    /**
     * For saved users this is the salted hash; a copy made for checking may hold the typed text.
     */
    private String password;
    private String name;
    private String email;
    /**
     * A new User is a general account and is enabled.
     */
    private Auth auth = Auth.GENERAL;
    private boolean isEnabled = true;
    /**
     * Never null and has no setter, so the picture is changed through this holder.
     */
    private Picture picture = new Picture();

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public Picture getPicture() {
        return picture;
    }
}
