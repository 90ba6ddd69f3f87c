/*
 * Empty hooks for landscape and portrait display; both do nothing.
 */
package lansalor.android.utility.fragment;

public class Orientation {

	// 裝置顯示為橫向
	public void landscape() {

	}

	// 裝置顯示為縱向
	public void portrait() {

	}
}
