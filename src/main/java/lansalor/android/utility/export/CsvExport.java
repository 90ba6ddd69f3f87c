package lansalor.android.utility.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Builds CSV rows for the order reports and shares the written report file.
 */
public class CsvExport {
    /**
     * listToCsvString adds no line end, so callers append this CRLF after each row.
     */
    public static final String CSV_NEWLINE = "\r\n";
    /**
     * Must match the provider's authorities in AndroidManifest.xml.
     */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";
    /**
     * A whole field in double quotes whose inner quotes are all doubled, e.g. "1,234" with its
     * quotes; such a column is written unchanged.
     */
    private static final Pattern QUOTED_FIELD = Pattern.compile("\"([^\"]|\"\")*\"");

    public static String dateToString(Date date, String pattern) {
        // A new format on each call, so calls on different threads never share one.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Joins the columns into one row without a line end. A column holding a comma, quote or line
     * break is quoted; one that is already a quoted field (as the reports' amounts are) is kept as
     * it is, and null is an empty column.
     */
    public static String listToCsvString(List<String> columns) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) row.append(',');
            String column = columns.get(i);
            // The comma is already appended, so a null column leaves an empty field and the later
            // columns stay in place.
            if (column == null) continue;
            // (?s) lets the dot match line breaks, so a break anywhere in the column is found. A
            // column like a,b gets quoted; plain text is written as it is.
            if (QUOTED_FIELD.matcher(column).matches() || !column.matches("(?s).*[\",\r\n].*")) {
                row.append(column);
            } else {
                // Inner quotes are doubled: a"b becomes "a""b".
                row.append('"').append(column.replace("\"", "\"\"")).append('"');
            }
        }
        return row.toString();
    }

    /**
     * Offers the file to apps that can send it (mail, drive...), through the app's FileProvider.
     */
    public static void export(Context context, File file, String subject) {
        // The authority must equal the manifest provider's authority, and the file must lie in a
        // path the provider shares, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, file);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/csv")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser lets the user pick the app each time and shows the subject as its title.
        context.startActivity(Intent.createChooser(intent, subject));
    }
}
