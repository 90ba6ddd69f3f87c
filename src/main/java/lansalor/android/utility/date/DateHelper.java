package lansalor.android.utility.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Display formats for dates (the same pattern as Json.GSON) and day arithmetic on calendars.
 * The formats are not thread-safe; use them on the UI thread.
 */
public class DateHelper {
    /**
     * Locale.getDefault is read once, when the class loads, so a later locale change does not
     * reach these formats.
     */
    public static final SimpleDateFormat CUSTOM_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat CUSTOM_WITHOUT_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * Moves the calendar to the start (00:00:00.000) of its day.
     */
    public static void setTimeZero(Calendar calendar) {
        // HOUR_OF_DAY rather than HOUR, so an afternoon time goes to midnight and not to noon.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
