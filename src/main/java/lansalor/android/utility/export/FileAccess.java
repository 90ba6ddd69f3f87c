package lansalor.android.utility.export;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileAccess {

    /**
     * Writes content, replacing any earlier file, to fileName in the folder dirName of the app's
     * external files dir. UTF-8 with a byte order mark, so spreadsheet apps read the text right.
     */
    public static File saveAsFile(Context context, String dirName, String fileName, String content) throws IOException {
        // getExternalFilesDir creates the folder when needed and returns null when shared storage
        // is not mounted.
        File dir = context.getExternalFilesDir(dirName);
        if (dir == null) {
            throw new IOException("External storage is not available");
        }
        File file = new File(dir, fileName);
        // FileOutputStream truncates an existing file. try-with-resources flushes and closes the
        // writer even when a write throws.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // Through the UTF-8 encoder, U+FEFF becomes the three-byte mark EF BB BF at the start
            // of the file.
            writer.write('\uFEFF');
            writer.write(content);
        }
        return file;
    }
}
