/*
 * Touch listener that lets a view inside a FrameLayout be dragged around the screen and still be
 * clicked. It measures the status bar, action bar and screen once in the constructor. On each move
 * it centers the view under the finger in parent coordinates, clamped so the view stays on screen.
 */
package lansalor.android.utility.view;

import android.app.Activity;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * This class using for move view to any position on screen
 */
public class TouchViewToDrag implements View.OnTouchListener {
    private int screenWidth;
    private int screenHeight;
    /**
     * Status bar plus action bar height in pixels, used to convert raw screen Y into the parent's
     * Y. Each part is 0 when its resource or attribute is not found.
     */
    private int adjustHeight;
    /**
     * Despite their names, these hold the raw finger position at ACTION_DOWN, which is compared on
     * release.
     */
    private float dX;
    private float dY;
    private long timeDown;

    public TouchViewToDrag(Activity activity) {
        int statusBarHeight = 0;
        // Looks up the system dimension by name; a result of 0 means it is missing, and the height
        // then stays 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        // The obtained attributes are recycled right after reading the single value.
        styledAttributes.recycle();
        this.adjustHeight = statusBarHeight + actionBarHeight;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.dX = motionEvent.getRawX();
                this.dY = motionEvent.getRawY();
                timeDown = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Centers the view on the finger. For example, rawY 300, view height 100 and
                // adjustHeight 200 give 300 - 50 - 200 = 50.
                int newXView = (int) motionEvent.getRawX() - view.getWidth() / 2;
                int newYView = (int) (motionEvent.getRawY() - view.getHeight() / 2) - adjustHeight;

                // Clamps within the screen. For example, rawX 1050 with view width 200 gives 950,
                // which is clamped to 1080 - 200 = 880 on a 1080-pixel-wide screen.
                newXView = Math.min(Math.max(newXView, 0), screenWidth - view.getWidth());
                newYView = Math.min(Math.max(0, newYView), screenHeight - view.getHeight() - adjustHeight);

                // Fresh params replace the old ones entirely, so the view keeps its current size
                // and is placed only by its top and left margins. The parent must be a
                // FrameLayout.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
                params.setMargins(newXView, newYView, 0, 0);
                view.setLayoutParams(params);
                break;
            case MotionEvent.ACTION_UP:
                // Counts as a click when the finger moved less than 1 pixel on both axes, or when
                // the press lasted under 100 ms.
                if (Math.abs(this.dX - motionEvent.getRawX()) < 1F && Math.abs(this.dY - motionEvent.getRawY()) < 1F ||
                        Math.abs(timeDown - System.currentTimeMillis()) < 100) {
                    view.performClick();
                }
                break;
        }
        // Consumes every event, so the view's own touch handling never runs and clicks come only
        // from performClick.
        return true;
    }
}
