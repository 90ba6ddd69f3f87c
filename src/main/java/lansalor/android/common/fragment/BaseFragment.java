/*
 * Base fragment that hides the soft keyboard around its view and its menu handling, and gives
 * typed access to a BaseActivity host.
 */
package lansalor.android.common.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;

import lansalor.android.common.activity.BaseActivity;
import lansalor.android.utility.keyboard.KeyboardHelper;

public class BaseFragment extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers KeyboardHelper's soft-input hiding on the fragment's root view once that view
        // exists.
        KeyboardHelper.setHidingSoftInputEventForView(getActivity(), view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard before menu handling; getBaseActivity throws if the host is not a
        // BaseActivity.
        KeyboardHelper.hideSoftInputFromWindow(getActivity(), getBaseActivity().getCurrentFocus());
        return super.onOptionsItemSelected(item);
    }

    public BaseActivity getBaseActivity() {
        if (!(getActivity() instanceof BaseActivity)) {
            throw new RuntimeException("The activity attaching this fragment does not extend BaseActivity.");
        }
        return (BaseActivity) getActivity();
    }

    /**
     * Returns false by default; subclasses may override it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
