/*
 * Edits one User through the view fields: setUser switches the shown user, showUser fills the
 * fields, and save copies them back. Tapping the picture starts a square crop through Cropper; the
 * result is shown round and its bitmap held until save. Save runs in two passes: a fresh User with
 * the typed password, or the kept hash, goes to the listener's check method, and only if no
 * CSException comes back does the shown user take the input with the hashed password and picture,
 * then go to onCreated or onUpdated. A user counts as new while its doc id is null. The fragment
 * registers itself with the parent UserFragment on initialize.
 */
package lansalor.android.pos.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.couchbase.lite.CouchbaseLiteException;
import com.kyleduo.switchbutton.SwitchButton;
import com.theartofdev.edmodo.cropper.CropImage;

import lansalor.android.listener.object.ObjectSaveListener;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.utility.cropimage.Cropper;
import lansalor.android.utility.exception.CSException;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.security.Cypher;

/**
 * The user screen's detail page: the fields of the user picked in the list, or of a new one.
 */
public class UserDetailFragment extends CustomFragment implements View.OnClickListener, Cropper.CropListener {

    /**
     * Starts as an empty new user, so the page can show and save before anything is picked.
     */
    private User user = new User();
    /**
     * A cropped picture not saved yet.
     */
    private Bitmap image;
    private Cropper cropper;
    private ImageView imvPicture;
    private EditText etAccount, etPassword, etName, etEmail;
    private RadioGroup rgAuth;
    private SwitchButton swEnabled;

    public static UserDetailFragment newInstance() {
        return new UserDetailFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        cropper = new Cropper(getActivity(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        ((UserFragment) getParentFragment()).setDetailFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_detail, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        imvPicture = view.findViewById(R.id.imv_picture);
        etAccount = view.findViewById(R.id.et_account);
        etPassword = view.findViewById(R.id.et_password);
        etName = view.findViewById(R.id.et_name);
        etEmail = view.findViewById(R.id.et_email);
        rgAuth = view.findViewById(R.id.rg_auth);
        swEnabled = view.findViewById(R.id.sw_status);
        imvPicture.setOnClickListener(this);
        // showUser needs every view found above, so it runs last.
        showUser();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Crop results are handled by the cropper; any other request goes on to super.
        if (!cropper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the picture has this listener, so any click starts a square crop.
        cropper.cropSquare(this);
    }

    @Override
    public void onSucceed(CropImage.ActivityResult result) {
        imvPicture.setImageURI(result.getUri());
        // The bitmap is read back from the view after loading the crop's URI; image keeps the
        // square bitmap and only the display is rounded.
        image = ((BitmapDrawable) imvPicture.getDrawable()).getBitmap();
        imvPicture.setImageBitmap(Cropper.transformToRound(image));
    }

    @Override
    public void onCropError(Exception error) {
        Cropper.handleError(error);
    }

    /**
     * Shows the user; an unsaved picture of the one shown before is dropped.
     */
    public void setUser(User user) {
        this.user = user;
        image = null;
        // A null field means the view is not built yet; onViewInitialized shows the user later.
        if (etAccount != null) {
            showUser();
        }
    }

    /**
     * The list page checks a copy holding the typed password, then the shown user takes the
     * input with the password's salted hash. An existing user keeps its hash when the password is
     * left empty.
     */
    public void save(ObjectSaveListener<User> saveListener) {
        boolean isNew = user.getDocId() == null;
        String password = etPassword.getText().toString();
        // For example, an existing user with the field left empty keeps its hash, while a new user
        // with an empty field sends "" to the checks.
        boolean keepPassword = !isNew && password.isEmpty();
        User input = new User();
        // The check copy holds the typed plain password so the checks can test it; when the hash
        // is kept, the copy holds that hash instead.
        setData(input, keepPassword ? user.getPassword() : password);
        try {
            if (isNew) {
                saveListener.checkForCreating(input);
            } else {
                saveListener.checkForUpdating(input);
            }
        } catch (CSException e) {
            // A failed check returns before anything is changed, so the shown user, the pending
            // picture and the fields stay as they were.
            CSApplication.getInstance().shortToast(e.getMessage());
            return;
        }

        // The hash is computed only after the checks pass.
        setData(user, keepPassword ? user.getPassword() : Cypher.hashPassword(password));
        if (image != null) {
            user.getPicture().setBitmapToSave(image);
            // Cleared once handed to the picture, so a later save does not attach it again.
            image = null;
        }
        try {
            if (isNew) {
                saveListener.onCreated(user);
            } else {
                saveListener.onUpdated(user);
            }
            // The success toast shows only when storing threw no CouchbaseLiteException.
            CSApplication.getInstance().shortToast(R.string.msg_save_successfully);
        } catch (CouchbaseLiteException e) {
            CSApplication.getInstance().toastDbErrorMsg(e);
        }
        // Runs after a database error too, refilling the fields from user and clearing the
        // password field.
        showUser();
    }

    /**
     * Both passes fill through here, so the checked copy and the stored user agree on every field
     * but the password.
     */
    private void setData(User target, String password) {
        target.setAccount(etAccount.getText().toString());
        target.setPassword(password);
        target.setName(etName.getText().toString());
        target.setEmail(etEmail.getText().toString());
        // Any checked id other than rb_admin, including none checked, gives GENERAL.
        target.setAuth(rgAuth.getCheckedRadioButtonId() == R.id.rb_admin ? User.Auth.ADMIN : User.Auth.GENERAL);
        target.setEnabled(swEnabled.isChecked());
    }

    private void showUser() {
        boolean isNew = user.getDocId() == null;
        Bitmap bitmap = user.getPicture().getBitmap();
        // A user without a bitmap shows the default person icon.
        if (bitmap == null) {
            imvPicture.setImageResource(R.drawable.ic_icon_person);
        } else {
            imvPicture.setImageBitmap(Cropper.transformToRound(bitmap));
        }
        etAccount.setText(user.getAccount());
        // The account is fixed once saved: updating does not check it for repeats.
        etAccount.setEnabled(isNew);
        etPassword.setText(null);
        // The hint tells a new user a password is needed and an existing one that empty keeps it.
        etPassword.setHint(isNew ? R.string.hint_password : R.string.hint_password_unchanged);
        etName.setText(user.getName());
        etEmail.setText(user.getEmail());
        rgAuth.check(user.getAuth() == User.Auth.ADMIN ? R.id.rb_admin : R.id.rb_general);
        swEnabled.setChecked(user.isEnabled());
    }
}
