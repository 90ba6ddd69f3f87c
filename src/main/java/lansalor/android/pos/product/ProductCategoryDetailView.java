/*
 * Edits or creates one product category inside a non-cancelable AlertDialog: its name, enabled
 * status, and which enabled derivatives and offer charges apply to which of its product samples.
 * showDialog(position) needs setParaent to have been called first; it loads the category and
 * rebuilds usedDerivativeMap and usedOfferChargeMap by scanning the category's samples. An add
 * button asks for confirmation and then applies the spinner's selection to every sample of the
 * category, while tapping a listed row opens a picker to change that row's sample subset. The OK
 * button checks the name, writes both maps back into each sample, saves the samples and the
 * category through the Paraent's manager, and refreshes the Paraent's adapter.
 */
package lansalor.android.pos.product;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.couchbase.lite.CouchbaseLiteException;
import com.kyleduo.switchbutton.SwitchButton;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.derivative.Derivative;
import lansalor.android.pos.derivative.DerivativeManager;
import lansalor.android.pos.offercharge.ProductOfferCharge;
import lansalor.android.pos.offercharge.ProductOfferChargeManager;
import lansalor.android.pos.offercharge.TitleWithDetailsAdapter;
import lansalor.android.recyclerview.ItemClickListener;
import lansalor.android.sort.SortableList;
import lansalor.android.sort.SortableMap;
import lansalor.android.utility.keyboard.KeyboardHelper;
import lansalor.android.utility.view.AlertDialogHelper;
import lansalor.android.utility.view.CustomLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own listener for three things: the dialog's show event, button clicks on views, and
 * the confirmation dialogs.
 */
public class ProductCategoryDetailView extends CustomLayout implements DialogInterface.OnShowListener, View.OnClickListener, DialogInterface.OnClickListener {
    private ProductCategory category;
    private Spinner spDerivative;
    private Spinner spOfferCharge;
    private LinearLayout llOther;
    private Paraent paraent;
    private EditText etName;
    private SwitchButton sbStatus;
    private AlertDialog dialog;
    /**
     * Adapter position of the category being edited; negative means a new category is being
     * created.
     */
    private int position;
    private Context context;
    private ArrayAdapter<ProductOfferCharge> offerChargeArrayAdapter;
    private List<ProductOfferCharge> offerChargeList;
    private List<Derivative> derivativeList;
    private ArrayAdapter<Derivative> derivativeArrayAdapter;

    private TitleWithDetailsAdapter usedDerivativeAdapter;
    /**
     * Maps each applied derivative to the samples of this category that use it; it is rebuilt on
     * every showDialog and written into the samples only when OK is pressed.
     */
    private SortableMap<Derivative, SortableList<ProductSample>> usedDerivativeMap;
    /**
     * These pending-change sets are cleared on every showDialog and handed to ProductHelper, which
     * receives the same instances each time the picker is opened during one dialog session.
     */
    private Set<ProductSample> samplesToRemoveInDerivative = new HashSet<>();
    private Set<ProductSample> samplesToAddInDerivative = new HashSet<>();
    private TitleWithDetailsAdapter usedOfferChargeAdapter;
    private SortableMap<ProductOfferCharge, SortableList<ProductSample>> usedOfferChargeMap;
    private Set<ProductSample> samplesToRemoveInOfferCharge = new HashSet<>();
    private Set<ProductSample> samplesToAddInOfferCharge = new HashSet<>();
    /**
     * Last clicked view id, saved by onClick(View) so that the confirmation callback
     * onClick(DialogInterface, int) knows whether to apply a derivative or an offer charge.
     */
    private int currentButtonId;

    public ProductCategoryDetailView(Context context) {
        super(context);
        initialize();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onInitialize(Context context) {
        // onViewInitialized relies on the adapters built here already existing, because it
        // attaches them to the spinners and recycler views.
        super.onInitialize(context);
        this.context = context;

        // Only enabled derivatives and offer charges are listed, so the OK handler never touches
        // samples' ids of disabled ones.
        derivativeList = new DerivativeManager().filterOutDisabledDerivative().getItemList();
        derivativeArrayAdapter = new ArrayAdapter<>(context, R.layout.style_spinner_text, derivativeList);
        derivativeArrayAdapter.setDropDownViewResource(R.layout.style_spinner_down_text);

        offerChargeList = new ProductOfferChargeManager().filterOutDisabledOfferCharge().getItemList();
        offerChargeArrayAdapter = new ArrayAdapter<>(context, R.layout.style_spinner_text, offerChargeList);
        offerChargeArrayAdapter.setDropDownViewResource(R.layout.style_spinner_down_text);

        this.usedDerivativeAdapter = new TitleWithDetailsAdapter(context);
        this.usedDerivativeAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                // The clicked row index is mapped back to its key through the map's key order,
                // which is the same order notifyDataSetChangedInDerivative used to build the rows.
                showProductsDialogToApplyDerivative(usedDerivativeMap.getKey(index));
            }
        });
        this.usedOfferChargeAdapter = new TitleWithDetailsAdapter(context);
        this.usedOfferChargeAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                showProductsDialogToApplyOfferCharge(usedOfferChargeMap.getKey(index));
            }
        });
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.dialog_product_category_detail;
    }

    @Override
    protected void onViewInitialized(View view) {
        super.onViewInitialized(view);
        sbStatus = view.findViewById(R.id.sw_status);
        etName = view.findViewById(R.id.et_name);
        spDerivative = view.findViewById(R.id.spn_derivativeSpinner);
        spOfferCharge = view.findViewById(R.id.spn_offerChargeSpinner);
        llOther = view.findViewById(R.id.ll_other);

        spDerivative.setAdapter(derivativeArrayAdapter);
        spOfferCharge.setAdapter(offerChargeArrayAdapter);
        // set focus on status for losing focus on editText name when dialog opened
        sbStatus.setFocusableInTouchMode(true);
        sbStatus.setFocusable(true);

        RecyclerView rvDerivative = view.findViewById(R.id.rv_derivative);
        rvDerivative.setLayoutManager(new LinearLayoutManager(context));
        rvDerivative.setAdapter(usedDerivativeAdapter);

        RecyclerView rvOfferCharge = view.findViewById(R.id.rv_offerCharge);
        rvOfferCharge.setLayoutManager(new LinearLayoutManager(context));
        rvOfferCharge.setAdapter(usedOfferChargeAdapter);

        view.findViewById(R.id.btn_addDerivative).setOnClickListener(this);
        view.findViewById(R.id.btn_addOfferCharge).setOnClickListener(this);

        // The dialog is built once per view, and showDialog reuses it.
        initDialog();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AlertDialog ad = (AlertDialog) dialog;
        // Replacing the positive button's listener stops the dialog from closing by itself. The
        // click goes to onClick(View), whose default branch dismisses the dialog only once the
        // name is valid.
        ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Every sample of the category, taken from the manager's map, becomes the target set.
        SortableList<ProductSample> sampleList = paraent.getManager().getProductMap().get(category);
        switch (currentButtonId) {
            case R.id.btn_addOfferCharge:
                if (!sampleList.isEmpty()) {
                    ProductOfferCharge offerCharge = (ProductOfferCharge) spOfferCharge.getSelectedItem();
                    // put replaces any list already stored for this key. For example, an offer
                    // charge that was on 2 of 5 samples is now on all 5.
                    usedOfferChargeMap.put(offerCharge, sampleList);
                    notifyDataSetChangedInOfferCharge(); // refresh duplicated key with updated value and then update recycler view
                }
                break;
            case R.id.btn_addDerivative:
                if (!sampleList.isEmpty()) {
                    Derivative derivative = (Derivative) spDerivative.getSelectedItem();
                    usedDerivativeMap.put(derivative, sampleList); // update duplicated key
                    notifyDataSetChangedInDerivative(); // refresh duplicated key with updated value and then update recycler view
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The positive dialog button also passes through here; its id matches neither add button,
        // so it falls into the default branch.
        currentButtonId = view.getId();
        KeyboardHelper.hideSoftInputFromWindow(context, view); // hide keyboard by pressing any button
        switch (view.getId()) {
            case R.id.btn_addDerivative:
                if (category.getDocId() == null) { //apply refers to database to load applied product ids, so its necessary to make sure document exists in db first
                    CSApplication.getInstance().shortToast(R.string.msg_save_first);
                } else if (spDerivative.getSelectedItem() != null) {
                    // The message's #1 placeholder is replaced by the selected item's text and #2
                    // by the category name; confirming calls back into onClick(DialogInterface,
                    // int).
                    AlertDialogHelper
                            .createConfirmation(context.getString(R.string.msg_confirm_applying_derivative)
                                    .replace("#1", spDerivative.getSelectedItem().toString())
                                    .replace("#2", category.getName()), this)
                            .show();
                }
                break;
            case R.id.btn_addOfferCharge:
                if (category.getDocId() == null) { //apply refers to database to load applied product ids, so its necessary to make sure document exists in db first
                    CSApplication.getInstance().shortToast(R.string.msg_save_first);
                } else {
                    if (spOfferCharge.getSelectedItem() != null) {
                        AlertDialogHelper
                                .createConfirmation(context.getString(R.string.msg_confirm_applying_offer_charge)
                                        .replace("#1", spOfferCharge.getSelectedItem().toString())
                                        .replace("#2", category.getName()), this)
                                .show();
                    }
                }
                break;
            default:
                // positive button: validate, save and dismiss dialog
                String name = etName.getText().toString();
                if (!name.isEmpty()) {
                    ProductCategory categoryByName = paraent.getManager().getByKey(name);
                    // A name is accepted if no category has it, or if the category that has it is
                    // at this category's position, meaning it is the category itself. For example,
                    // re-saving "Drinks" at position 3 passes, while taking the name of the
                    // category at position 1 shows the repeated-name toast.
                    if (categoryByName == null || categoryByName.getPosition() == category.getPosition()) {
                        category.setEnabled(sbStatus.isChecked());
                        category.setName(etName.getText().toString());
                        CouchbaseLiteException ex = null;
                        // A new category has no document id and no samples yet, so only the
                        // category itself is saved.
                        if (category.getDocId() != null) {
                            Set<Derivative> derivatives = usedDerivativeMap.keySet();
                            Set<ProductOfferCharge> offerCharges = usedOfferChargeMap.keySet();
                            // The loop walks the samples in the adapter's product map, whereas
                            // showDialog read them from the manager's map.
                            for (ProductSample sample : paraent.getAdapter().getProductMap().get(category)) {
                                Map<String, Boolean> derivativeIdsWithNecessity = sample.getDerivativeIdsWithNecessity();
                                for (Derivative derivative : derivativeList) {
                                    // update applied derivative in its applied samples
                                    if (derivatives.contains(derivative)) {
                                        if (usedDerivativeMap.get(derivative).contains(sample)) {
                                            // A sample that already had this derivative keeps its
                                            // necessity flag; a newly applied one starts as false.
                                            Boolean necessity = derivativeIdsWithNecessity.get(derivative.getDocId());
                                            derivativeIdsWithNecessity.put(derivative.getDocId(), necessity == null ? false : necessity);
                                        } else {
                                            // A derivative that is no longer applied to a sample
                                            // is removed from it, whether it was deselected in the
                                            // picker or its row was removed entirely.
                                            derivativeIdsWithNecessity.remove(derivative.getDocId());
                                        }
                                    } else {
                                        derivativeIdsWithNecessity.remove(derivative.getDocId());
                                    }
                                }
                                Set<String> offerChargeIds = sample.getOfferChargeIds();
                                for (ProductOfferCharge offerCharge : offerChargeList) {
                                    // update checked offer charge in its applied samples
                                    if (offerCharges.contains(offerCharge)) {
                                        if (usedOfferChargeMap.get(offerCharge).contains(sample)) {
                                            offerChargeIds.add(offerCharge.getDocId());
                                        } else {
                                            offerChargeIds.remove(offerCharge.getDocId());
                                        }
                                    } else {
                                        offerChargeIds.remove(offerCharge.getDocId());
                                    }
                                }
                                // A failed sample save does not stop the loop; only the last
                                // exception is kept for the final toast.
                                try {
                                    paraent.getManager().save(sample);
                                } catch (CouchbaseLiteException e) {
                                    ex = e;
                                }
                            }
                        }
                        // The category is saved even if a sample save failed.
                        try {
                            paraent.getManager().save(category);
                            if (position >= 0) {
                                paraent.getAdapter().notifyItemChanged(position);
                            } else {
                                paraent.getAdapter().getProductMap().put(category, new SortableList<ProductSample>());
                                paraent.getAdapter().notifyItemInserted(category.getPosition());
                            }
                        } catch (CouchbaseLiteException e) {
                            ex = e;
                        }
                        // One toast reports the result, and the dialog is dismissed whether the
                        // save worked or not; only an empty or repeated name keeps it open.
                        if (ex == null) {
                            CSApplication.getInstance().longToast(R.string.msg_save_successfully);
                        } else {
                            CSApplication.getInstance().toastDbErrorMsg(ex);
                        }
                        dialog.dismiss();
                    } else {
                        CSApplication.getInstance().longToast(R.string.msg_name_repeated);
                    }
                } else {
                    CSApplication.getInstance().longToast(R.string.msg_data_incomplete);
                }
                break;
        }
    }

    public void showDialog(int position) {
        // Focus goes to the status switch and both spinners go back to their first entry, so
        // nothing from the previous session carries over.
        sbStatus.requestFocus();
        spDerivative.setSelection(0);
        spOfferCharge.setSelection(0);
        this.position = position;
        // Fresh maps replace the old ones rather than clearing them, because the lists they hold
        // may be the same objects as the manager's sample lists.
        usedDerivativeMap = new SortableMap<>();
        samplesToAddInDerivative.clear();
        samplesToRemoveInDerivative.clear();
        usedOfferChargeMap = new SortableMap<>();
        samplesToAddInOfferCharge.clear();
        samplesToRemoveInOfferCharge.clear();
        if (position >= 0) {
            category = paraent.getAdapter().getProductMap().getKey(position);
            SortableList<ProductSample> samples = paraent.getManager().getProductMap().get(category);
            for (Derivative derivative : derivativeList) {
                SortableList<ProductSample> usingSamples = new SortableList<>();
                for (ProductSample sample : samples) {
                    // A derivative counts as applied when its id is a key in the sample's map,
                    // whatever the necessity value. For example, a derivative on 2 of 4 samples
                    // gets an entry with those 2 samples, and one on none gets no row.
                    if (sample.getDerivativeIdsWithNecessity().containsKey(derivative.getDocId())) {
                        usingSamples.add(sample);
                    }
                }
                if (!usingSamples.isEmpty()) {
                    usedDerivativeMap.put(derivative, usingSamples);
                }
            }
            for (ProductOfferCharge offerCharge : offerChargeList) {
                SortableList<ProductSample> usingSamples = new SortableList<>();
                for (ProductSample sample : samples) {
                    if (sample.getOfferChargeIds().contains(offerCharge.getDocId())) {
                        usingSamples.add(sample);
                    }
                }
                if (!usingSamples.isEmpty()) {
                    usedOfferChargeMap.put(offerCharge, usingSamples);
                }
            }
        } else {
            category = new ProductCategory();
        }
        notifyDataSetChangedInDerivative();
        notifyDataSetChangedInOfferCharge();
        sbStatus.setChecked(category.isEnabled());
        etName.setText(category.getName());
        // The apply section is hidden for an unsaved category and for one without samples. Because
        // of short-circuit evaluation, the map lookup never runs for a new category.
        llOther.setVisibility(category.getDocId() == null || paraent.getManager().getProductMap().get(category).isEmpty()
                ? View.GONE : View.VISIBLE);
        dialog.setView(this);
        dialog.show();
    }

    public void setParaent(Paraent paraent) {
        this.paraent = paraent;
    }

    /**
     * The host supplies the adapter, whose product map is keyed by category in list-position
     * order, and the manager used for lookups and saves.
     */
    interface Paraent {
        ProductCategoryAdapter getAdapter();

        ProductManager getManager();
    }

    private void showProductsDialogToApplyDerivative(final Derivative derivative) {
        // The picker gets all samples of the category, the ones currently applied and the shared
        // pending sets, and it returns the confirmed selection through the listener.
        ProductHelper.showProductsDialogToApply(
                paraent.getManager().getProductMap().get(category),
                usedDerivativeMap.get(derivative),
                samplesToAddInDerivative,
                samplesToRemoveInDerivative,
                new ProductHelper.OnConfirmAppliedSamplesListener() {
                    @Override
                    public void OnConfirmAppliedSamples(List<ProductSample> viewAppliedSamples) {
                        // An empty selection removes the derivative's row; otherwise a sorted copy
                        // of the selection replaces the stored list.
                        if (viewAppliedSamples.isEmpty()) {
                            usedDerivativeMap.remove(derivative);
                        } else {
                            SortableList<ProductSample> samplesToSave = new SortableList<>(viewAppliedSamples);
                            samplesToSave.sort();
                            usedDerivativeMap.put(derivative, samplesToSave);
                        }
                        notifyDataSetChangedInDerivative();
                    }
                });
    }

    private void showProductsDialogToApplyOfferCharge(final ProductOfferCharge offerCharge) {
        ProductHelper.showProductsDialogToApply(
                paraent.getManager().getProductMap().get(category),
                usedOfferChargeMap.get(offerCharge),
                samplesToAddInOfferCharge,
                samplesToRemoveInOfferCharge,
                new ProductHelper.OnConfirmAppliedSamplesListener() {
                    @Override
                    public void OnConfirmAppliedSamples(List<ProductSample> viewAppliedSamples) {
                        if (viewAppliedSamples.isEmpty()) {
                            usedOfferChargeMap.remove(offerCharge);
                        } else {
                            SortableList<ProductSample> samplesToSave = new SortableList<>(viewAppliedSamples);
                            samplesToSave.sort();
                            usedOfferChargeMap.put(offerCharge, samplesToSave);
                        }
                        notifyDataSetChangedInOfferCharge();
                    }
                });
    }

    private void notifyDataSetChangedInDerivative() {
        // The title and detail lists are rebuilt in parallel, in the map's key order, which keeps
        // row indexes in line with getKey(index). Details join the samples' text with commas.
        List<String> titleList = new ArrayList<>();
        List<String> detailsList = new ArrayList<>();
        for (Derivative key : usedDerivativeMap.getKeys()) {
            titleList.add(key.getName());
            detailsList.add(TextUtils.join(",", usedDerivativeMap.get(key)));
        }
        usedDerivativeAdapter.setTitleList(titleList);
        usedDerivativeAdapter.setDetailsList(detailsList);
        usedDerivativeAdapter.notifyDataSetChanged();
    }

    private void notifyDataSetChangedInOfferCharge() {
        List<String> titleList = new ArrayList<>();
        List<String> detailsList = new ArrayList<>();
        for (ProductOfferCharge key : usedOfferChargeMap.getKeys()) {
            titleList.add(key.getName());
            detailsList.add(TextUtils.join(",", usedOfferChargeMap.get(key)));
        }
        usedOfferChargeAdapter.setTitleList(titleList);
        usedOfferChargeAdapter.setDetailsList(detailsList);
        usedOfferChargeAdapter.notifyDataSetChanged();
    }

    private void initDialog() {
        // A null positive listener here is replaced in onShow. Being non-cancelable stops
        // back-press and outside taps from dismissing the dialog, while Cancel still closes it.
        dialog = new AlertDialog.Builder(context)
                .setView(this)
                .setCancelable(false)
                .setPositiveButton(R.string.txt_ok, null)
                .setNegativeButton(R.string.txt_cancel, null)
                .create();
        dialog.setOnShowListener(this);
    }
}
