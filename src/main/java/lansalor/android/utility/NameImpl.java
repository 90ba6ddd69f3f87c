package lansalor.android.utility;

/**
 * Anything that shows a name.
 */
public interface NameImpl {
    /**
     * Picture uses this as its attachment name, so changing it loses the attachments saved under
     * the old name.
     */
    String getName();
}
