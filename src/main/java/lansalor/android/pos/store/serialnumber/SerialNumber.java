/*
 * Builds serial numbers from an optional text prefix, the current year, month and day, and a
 * zero-padded counter, each part switched on or off separately. getNextNumber issues a number and
 * changes state: it stamps the current time and advances the counter. The counter restarts at the
 * minimum when the chosen cycle period has passed since the last stamp, or when it has left its
 * range. review builds the same layout from the stored stamp and the minimum number without
 * changing anything, for previews. The three part holders are reached through getters and edited
 * in place.
 */
package lansalor.android.pos.store.serialnumber;

import android.text.TextUtils;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SerialNumber {

    private Starter starter = new Starter();
    private DateRecorded dateRecorded = new DateRecorded();
    private Ending ending = new Ending();

    /**
     * Returns the next serial number and consumes it: currentNo and the date stamp change in this
     * object only.
     */
    public String getNextNumber() {
        String nextNumber = "";
        if (starter.isEnabled && !TextUtils.isEmpty(starter.title)) nextNumber += starter.title;

        // The period check must run before refreshDate overwrites the stored stamp; in the other
        // order it would compare now with now and the counter would never restart.
        boolean isMustReset = dateRecorded.isDateChanged(ending.typeToCycle);
        dateRecorded.refreshDate();
        if (dateRecorded.isYearEnabled) nextNumber += DateRecorded.YEAR_FORMAT.format(dateRecorded.getDate());
        if (dateRecorded.isMonthEnabled) nextNumber += DateRecorded.MONTH_FORMAT.format(dateRecorded.getDate());
        if (dateRecorded.isDayEnabled) nextNumber += DateRecorded.DAY_FORMAT.format(dateRecorded.getDate());

        if (ending.isEnabled) {
            // Also recovers a counter pushed past the range: with minNo 1 and maxNo 999, issuing
            // 999 leaves currentNo 1000, so the next call gives 001 rather than 1000.
            if (isMustReset
                    || ending.maxNo < ending.currentNo
                    || ending.minNo > ending.currentNo) ending.currentNo = ending.minNo;

            nextNumber += ending.getNumber();
            // Incremented after formatting, so currentNo holds the number the next call will
            // issue.
            ending.currentNo++;
        }

        return nextNumber;
    }

    /**
     * Preview only: uses the stored stamp as is and minNo rather than currentNo, and changes no
     * state.
     */
    public String review() {
        String reviewString = "";
        if (starter.isEnabled && !TextUtils.isEmpty(starter.title)) reviewString += starter.title;

        if (dateRecorded.isYearEnabled) reviewString += DateRecorded.YEAR_FORMAT.format(dateRecorded.getDate());
        if (dateRecorded.isMonthEnabled) reviewString += DateRecorded.MONTH_FORMAT.format(dateRecorded.getDate());
        if (dateRecorded.isDayEnabled) reviewString += DateRecorded.DAY_FORMAT.format(dateRecorded.getDate());

        // A negative minNo or maxNo marks an empty range field, so the counter part is left out
        // until both are set; with minNo 1 and digit 3 it shows 001.
        if (ending.isEnabled) if (ending.minNo >= 0
                && ending.maxNo >= 0) reviewString += ending.format(ending.minNo);

        return reviewString;
    }

    public Starter getStarter() {
        return starter;
    }

    public DateRecorded getDateRecorded() {
        return dateRecorded;
    }

    public Ending getEnding() {
        return ending;
    }

    /**
     * Prefix part; enabled by default, but it adds nothing while its title is null or empty.
     */
    public class Starter {

        private String title;
        private boolean isEnabled = true;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public void setEnabled(boolean enabled) {
            isEnabled = enabled;
        }
    }

    /**
     * Counter part: currentNo is padded with zeros to digit places and restarts at minNo when out
     * of range or when typeToCycle reports a new period.
     */
    public static class Ending {

        public static final int DEFAULT_MINI_NUMBER = 1;
        public static final int DEFAULT_MAX_NUMBER = 999;
        public static final int DEFAULT_DIGIT = 3;

        private int digit = DEFAULT_DIGIT;
        private int minNo = DEFAULT_MINI_NUMBER;
        private int maxNo = DEFAULT_MAX_NUMBER;
        private int currentNo = DEFAULT_MINI_NUMBER;
        private boolean isEnabled = true;
        private TypeToCycle typeToCycle = TypeToCycle.YEAR;

        /**
         * Period after which the counter restarts; LIST keeps declaration order, so list indexes
         * and values map one to one.
         */
        public enum TypeToCycle {
            YEAR, MONTH, DAY;
            public static final List<TypeToCycle> LIST = Arrays.asList(TypeToCycle.values());

            /**
             * Returns a localized label from application resources, so the enum can be shown
             * directly in a spinner adapter.
             */
            @Override
            public String toString() {
                switch (this) {
                    case YEAR:
                        return CSApplication.getInstance().getString(R.string.storeSerialnumber_yearSpinner);
                    case MONTH:
                        return CSApplication.getInstance().getString(R.string.storeSerialnumber_monthSpinner);
                    case DAY:
                        return CSApplication.getInstance().getString(R.string.storeSerialnumber_daySpinner);
                    default:
                        return super.toString();
                }
            }
        }

        /**
         * Builds a pattern such as %03d from digit, so 7 becomes 007; a value wider than digit is
         * printed in full, not cut, so 1234 stays 1234.
         */
        private String format(int number) {
            StringBuilder format = new StringBuilder("%0");
            format.append(digit).append("d");
            return String.format(format.toString(), number);
        }

        public String getNumber() {
            return format(currentNo);
        }

        public int getMinNo() {
            return minNo;
        }

        public void setMinNo(int minNo) {
            this.minNo = minNo;
        }

        public int getMaxNo() {
            return maxNo;
        }

        public void setMaxNo(int maxNo) {
            this.maxNo = maxNo;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public void setEnabled(boolean enabled) {
            isEnabled = enabled;
        }

        public int getDigit() {
            return digit;
        }

        public void setDigit(int digit) {
            this.digit = digit;
        }

        public int getCurrentNo() {
            return currentNo;
        }

        public TypeToCycle getTypeToCycle() {
            return typeToCycle;
        }

        public void setTypeToCycle(TypeToCycle autoReset) {
            this.typeToCycle = autoReset;
        }
    }

    /**
     * Date part, plus the stamp of the last issued number, which isDateChanged compares against
     * the current time.
     */
    public static class DateRecorded {

        private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yyyy", Locale.getDefault());
        private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MM", Locale.getDefault());
        private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd", Locale.getDefault());

        /**
         * Epoch milliseconds of the last refresh; a new instance starts at its creation time.
         */
        private long time;

        private boolean isYearEnabled = true;
        private boolean isMonthEnabled = true;
        private boolean isDayEnabled = true;

        private DateRecorded() {
            refreshDate();
        }

        private void refreshDate() {
            time = new Date().getTime();
        }

        /**
         * Each case reads the current field before setTime loads the stored stamp into the same
         * calendar, then compares with greater-than, so only a later value counts as a change.
         */
        private boolean isDateChanged(Ending.TypeToCycle mustUpdateTypeToCycle) {
            Calendar calendar = Calendar.getInstance();
            switch (mustUpdateTypeToCycle) {
                case YEAR:
                    int thisYear = calendar.get(Calendar.YEAR);

                    calendar.setTime(getDate());
                    int oldYear = calendar.get(Calendar.YEAR);

                    return
                            thisYear > oldYear;

                case MONTH:
                    int thisMonth = calendar.get(Calendar.MONTH);

                    calendar.setTime(getDate());
                    int oldMonth = calendar.get(Calendar.MONTH);

                    // The year test is needed because the month index repeats every year: a stamp
                    // in March of last year against January now gives month 0, not greater than 2,
                    // yet the year changed.
                    return
                            isDateChanged(Ending.TypeToCycle.YEAR)
                                    || thisMonth > oldMonth;

                case DAY:
                    int thisDay = calendar.get(Calendar.DAY_OF_YEAR);

                    calendar.setTime(getDate());
                    int oldDay = calendar.get(Calendar.DAY_OF_YEAR);

                    // DAY_OF_YEAR rather than day of month, so the 5th of two different months
                    // still counts as a change; the year test covers the count starting over each
                    // January.
                    return
                            isDateChanged(Ending.TypeToCycle.YEAR)
                                    || thisDay > oldDay;

                default:
                    return false;
            }
        }

        /**
         * Returns a new Date each call, so callers cannot alter the stored stamp.
         */
        public Date getDate() {
            return new Date(time);
        }

        public boolean isYearEnabled() {
            return isYearEnabled;
        }

        public void setYearEnabled(boolean yearEnabled) {
            isYearEnabled = yearEnabled;
        }

        public boolean isMonthEnabled() {
            return isMonthEnabled;
        }

        public void setMonthEnabled(boolean monthEnabled) {
            isMonthEnabled = monthEnabled;
        }

        public boolean isDayEnabled() {
            return isDayEnabled;
        }

        public void setDayEnabled(boolean dayEnabled) {
            isDayEnabled = dayEnabled;
        }
    }
}
