package lansalor.android.utility.exception;

/**
 * Checked exception whose message is meant to be shown to the user.
 */
public class CSException extends Exception {
    /**
     * The message reaches the user as it is, so word it for them.
     */
    public CSException(String message) {
        super(message);
    }
}
