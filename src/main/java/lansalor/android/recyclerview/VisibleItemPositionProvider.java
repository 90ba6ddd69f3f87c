package lansalor.android.recyclerview;

/**
 * Supplies the adapter positions of the first and last visible rows.
 */
public interface VisibleItemPositionProvider {
    int getFirstVisibleItemPosition();
    int getLastVisibleItemPosition();
}
