/*
 * Shows one product offer or charge in a dialog that the back key and outside touches do not
 * close, for creating or editing it, and lets the user choose the products it applies to, one
 * category at a time. The host passed as Paraent supplies the managers, the list adapter and the
 * search view. showDialog loads either the item at a list position or a new one, clears the
 * pending product changes and fills the controls. Product choices stay in samplesToAdd,
 * samplesToRemove and usedProductMap until OK is pressed; onClick then checks the input, saves the
 * item, writes the changed samples and updates the host list. A summary list shows one row per
 * category with its applied products.
 */
package lansalor.android.pos.offercharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.kyleduo.switchbutton.SwitchButton;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.offercharge.OfferCharge.Method;
import lansalor.android.pos.offercharge.OfferCharge.Type;
import lansalor.android.pos.product.ProductCategory;
import lansalor.android.pos.product.ProductHelper;
import lansalor.android.pos.product.ProductManager;
import lansalor.android.pos.product.ProductSample;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.sort.SortableList;
import lansalor.android.sort.SortableMap;
import lansalor.android.utility.keyboard.KeyboardHelper;
import lansalor.android.utility.view.CustomLayout;
import lansalor.android.utility.view.TagInputView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OfferChargeProductDetailView extends CustomLayout implements AdapterView.OnItemSelectedListener, DialogInterface.OnShowListener,
        View.OnClickListener, ItemClickListener {
    private Context context;
    private SystemSetting setting;
    private Spinner spCategroy;
    private AlertDialog dialog;
    private Paraent paraent;
    private ScrollView view;
    private EditText etName, etNumber;
    private Spinner spMethod;
    private TextView tvSuffixLeft;
    private SwitchButton sbStatus;
    private RadioGroup rgType;
    /**
     * List position of the item being edited, or a negative value when a new one is being created;
     * set by showDialog and read again when saving.
     */
    private int position;
    private ProductOfferCharge offerCharge;
    /**
     * Pending product links and unlinks, cleared at each showDialog and handed to ProductHelper's
     * picker; they reach the stored samples only when OK saves, so cancelling discards them.
     */
    private Set<ProductSample> samplesToRemove = new HashSet<>(), samplesToAdd = new HashSet<>();
    /**
     * Applied products per category for the item shown; it drives the summary rows, so each row's
     * index equals its key's index in this map.
     */
    private SortableMap<ProductCategory, SortableList<ProductSample>> usedProductMap;
    private TitleWithDetailsAdapter usedProductAdapter;

    /**
     * Leaves the host unset and does not call initialize(), unlike the two-argument constructor.
     */
    @Deprecated
    public OfferChargeProductDetailView(Context context) {
        super(context);
    }

    public OfferChargeProductDetailView(Context context, Paraent paraent) {
        super(context);
        // The host must be stored before initialize() runs, because view setup reads its product
        // manager to fill the category spinner.
        this.paraent = paraent;
        initialize();
    }

    @Override
    protected void onInitialize(@NonNull Context context) {
        super.onInitialize(context);
        this.context = context;
        setting = CSApplication.getInstance().getSystemSetting();
        // Adapter for the per-category summary rows; a click on a row reopens the product picker
        // for that category.
        usedProductAdapter = new TitleWithDetailsAdapter(context);
        usedProductAdapter.setClickListener(this);
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.dialog_offer_charge_product_use_detail;
    }

    @Override
    protected void onViewInitialized(@NonNull View view) {
        super.onViewInitialized(view);
        this.view = (ScrollView) view;
        initUI(view);

        //Initialize type spinner.
        ArrayAdapter<Method> spMethodAdapter = new ArrayAdapter<>(context, R.layout.style_spinner_text, Method.LIST);
        spMethodAdapter.setDropDownViewResource(R.layout.style_spinner_down_text);
        spMethod.setAdapter(spMethodAdapter);
        spMethod.setOnItemSelectedListener(this);
        // Categories are read once here from the product map's keys, so the spinner does not
        // follow later changes to that map.
        ArrayAdapter<ProductCategory> spCategroyAdapter = new ArrayAdapter<>(context, R.layout.style_spinner_text, paraent.getProductManager().getProductMap().getKeys());
        spCategroyAdapter.setDropDownViewResource(R.layout.style_spinner_down_text);
        spCategroy.setAdapter(spCategroyAdapter);

        // Making the switch focusable in touch mode lets showDialog pull focus onto it and away
        // from the text fields.
        sbStatus.setFocusableInTouchMode(true);
        sbStatus.setFocusable(true);
        view.findViewById(R.id.btn_add).setOnClickListener(this);
        //Initialize suffix function depending on selected tag.
        final TextInputLayout ilInputLayout = view.findViewById(R.id.il_inputLayout);
        // Only the prefix label and the name hint follow the checked type here; the stored type is
        // read from the checked button when saving.
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.rb_chargeType:
                        tvSuffixLeft.setText(R.string.txt_add);
                        ilInputLayout.setHint(context.getString(R.string.offerChargePage_chargeName));
                        break;
                    case R.id.rb_offerType:
                        tvSuffixLeft.setText(R.string.txt_less);
                        ilInputLayout.setHint(context.getString(R.string.offerChargePage_offerName));
                        break;
                }
            }
        });
        // The dialog wraps this whole layout, so it is built only after every control has been
        // bound.
        initDialog();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes Method.LIST, the same list that backs the spinner. NUMERIC accepts
        // decimals; PERCENTAGE accepts whole digits only.
        Method method = Method.LIST.get(position);
        switch (method) {
            case NUMERIC:
                etNumber.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                break;
            case PERCENTAGE:
                etNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> view) {

    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Resets the scroll so every showing starts at the top of the form. Because OK is routed
        // to onClick, its checks that fail return before dismiss() and the form stays open for
        // correction.
        view.scrollTo(0, 0);
        //for keeping dialog when click ok.
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Row positions match usedProductMap's key order, since notifyDataSetChanged builds the
        // rows from getKeys in that order.
        showProductsDialogToApply(usedProductMap.getKey(position));
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard for both the add button and the OK button.
        KeyboardHelper.hideSoftInputFromWindow(context, v);
        if (v.getId() == R.id.btn_add) {//Apply products of the selected category
            showProductsDialogToApply((ProductCategory) spCategroy.getSelectedItem());
        } else {//"OK" confirm operation
            // Any other clicked view is the dialog's OK button, wired in onShow.
            String name;
            if (!(name = etName.getText().toString()).isEmpty()) {
                // A stored item with the same name blocks saving unless it is the one being
                // edited, compared by list position; the dialog stays open.
                ProductOfferCharge oldOfferCharge = paraent.getOfferChargeManager().getByKey(name);
                if (oldOfferCharge != null && oldOfferCharge.getPosition() != this.offerCharge.getPosition()) {
                    CSApplication.getInstance().longToast(R.string.msg_name_repeated);
                    return;
                }
                String input = etNumber.getText().toString();
                // An empty amount is saved as 0.
                if (input.isEmpty()) {
                    input = "0";
                }
                double value;
                try {
                    // Commas are stripped first, so formatted input such as "1,250.5" parses as
                    // 1250.5.
                    value = Double.parseDouble(SystemSetting.removeComma(input));
                } catch (NumberFormatException e) { // such as a lone "."
                    // The dialog stays open so the amount can be corrected.
                    CSApplication.getInstance().longToast(R.string.msg_data_incomplete);
                    return;
                }
                // The fields are copied onto the item only after both checks pass, so a rejected
                // entry leaves it unchanged.
                offerCharge.setEnabled(sbStatus.isChecked());
                offerCharge.setName(etName.getText().toString());
                offerCharge.setMethod((Method) spMethod.getSelectedItem());
                offerCharge.setValue(value);
                // A type is set only for the two known radio ids; otherwise the item keeps the
                // type it already had.
                switch (rgType.getCheckedRadioButtonId()) {
                    case R.id.rb_chargeType:
                        offerCharge.setType(Type.CHARGE);
                        break;
                    case R.id.rb_offerType:
                        offerCharge.setType(Type.OFFER);
                        break;
                }

                try {
                    // The item is saved first, then each pending sample gets the item's doc id
                    // added or removed; a sample is saved only when its id list actually changes,
                    // so no id is added twice.
                    paraent.getOfferChargeManager().save(offerCharge);
                    List<ProductOfferCharge> offerChargeList = paraent.getAdapter().getOfferChargeList();
                    for (ProductSample sample : samplesToAdd) {
                        if (!sample.getOfferChargeIds().contains(offerCharge.getDocId())) {
                            sample.getOfferChargeIds().add(offerCharge.getDocId());
                            paraent.getProductManager().save(sample);
                        }
                    }
                    for (ProductSample sample : samplesToRemove) {
                        if (sample.getOfferChargeIds().contains(offerCharge.getDocId())) {
                            sample.getOfferChargeIds().remove(offerCharge.getDocId());
                            paraent.getProductManager().save(sample);
                        }
                    }
                    // Keeps the list in sync with the active search. An edited item that no longer
                    // matches the query is removed. A new item is shown only if it matches.
                    // A missing search view counts as no filter.
                    SearchView searchView = paraent.getSearchView();
                    if (offerCharge.getName().contains(searchView == null ? "" : searchView.getQuery())) {
                        // When editing, the row already holds this same object, so redrawing it is
                        // enough.
                        if (position >= 0) {
                            paraent.getAdapter().notifyItemChanged(position);
                        } else {
                            offerChargeList.add(offerCharge);
                            // The new entry has the last position, so it ends the shown list too.
                            paraent.getAdapter().notifyItemInserted(offerChargeList.size() - 1);
                        }
                    } else {
                        if (position >= 0) {
                            offerChargeList.remove(position);
                            paraent.getAdapter().notifyItemRemoved(position);
                        }
                    }
                    CSApplication.getInstance().longToast(R.string.msg_save_successfully);
                } catch (CouchbaseLiteException e) {
                    CSApplication.getInstance().toastDbErrorMsg(e);
                }
                // Reached after a successful save and after a database error alike; only the
                // checks above keep the dialog open.
                dialog.dismiss();
            } else {
                // Empty name: nothing is saved and the dialog stays open.
                CSApplication.getInstance().longToast(R.string.msg_data_incomplete);
            }
        }
    }

    /**
     * Show the dialog
     * Judge is a new one or an old one (according to position) to initialize the dialog
     *
     * @param position the offerCharge position
     */
    public void showDialog(int position) {
        // Moves focus off the text fields before they are refilled.
        sbStatus.requestFocus();
        samplesToAdd.clear();
        samplesToRemove.clear();
        this.position = position;
        if (position >= 0) {//edit
            // Edits the adapter's own object, so changes made on OK show in the list directly; the
            // products it applies to are loaded from the product manager.
            offerCharge = paraent.getAdapter().getOfferChargeList().get(position);
            usedProductMap =
                    paraent.getProductManager().getProductMapByOfferChargeId(offerCharge.getDocId());
        } else {//create
            offerCharge = new ProductOfferCharge();
            usedProductMap = new SortableMap<>();
        }
        // Rebuilds the summary rows before showing, so rows from the previously shown item do not
        // remain.
        notifyDataSetChanged();

        sbStatus.setChecked(offerCharge.isEnabled());
        etName.setText(offerCharge.getName());

        spMethod.setSelection(Method.LIST.indexOf(offerCharge.getMethod()));
        switch (offerCharge.getType()) {
            case CHARGE:
                rgType.check(R.id.rb_chargeType);
                break;
            case OFFER:
                rgType.check(R.id.rb_offerType);
                break;
        }
        // NUMERIC values are shown through the setting's number format; PERCENTAGE values as a
        // whole number, e.g. 15.0 shows as "15", matching the whole-digit input set for that
        // method.
        switch (offerCharge.getMethod()) {
            case NUMERIC:
                etNumber.setText(setting.format(offerCharge.getValue()));
                break;
            case PERCENTAGE:
                etNumber.setText(String.valueOf((int) offerCharge.getValue()));
        }
        // The category picker always starts at the first category.
        spCategroy.setSelection(0);
        dialog.show();
    }

    /**
     * Initialize dialog
     */
    private void initDialog() {
        // The OK listener is null here and replaced in onShow; setCancelable(false) stops back
        // presses and outside touches from closing the dialog.
        dialog = new AlertDialog.Builder(context).setView(this).setPositiveButton(R.string.txt_ok, null).setNegativeButton(R.string.txt_cancel, null).setCancelable(false).create();
        dialog.setOnShowListener(this);
    }

    private void showProductsDialogToApply(final ProductCategory category) {
        // Passes the category's full product list, its currently applied products and both pending
        // sets to the helper's picker.
        ProductHelper.showProductsDialogToApply(paraent.getProductManager().getProductMap().get(category),
                usedProductMap.get(category),
                samplesToAdd,
                samplesToRemove,
                new ProductHelper.OnConfirmAppliedSamplesListener() {
                    @Override
                    public void OnConfirmAppliedSamples(List<ProductSample> appliedSamples) {
                        // On confirm, an empty choice drops the category's row; otherwise the
                        // sorted selection replaces it.
                        if (appliedSamples.isEmpty()) {
                            usedProductMap.remove(category);
                        } else {
                            SortableList<ProductSample> list = new SortableList<>(appliedSamples);
                            list.sort();
                            usedProductMap.put(category, list);
                        }
                        notifyDataSetChanged();
                    }
                });
    }

    private void notifyDataSetChanged() {
        // Builds two parallel lists, one entry per category in key order: the category name, and
        // its products' text joined with commas, e.g. products Tea and Coffee give "Tea,Coffee".
        List<String> list_title = new ArrayList<>();
        List<String> list_details = new ArrayList<>();
        for (ProductCategory category : usedProductMap.getKeys()) {
            list_title.add(category.getName());
            list_details.add(TextUtils.join(",", usedProductMap.get(category)));
        }
        usedProductAdapter.setTitleList(list_title);
        usedProductAdapter.setDetailsList(list_details);
        usedProductAdapter.notifyDataSetChanged();
    }

    /**
     * Initialize recycler view
     *
     * @param view : layout view
     */
    private void initRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.rv_itemList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(usedProductAdapter);
    }

    /**
     * Initialize controls
     *
     * @param view : layout view
     */
    private void initUI(View view) {
        sbStatus = view.findViewById(R.id.sw_status);
        rgType = view.findViewById(R.id.rg_type);
        etName = view.findViewById(R.id.et_name);
        spMethod = view.findViewById(R.id.spn_type);
        TagInputView tagInputView = view.findViewById(R.id.ti_money);
        tvSuffixLeft = tagInputView.getTvTagLeft();
        // Defaults the prefix to the offer label until a type is checked.
        tvSuffixLeft.setText(R.string.txt_less);
        etNumber = tagInputView.getEtInput();
        spCategroy = view.findViewById(R.id.spn_productCategroySpinner);
        initRecyclerView(view);
    }

    /**
     * Services the host must provide; OfferChargeProductListFragment implements them.
     */
    interface Paraent {
        OfferChargeProductAdapter getAdapter();

        ProductOfferChargeManager getOfferChargeManager();

        ProductManager getProductManager();

        /**
         * May return null; onClick then treats the query as empty.
         */
        SearchView getSearchView();
    }
}
