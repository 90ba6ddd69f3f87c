package lansalor.android.pos.store.serialnumber;

import com.google.gson.JsonObject;

import org.junit.Test;

import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.store.serialnumber.SerialNumber.Ending.TypeToCycle;
import lansalor.android.utility.json.Json;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

/**
 * The rules of the numbers the next orders take; the recorded date of the last number is set
 * through the stored form, as the order screen reads it from the preferences.
 */
public class SerialNumberTest extends PosTestSupport {

    @Test
    public void numberIsBuiltFromItsParts() {
        // Last used now, so no cycle rolls over and the stored 998 is the next number handed out.
        SerialNumber number = stored(Calendar.getInstance(), TypeToCycle.YEAR, 998);
        number.getStarter().setTitle("A-");
        number.getDateRecorded().setYearEnabled(true);
        number.getDateRecorded().setDayEnabled(true);
        // stored() leaves the month off, so the date part is the year followed by the day of month
        // with no month between.
        String date = new SimpleDateFormat("yyyydd", Locale.getDefault()).format(new Date());
        // The preview shows the first number and uses none up.
        assertEquals("A-" + date + "001", number.review());
        // Each call uses a number up, so the counter moves on to 999 after this.
        assertEquals("A-" + date + "998", number.getNextNumber());

        number.getStarter().setEnabled(false);
        number.getEnding().setMaxNo(5000);
        number.getEnding().setMinNo(1000);
        // The running number is already below the new minimum, so it comes out as 1000 instead of
        // 999.
        assertEquals(date + "1000", number.getNextNumber());
        number.getEnding().setEnabled(false);
        // With the ending off, only the date part is left.
        assertEquals(date, number.getNextNumber());
    }

    @Test
    public void runningNumberRestartsWhenItsCycleRollsOver() {
        Calendar now = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);

        assertEquals("007", stored(now, TypeToCycle.DAY, 7).getNextNumber());
        // A DAY cycle last used yesterday has rolled over, so the number restarts at 001 whatever
        // was stored.
        assertEquals("001", stored(yesterday, TypeToCycle.DAY, 7).getNextNumber());
        // The same month a year ago is an earlier month cycle too.
        assertEquals("001", stored(lastYear, TypeToCycle.MONTH, 7).getNextNumber());
        // A clock set back starts no new cycle.
        assertEquals("007", stored(nextYear, TypeToCycle.YEAR, 7).getNextNumber());

        SerialNumber number = stored(lastYear, TypeToCycle.YEAR, 7);
        // After a rollover the count starts again from 001 and then goes on from there.
        assertEquals("001", number.getNextNumber());
        assertEquals("002", number.getNextNumber());
    }

    /**
     * A number with only its running part, last used at the given time, read from its stored form.
     */
    private static SerialNumber stored(Calendar lastUsed, TypeToCycle cycle, int currentNo) {
        SerialNumber number = new SerialNumber();
        // With every date part off, a number is just its zero-padded running part, for example
        // "007".
        number.getDateRecorded().setYearEnabled(false);
        number.getDateRecorded().setMonthEnabled(false);
        number.getDateRecorded().setDayEnabled(false);
        number.getEnding().setTypeToCycle(cycle);
        JsonObject json = Json.DateType.CUSTOM.getJsonObject(number);
        // The last-used time goes in as epoch milliseconds under dateRecorded's "time", so any
        // past or future time can be set.
        json.getAsJsonObject("dateRecorded").addProperty("time", lastUsed.getTimeInMillis());
        json.getAsJsonObject("ending").addProperty("currentNo", currentNo);
        return Json.DateType.CUSTOM.getFromJson(json, SerialNumber.class);
    }
}
