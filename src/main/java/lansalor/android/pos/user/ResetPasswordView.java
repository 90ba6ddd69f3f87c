/*
 * Wraps the two-field layout in an AlertDialog built once in the constructor; showDialog clears
 * both fields and shows it. When the dialog shows, the OK button's click handler is replaced by
 * onClick, which checks the format, then that both entries match, then hands the hash to the
 * listener and closes only if it returns true. changePassword is a ready use that writes the hash
 * onto the logged-in user's record.
 */
package lansalor.android.pos.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.R;
import lansalor.android.utility.security.Cypher;

/**
 * Dialog asking for a new password twice. A password of the right format, typed the same both
 * times, goes to the listener as its salted hash.
 */
public class ResetPasswordView extends FrameLayout implements DialogInterface.OnShowListener, View.OnClickListener {

    private EditText etPassword;
    private EditText etEnterPasswordAgain;
    private AlertDialog dialog;
    /**
     * Must be set before OK is pressed with a valid, matching password, since onClick calls it
     * then.
     */
    private OnPasswordCheckedListener onPasswordCheckedListener;

    public ResetPasswordView(Context context) {
        super(context);
        View view = inflate(context, R.layout.dialog_reset_password, null);
        etPassword = view.findViewById(R.id.et_password);
        etEnterPasswordAgain = view.findViewById(R.id.et_enterPasswordAgain);
        addView(view);

        // The OK button gets a null listener here; its real handler is attached in onShow.
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.nav_change_password)
                .setView(this)
                .setPositiveButton(R.string.txt_ok, null)
                .setNegativeButton(R.string.txt_cancel, null)
                .create();
        dialog.setOnShowListener(this);
    }

    /**
     * Sets a new password for the logged-in user.
     */
    public static void changePassword(MainActivity activity) {
        // The account is read once, when the dialog is made, and used later when OK is confirmed.
        final String account = CSApplication.getInstance().getCurrentUser().getAccount();
        ResetPasswordView view = new ResetPasswordView(activity);
        view.setOnPasswordCheckedListener(new OnPasswordCheckedListener() {
            @Override
            public boolean onChecked(String password) {
                UserManager manager = new UserManager();
                try {
                    User user = manager.getByAccount(account);
                    user.setPassword(password);
                    manager.save(user);
                    CSApplication.getInstance().longToast(R.string.msg_password_changed);
                } catch (CouchbaseLiteException e) {
                    CSApplication.getInstance().toastDbErrorMsg(e);
                }
                // Returns true on a database error too, so the dialog closes either way; the error
                // shows as a toast.
                return true;
            }
        });
        view.showDialog();
    }

    public void setOnPasswordCheckedListener(OnPasswordCheckedListener onPasswordCheckedListener) {
        this.onPasswordCheckedListener = onPasswordCheckedListener;
    }

    public void showDialog() {
        // Clearing both fields lets the same dialog be reopened empty.
        etPassword.setText(null);
        etEnterPasswordAgain.setText(null);
        dialog.show();
    }

    /**
     * Setting the button's listener after show replaces AlertDialog's own handler, which would
     * dismiss on every tap; this way a failed check leaves the dialog open.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String password = etPassword.getText().toString();
        // The format is checked before the match, so a badly formed password typed differently
        // twice reports the format error.
        if (!UserManager.checkAccPwdFormat(password)) {
            CSApplication.getInstance().shortToast(R.string.msg_password_format_incorrect);
        } else if (!password.equals(etEnterPasswordAgain.getText().toString())) {
            CSApplication.getInstance().shortToast(R.string.msg_comfirmed_password_incorrect);
        } else if (onPasswordCheckedListener.onChecked(Cypher.hashPassword(password))) {
            dialog.dismiss();
        }
    }

    public interface OnPasswordCheckedListener {
        /**
         * Gets the salted hash of the new password; returning true closes the dialog.
         */
        boolean onChecked(String password);
    }
}
