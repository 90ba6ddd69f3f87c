/*
 * Hosts a two-page ViewPager, with system settings at page 0 and the version and purchase page at
 * page 1. The user switches pages by swiping or by tapping the two header rows. Each page change
 * moves the underline background between the two header labels. Selecting page 1 calls the
 * listener that VersionFragment registers here. The first time page 1 is selected, it also clears
 * the subscription alert: the stored notify object is flagged, saved back to preferences, and both
 * this fragment's icon and MainActivity's icon are hidden. The notify object is loaded in
 * onInitialize and is read again by onViewInitialized and onPageSelected.
 */
package lansalor.android.pos.setting;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.R;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.iab.product.subscription.IabSubscriptionNotify;

public class SettingContainerFragment extends CustomFragment implements ViewPager.OnPageChangeListener {

    public static SettingContainerFragment newInstance() {
        return new SettingContainerFragment();
    }

    /**
     * Page indexes, shared by the header clicks, the onPageSelected switch and the adapter's
     * getItem, so all three must stay in step.
     */
    public static final int
            PAGE_SYSTEM_SETTING = 0,
            PAGE_VERSION = 1;
    /**
     * Alert dot beside the version header; it stays visible only while the subscription notice has
     * not been marked as notified.
     */
    private ImageView ivAlert;
    private ViewPager viewPager;
    /**
     * Set by VersionFragment from its onInitialize, and called every time page 1 becomes selected.
     */
    private OnVersionPageSelectedListener onVersionPageSelectedListener;
    private TextView tvSystemSetting,tvVersion;
    /**
     * Loaded from preferences under IAB_SUBSCRIPTION_NOTIFY; this same instance is changed and
     * saved back once the version page is seen.
     */
    private IabSubscriptionNotify subscriptionNotify;

    interface OnVersionPageSelectedListener {
        void onPageSelected();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        subscriptionNotify = CSApplication.getInstance().getPreferences()
                .getData(Key.IAB_SUBSCRIPTION_NOTIFY, IabSubscriptionNotify.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivAlert = view.findViewById(R.id.imv_alert);
        // The icon starts hidden; onViewInitialized shows it again only if the notice is still
        // pending.
        ivAlert.setVisibility(View.GONE);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        tvSystemSetting = view.findViewById(R.id.tv_systemSetting);
        tvVersion = view.findViewById(R.id.tv_version);
        viewPager = view.findViewById(R.id.vp_seting);



        // The adapter, the page listener and both header clicks are wired only when the layout
        // contains the pager.
        if (viewPager != null) {
            // The child fragment manager nests the pages inside this fragment, so each page's
            // getParentFragment returns this container, which VersionFragment relies on.
            viewPager.setAdapter(new SettingPagerAdapter(getChildFragmentManager()));
            viewPager.addOnPageChangeListener(this);
            view.findViewById(R.id.ll_systemSetting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(PAGE_SYSTEM_SETTING);
                }
            });
            view.findViewById(R.id.ll_version).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(PAGE_VERSION);
                }
            });
        }

        // The alert stays on until the version page has been selected once (see onPageSelected).
        if(!subscriptionNotify.isNotified())
        {
            ivAlert.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        switch (position) {
            case PAGE_SYSTEM_SETTING:
                // Only the selected page's header gets the bottom-border drawable; the other
                // header's background is cleared to null.
                tvSystemSetting.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                tvVersion.setBackground(null);
                break;
            case PAGE_VERSION:
                // Lets VersionFragment start loading purchases now that its page is in view.
                onVersionPageSelectedListener.onPageSelected();
                tvSystemSetting.setBackground(null);
                tvVersion.setBackgroundResource(R.drawable.border_title_select_bottom_only);

                //subscription alert icon
                if(!subscriptionNotify.isNotified())
                {
                    // The flag is saved before the icons are hidden, so the alert stays off on
                    // later launches as well.
                    subscriptionNotify.setNotified(true);
                    CSApplication.getInstance().getPreferences().saveData(Key.IAB_SUBSCRIPTION_NOTIFY,subscriptionNotify);

                    ivAlert.setVisibility(View.GONE);
                    ((MainActivity)getActivity()).makeSubscriptionAlertIconGone();
                }

                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setOnVersionPageSelectedListener(OnVersionPageSelectedListener onVersionPageSelectedListener) {
        this.onVersionPageSelectedListener = onVersionPageSelectedListener;
    }


    /**
     * FragmentPagerAdapter calls getItem only when no fragment for that position is held yet, so
     * each page is normally built once and reused.
     */
    private class SettingPagerAdapter extends FragmentPagerAdapter {

        private SettingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside the two page constants would return null; getCount keeps the
            // pager within 0 and 1.
            Fragment fragment = null;
            switch (position) {
                case PAGE_SYSTEM_SETTING:
                    fragment = SystemSettingFragment.newInstance();
                    break;
                case PAGE_VERSION:
                    fragment = VersionFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the number of PAGE_ constants.
            return 2;
        }
    }

}
