package lansalor.android.utility.keyboard;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardHelper {

    /**
     * Hides the soft keyboard of the window holding view; a null context or view (no focus) is
     * ignored.
     */
    public static void hideSoftInputFromWindow(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard whether it was opened by the user or implicitly.
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Touching view or any view inside it, other than a text field, hides the keyboard. The touch
     * is not consumed, and touch listeners set on those views before are replaced.
     */
    public static void setHidingSoftInputEventForView(final Context context, View view) {
        // Text fields keep their own touch handling, so touching one can still bring up the
        // keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // v is the touched view; its window token is enough to hide the keyboard.
                    hideSoftInputFromWindow(context, v);
                    // Returning false lets the touch go on to the view's own click and scroll
                    // handling.
                    return false;
                }
            });
        }
        // Covers only the views present now; views added later get no listener.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setHidingSoftInputEventForView(context, group.getChildAt(i));
            }
        }
    }
}
