package lansalor.android.utility.exception;

/**
 * Wraps an unexpected failure inside the app's own code, e.g. during fragment initialization.
 */
public class InternalException extends Exception {
    /**
     * Keeps the original failure as the cause, so getCause and the stack trace show where it
     * started.
     */
    public InternalException(Throwable cause) {
        super(cause);
    }
}
