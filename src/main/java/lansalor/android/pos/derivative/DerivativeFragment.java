package lansalor.android.pos.derivative;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.recyclerview.ItemTouchToDragCallBack;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.fragment.Orientation;
import lansalor.android.utility.keyboard.KeyboardHelper;
import lansalor.android.utility.view.SearchViewHealper;

import java.util.HashSet;
import java.util.Set;

/**
 * Lists the derivatives as groups holding their options, with search over the options, drag to
 * reorder and swipe to delete for both, and dialogs to create and edit either.
 */
public class DerivativeFragment extends CustomFragment implements DerivativeGroupDetailView.Parent, DerivativeListeners,
        SearchView.OnQueryTextListener, ItemTouchToDragCallBack.OnDetectItemToDrag {
    /**
     * Created once in onInitialize and kept for the fragment's life; its list is the one the
     * adapter shows.
     */
    private DerivativeManager manager;
    private DerivativeAdapter adapter;
    /**
     * Positions of the open groups, shared with the adapter; kept with their groups here when
     * groups move, and by the adapter's notifyDeletion when a group is removed.
     */
    private Set<Integer> openedItemPositionSet = new HashSet<>();
    private RecyclerView recyclerView;
    private SearchView searchView;
    /**
     * The current search text. While it is empty, options can be dragged, and option clicks are
     * read through it.
     */
    private String queryText = "";
    private DerivativeGroupDetailView groupDetailView;
    private DerivativeOptionDetailView optionDetailView;
    /**
     * True when the current gesture began on an option list rather than on the group list; it is
     * set again on each ACTION_DOWN.
     */
    private boolean isOptionTouched;

    private ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.Callback() {
        private boolean isMoved;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Drags go in all four directions because landscape lays the groups out in a grid of
            // three columns; swipes are sideways only.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Groups are dragged by their handle only; a long press belongs to the options.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            // A swipe that starts on an option is left to the option list, which deletes the option.
            return !isOptionTouched;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            try {
                // The manager saves only the two ends of a move, so a jump across a grid row is made
                // one step at a time; its list is the adapter's, so this reorders what is shown.
                for (int i = from; i != to; i += from < to ? 1 : -1)
                    manager.move(i, from < to ? i + 1 : i - 1);
                // The open marks are moved in step with the manager's list before the adapter is
                // told of the move.
                moveOpenedPositions(from, to);
                adapter.notifyItemMoved(from, to);
                // Marks the drag so that clearView rebinds once, when the drag ends, and not after
                // every step.
                isMoved = true;
            } catch (CouchbaseLiteException e) {
                CSApplication.getInstance().toastDbErrorMsg(e);
            }
            return true;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // A swipe, or a drag that moved nothing, also ends here; only a real move needs the
            // full rebind.
            if (!isMoved) return;
            isMoved = false;
            // After a drag every group is bound again, so each open group gets the option list the
            // adapter keeps for its new position; posted, as this may run during a layout.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Taken now, because the dialog's buttons run later against this same position.
            final int position = viewHolder.getAdapterPosition();
            final Derivative derivative = adapter.getItem(position);

            DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Nothing is deleted until OK is pressed; Cancel only dismisses the
                        // dialog, which redraws the row.
                        manager.delete(derivative);
                        adapter.notifyDeletion(position);
                    } catch (CouchbaseLiteException e) {
                        CSApplication.getInstance().toastDbErrorMsg(e);
                    }
                }
            };
            DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Redraws the swiped row, which would otherwise stay slid out of view.
                    adapter.notifyItemChanged(position);
                }
            };
            // The '#' in the confirmation message is replaced by the derivative's name.
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.msg_confrim_deletion).replace("#", derivative.getName()))
                    .setPositiveButton(R.string.txt_ok, onPositiveClickListener)
                    .setNegativeButton(R.string.txt_cancel, null)
                    .setOnDismissListener(onDismissListener)
                    .create()
                    .show();
        }
    };

    /**
     * On the group list and, through the adapter, on every option list; a touch first reaches the
     * group list, then the option list it went down on, if any.
     */
    private RecyclerView.OnItemTouchListener itemTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Decided once per gesture, on its first touch, and kept for the moves and the swipe
            // that follow.
            if (e.getAction() == MotionEvent.ACTION_DOWN)
                isOptionTouched = rv != recyclerView;
            // Never claims the touch, so the lists and the drag helper still receive it.
            return false;
        }
    };

    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // A new group is shown open, ready for its first option.
            recyclerView.smoothScrollToPosition(positionStart);
            // Only positionStart is used; the group dialog inserts one group at a time.
            adapter.expand(positionStart);
        }
    };

    private RecyclerView.AdapterDataObserver optionsAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // The edited options belong to the selected group, whose rows are bound again.
            adapter.notifyItemChanged(adapter.getSelectedPosition());
        }
    };

    public static DerivativeFragment newInstance() {
        return new DerivativeFragment();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        // One manager for the fragment's life; the adapter built on it outlives the view.
        manager = new DerivativeManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.nav_derivative);
        return inflater.inflate(R.layout.fragment_derivative, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);

        // The dialogs are built again with each view, against the current activity.
        groupDetailView = new DerivativeGroupDetailView(getActivity());
        groupDetailView.setParent(this);
        optionDetailView = new DerivativeOptionDetailView(getActivity(), this);
        optionDetailView.setParent(this);

        // The adapter and the open positions survive view recreation together.
        if (adapter == null) {
            adapter = new DerivativeAdapter(getActivity(), manager, openedItemPositionSet);
            adapter.setDerivativeClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Takes focus away from the search field before the dialog opens.
                    recyclerView.requestFocus();
                    groupDetailView.showDialog(position);
                }
            });
            adapter.setOptionClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The position is in the group's option list as filtered by the search.
                    Derivative derivative = adapter.getItem(adapter.getSelectedPosition());
                    recyclerView.requestFocus();
                    optionDetailView.showDialog(derivative.filter(queryText).get(position), derivative);
                }
            });
            adapter.setAddOptionItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The group is selected first, so that the options observer redraws this group
                    // once the new option is saved.
                    adapter.setSelectedPosition(position);
                    recyclerView.requestFocus();
                    optionDetailView.showDialog(new DerivativeOption(), adapter.getItem(position));
                }
            });
            adapter.setOnDetectItemToDrag(this);
            adapter.setOptionItemTouchListener(itemTouchListener);
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        recyclerView = view.findViewById(R.id.rv_derivative);
        // One column, or three in landscape where closed groups sit side by side.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                layoutManager.setSpanCount(3);
                // The adapter decides how many of the three columns each group takes.
                layoutManager.setSpanSizeLookup(adapter.getSpanSizeLookup());
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Also added to the group list, so a touch that starts outside any option list sets
        // isOptionTouched to false.
        recyclerView.addOnItemTouchListener(itemTouchListener);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Read by each group holder as it is built, so set before the adapter.
        adapter.setItemTouchHelper(itemTouchHelper);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the previous screen's items with this screen's add and search.
        menu.clear();
        inflater.inflate(R.menu.menu_add, menu);
        searchView = SearchViewHealper.initialize(getActivity(), menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                recyclerView.requestFocus();
                // -1 opens the dialog for a new derivative.
                groupDetailView.showDialog(-1);
                break;
            case R.id.action_search:
                SearchViewHealper.focusWithKeyboard(searchView);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The list is already filtered on every change, so submitting only puts the keyboard away.
        KeyboardHelper.hideSoftInputFromWindow(getActivity(), searchView);
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Kept for option clicks and the drag check; an empty text shows every option.
        queryText = newText;
        adapter.search(newText);
        return true;
    }

    /**
     * Options can be dragged only while the search is empty, as positions in a filtered list do
     * not match the stored order.
     */
    @Override
    public boolean isDragEnabled() {
        return queryText.isEmpty();
    }

    @Override
    public DerivativeAdapter getAdapter() {
        return adapter;
    }

    @Override
    public DerivativeManager getManager() {
        return manager;
    }

    @Override
    public RecyclerView.AdapterDataObserver getOptionsInDerivativeContainerAdapterDataObserver() {
        return optionsAdapterDataObserver;
    }

    /**
     * Moves the open marks along with their groups when the group at from moves to to, shifting
     * those between by one as SortableList.move does.
     */
    private void moveOpenedPositions(int from, int to) {
        // Example: a move from 1 to 3 with {1, 2, 4} open gives {3, 1, 4}; a move from 3 to 1 with
        // {1, 3} open gives {2, 1}.
        Set<Integer> movedSet = new HashSet<>();
        for (int i : openedItemPositionSet) {
            if (i == from)
                movedSet.add(to);
            else if (from < i && i <= to)
                movedSet.add(i - 1);
            else if (to <= i && i < from)
                movedSet.add(i + 1);
            else
                movedSet.add(i);
        }
        // The new marks are built in a second set, so a mark that has already moved is not read
        // and moved again during the loop.
        openedItemPositionSet.clear();
        openedItemPositionSet.addAll(movedSet);
    }
}
