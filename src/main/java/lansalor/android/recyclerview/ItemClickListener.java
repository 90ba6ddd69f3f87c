/*
 * Callback receiving the clicked item view and its adapter position.
 */
package lansalor.android.recyclerview;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
