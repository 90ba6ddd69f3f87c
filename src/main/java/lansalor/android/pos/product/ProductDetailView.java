/*
 * A dialog for creating or editing one product sample: its picture, enabled switch, name, price
 * and tax, and the derivatives and offer/charges applied to it. showDialog loads the sample from
 * the host's product map, or builds a new one, and fills the inputs. It also splits each manager's
 * items into an "applying" list, shown in a RecyclerView, and a "to apply" list, shown in a
 * spinner. The add buttons move the spinner's selection into the applying list in sorted order,
 * and swiping a row moves it back. The positive button validates the inputs, writes them into the
 * sample, saves it through the host's manager and updates the host's map for the current search
 * query. setParaent must be called before showDialog or any click, because both dereference the
 * host.
 */
package lansalor.android.pos.product;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.kyleduo.switchbutton.SwitchButton;
import com.theartofdev.edmodo.cropper.CropImage;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.derivative.Derivative;
import lansalor.android.pos.derivative.DerivativeManager;
import lansalor.android.pos.offercharge.ProductOfferCharge;
import lansalor.android.pos.offercharge.ProductOfferChargeManager;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.sort.SortableList;
import lansalor.android.sort.SortableMap;
import lansalor.android.utility.cropimage.Cropper;
import lansalor.android.utility.keyboard.KeyboardHelper;
import lansalor.android.utility.view.CustomLayout;
import lansalor.android.utility.view.TagInputView;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ProductDetailView extends CustomLayout
        implements DialogInterface.OnShowListener, View.OnClickListener, Cropper.CropListener {
    private Context context;
    private SystemSetting setting;
    private AlertDialog dialog;
    private ScrollView view;
    /**
     * Host that supplies the product manager, the category adapter with its product map, the
     * cropper and the search view; it is set only through setParaent.
     */
    private Paraent paraent;

    private ImageView ivPicture;
    private SwitchButton sbStatus;
    private TextView tvNecessity;
    private EditText etName, etMoney, etTax;
    /**
     * The three inputs that must all be non-empty before saving.
     */
    private List<EditText> editTextList;
    private Spinner spDerivative;
    private ArrayAdapter<Derivative> derivativeArrayAdapter;
    private Spinner spOfferCharge;
    private ArrayAdapter<ProductOfferCharge> offerChargeArrayAdapter;

    /**
     * Index of the sample inside its category's list in the host's product map, or negative for a
     * new sample; on save it decides whether the map gains or loses an entry.
     */
    private int position;
    private ProductSample sample;
    /**
     * Cropped picture waiting to be saved. It is cleared on every show and after being handed to
     * the sample, so a crop from an earlier session is never saved with another product.
     */
    private Bitmap bitmap;
    private Tax tax;

    private DerivativeManager derivativeManager;
    /**
     * The same instance backs derivativeArrayAdapter, so it is only changed in place and followed
     * by notifyDataSetChanged.
     */
    private SortableList<Derivative> derivativeToApplyList;
    /**
     * Replaced with a new list on each showDialog and handed to derivativeAdapter, so its indices
     * match the adapter positions used by the swipe and add handlers.
     */
    private List<Derivative> applyingDerivativeList;
    private ProductDerivativeAdapter derivativeAdapter;

    private ProductOfferChargeManager offerChargeManager;
    private SortableList<ProductOfferCharge> offerChargeToApplyList;
    private List<ProductOfferCharge> applyingOfferChargeList;
    private ProductOfferChargeAdapter offerChargeAdapter;

    /**
     * Rows can only be swiped away, in either direction; dragging is off because onMove returns
     * false and long-press drag is disabled.
     */
    private ItemTouchHelper.Callback derivativeCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder,
                              RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            int position = holder.getAdapterPosition();
            // The applying list and the adapter's necessity list are removed at the same index so
            // the two stay aligned; the derivative returns to the spinner list, which is
            // re-sorted.
            Derivative derivative = applyingDerivativeList.remove(position);
            derivativeAdapter.getNecessityList().remove(position);
            derivativeAdapter.notifyItemRemoved(position);
            derivativeToApplyList.add(derivative);
            derivativeToApplyList.sort();
            derivativeArrayAdapter.notifyDataSetChanged();
            // Once no derivative is applied, the necessity label has nothing to describe.
            if (applyingDerivativeList.isEmpty()) tvNecessity.setVisibility(View.GONE);
        }

        @Override
        public boolean isLongPressDragEnabled() {return false;}
    };

    private ItemTouchHelper.Callback offerChargeCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder,
                              RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            int position = holder.getAdapterPosition();
            // Same as the derivative swipe, but offer/charges have no parallel necessity list to
            // keep aligned.
            ProductOfferCharge offerCharge = applyingOfferChargeList.remove(position);
            offerChargeAdapter.notifyItemRemoved(position);
            offerChargeToApplyList.add(offerCharge);
            offerChargeToApplyList.sort();
            offerChargeArrayAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean isLongPressDragEnabled() {return false;}
    };

    public ProductDetailView(@NonNull Context context) {
        super(context);
        initialize();
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        this.context = context;
        // tax is the store-wide tax setting: it hides the tax row when disabled and gives a new
        // sample its default tax value.
        setting = CSApplication.getInstance().getSystemSetting();
        tax = CSApplication.getInstance().getPreferences().getData(Key.TAX, Tax.class);
        offerChargeManager = new ProductOfferChargeManager().filterOutDisabledOfferCharge();
        derivativeManager = new DerivativeManager().filterOutDisabledDerivative();
        // Assigning inside the argument makes derivativeToApplyList the adapter's backing list;
        // the offer/charge spinner below is built the same way. onViewInitialized attaches both
        // adapters to their spinners, so they must exist before it runs.
        derivativeArrayAdapter = new ArrayAdapter<>(context,
                R.layout.style_spinner_text, derivativeToApplyList = new SortableList<>());
        derivativeArrayAdapter.setDropDownViewResource(R.layout.style_spinner_down_text);
        offerChargeArrayAdapter = new ArrayAdapter<>(context,
                R.layout.style_spinner_text, offerChargeToApplyList = new SortableList<>());
        offerChargeArrayAdapter.setDropDownViewResource(R.layout.style_spinner_down_text);
    }

    @Override
    protected Integer getLayoutId() {return R.layout.dialog_product_item_detail;}

    @Override
    protected void onViewInitialized(View view) {
        super.onViewInitialized(view);
        this.view = (ScrollView) view;
        ivPicture = view.findViewById(R.id.imv_picture);
        sbStatus = view.findViewById(R.id.sw_status);
        spDerivative = view.findViewById(R.id.spn_derivativeSpinner);
        spOfferCharge = view.findViewById(R.id.spn_offerChargeSpinner);
        tvNecessity = view.findViewById(R.id.tv_necessity);
        TagInputView tagMoney = view.findViewById(R.id.ti_money);
        TagInputView tagTax = view.findViewById(R.id.ti_tax);
        tagMoney.getTvTagRight().setText(CSApplication.getInstance().getSystemSetting().getCurrency());
        // Arrays.asList gives a fixed-size list; the three fields are assigned inside the call.
        editTextList = Arrays.asList(
                etName = view.findViewById(R.id.et_name),
                etMoney = tagMoney.getEtInput(),
                etTax = tagTax.getEtInput());
        spDerivative.setAdapter(derivativeArrayAdapter);
        spOfferCharge.setAdapter(offerChargeArrayAdapter);
        // Making the switch focusable in touch mode lets showDialog move focus onto it, off the
        // text fields.
        sbStatus.setFocusableInTouchMode(true);
        sbStatus.setFocusable(true);
        // The tax row is only hidden: etTax stays in editTextList, so it still needs text, which
        // showDialog always fills from the sample's tax.
        if (!tax.isEnabled()) view.findViewById(R.id.ll_tax).setVisibility(View.GONE);
        ivPicture.setOnClickListener(this);
        view.findViewById(R.id.btn_addOfferChargeItem).setOnClickListener(this);
        view.findViewById(R.id.btn_addDerivativeItem).setOnClickListener(this);
        initRecyclerView(view);
        initDialog();
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        bitmap = null;
        view.scrollTo(0, 0);
        ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        KeyboardHelper.hideSoftInputFromWindow(context, view);
        switch (view.getId()) {
            // The host is cast to Fragment for the cropper, so every Paraent implementation must
            // be a Fragment; the result comes back through onSucceed.
            case R.id.imv_picture: paraent.getCropper().cropSquare((Fragment) paraent); break;
            case R.id.btn_addOfferChargeItem:
                // Applying items requires a sample that has already been saved, that is, one with
                // a document id.
                if (sample.getDocId() == null) {
                    CSApplication.getInstance().shortToast(R.string.msg_save_first);
                    break;
                }
                ProductOfferCharge newOfferCharge =
                        (ProductOfferCharge) spOfferCharge.getSelectedItem();
                if (newOfferCharge != null) {
                    // The new item is merged into a sorted copy, and the copy is written back into
                    // the same list instance the adapter holds. For example, applying [A, C] and
                    // adding B gives [A, B, C], so item 1 is reported as inserted.
                    SortableList<ProductOfferCharge> orderList =
                            new SortableList<>(applyingOfferChargeList);
                    orderList.add(newOfferCharge);
                    orderList.sort();
                    applyingOfferChargeList.clear();
                    applyingOfferChargeList.addAll(orderList);
                    offerChargeAdapter.notifyItemInserted(orderList.indexOf(newOfferCharge));
                    offerChargeToApplyList.remove(newOfferCharge);
                    offerChargeArrayAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.btn_addDerivativeItem:
                if (sample.getDocId() == null) {
                    CSApplication.getInstance().shortToast(R.string.msg_save_first);
                    break;
                }
                Derivative newDerivative = (Derivative) spDerivative.getSelectedItem();
                if (newDerivative != null) {
                    SortableList<Derivative> orderList = new SortableList<>(applyingDerivativeList);
                    orderList.add(newDerivative);
                    orderList.sort();
                    int insertPosition = orderList.indexOf(newDerivative);
                    applyingDerivativeList.clear();
                    applyingDerivativeList.addAll(orderList);
                    // A new derivative starts as not necessary, inserted at the same index so the
                    // necessity list stays parallel to the applying list.
                    derivativeAdapter.getNecessityList().add(insertPosition, false);
                    derivativeAdapter.notifyItemInserted(insertPosition);
                    derivativeToApplyList.remove(newDerivative);
                    derivativeArrayAdapter.notifyDataSetChanged();
                    tvNecessity.setVisibility(View.VISIBLE);
                }
                break;
            default:
                // Positive button: validate the input and save the product
                for (EditText editText : editTextList) {
                    if (editText.getText().toString().isEmpty()) {
                        CSApplication.getInstance().longToast(R.string.msg_data_incomplete);
                        return;
                    }
                }
                String name = etName.getText().toString();
                // A sample found under the same category and name counts as a duplicate only at a
                // different position; the same position is the sample being edited.
                ProductSample sameSample = paraent.getManager().getByKey(sample.getCategoryWithoutProperties(), name);
                if (sameSample != null && sameSample.getPosition() != sample.getPosition()) {
                    CSApplication.getInstance().longToast(R.string.msg_name_repeated);
                    return;
                }
                double price;
                try {
                    // A price that still fails to parse stops the save like an empty field.
                    price = Double.parseDouble(SystemSetting.removeComma(etMoney.getText().toString()));
                } catch (NumberFormatException e) { // such as a lone "."
                    CSApplication.getInstance().longToast(R.string.msg_data_incomplete);
                    return;
                }
                sample.setEnabled(sbStatus.isChecked());
                sample.setName(name);
                sample.setPrice(price);
                sample.setTax(Integer.parseInt(etTax.getText().toString()));
                // The money field is reset to the formatted stored price.
                etMoney.setText(setting.format(sample.getPrice()));
                if (bitmap != null) {
                    sample.getPicture().setBitmapToSave(bitmap);
                    bitmap = null;
                }
                sample.setDerivativeIdsWithNecessity(derivativeAdapter.getDerivativeIdsWithNecessity());
                // Each offer/charge known to the manager has its id added to or removed from the
                // sample according to the applying list; ids not in the manager's list are left as
                // they were.
                for (ProductOfferCharge offerCharge : offerChargeManager.getItemList()) {
                    if (applyingOfferChargeList.contains(offerCharge))
                        sample.getOfferChargeIds().add(offerCharge.getDocId());
                    else sample.getOfferChargeIds().remove(offerCharge.getDocId());
                }
                try {
                    paraent.getManager().save(sample);
                    SortableMap<ProductCategory, SortableList<ProductSample>> map =
                            paraent.getAdapter().getProductMap();
                    // A category missing from the host's map gives -1, and then the map is not
                    // touched.
                    int index = map.getKeys().indexOf(sample.getCategoryWithoutProperties());
                    if (index >= 0) {
                        // The map mirrors the search filter. A new sample whose name contains the
                        // query is appended, and an existing one is already listed. An existing
                        // sample that no longer matches is removed at its position. For example,
                        // with query "tea", renaming the item at position 2 to "coffee" removes
                        // index 2 before the category row is refreshed.
                        if (sample.getName().contains(paraent.getSearchView().getQuery())) {
                            if (position < 0) map.get(sample.getCategoryWithoutProperties()).add(sample);
                        } else if (position >= 0)
                            map.get(sample.getCategoryWithoutProperties()).remove(position);
                        paraent.getAdapter().notifyItemChanged(index);
                    }
                    CSApplication.getInstance().longToast(R.string.msg_save_successfully);
                } catch (CouchbaseLiteException e) {CSApplication.getInstance().toastDbErrorMsg(e);}
                dialog.dismiss();
        }
    }

    @Override
    public void onSucceed(CropImage.ActivityResult result) {
        // The image is loaded from the crop URI and its bitmap is read back from the view's
        // drawable, which must be a BitmapDrawable. That square bitmap is kept for saving while
        // the view shows a round copy.
        ivPicture.setImageURI(result.getUri());
        bitmap = ((BitmapDrawable) ivPicture.getDrawable()).getBitmap();
        ivPicture.setImageBitmap(Cropper.transformToRound(bitmap));
    }

    @Override
    public void onCropError(Exception error) {Cropper.handleError(error);}

    /**
     * Pass a non-negative position to edit that entry of the category's list in the host map; pass
     * a negative one to create a new sample with the default tax in that category.
     */
    public void showDialog(ProductCategory category, int position) {
        sbStatus.requestFocus();
        this.position = position;
        if (position >= 0) sample = paraent.getAdapter().getProductMap().get(category).get(position);
        else {
            sample = new ProductSample();
            sample.setTax(tax.getValue());
            sample.setCategoryId(category.getDocId());
        }
        sbStatus.setChecked(sample.isEnabled());
        etName.setText(sample.getName());
        etMoney.setText(setting.format(sample.getPrice()));
        etTax.setText(String.valueOf(sample.getTax()));
        Bitmap pictureBitmap = sample.getPicture().getBitmap();
        if (pictureBitmap == null) ivPicture.setImageResource(R.drawable.ic_icon_product);
        else ivPicture.setImageBitmap(Cropper.transformToRound(pictureBitmap));

        // The applying list is a fresh copy of the sample's derivatives. The spinner list is all
        // of the manager's items minus those, so no derivative appears in both.
        applyingDerivativeList = new LinkedList<>(derivativeManager.getDerivativesByProduct(sample));
        derivativeAdapter.set(applyingDerivativeList, sample.getDerivativeIdsWithNecessity());
        derivativeAdapter.notifyDataSetChanged();
        derivativeToApplyList.clear();
        derivativeToApplyList.addAll(derivativeManager.getItemList());
        Iterator<Derivative> derivativeIt = derivativeToApplyList.iterator();
        // Removing through the iterator avoids a ConcurrentModificationException while filtering.
        while (derivativeIt.hasNext()) if (applyingDerivativeList.contains(derivativeIt.next()))
            derivativeIt.remove();
        derivativeArrayAdapter.notifyDataSetChanged();

        applyingOfferChargeList =
                new LinkedList<>(offerChargeManager.getOfferChargesByProduct(sample));
        offerChargeAdapter.setOfferChargeList(applyingOfferChargeList);
        offerChargeAdapter.notifyDataSetChanged();
        offerChargeToApplyList.clear();
        offerChargeToApplyList.addAll(offerChargeManager.getItemList());
        Iterator<ProductOfferCharge> offerChargeIt = offerChargeToApplyList.iterator();
        while (offerChargeIt.hasNext())
            if (applyingOfferChargeList.contains(offerChargeIt.next())) offerChargeIt.remove();
        offerChargeArrayAdapter.notifyDataSetChanged();

        // The necessity label is shown only when at least one derivative is applied.
        if (applyingDerivativeList.isEmpty()) tvNecessity.setVisibility(View.GONE);
        else tvNecessity.setVisibility(View.VISIBLE);
        dialog.show();
    }

    public void setParaent(Paraent paraent) {this.paraent = paraent;}

    private void initDialog() {
        // The dialog cannot be cancelled by back or an outside touch. The positive button gets no
        // listener here because onShow installs one, and the negative button just dismisses.
        dialog = new AlertDialog.Builder(context).setView(this)
            .setCancelable(false)
            .setPositiveButton(R.string.txt_ok, null)
            .setNegativeButton(R.string.txt_cancel, null).create();
        dialog.setOnShowListener(this);
    }

    private void initRecyclerView(View view) {
        RecyclerView rvDerivative = view.findViewById(R.id.rv_derivative);
        rvDerivative.setLayoutManager(new LinearLayoutManager(context));
        rvDerivative.setAdapter(derivativeAdapter = new ProductDerivativeAdapter(context));
        // Each RecyclerView gets its own ItemTouchHelper so swipes on it go to the matching
        // callback.
        new ItemTouchHelper(derivativeCallback).attachToRecyclerView(rvDerivative);
        RecyclerView rvOfferCharge = view.findViewById(R.id.rv_offerCharge);
        rvOfferCharge.setLayoutManager(new LinearLayoutManager(context));
        rvOfferCharge.setAdapter(offerChargeAdapter = new ProductOfferChargeAdapter(context));
        new ItemTouchHelper(offerChargeCallback).attachToRecyclerView(rvOfferCharge);
    }

    /**
     * Implemented by the host that opens this view; getCropper is used with the host cast to
     * Fragment.
     */
    interface Paraent {
        ProductManager getManager();
        ProductCategoryAdapter getAdapter();
        Cropper getCropper();
        SearchView getSearchView();
    }
}
