/*
 * Shows the order total in a bottom bar that the user swipes up to reveal the subtotal rows, plus
 * the tax rows when tax is enabled, and swipes down to hide them. onTouchEvent compares the press
 * and release Y positions and calls showTotalLayout or hideTotalLayout. Showing makes the rows
 * visible and animates them to translation 0. Hiding animates them down, and this view's
 * AnimatorListener then hides them and restores the up arrow. isHide tracks the current state, so
 * a repeated swipe in the same direction does nothing. The amount setters format values with the
 * system setting.
 */
package lansalor.android.pos.order;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.view.CustomLayout;

public class OrderSummarizationView extends CustomLayout implements Animator.AnimatorListener {
    /**
     * Vertical offset, in pixels, that rows slide by when hidden and that the arrow starts from
     * when shown.
     */
    private static final int CONST_TRANSLATION_Y = 150;
    /**
     * Starts true, because the rows are treated as hidden until the first upward swipe.
     */
    private boolean isHide = true;
    /**
     * Holds the press Y, then the press Y minus the release Y. For example, a press at 300 and a
     * release at 200 give 100, a swipe up.
     */
    private float differenceY;
    private ImageView imvOnTouchLayoutCanSwipe;
    private TextView tvTitleSubtotal;
    private TextView tvTitleTaxTotal;
    private TextView tvSubtotal;
    private TextView tvTaxTotal;
    private TextView tvTotal;
    private SystemSetting setting;
    private Tax tax;

    public OrderSummarizationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Only hideTotalLayout attaches this listener, and showTotalLayout clears it with null, so
        // this runs after a hide animation.
        setTotalTextGone();
        imvOnTouchLayoutCanSwipe.setVisibility(VISIBLE);
        imvOnTouchLayoutCanSwipe.setBackgroundResource(R.drawable.ic_icon_arrow_up);
        // isHide turns true only when the animation ends, so during the hide animation an upward
        // swipe is ignored.
        isHide = true;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        setting = CSApplication.getInstance().getSystemSetting();
        tax = CSApplication.getInstance().getPreferences().getData(Key.TAX, Tax.class);
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.view_order_summarization;
    }

    @Override
    protected void onViewInitialized(View view) {
        super.onViewInitialized(view);
        imvOnTouchLayoutCanSwipe = view.findViewById(R.id.imv_onTouchLayoutCanSwipe);
        tvTitleSubtotal = view.findViewById(R.id.tv_titleSubtotal);
        tvTitleTaxTotal = view.findViewById(R.id.tv_titleTaxTotal);
        tvSubtotal = view.findViewById(R.id.tv_subtotal);
        tvTaxTotal = view.findViewById(R.id.tv_tax_total);
        tvTotal = view.findViewById(R.id.tv_total);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only press and release/cancel are handled; moves are ignored. Returning true consumes
        // every event, so the view keeps receiving the rest of the gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                differenceY = event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                differenceY -= event.getY();
                if (differenceY > 0 && isHide) {
                    showTotalLayout();
                } else if (differenceY < 0 && !isHide) {
                    hideTotalLayout();
                }
                break;
        }

        return true;
    }

    public void showTotalLayout() {
        isHide = false;
        // Tax rows are shown only when tax is enabled, and their listeners are cleared like the
        // others.
        if(tax.isEnabled()){
            tvTitleTaxTotal.setVisibility(VISIBLE);
            tvTaxTotal.setVisibility(VISIBLE);
            tvTitleTaxTotal.animate().translationY(0).setListener(null);
            tvTaxTotal.animate().translationY(0).setListener(null);
        }
        setTotalTextVisible();
        setTranslationYAnimateForTotalText(0).setListener(null);
        // The arrow jumps down by the offset, then slides back up to 0.
        imvOnTouchLayoutCanSwipe.setTranslationY(CONST_TRANSLATION_Y);
        imvOnTouchLayoutCanSwipe.animate().translationY(0);
        imvOnTouchLayoutCanSwipe.setBackgroundResource(R.drawable.ic_icon_arrow_down);
    }

    public void hideTotalLayout() {
        // Only the subtotal amount's animator gets this view as listener, because the helper
        // returns it; its end triggers onAnimationEnd.
        setTranslationYAnimateForTotalText(CONST_TRANSLATION_Y).setListener(this);
        tvTitleTaxTotal.animate().translationY(CONST_TRANSLATION_Y);
        tvTaxTotal.animate().translationY(CONST_TRANSLATION_Y);
        // The arrow disappears during the hide and comes back as the up arrow in onAnimationEnd.
        imvOnTouchLayoutCanSwipe.setVisibility(GONE);
    }

    private void setTotalTextVisible() {
        tvTitleSubtotal.setVisibility(VISIBLE);
        tvSubtotal.setVisibility(VISIBLE);
    }

    private void setTotalTextGone() {
        tvTitleSubtotal.setVisibility(GONE);
        tvTitleTaxTotal.setVisibility(GONE);
        tvSubtotal.setVisibility(GONE);
        tvTaxTotal.setVisibility(GONE);
    }

    /**
     * Animates the subtotal title and amount to the same translation and returns the amount's
     * animator, so the caller can attach a listener.
     */
    private ViewPropertyAnimator setTranslationYAnimateForTotalText(float value) {
        tvTitleSubtotal.animate().translationY(value);
        tvSubtotal.animate().translationY(value);
        return tvSubtotal.animate().translationY(value);
    }

    public void setSubtotal(double subtotal) {
        // Each amount setter formats its value with the system setting before display.
        tvSubtotal.setText(setting.format(subtotal));
    }

    public void setTotalTax(double totalTax) {
        tvTaxTotal.setText(setting.format(totalTax));
    }

    public void setTotal(double total) {
        tvTotal.setText(setting.format(total));
    }
}
