/*
 * Column header that shows a title with ascending and descending markers and asks its SortListener
 * to sort the list. A click toggles between ascending and descending, starting with ascending from
 * the unsorted state. sort() updates this header's markers, calls the listener, and sets every
 * other header the listener returns to SORT_NONE, so one header shows a direction at a time.
 */
package lansalor.android.pos.order;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import lansalor.android.pos.R;

import java.util.Collection;
import java.util.HashSet;

public class OrderListSortView extends FrameLayout implements View.OnClickListener {

    /**
     * SORT_NONE shows both markers; SORT_ASC and SORT_DESC are the only values sort() accepts.
     */
    public static final int SORT_NONE = -1;
    public static final int SORT_ASC = 0;
    public static final int SORT_DESC = 1;
    private View viewAsc;
    private View viewDesc;
    private int sortType = SORT_NONE; // Default none
    private SortListener sortListener;

    public OrderListSortView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The inflated title layout is added as this frame's one child.
        View view = inflate(context, R.layout.view_order_list_title, null);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        viewAsc = view.findViewById(R.id.view_asc);
        viewDesc = view.findViewById(R.id.view_desc);

        // The title text comes from the sortTitle XML attribute; the TypedArray is recycled even
        // if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.OrderListSortView, 0, 0);
        try {
            tvTitle.setText(a.getString(R.styleable.OrderListSortView_sortTitle));
        } finally {
            a.recycle();
        }

        // Both the title and the marker area toggle the sort.
        tvTitle.setOnClickListener(this);
        view.findViewById(R.id.view_sort).setOnClickListener(this);

        addView(view);
    }

    @Override
    public void onClick(View v) {
        // SORT_NONE and SORT_DESC switch to SORT_ASC; SORT_ASC switches to SORT_DESC.
        switch (sortType) {
            case SORT_NONE:
            case SORT_DESC:
                sort(SORT_ASC);
                break;
            case SORT_ASC:
                sort(SORT_DESC);
                break;
        }
    }


    public void sort(int sortType) {
        // Without a listener, or with a type other than ASC or DESC, nothing changes, not even the
        // markers.
        if (this.sortListener == null) return;
        if (sortType != SORT_ASC && sortType != SORT_DESC) return;
        setSortType(sortType);
        // Copied into a new set so removing this header does not change the listener's own
        // collection.
        Collection<OrderListSortView> others = new HashSet<>(sortListener.onSort(this, sortType));
        others.remove(this);
        for (OrderListSortView other : others) {
            other.setSortType(SORT_NONE);
        }
    }

    public void setSortListener(SortListener sortListener) {
        this.sortListener = sortListener;
    }

    public int getSortType() {
        return sortType;
    }

    /**
     * Only sort() sets a direction here; the listener's other headers are reset to SORT_NONE
     * through it.
     */
    private void setSortType(int sortType) {
        this.sortType = sortType;

        switch (sortType) {
            case SORT_NONE:
                viewAsc.setVisibility(VISIBLE);
                viewDesc.setVisibility(VISIBLE);
                break;
            case SORT_ASC:
                viewAsc.setVisibility(VISIBLE);
                viewDesc.setVisibility(INVISIBLE);
                break;
            case SORT_DESC:
                viewAsc.setVisibility(INVISIBLE);
                viewDesc.setVisibility(VISIBLE);
                break;
        }
    }

    public interface SortListener {
        /**
         * @param view     current view.
         * @param sortType 0 = SORT_ASC || 1 = SORT_DESC .
         */
        Collection<OrderListSortView> onSort(View view, int sortType);
    }
}
