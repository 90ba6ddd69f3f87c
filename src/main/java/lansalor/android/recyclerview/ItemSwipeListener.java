/*
 * Deprecated callback receiving a swiped item's view and adapter position.
 */
package lansalor.android.recyclerview;

import android.view.View;

@Deprecated
public interface ItemSwipeListener {
    void onItemSwipe(View view, int position);
}
