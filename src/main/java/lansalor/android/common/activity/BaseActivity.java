/*
 * Sets up a toolbar and navigation drawer together, passes activity results to registered
 * listeners, and swaps the drawer icon for a back arrow on request. Subclasses call register once
 * with their toolbar and drawer; until then setBack and resetBack return without effect. setBack
 * keeps a count of open back requests, so nested screens can each ask for the arrow, and the
 * drawer icon returns only when the last request is released. Drawer operations run through
 * restartWhenException, which restarts the activity if the call throws.
 */
package lansalor.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import lansalor.android.common.R;
import lansalor.android.utility.keyboard.KeyboardHelper;

import java.util.HashSet;
import java.util.Set;

public class BaseActivity extends AppCompatActivity {
    /**
     * Listeners asked in turn by onActivityResult; the HashSet ignores a second add of the same
     * listener and gives no calling order.
     */
    private Set<OnHandleActivityResultListener> onHandleActivityResultListenerSet = new HashSet<>();
    /**
     * Number of setBack(true) calls not yet matched by setBack(false), read and written under this
     * object's lock.
     */
    private int backCount;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean hasHandled = false;
        for (OnHandleActivityResultListener onHandleActivityResultListener : onHandleActivityResultListenerSet) {
            // The non-short-circuit |= runs every listener even after one reports handling, and
            // the superclass sees the result only if none did.
            hasHandled |= onHandleActivityResultListener.onHandle(requestCode, resultCode, data);
        }
        if (!hasHandled) super.onActivityResult(requestCode, resultCode, data);
    }

    protected final ActionBarDrawerToggle register(Toolbar toolbar, DrawerLayout drawer) {
        this.drawer = drawer;
        setSupportActionBar(toolbar);
        // The open and close strings come from this library's resources, and opening the drawer
        // also hides the soft keyboard.
        drawerToggle = new ActionBarDrawerToggle(BaseActivity.this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                KeyboardHelper.hideSoftInputFromWindow(BaseActivity.this, getCurrentFocus());
            }
        };
        drawer.addDrawerListener(drawerToggle);
        // Makes the indicator match whether the drawer is currently open or closed.
        drawerToggle.syncState();
        return drawerToggle;
    }

    public void setBack(boolean back) {
        if (drawer == null || drawerToggle == null) return;
        // Example: two setBack(true) calls raise backCount to 2; the first setBack(false) drops it
        // to 1 and returns early, and the second drops it to 0 and restores the drawer icon.
        if (back) {
            synchronized (this) {
                ++backCount;
            }
            drawerToggle.setDrawerIndicatorEnabled(false);
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The click listener is installed only once, so repeated back requests share it.
            if (drawerToggle.getToolbarNavigationClickListener() == null) {
                drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardHelper.hideSoftInputFromWindow(BaseActivity.this, getCurrentFocus());
                        onNavigationBackClick();
                    }
                });
            }
        } else {
            synchronized (this) {
                // When backCount is already 0 the first test fails and the restore still runs, so
                // an unmatched setBack(false) still brings back the drawer icon.
                if (backCount > 0 && --backCount > 0) return;
            }
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // The drawer icon comes back only while the start drawer is unlocked, so a lockDrawer
            // call stays in force.
            if (drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                drawerToggle.setDrawerIndicatorEnabled(true);
            }
            drawerToggle.setToolbarNavigationClickListener(null);
        }
    }

    public void resetBack() {
        synchronized (this) {
            backCount = 0;
        }
        // With the count at 0, setBack(false) falls through to the restore branch.
        setBack(false);
    }

    public boolean isDrawerOpen() {
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    public void closeDrawer() {
        restartWhenException(new Method() {
            @Override
            public void execute() {
                drawer.closeDrawer(GravityCompat.START);
            }
        });
    }

    public void openDrawer() {
        restartWhenException(new Method() {
            @Override
            public void execute() {
                drawer.openDrawer(GravityCompat.START);
            }
        });
    }

    public void lockDrawer() {
        restartWhenException(new Method() {
            @Override
            public void execute() {
                // The one-argument form sets the lock mode for every drawer edge, and hiding the
                // indicator removes the icon that would open the drawer.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawerToggle.setDrawerIndicatorEnabled(false);
            }
        });
    }

    public void unlockDrawer() {
        restartWhenException(new Method() {
            @Override
            public void execute() {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // While setBack(true) is active the back arrow stays; setBack(false) restores it.
                drawerToggle.setDrawerIndicatorEnabled(backCount == 0);
            }
        });
    }

    public void addToHandleActivityResult(OnHandleActivityResultListener onHandleActivityResultListener) {
        onHandleActivityResultListenerSet.add(onHandleActivityResultListener);
    }

    public void removeHandlingActivityResult(OnHandleActivityResultListener onHandleActivityResultListener) {
        onHandleActivityResultListenerSet.remove(onHandleActivityResultListener);
    }

    public void restartActivity() {
        Intent intent = new Intent(this, this.getClass());
        // NEW_TASK with CLEAR_TASK finishes the activities in the current task and starts a fresh
        // instance of the same class.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Subclasses may override this to change what the back arrow does; by default it acts like the
     * system back button.
     */
    protected void onNavigationBackClick() {
        onBackPressed();
    }

    /**
     * Any exception from the drawer call restarts the activity instead of propagating.
     */
    private void restartWhenException(Method method) {
        try {
            method.execute();
        } catch (Exception ex) {
            restartActivity();
        }
    }

    private interface Method {
        void execute();
    }

    public interface OnHandleActivityResultListener {
        /**
         * Return true when the listener handled the result; this keeps the superclass from
         * receiving it.
         */
        boolean onHandle(int requestCode, int resultCode, Intent data);
    }
}
