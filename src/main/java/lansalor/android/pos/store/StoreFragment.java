/*
 * Runs a four-page store settings pager with a row of tab labels and a single save action covering
 * every page that has registered. Pages register themselves in a sparse array keyed by page index,
 * as StoreInfoFragment does in onInitialize. On save, every registered page is checked first, and
 * save() is called on each only if all checks pass. Tapping a tab moves the pager, and each page
 * change moves the highlight border to the matching label. onViewInitialized wires the labels,
 * pager and adapter, so tabs and pages work only after it has run.
 */
package lansalor.android.pos.store;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansalor.android.listener.action.ActionSaveListener;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.store.serialnumber.StoreSerialnumberFragment;
import lansalor.android.pos.store.tag.StoreTagFragment;
import lansalor.android.pos.store.tax.StoreTaxFragment;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.view.FlexibleViewPager;

public class StoreFragment extends CustomFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * These indices serve as pager positions, adapter cases and keys into the listener array at
     * once, so COUNT_PAGES must equal the number of cases handled in getItem.
     */
    public static final int PAGE_INFO = 0;
    public static final int PAGE_SERIAL_NUMBER = 1;
    public static final int PAGE_TAG = 2;
    public static final int PAGE_TAX = 3;
    public static final int COUNT_PAGES = 4;

    private TextView info, serialnumber, tag, tax;
    private FlexibleViewPager viewPager;
    /**
     * Filled only by child pages; a page registering again under the same key replaces its earlier
     * entry. COUNT_PAGES is just the initial capacity.
     */
    private SparseArray<OnCheckAndSaveListener> checkAndSaveListenerSparseArray = new SparseArray<>(COUNT_PAGES);

    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.nav_store_setting);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_store, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);

        info = view.findViewById(R.id.tv_info);
        serialnumber = view.findViewById(R.id.tv_serialnumber);
        tag = view.findViewById(R.id.tv_tag);
        tax = view.findViewById(R.id.tv_tax);

        viewPager = view.findViewById(R.id.vp_store);
        // The child fragment manager makes each page a child of this fragment, which is how pages
        // reach it through getParentFragment.
        viewPager.setAdapter(new StorePagerAdpter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(this);
        viewPager.setPagingEnabled(true);

        view.findViewById(R.id.ll_info).setOnClickListener(this);
        view.findViewById(R.id.ll_serialnumber).setOnClickListener(this);
        view.findViewById(R.id.ll_tag).setOnClickListener(this);
        view.findViewById(R.id.ll_tax).setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by other menus, so only the save item is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_save_only, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // All checks run before any save, stopping at the first failure, so nothing is saved
            // unless every registered page passes. SparseArray keeps keys sorted, so info (0) is
            // checked before tax (3). Pages the pager has never created have not registered, so
            // they are neither checked nor saved.
            for (int i = 0; i < checkAndSaveListenerSparseArray.size(); i++) {
                int key = checkAndSaveListenerSparseArray.keyAt(i);
                if (!checkAndSaveListenerSparseArray.get(key).onCheck()) {
                    // Returning true consumes the event without the success toast; the failing
                    // page shows its own message.
                    return true;
                }
            }
            for (int i = 0; i < checkAndSaveListenerSparseArray.size(); i++) {
                int key = checkAndSaveListenerSparseArray.keyAt(i);
                checkAndSaveListenerSparseArray.get(key).save();
            }
            CSApplication.getInstance().longToast(R.string.msg_save_successfully);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Exactly one label gets the bottom-border drawable and the other three are cleared; a
        // position outside 0..3 changes nothing.
        switch (position) {
            case PAGE_INFO:
                serialnumber.setBackground(null);
                info.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                tag.setBackground(null);
                tax.setBackground(null);
                break;
            case PAGE_SERIAL_NUMBER:
                serialnumber.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                info.setBackground(null);
                tag.setBackground(null);
                tax.setBackground(null);
                break;
            case PAGE_TAG:
                serialnumber.setBackground(null);
                info.setBackground(null);
                tag.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                tax.setBackground(null);
                break;
            case PAGE_TAX:
                serialnumber.setBackground(null);
                info.setBackground(null);
                tag.setBackground(null);
                tax.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        // Each tab row maps to its page constant; the highlight is updated by onPageSelected when
        // the page actually changes.
        switch (v.getId()) {
            case R.id.ll_info:
                viewPager.setCurrentItem(PAGE_INFO);
                break;
            case R.id.ll_serialnumber:
                viewPager.setCurrentItem(PAGE_SERIAL_NUMBER);
                break;
            case R.id.ll_tag:
                viewPager.setCurrentItem(PAGE_TAG);
                break;
            case R.id.ll_tax:
                viewPager.setCurrentItem(PAGE_TAX);
                break;
        }
    }

    /**
     * Exposed so a child page can bring itself back into view, as StoreInfoFragment does after a
     * failed check.
     */
    public FlexibleViewPager getViewPager() {
        return viewPager;
    }

    private class StorePagerAdpter extends FragmentPagerAdapter {

        private StorePagerAdpter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount limits positions to 0..3, so the null default is not reached by the pager.
            // FragmentPagerAdapter calls this only when it has no fragment for the position yet.
            switch (position) {
                case PAGE_INFO:
                    return StoreInfoFragment.newInstance();
                case PAGE_SERIAL_NUMBER:
                    return StoreSerialnumberFragment.newInstance();
                case PAGE_TAG:
                    return StoreTagFragment.newInstance();
                case PAGE_TAX:
                    return StoreTaxFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return COUNT_PAGES;
        }
    }

    public SparseArray<OnCheckAndSaveListener> getCheckAndSaveListenerSparseArray() {
        return checkAndSaveListenerSparseArray;
    }

    /**
     * Returning false from onCheck vetoes the save for all pages; save() comes from
     * ActionSaveListener.
     */
    public interface OnCheckAndSaveListener extends ActionSaveListener {
        boolean onCheck();
    }

}
