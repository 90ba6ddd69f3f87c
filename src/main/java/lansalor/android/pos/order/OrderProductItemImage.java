/*
 * An image view that makes itself square by setting its height to its width after its first layout
 * in which the two differ; once adjusted, later size changes are not corrected.
 */
package lansalor.android.pos.order;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import lansalor.android.pos.CSApplication;

public class OrderProductItemImage extends AppCompatImageView implements Runnable {
    private boolean isHeightAdjusted;

    public OrderProductItemImage(Context context) {
        super(context);
    }

    public OrderProductItemImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderProductItemImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!isHeightAdjusted && getWidth() != getHeight()) {
            adjustSize();
        }
    }

    @Override
    public void run() {
        // 設定寬高等寬及更新畫面
        getLayoutParams().height = getWidth();
        // With width 200 and height 150, the height becomes 200, and this flag stops the following
        // layout from repeating the work.
        isHeightAdjusted = true;
        requestLayout();
    }

    private void adjustSize() {
        // A new thread posts this view's run back to the UI thread, so the resize happens after
        // the current onLayout call rather than inside it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CSApplication.getInstance().runOnUiThread(OrderProductItemImage.this);
            }
        }).start();
    }
}
