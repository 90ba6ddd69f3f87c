/*
 * Wraps a FragmentManager to place fragments in one fixed container. Fragments are tagged with
 * their simple class name unless a tag is given, which lets findFragment(Class) locate them later.
 * replace and show return uncommitted transactions that the caller must commit, while add commits
 * itself.
 */
package lansalor.android.utility.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import lansalor.android.pos.R;

public class FragmentHelper {

	public static final int ID_LAYOUT_FOR_FRAGMENT = R.id.layout_for_fragment;
	private FragmentManager fm;

	public static FragmentHelper newInstance(FragmentManager fm) {
		return new FragmentHelper(fm);
	}

	public FragmentHelper(FragmentManager fm) {
		this.fm = fm;
	}

	public FragmentTransaction replace(Fragment fragment, String tag) {
		return fm.beginTransaction().replace(
				ID_LAYOUT_FOR_FRAGMENT,
				fragment,
				tag);
	}

	public FragmentTransaction replace(Fragment fragment) {
		return replace(fragment, fragment.getClass().getSimpleName());
	}

	public void add(Fragment fragment, String tag) {
		// Added fragments start hidden and appear only after a later show is committed.
		fm.beginTransaction()
				.add(ID_LAYOUT_FOR_FRAGMENT, fragment, tag)
				.hide(fragment)
				.commit();
	}

	public void add(Fragment fragment) {
		fm.beginTransaction()
				.add(ID_LAYOUT_FOR_FRAGMENT, fragment, fragment.getClass().getSimpleName())
				.hide(fragment)
				.commit();
	}

	public FragmentTransaction show(Class<? extends Fragment> fragmentClass) {
		// Looks the fragment up by simple class name, so it only finds fragments added or replaced
		// without a custom tag.
		return fm
				.beginTransaction()
				.show(findFragment(fragmentClass));
	}

	public FragmentTransaction show(String tag) {
		return fm
				.beginTransaction()
				.show(findFragment(tag));
	}

	public void popAllBackStacks() {
		// A null name with the inclusive flag pops every back stack entry immediately.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public Fragment findFragment(Class<? extends Fragment> fragmentClass) {
		return fm.findFragmentByTag(fragmentClass.getSimpleName());
	}

	public Fragment findFragment(String tag) {
		return fm.findFragmentByTag(tag);
	}

	public FragmentManager getFragmentManager() {
		return fm;
	}
}
