/*
 * Reference-counted progress indicators: show raises a counter, dismiss lowers it, and the widget
 * stays displayed while the count is above zero, so nested operations share one indicator. EMPTY
 * and None ignore both calls. Dialog and Bar let the widget be replaced while shows are pending,
 * moving the visible state to the new widget. Their methods synchronize on the instance.
 */
package lansalor.android.progressview;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ProgressBar;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;

public interface ProgressView {
    /**
     * Shared instance that does nothing, for callers that need a ProgressView but no visible
     * indicator.
     */
    static ProgressView EMPTY = new ProgressView() {

        @Override
        public void show() {

        }

        @Override
        public void dismiss() {

        }
    };

    void show();

    void dismiss();

    class None implements ProgressView {

        @Override
        public void show() {

        }

        @Override
        public void dismiss() {

        }
    }

    class Dialog implements ProgressView {
        private ProgressDialog dialog;
        /**
         * Number of show calls not yet matched by dismiss; it never drops below zero.
         */
        private int count;

        @Override
        public synchronized void show() {
            // Only the first of nested shows displays the dialog; with no dialog set, the count
            // still rises so a later setDialog shows it.
            if (count == 0 && dialog != null)
                dialog.show();
            count++;
        }

        @Override
        public synchronized void dismiss() {
            // A dismiss at count zero is ignored, so show, show, dismiss leaves count 1 and the
            // dialog up.
            if (count > 0) {
                count--;
                if (count == 0 && dialog != null)
                    dialog.dismiss();
            }
        }

        /**
         * The given dialog must be non-null; it becomes non-cancelable with the app's progress
         * message, and pending shows carry over to it.
         */
        public synchronized void setDialog(ProgressDialog dialog) {
            dialog.setMessage(CSApplication.getInstance().getString(R.string.progress_dialog_title));
            dialog.setCancelable(false);
            if (count > 0) {
                if (this.dialog != null) this.dialog.dismiss();
                dialog.show();
            }
            this.dialog = dialog;
        }
    }

    class Bar implements ProgressView {
        private ProgressBar progressBar;
        private int count;

        @Override
        public synchronized void show() {
            // A bar must be set through setProgressBar before show or dismiss, since both use it
            // directly.
            count++;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public synchronized void dismiss() {
            if (count > 0) {
                count--;
                if (count == 0)
                    progressBar.setVisibility(View.GONE);
            }
        }

        public synchronized void setProgressBar(ProgressBar progressBar) {
            // Pending shows move visibility to the new bar and raise it above its siblings;
            // otherwise it starts hidden.
            if (count > 0) {
                this.progressBar.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            } else {
                progressBar.setVisibility(View.GONE);
            }
            this.progressBar = progressBar;
        }
    }
}
