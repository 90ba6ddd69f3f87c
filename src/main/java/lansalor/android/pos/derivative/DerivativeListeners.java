package lansalor.android.pos.derivative;

import android.support.v7.widget.RecyclerView;

/**
 * Listeners the derivative screen hands to its dialogs.
 */
public interface DerivativeListeners {
    /**
     * Told which options of the selected derivative were edited, so the group showing them is
     * redrawn.
     */
    RecyclerView.AdapterDataObserver getOptionsInDerivativeContainerAdapterDataObserver();
}
