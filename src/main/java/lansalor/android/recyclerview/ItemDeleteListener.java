/*
 * Callback receiving an item's view and adapter position for deletion.
 */
package lansalor.android.recyclerview;

import android.view.View;

public interface ItemDeleteListener {
    void onItemDelete(View view, int position);
}
