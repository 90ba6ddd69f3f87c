/*
 * Holds the currency label, the UI language and the number of decimal places used for money, and
 * formats and rounds amounts to that precision. The NumberFormat is built lazily on first use.
 * Being transient, it is left out when the object is serialized. setMoneyDecimalDigit does not
 * touch an existing formatter, so refreshFormat must follow a change of digit count.
 */
package lansalor.android.pos.setting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

public class SystemSetting {

    public static final int MINIMUM_INTEGER_DIGITS = 1;
    public static final int MAXIMUM_INTEGER_DIGITS = 10;

    private String currency = "";
    private int moneyDecimalDigit = 1;
    private Language language;
    /**
     * Built by getMoneyFormat; a freshly loaded instance starts with null here and rebuilds it on
     * demand.
     */
    private transient NumberFormat moneyFormat;

    public String format(double value) {
        // With zero places the result is a plain rounded long, with no grouping (1234.5 gives
        // "1235"). Otherwise the formatter's locale grouping and fixed fraction digits apply, for
        // example "1,234.50" with 2 places in an English locale.
        return moneyDecimalDigit == 0
                ? String.valueOf(Math.round(value))
                : getMoneyFormat().format(value);
    }

    public double round(double value) {
        return round(value, moneyDecimalDigit);
    }

    /**
     * Example: round(2.345, 2) scales the decimal text "2.345" to 234.5, Math.round gives 235, and
     * 235 / 100 = 2.35. Negative places throw IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }
        long factor = (long) Math.pow(10, places);
        // The value's decimal text is scaled, so 1.005, held as 1.00499..., gives 100.5 exactly.
        return (Math.round(BigDecimal.valueOf(value).movePointRight(places).doubleValue())) / (double) factor;
    }

    /**
     * Strips grouping commas so that formatted text can be parsed back as a number.
     */
    public static String removeComma(String format) {
        return format.replaceAll(",", "");
    }

    public void refreshFormat() {
        // If no formatter exists yet, nothing is updated; getMoneyFormat reads the current digit
        // count when it builds one.
        if (moneyFormat == null) {
            return;
        }
        moneyFormat.setMinimumFractionDigits(moneyDecimalDigit);
        moneyFormat.setMaximumFractionDigits(moneyDecimalDigit);
    }

    private NumberFormat getMoneyFormat() {
        if (moneyFormat == null) {
            synchronized (this) {
                if (moneyFormat == null) {
                    NumberFormat format = NumberFormat.getInstance();
                    format.setMinimumFractionDigits(moneyDecimalDigit);
                    format.setMaximumFractionDigits(moneyDecimalDigit);
                    format.setMaximumIntegerDigits(MAXIMUM_INTEGER_DIGITS);
                    format.setMinimumIntegerDigits(MINIMUM_INTEGER_DIGITS);
                    // HALF_UP makes the displayed value round halves away from zero, matching
                    // Math.round for positive values.
                    format.setRoundingMode(RoundingMode.HALF_UP);
                    moneyFormat = format;
                }
            }
        }
        return moneyFormat;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getMoneyDecimalDigit() {
        return moneyDecimalDigit;
    }

    public void setMoneyDecimalDigit(int moneyDecimalDigit) {
        this.moneyDecimalDigit = moneyDecimalDigit;
    }

}
