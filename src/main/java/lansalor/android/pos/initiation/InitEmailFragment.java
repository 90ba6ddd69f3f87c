/*
 * Final step of first-run setup: it takes the admin User built by the manager step, checks the
 * entered email and sets it on that user, then saves the user to the database and records
 * initiation on the application. It then hands control back to the InitLangFragment through
 * OnInitFinishedListener, and that fragment finishes the setup. While its view exists, it is
 * registered with MainActivity for back presses and shows the back arrow.
 */
package lansalor.android.pos.initiation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.common.fragment.BaseFragment;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.R;
import lansalor.android.pos.user.User;
import lansalor.android.pos.user.UserManager;
import lansalor.android.utility.fragment.FragmentHelper;

public class InitEmailFragment extends BaseFragment implements View.OnClickListener {

    private static final String ARG_USER = "ARG_USER";

    private EditText etEmail;
    private User user;
    private UserManager userManager;

    /**
     * Implemented by InitLangFragment. onFinished is called only after the user has been saved and
     * initiation recorded.
     */
    interface OnInitFinishedListener {
        void onFinished();
    }

    public static InitEmailFragment newInstance(User user) {
        InitEmailFragment fragment = new InitEmailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user comes from the arguments that newInstance sets, so this fragment must be
        // created through newInstance.
        user = (User) getArguments().getSerializable(ARG_USER);
        userManager = new UserManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).addFragmentForBackPressing(this);
        getBaseActivity().setBack(true);
        return inflater.inflate(R.layout.fragment_init_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etEmail = view.findViewById(R.id.et_email);
        view.findViewById(R.id.btn_start).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).removeFragmentForBackPressing(this);
        getBaseActivity().setBack(false);
    }

    @Override
    public boolean onBackPressed() {
        // Pops this step, returning to the manager step, which keeps the account it already
        // accepted.
        getFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onClick(View view) {
        CSApplication cs = CSApplication.getInstance();

        if (!UserManager.checkEmailFormat(etEmail.getText().toString())) {
            cs.shortToast(R.string.msg_email_format_incorrect);
            return;
        }

        // Set only after the format check passes. If the save below fails, a toast is shown and
        // the click can be retried.
        user.setEmail(etEmail.getText().toString());

        try {
            userManager.save(user);
        } catch (CouchbaseLiteException e) {
            cs.toastDbErrorMsg(e);
            return;
        }

        // Reached only after a successful save, so initiation is never recorded for a user that
        // failed to store.
        cs.recordInitiation();
        cs.setUser(user);

        // Looks up the InitLangFragment held by the fragment manager and casts it to the listener,
        // which that class implements.
        OnInitFinishedListener listener = (OnInitFinishedListener) FragmentHelper.newInstance(getFragmentManager()).findFragment(InitLangFragment.class);
        listener.onFinished();
    }

}
