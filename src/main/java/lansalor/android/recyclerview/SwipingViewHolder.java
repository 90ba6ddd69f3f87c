/*
 * Deprecated holder for swipe-to-reveal rows: the item view slides left by up to getTranslationX()
 * pixels while a hidden view, resting that far to its right, slides in with it. Subclasses supply
 * both views and the distance, and pass touch events from their onTouch to swipe, since the
 * constructor makes the holder the item view's touch listener. A tap without movement is reported
 * through onItemClick, and a release or cancel snaps the row open or closed.
 */
package lansalor.android.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

@Deprecated
public abstract class SwipingViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, ItemClickListener {

    private static final float ORIGIN_TRANSLATION_X = 0.0f;
    private float touchDownX;
    private float lastPointX;
    /**
     * Item-view offset during a swipe, clamped between minus the distance (open) and zero
     * (closed).
     */
    private float differenceX;

    public SwipingViewHolder(View itemView) {
        super(itemView);
        itemView.setOnTouchListener(this);
    }

    protected boolean swipe(View view, MotionEvent event){
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPointX = 0.0f;
                // A row whose hidden view is still offset starts closed at 0; otherwise it starts
                // fully open, e.g. -200 for distance 200.
                if (getHiddenView().getTranslationX() > 0)
                    differenceX = 0;
                else
                    differenceX = -getTranslationX();
                touchDownX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move only records x, since lastPointX was zeroed on down; later moves
                // add the finger's change in x.
                if(lastPointX != 0.0f)
                    differenceX += event.getX() - lastPointX;
                // Clamps to the range from minus the distance to zero: with distance 200, -250
                // becomes -200 and 30 becomes 0.
                differenceX = differenceX > ORIGIN_TRANSLATION_X ? ORIGIN_TRANSLATION_X :
                            differenceX < - getTranslationX() ? - getTranslationX() :
                                    differenceX;
                lastPointX = event.getX();
                getItemView().setTranslationX(differenceX);
                getHiddenView().setTranslationX(getTranslationX() + differenceX);
                // Consumes the move once the hidden view is fully revealed.
                if (getHiddenView().getTranslationX() == ORIGIN_TRANSLATION_X)
                    return true;
                break;
            case MotionEvent.ACTION_UP:
                // A tap means under 1px of movement, a closed row and a touch left of the item
                // view's right edge; it is reported without consuming.
                if (Math.abs(touchDownX - event.getX()) < 1f &&
                            Math.abs(getItemView().getTranslationX() - ORIGIN_TRANSLATION_X) < 1f &&
                            getItemView().getRight() > event.getX()) {
                    onItemClick(view, getAdapterPosition());
                    return false;
                } else if (touchDownX > event.getX() && getHiddenView().getTranslationX() < (getTranslationX() / 3)) {
                    animateToShow();
                    return true;
                } else
                    animateToHide();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture opens the row only if dragged past half the distance.
                if (differenceX < - getTranslationX() / 2) {
                    animateToShow();
                    return true;
                } else
                    animateToHide();
                break;
        }

        return false;
    }

    /**
     * Instant placement used when binding; the animated variants follow gestures and resets.
     */
    public void show(){
        getItemView().setTranslationX(-getTranslationX());
        getHiddenView().setTranslationX(ORIGIN_TRANSLATION_X);
    }

    public void hide(){
        getItemView().setTranslationX(ORIGIN_TRANSLATION_X);
        getHiddenView().setTranslationX(getTranslationX());
    }

    public void animateToShow(){
        getItemView().animate().translationX(-getTranslationX());
        getHiddenView().animate().translationX(ORIGIN_TRANSLATION_X);
    }

    public void animateToHide(){
        getItemView().animate().translationX(ORIGIN_TRANSLATION_X);
        getHiddenView().animate().translationX(getTranslationX());
    }

    protected abstract View getItemView();
    protected abstract View getHiddenView();
    /**
     * Swipe distance in pixels, expected positive, at which the hidden view rests while closed.
     */
    protected abstract float getTranslationX();

    @Override
    public void onItemClick(View view, int position) {}
}
