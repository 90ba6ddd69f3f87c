/*
 * A custom view that shows a date range on one line as "start ~ end", with both dates formatted
 * without time by DateHelper.
 */
package lansalor.android.pos.order;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import lansalor.android.pos.R;
import lansalor.android.utility.date.DateHelper;
import lansalor.android.utility.view.CustomLayout;

import java.util.Date;

public class DateView extends CustomLayout {
    /**
     * A fixed id applied in onViewInitialized, so every DateView instance carries the same id.
     */
    public static final int
            ID_VIEW = 648;

    private TextView tvDate;

    public DateView(@NonNull Context context) {
        super(context);
        initialize();
    }

    public DateView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.view_date;
    }

    @Override
    protected void onViewInitialized(View view) {
        super.onViewInitialized(view);

        tvDate = view.findViewById(R.id.tv_date);
        setId(ID_VIEW);
    }

    public void setDate(Date dateStart, Date dateEnd) {
        // If either bound is missing, the text is cleared rather than showing half a range.
        if (dateStart == null || dateEnd == null)
            tvDate.setText(null);
        else {
            String dateStartString = DateHelper.CUSTOM_WITHOUT_TIME_FORMAT.format(dateStart);
            String dateEndString = DateHelper.CUSTOM_WITHOUT_TIME_FORMAT.format(dateEnd);

            tvDate.setText(String.format("%s ~ %s", dateStartString, dateEndString));
        }
    }
}
