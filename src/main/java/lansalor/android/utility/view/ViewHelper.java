/*
 * Renders a view into a new ARGB_8888 bitmap, at its measured size or at a given size.
 */
package lansalor.android.utility.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewHelper {

    public static Bitmap createBitmap(View view) {
        // The view must already be measured. A zero width or height makes Bitmap.createBitmap
        // throw IllegalArgumentException.
        return createBitmap(view, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public static Bitmap createBitmap(View view, int width, int height) {
        Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }
}
