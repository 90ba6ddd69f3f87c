/*
 * A request description that also supplies a progress view, which may be null.
 */
package lansalor.android.utility.volley;

import lansalor.android.progressview.ProgressView;
import lansalor.android.volley.RequestInfo;

public interface RequestInfoWithProgressView extends RequestInfo {
    ProgressView getProgressView();
}
