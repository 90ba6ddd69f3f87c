/*
 * Declares one callback that enters a given fragment, with a backTracking flag.
 */
package lansalor.android.utility.fragment;

import android.app.Fragment;

public interface FragmentEntrance {
	
	public void enter(Fragment fragment, boolean backTracking);

}
