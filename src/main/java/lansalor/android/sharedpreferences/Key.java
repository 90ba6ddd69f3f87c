package lansalor.android.sharedpreferences;

/**
 * Names of the values kept in the app's preferences; the constant's name is the stored name.
 */
public enum Key {
    /**
     * Only the names are stored, so renaming or removing a constant loses what was saved under it;
     * the order doesn't matter.
     */
    DATA_VERSION,
    INITIATION,
    LAST_LOGIN_ACCOUNT,
    SYSTEM_SETTING,
    STORE,
    TAX,
    ORDER_TAG,
    CHECK_OUT,
    SERIAL_NUMBER,
    ORDER_DAILY_QUANTITY_LIMIT,
    PRINTER_PATTERN,
    PRINT_MODE,
    PAPER_WIDTH,
    IS_CASH_DRAWER,
    WIFI_PRINTER_IP,
    WIFI_PRINTER_PORT,
    IAB_UPDATE_RECORD,
    IAB_SUBSCRIPTION_NOTIFY
}
