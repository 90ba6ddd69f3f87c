/*
 * Edits the store profile: it fills text fields from a Store read from preferences, lets the user
 * crop a square logo, and takes part in the parent's check-then-save cycle. onInitialize registers
 * this page under PAGE_INFO and loads the store. onViewInitialized fills the views and shows
 * either a pending cropped bitmap or the logo from the private file "store.jpg". onCheck validates
 * and copies the fields into the store, then save() writes the store to preferences and any
 * pending bitmap to that file. When the view is torn down, the fields are copied unvalidated so
 * edits survive paging away.
 */
package lansalor.android.pos.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.theartofdev.edmodo.cropper.CropImage;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.user.UserManager;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.cropimage.Cropper;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.url.URLHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class StoreInfoFragment extends CustomFragment implements View.OnClickListener, Cropper.CropListener, StoreFragment.OnCheckAndSaveListener {

    /**
     * Read once in onInitialize; edits stay in memory until save() persists them.
     */
    private Store store;
    private Cropper cropper;
    private EditText etStoreName, edStoreTaxIdNumber, edStorePhone, edAddress, edUrl, edUrl2;
    private EditText etEmail1, etEmail2;
    private ImageView imvStoreLogo;
    /**
     * Cropped logo not yet written to file; null means nothing is pending.
     */
    private Bitmap image;

    public static StoreInfoFragment newInstance() {
        return new StoreInfoFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Created with this fragment as the crop callback; onClick and onActivityResult rely on
        // it.
        cropper = new Cropper(getActivity(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        super.onInitialize(savedInstanceState);
        ((StoreFragment) getParentFragment()).getCheckAndSaveListenerSparseArray().put(StoreFragment.PAGE_INFO, this);
        store = CSApplication.getInstance().getPreferences().getData(Key.STORE, Store.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_info, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        etStoreName = view.findViewById(R.id.et_storeName);
        edStoreTaxIdNumber = view.findViewById(R.id.ed_storeTaxIdNumber);
        edStorePhone = view.findViewById(R.id.ed_storePhone);
        edAddress = view.findViewById(R.id.ed_address);
        imvStoreLogo = view.findViewById(R.id.imv_storeLogo);
        // Stored lists must hold at most two entries, because the loops below index straight into
        // these two-element lists.
        List<EditText> urls = Arrays.asList(edUrl = view.findViewById(R.id.ed_url),
                edUrl2 = view.findViewById(R.id.ed_url2));
        List<EditText> emails = Arrays.asList(etEmail1 = view.findViewById(R.id.ed_exportEmail1),
                etEmail2 = view.findViewById(R.id.ed_exportEmail2));

        etStoreName.setText(store.getName());
        edStoreTaxIdNumber.setText(store.getTaxId());
        edStorePhone.setText(store.getPhone());
        edAddress.setText(store.getAddress());
        List<String> list = store.getWebSiteList();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                urls.get(i).setText(list.get(i));
            }
        }
        list = store.getEmailList();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                emails.get(i).setText(list.get(i));
            }
        }

        // A pending crop takes precedence over the file, so an unsaved logo survives view
        // recreation. A missing file silently leaves the layout's default image.
        if (image == null) {
            try {
                FileInputStream fis = getActivity().openFileInput("store.jpg");
                imvStoreLogo.setImageBitmap(BitmapFactory.decodeStream(fis));
                fis.close();
            } catch (FileNotFoundException fne) {
            } catch (IOException ioe) {
                ioe.printStackTrace();
                CSApplication.getInstance().longToast(R.string.msg_read_image_failure);
            }
        } else {
            imvStoreLogo.setImageBitmap(image);
        }

        imvStoreLogo.setOnClickListener(this);
    }

    @Override
    protected void onDeinitView(boolean viewInitialized) {
        super.onDeinitView(viewInitialized);
        // When a fully set up view is torn down, the fields are copied into the store without
        // validation. Nothing is persisted here.
        if (viewInitialized) {
            saveData(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cropper gets the result first, and super handles it only when the cropper does not.
        if (!cropper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the logo has this listener; the crop result arrives in onSucceed or onCropError.
        cropper.cropSquare(this);
    }

    @Override
    public boolean onCheck() {
        return saveData(false);
    }

    @Override
    public void save() {
        // The store already holds the copied fields, because the parent calls onCheck on every
        // page before any save().
        CSApplication.getInstance().getPreferences().saveData(Key.STORE, store);
        if (image != null) {
            try {
                BufferedOutputStream bos = new BufferedOutputStream(getActivity().openFileOutput("store.jpg", Context.MODE_PRIVATE));

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Compressed as JPEG at quality 100 into memory, then written in a single call.
                image.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                try {
                    bos.write(stream.toByteArray());
                    // Cleared only after a successful write, so after an IOException the logo
                    // stays pending and the next save tries again.
                    image = null;
                } finally {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                CSApplication.getInstance().longToast(R.string.msg_write_image_failure);
            }
        }
    }

    @Override
    public void onSucceed(CropImage.ActivityResult result) {
        imvStoreLogo.setImageURI(result.getUri());
        // The ImageView decodes the URI; its bitmap is kept as the pending logo for save() and
        // re-shown after the view is rebuilt.
        image = ((BitmapDrawable) imvStoreLogo.getDrawable()).getBitmap();
        imvStoreLogo.setImageBitmap(image);
    }

    @Override
    public void onCropError(Exception error) {
        Cropper.handleError(error);
    }

    /**
     * With skipCheck false, this validates first and returns false on bad input, leaving the
     * store unchanged. With skipCheck true, validation is skipped. Either way, a success copies
     * every field into the in-memory store only, and persisting is left to save().
     */
    private boolean saveData(boolean skipCheck) {
        // Read before the check so the exact strings that were validated are the ones stored.
        String url = edUrl.getText().toString();
        String url2 = edUrl2.getText().toString();
        String email1 = etEmail1.getText().toString();
        String email2 = etEmail2.getText().toString();
        boolean checkOK = true;
        if (!skipCheck) {
            try {
                // && binds tighter than ||, so each URL is checked only when non-empty. With url
                // "" and url2 "abc", the first clause is false and url2 decides the result. URLs
                // are checked before emails, so only the first failing group shows a toast.
                if (!url.isEmpty() && !URLHelper.isValidURL(url) || !url2.isEmpty() && !URLHelper.isValidURL(url2)) {
                    CSApplication.getInstance().longToast(R.string.msg_url_format_wrong);
                    checkOK = false;
                } else if (!email1.isEmpty() && !UserManager.checkEmailFormat(email1) || !email2.isEmpty() && !UserManager.checkEmailFormat(email2)) {
                    CSApplication.getInstance().longToast(R.string.msg_email_format_incorrect);
                    checkOK = false;
                }
            } finally {
                // On a failed check, switch back to the info page
                if (!checkOK) {
                    ((StoreFragment) getParentFragment()).getViewPager().setCurrentItem(StoreFragment.PAGE_INFO);
                    return false;
                }
            }
        }

        store.setName(etStoreName.getText().toString());
        store.setTaxId(edStoreTaxIdNumber.getText().toString());
        store.setPhone(edStorePhone.getText().toString());
        store.setAddress(edAddress.getText().toString());
        // Both entries are stored even when empty, so the lists always have two items, matching
        // the two fields that onViewInitialized fills.
        store.setWebSiteList(Arrays.asList(url, url2));
        store.setEmailList(Arrays.asList(email1, email2));

        return true;
    }
}
