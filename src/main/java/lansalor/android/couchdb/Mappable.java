/*
 * Base for objects stored as documents; it carries the document id under the "_id" key and
 * converts itself into a map for storage.
 */
package lansalor.android.couchdb;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import lansalor.android.utility.json.Json;

import java.util.Map;

public class Mappable {
    public static final String DOC_ID = "_id";
    @SerializedName(DOC_ID)
    private String docId;

    @Override
    public int hashCode() {
        // An object with an id hashes by that id, and one without an id falls back to identity.
        return docId != null ? docId.hashCode() * 31 : super.hashCode();
    }


    @Override
    public boolean equals(Object o) {
        // Two instances with equal ids count as equal.
        if (o instanceof Mappable && docId != null) return docId.equals(((Mappable) o).docId);
        return super.equals(o);
    }

    public Map<String, Object> toMap() {
        return Json.DateType.CUSTOM.copy(this, new TypeToken<Map<String, Object>>() {});
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }
}
