/*
 * Hosts the printer screen as a two-page pager, with general settings on page 0 and the receipt
 * layout on page 1. Tapping either tab row moves the pager. Each page change then moves the
 * underline background to the matching tab and shows the save menu only on the layout page. The
 * save action is forwarded to a listener that the layout container page registers through
 * setSaveListener while it initializes.
 */
package lansalor.android.pos.printer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lansalor.android.listener.action.ActionSaveListener;
import lansalor.android.pos.R;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.view.FlexibleViewPager;

/**
 * 印表機的設置Fragment
 */
public class PrinterFragment extends CustomFragment implements ViewPager.OnPageChangeListener {
    /**
     * 設置頁面的按鈕
     */
    private TextView tvSetting;
    /**
     * 佈局格式設置頁面的按鈕
     */
    private TextView tvPattern;
    /**
     * 儲存監聽器
     */
    private ActionSaveListener saveListener;

    /**
     * 建構Fragment
     *
     * @return Fragment
     */
    public static PrinterFragment newInstance() {
        return new PrinterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu is turned on here, then off again in onViewInitialized, because the pager opens
        // on the settings page, which has no save action.
        getActivity().setTitle(R.string.nav_printer);
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_printer, container, false);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        tvSetting = view.findViewById(R.id.tv_setting);
        tvPattern = view.findViewById(R.id.tv_pattern);
        // Kept final so the two tab click listeners below can move this pager.
        final FlexibleViewPager viewPager = view.findViewById(R.id.vp_printer);
        viewPager.setAdapter(new PrinterPagerAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(this);
        // Page 0 is shown first, so the save menu stays hidden until onPageSelected reaches page
        // 1.
        setHasOptionsMenu(false);
        view.findViewById(R.id.ll_pattern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        view.findViewById(R.id.ll_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the activity or other fragments, so the menu holds only the save
        // action.
        menu.clear();
        inflater.inflate(R.menu.menu_save_only, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // saveListener is set by PrinterPatternContainerFragment during its own initialization.
        // The item is still passed on to the superclass.
        if (item.getItemId() == R.id.action_save) {
            saveListener.save();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Positions follow the adapter's order: 0 is settings and 1 is the layout container.
        switch (position) {
            case 0:
                tvSetting.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                tvPattern.setBackground(null);
                setHasOptionsMenu(false);
                break;
            case 1:
                tvSetting.setBackground(null);
                tvPattern.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                setHasOptionsMenu(true);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * 設置儲存監聽器
     *
     * @param saveListener 儲存監聽器
     */
    public void setSaveListener(ActionSaveListener saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * 每一頁的切換Adapter
     */
    private class PrinterPagerAdapter extends FragmentPagerAdapter {
        /**
         * 建構PrinterPagerAdapter
         *
         * @param fm FragmentManager
         */
        private PrinterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is fixed at two, so getItem is asked only for positions 0 and 1, and
            // its null return is not reached.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the child fragment for a position is
            // not already in the manager, so each page is created once and then reused.
            switch (position) {
                case 0:
                    return PrinterSettingFragment.newInstance();
                case 1:
                    return PrinterPatternContainerFragment.newInstance();
            }
            return null;
        }
    }
}
