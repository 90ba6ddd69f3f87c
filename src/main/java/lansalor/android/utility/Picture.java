package lansalor.android.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.database.BaseDAO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A JPEG picture kept as an attachment of its owner's document, under getName(). The bitmap is
 * transient, so it never goes into the document itself.
 */
public class Picture implements NameImpl, Serializable {
    /**
     * After deserialization the bitmap is null and isChanged false, so save writes nothing until a
     * new bitmap is set.
     */
    private transient Bitmap bitmap;
    /**
     * Set by setBitmapToSave, so save writes the attachment only when the bitmap was replaced.
     */
    private transient boolean isChanged;

    @Override
    public String getName() {
        // A fixed name, so each owner document holds its picture under this one attachment name.
        return "picture.jpg";
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmapToSave(Bitmap bitmap) {
        this.bitmap = bitmap;
        isChanged = true;
    }

    /**
     * A null stream, as getAttachment gives for a missing attachment, leaves no bitmap.
     */
    public void loadByInputStream(InputStream inputStream) {
        bitmap = null;
        if (inputStream == null) return;
        try {
            // decodeStream returns null for data it cannot decode, which also leaves no bitmap.
            bitmap = BitmapFactory.decodeStream(inputStream);
            // Only close throws IOException here, so a failed close keeps the decoded bitmap.
            inputStream.close();
        } catch (IOException ignored) {
        }
    }

    public void save(String docId, BaseDAO<?> dao) throws CouchbaseLiteException {
        // A bitmap that was only loaded is not written back.
        if (!isChanged) return;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // setBitmapToSave must get a non-null bitmap, or compress fails here. Quality 100 is the
        // highest JPEG quality.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        dao.saveAttachment(docId, getName(), "image/jpeg", new ByteArrayInputStream(outputStream.toByteArray()));
        // Cleared only after the write, so if saveAttachment throws, the next save tries again.
        isChanged = false;
    }
}
