/*
 * Shows the login screen and handles both signing in and the forgotten-password reset. A login
 * press checks the entered credentials, checks that the account is enabled, stores the user on the
 * application, and then swaps in the order management screen. The forgot-password link opens a
 * dialog asking for account and email. When they match a stored user, that user is held in the
 * user field and a ResetPasswordView dialog collects the new password; onChecked then saves it.
 * The fragment is the click listener for both the link and that dialog's OK button, and onClick
 * tells them apart by view id.
 */
package lansalor.android.pos.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.order.OrderManagementFragment;
import lansalor.android.pos.user.ResetPasswordView;
import lansalor.android.pos.user.User;
import lansalor.android.pos.user.UserManager;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.fragment.FragmentHelper;
import lansalor.android.utility.fragment.RepresentationFragment;

public class LoginFragment extends CustomFragment implements View.OnClickListener, DialogInterface.OnShowListener, ResetPasswordView.OnPasswordCheckedListener {

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    private View ivIcon;
    private View forgotPasswordView;
    private ResetPasswordView resetPasswordView;
    /**
     * The open forgot-password dialog; non-null only between showing it and a dismissal from
     * onClick.
     */
    private AlertDialog dialog;
    /**
     * The user whose account and email matched in the forgot-password dialog, kept until onChecked
     * stores the new password on it.
     */
    private User user;
    private UserManager userManager;

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        // Created here so both the login button and the reset flow use one manager for the
        // fragment's lifetime.
        userManager = new UserManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.login_title);
        // Needed so onCreateOptionsMenu runs, where the menu is cleared and no actions appear on
        // the login screen.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);

        ivIcon = view.findViewById(R.id.imv_icon);
        final EditText etAccount = view.findViewById(R.id.et_account);
        final EditText etPassword = view.findViewById(R.id.et_password);
        resetPasswordView = new ResetPasswordView(getActivity());
        resetPasswordView.setOnPasswordCheckedListener(this);

        // The icon must be focusable in touch mode, or the requestFocus call in onClick could not
        // take focus away from the text fields.
        ivIcon.setFocusableInTouchMode(true);
        ivIcon.setFocusable(true);
        final CSApplication app = CSApplication.getInstance();
        // Prefills the account field with the last account that logged in, so usually only the
        // password has to be typed.
        etAccount.setText(app.getLastLoginAccount());
        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                String account = etAccount.getText().toString();
                String password = etPassword.getText().toString();

                try {
                    if (!userManager.checkUser(account, password)) {
                        app.shortToast(R.string.msg_acc_or_pwd_incorrect);
                        return;
                    }
                } catch (CouchbaseLiteException e) {
                    app.toastDbErrorMsg(e);
                    return;
                }

                try {
                    // Runs only after the password check passed, so a disabled account is reported
                    // only to someone who knew its password.
                    if (!userManager.getByAccount(account).isEnabled()) {
                        app.shortToast(R.string.msg_user_disabled);
                        return;
                    }
                    app.setUser(userManager.getByAccount(account, true));
                } catch (CouchbaseLiteException e) {
                    app.toastDbErrorMsg(e);
                    return;
                }

                // Replaces the login screen with the order screen and unlocks the drawer that
                // onResume locked, so navigation opens only after a successful login.
                FragmentHelper.newInstance(getFragmentManager())
                        .replace(RepresentationFragment.newInstance(OrderManagementFragment.class), OrderManagementFragment.class.getSimpleName())
                        .commit();
                getBaseActivity().unlockDrawer();
            }
        });
        view.findViewById(R.id.tv_forgetPassword).setOnClickListener(this);
    }

    public void onResume() {
        super.onResume();
        // Locks the navigation drawer whenever the login screen is visible, including when the
        // user returns to it.
        getBaseActivity().lockDrawer();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    public void onClick(View view) {
        // The forgot-password link opens the dialog; every other click comes from that dialog's OK
        // button, wired in onShow.
        if (view.getId() == R.id.tv_forgetPassword) {
            ivIcon.requestFocus();
            forgotPasswordView = LinearLayout.inflate(getActivity(), R.layout.dialog_forget_password, null);
            dialog = new AlertDialog.Builder(getActivity())
                    .setView(forgotPasswordView)
                    .setPositiveButton(R.string.txt_ok, null)
                    .setNegativeButton(R.string.txt_cancel, null)
                    .create();
            dialog.setOnShowListener(this);
            dialog.show();
        } else {
            // forgotPasswordView must still be set here; it is cleared only after the dialog has
            // been dismissed.
            String account = ((EditText) forgotPasswordView.findViewById(R.id.et_account)).getText().toString();
            String email = ((EditText) forgotPasswordView.findViewById(R.id.et_email)).getText().toString();
            if (!account.isEmpty() && !email.isEmpty()) {
                try {
                    user = userManager.getByAccount(account);
                    if (user == null || !email.equals(user.getEmail())) {
                        CSApplication.getInstance().shortToast(R.string.msg_acc_or_email_incorrect);
                        // Returning without dismissing leaves the dialog open with its input, so
                        // the user can correct the account or email.
                        return;
                    }
                    resetPasswordView.showDialog();
                } catch (CouchbaseLiteException e) {
                    CSApplication.getInstance().toastDbErrorMsg(e);
                }
                // Reached on a successful match or after a database error; both close the dialog,
                // while empty fields keep it open below.
                dialog.dismiss();
                dialog = null;
                forgotPasswordView = null;
            } else {
                CSApplication.getInstance().shortToast(R.string.msg_data_incomplete);
            }
        }
    }

    /**
     * Setting the OK button's listener directly replaces AlertDialog's own handler, which would
     * otherwise close the dialog on every press before the input could be validated.
     */
    public void onShow(DialogInterface dialogInterface) {
        ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
    }

    /**
     * Sets the new password on the user matched in onClick and saves it. The user field is cleared
     * only when the save succeeds, and the method returns true whether or not it does.
     */
    public boolean onChecked(String password) {
        user.setPassword(password);
        try {
            userManager.save(user);
            CSApplication.getInstance().longToast(R.string.msg_password_changed);
            user = null;
        } catch (CouchbaseLiteException e) {
            CSApplication.getInstance().toastDbErrorMsg(e);
        }
        return true;
    }

}
