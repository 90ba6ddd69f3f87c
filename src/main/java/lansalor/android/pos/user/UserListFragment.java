/*
 * Fragment that lists users, deletes one on swipe after a confirmation, filters the list from the
 * parent's search view, and saves users created or edited elsewhere. It is nested in a
 * UserFragment, which it casts to and registers itself with for create actions, saves and query
 * text. It hands picked users back to that parent as its ObjectSelectListener. Data flows from
 * UserManager, which keeps the cached user list, into the adapter as a copy. Each change is
 * therefore applied to both, and the adapter's notify calls drive selection and scrolling through
 * adapterDataObserver.
 */
package lansalor.android.pos.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.listener.action.ActionCreateListener;
import lansalor.android.listener.object.ObjectSaveListener;
import lansalor.android.listener.object.ObjectSelectListener;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.utility.exception.CSException;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.fragment.Orientation;
import lansalor.android.utility.keyboard.KeyboardHelper;

public class UserListFragment extends CustomFragment implements ItemClickListener, ObjectSaveListener<User>, ActionCreateListener, SearchView.OnQueryTextListener {
    private UserListAdapter adapter;
    private RecyclerView recyclerView;
    private UserManager manager;
    private ObjectSelectListener<User> selectListener;

    /**
     * Swiping start or end deletes a user. Up and down drag flags are declared, but long-press
     * drag is off and onMove does nothing, so rows do not move.
     */
    private ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) { return true; }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            final int position = viewHolder.getAdapterPosition();
            final User user = adapter.getUserList().get(position);

            // The logged-in user cannot be deleted; notifyItemChanged rebinds the row so the
            // swiped view slides back into place.
            if (CSApplication.getInstance().getCurrentUser().equals(user)) {
                CSApplication.getInstance().shortToast(R.string.msg_deletion_forbidden);
                adapter.notifyItemChanged(position);
                return;
            }

            DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The manager removes the user from the database and from its own cache.
                        // The adapter holds a separate copy from getItemList, so the row is also
                        // removed there. notifyItemRemoved then reaches adapterDataObserver, which
                        // fixes the selection.
                        manager.delete(user);
                        adapter.getUserList().remove(position);
                        adapter.notifyItemRemoved(position);
                    } catch (CouchbaseLiteException e) {
                        CSApplication.getInstance().toastDbErrorMsg(e);
                    }
                }
            };

            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs on any close, both OK and Cancel, and rebinds the swiped row so it does
                    // not stay swiped out of view.
                    adapter.notifyItemChanged(position);
                }
            };

            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.msg_confrim_deletion).replace("#", user.getAccount()))
                    .setPositiveButton(R.string.txt_ok, deleteListener)
                    .setNegativeButton(R.string.txt_cancel, null)
                    .setOnDismissListener(dismissListener)
                    .create().show();
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }
    };

    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Fired by the notifyItemInserted in onCreated: scrolls to the new row, marks it
            // selected, and rebinds all rows so the highlight moves.
            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, positionStart);
            adapter.setSelectedPosition(positionStart);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // The selection is kept pointing at the same user. Only positionStart is used, since
            // this fragment removes one row at a time. Example: if row 5 is selected and row 2 is
            // removed, the selection becomes 4. If the selected row itself is removed, the
            // selection is cleared and a blank new user is passed to the parent.
            int position = adapter.getSelectedPosition();

            if (position == positionStart) {
                adapter.setSelectedPosition(-1);
                addNewUser();
            } else if (position > positionStart) {
                adapter.setSelectedPosition(position - 1);
            }
        }
    };

    public static UserListFragment newInstance() {
        return new UserListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Created ahead of super.onCreate so it is already set before any base-class setup runs;
        // both onInitialize and onViewInitialized use it.
        this.adapter = new UserListAdapter(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);

        // The parent must be a UserFragment; this fragment becomes its create, save and
        // search-query listener, and the parent receives selected users.
        UserFragment parentFragment = (UserFragment) getParentFragment();
        parentFragment.setActionCreateListener(this);
        parentFragment.setSaveListener(this);
        parentFragment.setOnQueryTextListener(this);
        this.selectListener = parentFragment;

        // The true argument makes the manager load every user's picture attachment, which the
        // adapter displays.
        this.manager = new UserManager(true);
        adapter.setUserList(this.manager.getItemList());
        adapter.setClickListener(this);
        adapter.registerAdapterDataObserver(this.adapterDataObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        this.recyclerView = view.findViewById(R.id.rv_accountList);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setAdapter(adapter);
        // Attaching the touch helper is what enables swipe-to-delete through
        // itemTouchHelperCallback.
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(this.recyclerView);
    }

    @Override
    public void onItemClick(View view, int position) {
        getSearchView().clearFocus();
        // The user comes from the adapter's current, possibly filtered, list, so the position
        // matches what was tapped.
        this.selectListener.onSelected(adapter.getUserList().get(position));
        ((UserFragment)getParentFragment()).setPage(UserFragment.PAGE_DETAIL);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only hides the keyboard and drops focus; the filtering itself already happens
        // in onQueryTextChange.
        KeyboardHelper.hideSoftInputFromWindow(getActivity(), getSearchView());
        getSearchView().clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // In landscape a blank new user is passed to the parent on each query change, so the
        // detail side no longer shows a row that may be filtered out.
        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                addNewUser();
            }

            @Override
            public void portrait() { }
        });

        // The filtered result replaces the adapter list. Any old selection index would point into
        // the previous list, so it is cleared.
        adapter.setUserList(this.manager.filter(newText));
        adapter.setSelectedPosition(-1);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onCreated(User user) throws CouchbaseLiteException {
        // For a new user, save assigns the document id and appends the user to the manager's
        // cache, so a fresh copy of the whole list includes it at the end.
        this.manager.save(user);

        adapter.setUserList(this.manager.getItemList());
        adapter.notifyDataSetChanged();
        // Signalling an insert at the last index makes adapterDataObserver scroll to the new user
        // and select it.
        adapter.notifyItemInserted(adapter.getItemCount() - 1);

        // The listener is detached while the query is cleared. Otherwise onQueryTextChange would
        // run, reset the list and clear the selection just made.
        getSearchView().setOnQueryTextListener(null);
        getSearchView().setQuery("", false);
        getSearchView().setOnQueryTextListener(this);
    }

    @Override
    public void onUpdated(User user) throws CouchbaseLiteException {
        this.manager.save(user);

        // Rebinds only the updated row, located by its index in the adapter's current list.
        adapter.notifyItemChanged(adapter.getUserList().indexOf(user));
        // If the edited user is the one signed in, the application's copy is replaced so it
        // reflects the new data.
        if (CSApplication.getInstance().getCurrentUser().equals(user)) {
            CSApplication.getInstance().setUser(user);
        }
    }

    @Override
    public void checkForCreating(User user) throws CSException {
        // Account uniqueness is checked only when creating, using exact, case-sensitive matching;
        // the format checks in checkForUpdating then also apply.
        if (this.manager.getByKey(user.getAccount()) != null) {
            throw new CSException(getString(R.string.msg_account_repeated));
        }
        checkForUpdating(user);
    }

    @Override
    public void checkForUpdating(User user) throws CSException {
        // Account and password must each be one or more ASCII letters or digits; for example
        // "abc1" passes and "ab c" or "" fails.
        if (!UserManager.checkAccPwdFormat(user.getAccount()))  {
            throw new CSException(getString(R.string.msg_account_format_incorrect));
        }
        if (!UserManager.checkAccPwdFormat(user.getPassword())) {
            throw new CSException(getString(R.string.msg_password_format_incorrect));
        }
        if (!UserManager.checkEmailFormat(user.getEmail())) {
            throw new CSException(getString(R.string.msg_email_format_incorrect));
        }
    }

    @Override
    public void create() {
        getSearchView().clearFocus();
        // Clears the highlighted row when the parent starts creating a new user.
        adapter.setSelectedPosition(-1);
        adapter.notifyDataSetChanged();
    }

    private void addNewUser() {
        this.selectListener.onSelected(new User());
    }

    private SearchView getSearchView() {
        return ((UserFragment)getParentFragment()).getSearchView();
    }

}
