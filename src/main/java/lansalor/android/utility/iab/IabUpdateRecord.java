/*
 * Holds one flag recording whether in-app billing was connected during an update.
 */
package lansalor.android.utility.iab;

public class IabUpdateRecord {
    private boolean isIabConnectedWhenUpdating;

    public boolean isIabConnectedWhenUpdating() {
        return isIabConnectedWhenUpdating;
    }

    public void setIabConnectedWhenUpdading(boolean isIabConnectedWhenUpdating) {
        this.isIabConnectedWhenUpdating = isIabConnectedWhenUpdating;
    }
}
