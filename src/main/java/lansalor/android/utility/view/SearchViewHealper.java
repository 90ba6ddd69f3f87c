/*
 * Configures a menu item's SearchView: full width and always expanded. The keyboard hides when the
 * query field loses focus, and the query is cleared when the item collapses.
 */
package lansalor.android.utility.view;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import lansalor.android.utility.keyboard.KeyboardHelper;

public class SearchViewHealper {

    public static SearchView initialize(final Context context, MenuItem menuItemSearch) {
        final SearchView searchView = (SearchView) menuItemSearch.getActionView();
        // Removes the default width cap so the field can take all the room the toolbar gives it.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    KeyboardHelper.hideSoftInputFromWindow(context, view);
                }
            }
        });
        menuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true from these callbacks lets the item expand and collapse normally.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clears only a non-empty query, and passes false so that clearing does not
                // submit.
                if (!searchView.getQuery().toString().isEmpty()) {
                    searchView.setQuery(null, false);
                }
                return true;
            }
        });
        return searchView;
    }

    /**
     * Toggles the iconified state so the query field takes focus and shows the keyboard.
     */
    public static void focusWithKeyboard(SearchView searchView) {
        searchView.setIconified(true);
        searchView.setIconified(false);
    }
}
