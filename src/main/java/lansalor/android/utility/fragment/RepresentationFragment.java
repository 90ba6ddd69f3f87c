/*
 * Hosts another fragment as its child. The target class name is stored in the arguments. On first
 * creation, that class's static no-argument newInstance is called by reflection and the result is
 * placed in the child container. On recreation, the child manager keeps its fragments and only the
 * back stack is cleared. Any reflection failure shows a toast with the message and finishes the
 * activity.
 */
package lansalor.android.utility.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lansalor.android.common.fragment.BaseFragment;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RepresentationFragment extends BaseFragment {

	private static final String ARG_CLASS_NAME = "ARG_CLASS_NAME";

	public static RepresentationFragment newInstance(Class<? extends Fragment> fragmentClass) {
		return newInstance(fragmentClass.getName());
	}

	public static RepresentationFragment newInstance(String className) {
		RepresentationFragment fragment = new RepresentationFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CLASS_NAME, className);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments there is no class name, so no child is created.
		if (getArguments() == null) return;
		FragmentHelper fh = FragmentHelper.newInstance(getChildFragmentManager());
		try {
			if (savedInstanceState == null) {
				// getDeclaredMethod finds only methods declared on that class itself, not
				// inherited ones, and invoke with a null target requires the method to be static.
				Method method = Class
						.forName(getArguments().getString(ARG_CLASS_NAME))
						.getDeclaredMethod("newInstance");
				Fragment fragment = (Fragment) method.invoke(null);
				fh.replace(fragment).commit();
			} else {
				// Children restored by the child manager stay; only entries pushed onto its back
				// stack are popped.
				if (fh.getFragmentManager().getBackStackEntryCount() > 0) {
					fh.popAllBackStacks();
				}
			}
		} catch (IllegalAccessException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
			CSApplication.getInstance().longToast(e.getMessage());
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_representation, container, false);
	}
}
