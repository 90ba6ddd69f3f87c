package lansalor.android.pos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as Android does, inside Robolectric: the application from the manifest, then
 * MainActivity from its launcher intent; prints the title and what the screen shows.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends PosTestSupport {

    @Test
    public void startAndShow() {
        MainActivity activity = start();
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.findViewById(R.id.layout_for_fragment));
    }

    /**
     * Walks the tree depth first; EditText must be tested before TextView, since it is one, or an
     * empty field would print nothing instead of its hint.
     */
    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children print.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getText() + " | " + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
