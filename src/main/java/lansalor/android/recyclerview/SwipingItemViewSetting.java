/*
 * Per-row state for a swipeable row: whether its hidden view is revealed, and whether it should be
 * closed on its next attach. Setters return this for chaining.
 */
package lansalor.android.recyclerview;

@Deprecated
public class SwipingItemViewSetting {

    private boolean isVisible;
    private boolean isToBeReset;

    public boolean isVisible() {
        return isVisible;
    }

    public SwipingItemViewSetting setVisible(boolean visible) {
        isVisible = visible;
        return this;
    }

    public boolean isToBeReset() {
        return isToBeReset;
    }

    public SwipingItemViewSetting setToBeReset(boolean toBeReset) {
        isToBeReset = toBeReset;
        return this;
    }
}
