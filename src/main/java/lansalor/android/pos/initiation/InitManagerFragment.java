/*
 * Second setup step. It collects the admin account and password, checks both formats and that the
 * password was repeated correctly, then passes a User holding the hashed password to
 * InitEmailFragment. The User is created once in onCreate with ADMIN auth, so an account accepted
 * earlier survives backing out of the email step and is put back in the field. Like the email
 * step, it registers with MainActivity for back presses while its view exists.
 */
package lansalor.android.pos.initiation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import lansalor.android.common.fragment.BaseFragment;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.R;
import lansalor.android.pos.user.User;
import lansalor.android.pos.user.UserManager;
import lansalor.android.utility.fragment.FragmentHelper;
import lansalor.android.utility.security.Cypher;

public class InitManagerFragment extends BaseFragment implements View.OnClickListener {

    private EditText etAccount;
    private EditText etPassword;
    private EditText etEnterPasswordAgain;

    /**
     * Created in onCreate and filled only after every check passes. The same instance is handed to
     * the email step.
     */
    private User user;

    public static InitManagerFragment newInstance() {
        return new InitManagerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = new User();
        user.setAuth(User.Auth.ADMIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.init_title);
        getBaseActivity().setBack(true);
        ((MainActivity) getActivity()).addFragmentForBackPressing(this);
        return inflater.inflate(R.layout.fragment_init_manager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etAccount = view.findViewById(R.id.et_account);
        etPassword = view.findViewById(R.id.et_password);
        etEnterPasswordAgain = view.findViewById(R.id.et_enterPasswordAgain);

        // Restores the account already set on the user when the view is rebuilt, for example after
        // returning from the email step.
        etAccount.setText(user.getAccount());

        view.findViewById(R.id.btn_nextStep).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both password fields are cleared on every resume, so they must be typed again whenever
        // this step comes back.
        etPassword.setText(null);
        etEnterPasswordAgain.setText(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).removeFragmentForBackPressing(this);
        getBaseActivity().setBack(false);
    }

    @Override
    public boolean onBackPressed() {
        // Pops this step, returning to the language step.
        getFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onClick(View view) {
        String account = etAccount.getText().toString();
        String password = etPassword.getText().toString();
        String passwordAgain = etEnterPasswordAgain.getText().toString();

        CSApplication cs = CSApplication.getInstance();

        // Checks run in order: account format, then password format, then whether the two
        // passwords match. The first failure shows its toast and stops.
        if (!UserManager.checkAccPwdFormat(account)) {
            cs.shortToast(R.string.msg_account_format_incorrect);
            return;
        }

        if (!UserManager.checkAccPwdFormat(password)) {
            cs.shortToast(R.string.msg_password_format_incorrect);
            return;
        }

        if (!password.equals(passwordAgain)) {
            cs.shortToast(R.string.msg_comfirmed_password_incorrect);
            return;
        }

        user.setAccount(account);
        // Only the result of Cypher.hashPassword is stored on the user; the plain password stays
        // in this method's locals.
        user.setPassword(Cypher.hashPassword(password));

        // Pushed on the back stack, so pressing back returns here with the account intact.
        FragmentHelper.newInstance(getFragmentManager()).replace(InitEmailFragment.newInstance(user)).addToBackStack(null).commit();
    }

}
