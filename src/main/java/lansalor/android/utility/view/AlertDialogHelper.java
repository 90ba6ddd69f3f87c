/*
 * Builds a confirmation dialog on the main activity that CSApplication exposes.
 */
package lansalor.android.utility.view;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;

public class AlertDialogHelper {

    /**
     * The dialog is only created, so the caller must show it. Cancel has no listener and just
     * closes the dialog.
     */
    public static AlertDialog createConfirmation(String message, DialogInterface.OnClickListener onClickYes) {
        return new AlertDialog.Builder(CSApplication.getInstance().getMainActivity())
                .setMessage(message)
                .setPositiveButton(R.string.txt_ok, onClickYes)
                .setNegativeButton(R.string.txt_cancel, null)
                .create();
    }
}
