/*
 * Hosts a two-page pager, list at page 0 and detail at page 1, both half width in landscape with
 * swiping off there. It routes between the pages: the list supplies create, save and search
 * listeners through setters, the detail page registers through setDetailFragment, and a selection
 * reaches the detail page through onSelected. Menu actions use them: add calls the create
 * listener, shows a blank user and moves to the detail page; save passes the save listener to the
 * detail page's save. The save item's visibility follows the current page and the orientation.
 */
package lansalor.android.pos.user;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import lansalor.android.listener.action.ActionCreateListener;
import lansalor.android.listener.object.ObjectSaveListener;
import lansalor.android.listener.object.ObjectSelectListener;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.view.FlexibleViewPager;
import lansalor.android.utility.view.SearchViewHealper;

/**
 * The user list and the selected or new user's details: two pages of a pager, shown side by side
 * in landscape. The list page registers its listeners here; the detail page registers itself.
 */
public class UserFragment extends CustomFragment implements ObjectSelectListener<User>, ViewPager.OnPageChangeListener {

    private static final int PAGE_LIST = 0;
    /**
     * Package-visible so other classes in this package can name the detail page.
     */
    static final int PAGE_DETAIL = 1;

    private FlexibleViewPager viewPager;
    private SearchView searchView;
    private MenuItem saveItem;
    private ActionCreateListener actionCreateListener;
    private ObjectSaveListener<User> saveListener;
    private SearchView.OnQueryTextListener onQueryTextListener;
    private UserDetailFragment detailFragment;

    public static UserFragment newInstance() {
        return new UserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.nav_user_manage);
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        viewPager = view.findViewById(R.id.vp_user);
        viewPager.setAdapter(new UserPagerAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(this);
        // In landscape both pages fit side by side, so swiping is turned off.
        viewPager.setPagingEnabled(!isLandscape());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops any items already in the menu before adding the add, save and search items.
        menu.clear();
        inflater.inflate(R.menu.menu_add, menu);
        inflater.inflate(R.menu.menu_save_only, menu);
        searchView = SearchViewHealper.initialize(getActivity(), menu.findItem(R.id.action_search));
        // The listener may still be null here; setOnQueryTextListener applies it when the list
        // registers later.
        searchView.setOnQueryTextListener(onQueryTextListener);
        saveItem = menu.findItem(R.id.action_save);
        // Visibility is set as soon as the save item exists, since page changes before this found
        // no item.
        showSaveItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // The create listener is told first, then the blank user is shown and the pager
                // moves to the detail page.
                actionCreateListener.create();
                onSelected(new User());
                setPage(PAGE_DETAIL);
                break;
            case R.id.action_search:
                SearchViewHealper.focusWithKeyboard(searchView);
                break;
            case R.id.action_save:
                // detailFragment must already be registered; it is set when the detail page
                // initializes.
                detailFragment.save(saveListener);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSelected(User user) {
        detailFragment.setUser(user);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Each page change recomputes whether save is offered.
        showSaveItem();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setPage(int page) {
        viewPager.setCurrentItem(page);
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public void setActionCreateListener(ActionCreateListener actionCreateListener) {
        this.actionCreateListener = actionCreateListener;
    }

    public void setSaveListener(ObjectSaveListener<User> saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * The list page may register before or after the menu is made.
     */
    public void setOnQueryTextListener(SearchView.OnQueryTextListener onQueryTextListener) {
        this.onQueryTextListener = onQueryTextListener;
        if (searchView != null) {
            searchView.setOnQueryTextListener(onQueryTextListener);
        }
    }

    void setDetailFragment(UserDetailFragment detailFragment) {
        this.detailFragment = detailFragment;
    }

    /**
     * Save is offered where the details show: on the detail page, or always in landscape.
     */
    private void showSaveItem() {
        if (saveItem != null) {
            // && binds before ||: landscape, or a built pager on the detail page; for example,
            // portrait on the list page hides save.
            saveItem.setVisible(isLandscape() || viewPager != null && viewPager.getCurrentItem() == PAGE_DETAIL);
        }
    }

    private static boolean isLandscape() {
        // Read on each call, so it follows the current orientation.
        return CSApplication.getInstance().getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE;
    }

    private class UserPagerAdapter extends FragmentPagerAdapter {

        private UserPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are made on demand by FragmentPagerAdapter; any position other than PAGE_LIST
            // gives the detail page.
            return position == PAGE_LIST ? UserListFragment.newInstance() : UserDetailFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public float getPageWidth(int position) {
            // Half width in landscape lets both pages show at once; full width in portrait shows
            // one.
            return isLandscape() ? 0.5f : 1f;
        }
    }
}
