/*
 * Hosts two swipeable pages of offer and charge lists, one for product use and one for order use,
 * behind a pair of tab headers and one shared search box. The page fragments register their search
 * and create callbacks through the public setters. The fragment then routes each toolbar or button
 * action to the callback of the current page, and sends every search keystroke to both pages.
 * Tapping a tab header moves the pager, and page changes move the underline to the selected
 * header. In the landscape() hook, dedicated add buttons are wired and the toolbar add action is
 * hidden.
 */
package lansalor.android.pos.offercharge;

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
import android.widget.SearchView;
import android.widget.TextView;

import lansalor.android.listener.action.ActionCreateListener;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.fragment.Orientation;
import lansalor.android.utility.keyboard.KeyboardHelper;
import lansalor.android.utility.view.SearchViewHealper;

public class OfferChargeFragment extends CustomFragment implements ViewPager.OnPageChangeListener, SearchView.OnQueryTextListener, View.OnClickListener {

    public static OfferChargeFragment newInstance() {
        return new OfferChargeFragment();
    }

    /**
     * Page indexes, shared by the pager adapter, the tab headers and the action routing; they must
     * match getItem's order.
     */
    private static final int PAGE_PRODUCT = 0;
    private static final int PAGE_ORDER = 1;

    private ViewPager viewPager;
    private TextView tvProductUse;
    private TextView tvOrderUse;
    private SearchView searchView;

    /**
     * These four callbacks are called with no null check, so the child pages must register them
     * before the first search or create action.
     */
    private SearchView.OnQueryTextListener productOnQueryTextListener;
    private SearchView.OnQueryTextListener orderOnQueryTextListener;

    private ActionCreateListener productCreateListener;
    private ActionCreateListener orderCreateListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.nav_offer_charge);
        return inflater.inflate(R.layout.fragment_offer_charge, container, false);
    }

    protected void onViewInitialized(final View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        tvProductUse = view.findViewById(R.id.tv_productUse);
        tvOrderUse = view.findViewById(R.id.tv_orderUse);
        viewPager = view.findViewById(R.id.vp_offer);
        // The pager is optional in the layout, so tabs and paging are wired only when it is
        // present.
        if (viewPager != null) {
            viewPager.setAdapter(new OfferChargePagerAdpter(getChildFragmentManager()));
            viewPager.addOnPageChangeListener(this);
            view.findViewById(R.id.ll_productUse).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(PAGE_PRODUCT);
                }
            });
            view.findViewById(R.id.ll_orderUse).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(PAGE_ORDER);
                }
            });
        }

        // Code in the landscape() hook makes this fragment the click listener for both add
        // buttons, and onClick routes each one to its page's create listener.
        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                view.findViewById(R.id.btn_product_offer_charge_add).setOnClickListener(OfferChargeFragment.this);
                view.findViewById(R.id.btn_order_offer_charge_add).setOnClickListener(OfferChargeFragment.this);
            }
        });
    }

    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_add, menu);
        // The search view is kept in a field so the search action and query submission can focus
        // it or hide its keyboard later.
        searchView = SearchViewHealper.initialize(getActivity(), menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(this);

        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                // Hides the toolbar add action in the landscape() hook; there the add buttons
                // wired in onViewInitialized take its place.
                menu.findItem(R.id.action_add).setVisible(false);
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // Add acts on whichever page is showing; for example, on page 1 it calls the order
                // create listener.
                switch (viewPager.getCurrentItem()) {
                    case PAGE_PRODUCT:
                        productCreateListener.create();
                        break;
                    case PAGE_ORDER:
                        orderCreateListener.create();
                        break;
                }
                break;
            case R.id.action_search:
                SearchViewHealper.focusWithKeyboard(searchView);
                break;
        }
        // Handled items still fall through to the superclass result rather than returning true
        // here.
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_product_offer_charge_add:
                productCreateListener.create();
                break;
            case R.id.btn_order_offer_charge_add:
                orderCreateListener.create();
                break;
        }
    }

    /**
     * Filtering already happens while typing in onQueryTextChange, so submit only hides the
     * keyboard and drops focus; returning true consumes the event.
     */
    public boolean onQueryTextSubmit(String query) {
        KeyboardHelper.hideSoftInputFromWindow(getActivity(), searchView);
        searchView.clearFocus();
        return true;
    }

    /**
     * Each keystroke filters both pages at once, so switching pages shows a list already matching
     * the query.
     */
    public boolean onQueryTextChange(String query) {
        productOnQueryTextListener.onQueryTextChange(query);
        orderOnQueryTextListener.onQueryTextChange(query);
        return true;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Moves the bottom-border highlight to the header of the selected page and clears it from the
     * other one.
     */
    public void onPageSelected(int position) {
        switch (position) {
            case PAGE_PRODUCT:
                tvOrderUse.setBackground(null);
                tvProductUse.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                break;
            case PAGE_ORDER:
                tvOrderUse.setBackgroundResource(R.drawable.border_title_select_bottom_only);
                tvProductUse.setBackground(null);
                break;
        }
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void setProductOnQueryTextListener(SearchView.OnQueryTextListener productOnQueryTextListener) {
        this.productOnQueryTextListener = productOnQueryTextListener;
    }

    public void setOrderOnQueryTextListener(SearchView.OnQueryTextListener orderOnQueryTextListener) {
        this.orderOnQueryTextListener = orderOnQueryTextListener;
    }

    public void setOrderCreateListener(ActionCreateListener orderCreateListener) {
        this.orderCreateListener = orderCreateListener;
    }

    public void setProductCreateListener(ActionCreateListener productCreateListener) {
        this.productCreateListener = productCreateListener;
    }

    public SearchView getSearchView() {
        return searchView;
    }

    /**
     * Builds the page fragment for each index; getCount of 2 keeps positions at 0 and 1, so the
     * null return is never reached.
     */
    private class OfferChargePagerAdpter extends FragmentPagerAdapter {

        private OfferChargePagerAdpter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_PRODUCT:
                    return OfferChargeProductListFragment.newInstance();
                case PAGE_ORDER:
                    return OfferChargeOrderListFragment.newInstance();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
}
