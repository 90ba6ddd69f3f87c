/*
 * Lets the user edit one product's quantity, remark, derivative options and offer charges in a
 * non-cancelable AlertDialog, then hands the edited product to a select listener. showDialog fills
 * the views from the product. It merges the derivatives and offer charges the product already
 * carries into the lists the managers return for its sample, then shows the dialog. The count
 * field is shared by the +/- buttons and the number field's text watcher. The OK button, rewired
 * in onShow, checks required derivatives and writes count, remark and selections back into the
 * product before dismissing. The select listener must be set before OK is pressed, and the dismiss
 * listener before any TYPE_MODIFIED dialog closes.
 */
package lansalor.android.pos.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import lansalor.android.listener.object.ObjectSelectListener;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.derivative.Derivative;
import lansalor.android.pos.derivative.DerivativeManager;
import lansalor.android.pos.derivative.DerivativeOption;
import lansalor.android.pos.offercharge.ProductOfferCharge;
import lansalor.android.pos.offercharge.ProductOfferChargeManager;
import lansalor.android.pos.product.Product;
import lansalor.android.pos.setting.SystemSetting;
import lansalor.android.pos.store.tax.Tax;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.fragment.Orientation;
import lansalor.android.utility.view.CustomLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class OrderProductView extends CustomLayout implements View.OnClickListener, TextWatcher, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
    /**
     * Id given to the dialog's positive button in onShow, so onClick can tell it apart from the
     * +/- buttons, which share the same listener.
     */
    private static final int ID_POSITIVE_BUTTON = 823;
    /**
     * Values for showDialog's type: TYPE_NEW shows an "added" snackbar after OK, and TYPE_MODIFIED
     * forwards dismissal to onDismissListener.
     */
    public static final int TYPE_NEW = 1;
    public static final int TYPE_MODIFIED = 2;
    private DialogInterface.OnDismissListener onDismissListener;
    private int type;
    private View mainView;
    /**
     * Action handler for the snackbar shown in portrait after a new product is added.
     */
    private OnClickListener clickToBack;
    private EditText etNumber;
    private EditText etRemark;
    private ScrollView scrollView;
    private TextView tvNmae;
    private TextView tvDetail;
    private TextView tvTax;
    private View viewDerivative;
    private View viewOfferCharge;
    private Context context;
    private Product product;
    private OrderProductDerivativeAdapter derivativeAdapter;
    private OrderOfferChargeAdapter offerChargeAdapter;
    private SystemSetting setting;
    private AlertDialog dialog;
    /**
     * Quantity being edited. showDialog loads it from the product, the buttons and the text
     * watcher change it, and OK writes it back.
     */
    private int count;
    /**
     * Tax setting read once from preferences at initialization; only when it is enabled does
     * showDialog fill the tax-rate line.
     */
    private Tax tax;
    private ObjectSelectListener<Product> productSelectListener;
    private DerivativeManager derivativeManager;
    private ProductOfferChargeManager offerChargeManager;

    public OrderProductView(Context context) {
        super(context);
        initialize();
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        this.context = context;
        setting = CSApplication.getInstance().getSystemSetting();
        tax = CSApplication.getInstance().getPreferences().getData(Key.TAX, Tax.class);
        // Both managers are built once with disabled entries filtered out, and showDialog queries
        // them again for each product.
        derivativeManager = new DerivativeManager().filterOutDisabledDerivative();
        offerChargeManager = new ProductOfferChargeManager().filterOutDisabledOfferCharge();
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.dialog_order_product_detail;
    }

    @Override
    protected void onViewInitialized(View view) {
        super.onViewInitialized(view);
        mainView = view;
        // The root must be focusable so it can take focus away from the number field in onClick
        // and showDialog.
        mainView.setFocusable(true);
        mainView.setFocusableInTouchMode(true);

        scrollView = mainView.findViewById(R.id.scrollView);
        viewDerivative = mainView.findViewById(R.id.view_derivative);
        viewOfferCharge = mainView.findViewById(R.id.view_offer_charge);
        tvNmae = mainView.findViewById(R.id.tv_name);
        tvDetail = mainView.findViewById(R.id.tv_detail);
        tvTax = mainView.findViewById(R.id.tv_tax);
        etRemark = mainView.findViewById(R.id.et_remark);
        etNumber = mainView.findViewById(R.id.et_number);
        // This view watches its own number field, so typed input updates count through
        // afterTextChanged.
        etNumber.addTextChangedListener(this);

        mainView.findViewById(R.id.btn_subtract).setOnClickListener(this);
        mainView.findViewById(R.id.btn_add).setOnClickListener(this);

        // Both adapters and the dialog are created once here and reused by every showDialog call.
        initRecyclerView(mainView);
        initDialog();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ID_POSITIVE_BUTTON) {
            // Each derivative whose id is marked required needs at least one selected option. The
            // first one without a selection produces a toast naming it and returns, which leaves
            // the dialog open and the product unchanged.
            Set<String> necessaryDerivativeIds = derivativeAdapter.getNecessaryDerivativeIds();
            if (!necessaryDerivativeIds.isEmpty()) {
                for (Derivative derivative : derivativeAdapter.getDerivativeList()) {
                    if (necessaryDerivativeIds.contains(derivative.getDocId())) {
                        boolean exists = false;
                        for (DerivativeOption option : derivative.getItemList()) {
                            // The assignment records the option's state and stops the scan at the
                            // first selected option.
                            if (exists = option.isSelected()) break;
                        }

                        if (!exists) {
                            CSApplication.getInstance().shortToast("「" + derivative.getName() + "」" + context.getString(R.string.txt_required));
                            return;
                        }
                    }
                }
            }

            product.setQuantity(count);
            // The adapter's list is copied into a new ArrayList, so the product gets its own list
            // instance.
            product.setDerivativeList(new ArrayList<>(derivativeAdapter.getDerivativeList()));
            product.setRemark(etRemark.getText().toString());

            // The raw Set cast lets the adapter's selected charges be read as ProductOfferCharge;
            // they are copied into a list sized to the set.
            Set<ProductOfferCharge> offerCharges = (Set<ProductOfferCharge>) (Set) offerChargeAdapter.getSelectedOfferCharges();
            ArrayList<ProductOfferCharge> offerChargeArrayList = new ArrayList<>(offerCharges.size());
            for (ProductOfferCharge offerCharge : offerCharges) {
                offerChargeArrayList.add(offerCharge);
            }
            product.setOfferChargeList(offerChargeArrayList);

            // The listener runs before the snackbar and the dismissal, with the product already
            // updated.
            productSelectListener.onSelected(product);
            if (type == TYPE_NEW) {
                // In portrait the snackbar carries an action wired to clickToBack; in landscape it
                // shows only the message. In both, "#" in the message is replaced by the product
                // name.
                CSApplication.getInstance().execute(new Orientation() {
                    @Override
                    public void portrait() {
                        CSApplication.getInstance().showSnackBar(
                                context.getString(R.string.msg_add_successfully).replace("#", product.getName()),
                                context.getString(R.string.txt_look_over),
                                clickToBack);
                    }

                    @Override
                    public void landscape() {
                        CSApplication.getInstance().showSnackBar(
                                context.getString(R.string.msg_add_successfully).replace("#", product.getName()));
                    }
                });
            }
            // Dismissing triggers onDismiss, which notifies onDismissListener only for
            // TYPE_MODIFIED.
            dialog.dismiss();
        } else {
            // 取消EditText焦點
            if (etNumber.isFocused()) {
                // While the number field has focus, a tap on +/- only moves focus to the root and
                // leaves count unchanged; a second tap is needed to change it.
                mainView.requestFocus();
                return;
            }

            switch (v.getId()) {
                case R.id.btn_subtract:
                    // Subtract stops at 1, so 3 becomes 2 and 1 stays 1. Add has no upper bound
                    // here.
                    if (count > 1) count--;
                    break;
                case R.id.btn_add:
                    count++;
                    break;
            }

            // Setting the text runs afterTextChanged, which parses the value back into count.
            etNumber.setText(String.valueOf(count));
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The positive button was created with a null listener, and with that listener the dialog
        // would dismiss on any click. Replacing its click listener after show lets onClick keep
        // the dialog open when a required derivative is missing.
        Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setId(ID_POSITIVE_BUTTON);
        positiveButton.setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Empty input or 0 becomes a count of 1. Input too large for an int leaves the count as it
     * was.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        String numberString = etNumber.getText().toString();
        if (numberString.isEmpty()) {
            count = 1;
        } else {
            try {
                count = Integer.parseInt(numberString);
            } catch (NumberFormatException e) {
                // Non-numeric text also throws here, and it too leaves count unchanged.
                return;
            }
            if (count == 0) count = 1;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // For TYPE_NEW no listener is called. A TYPE_MODIFIED dialog needs onDismissListener set
        // beforehand.
        if (type == TYPE_MODIFIED) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * Loads the product into the reused view and shows the dialog. The type must be TYPE_NEW or
     * TYPE_MODIFIED for the snackbar or dismiss behavior to apply.
     */
    public void showDialog(Product product, int type) {
        this.product = product;
        this.type = type;

        // The view is reused across calls, so focus returns to the root and the scroll position to
        // the top each time.
        mainView.requestFocus();
        scrollView.scrollTo(0, 0);
        tvNmae.setText(product.getName());
        // count takes the product's quantity, and setText then runs afterTextChanged. For example,
        // a quantity of 0 yields the text "0", which afterTextChanged turns into a count of 1.
        etNumber.setText(String.valueOf(count = product.getQuantity()));
        etRemark.setText(product.getRemark());

        // Builds a line such as "<tax label> : 5%" from the product's tax value, with the percent
        // sign appended after formatting.
        if (tax.isEnabled()) {
            tvTax.setText(String.format("%s : %s",
                    context.getString(R.string.txt_taxRate),
                    product.getTax()) + "%");
        }

        // Shows the currency, then two spaces, then the price formatted by the system setting.
        tvDetail.setText(String.format("%s  %s", CSApplication.getInstance().getSystemSetting().getCurrency(),
                setting.format(product.getPrice())));

        // The manager's derivatives for the sample form the base list. Each derivative already on
        // the product replaces the equal entry, so its selections show, or is appended if no equal
        // entry exists.
        List<Derivative> derivativeList = derivativeManager.getDerivativesByProduct(product.getSample());
        // 取得關聯的附加選項
        for (Derivative derivative : product.getDerivativeList()) {
            int index;
            if ((index = derivativeList.indexOf(derivative)) >= 0) {
                derivativeList.set(index, derivative);
            } else {
                derivativeList.add(derivative);
            }
        }

        // Disabled options are removed from every merged derivative, including the ones taken from
        // the product.
        for (Derivative derivative : derivativeList) {
            derivative.filterOutDisabledOptions();
        }

        derivativeAdapter.setDerivativeList(derivativeList);

        // Only keys mapped to true count as required; OK validates against this set.
        Map<String, Boolean> idsWithNecessity = product.getSample().getDerivativeIdsWithNecessity();
        Set<String> ids = new HashSet<>();
        for (String key : idsWithNecessity.keySet()) {
            if (idsWithNecessity.get(key)) {
                ids.add(key);
            }
        }
        derivativeAdapter.setNecessaryDerivativeIds(ids);

        derivativeAdapter.notifyDataSetChanged();

        // The derivative section is hidden when the merged list is empty.
        if (derivativeAdapter.getItemCount() == 0) {
            viewDerivative.setVisibility(View.GONE);
        } else {
            viewDerivative.setVisibility(View.VISIBLE);
        }

        // Offer charges are merged the same way as derivatives. The adapter also receives the
        // product's current charges as its second argument.
        List<ProductOfferCharge> offerChargeList = offerChargeManager.getOfferChargesByProduct(product.getSample());
        for (ProductOfferCharge charge : product.getOfferChargeList()) {
            if (offerChargeList.contains(charge)) {
                offerChargeList.set(offerChargeList.indexOf(charge), charge);
            } else {
                offerChargeList.add(charge);
            }
        }
        offerChargeAdapter.setOfferChargeList(offerChargeList, product.getOfferChargeList());
        offerChargeAdapter.notifyDataSetChanged();

        if (offerChargeAdapter.getItemCount() == 0) {
            viewOfferCharge.setVisibility(View.GONE);
        } else {
            viewOfferCharge.setVisibility(View.VISIBLE);
        }

        // Showing the dialog runs onShow, which rewires the positive button.
        dialog.show();
    }

    public void setProductSelectListener(ObjectSelectListener<Product> productSelectListener) {
        this.productSelectListener = productSelectListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void setClickToBack(OnClickListener clickToBack) {
        this.clickToBack = clickToBack;
    }

    private void initDialog() {
        // The dialog is non-cancelable, so it closes only through Cancel, which has a null
        // listener and dismisses directly, or through OK after validation passes.
        dialog = new AlertDialog.Builder(context)
                .setView(this)
                .setCancelable(false)
                .setPositiveButton(R.string.txt_ok, null)
                .setNegativeButton(R.string.txt_cancel, null)
                .setOnDismissListener(this)
                .create();

        dialog.setOnShowListener(this);

        // In landscape the window gets a horizontal margin of 0.225, a fraction of the screen
        // width under WindowManager.LayoutParams.
        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                Window dialogWindow = Objects.requireNonNull(dialog.getWindow());
                WindowManager.LayoutParams params = dialogWindow.getAttributes();
                params.horizontalMargin = 0.225F;
                dialogWindow.setAttributes(params);
            }
        });
    }

    private void initRecyclerView(View view) {
        // Both recycler views use a vertical LinearLayoutManager; the local variable is reused for
        // the second one.
        RecyclerView recyclerView = view.findViewById(R.id.rv_orderDerivative);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        derivativeAdapter = new OrderProductDerivativeAdapter(context);
        recyclerView.setAdapter(derivativeAdapter);

        recyclerView = view.findViewById(R.id.rv_orderOfferCharge);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        offerChargeAdapter = new OrderOfferChargeAdapter(context, OrderOfferChargeAdapter.IN_ORDER_PRODUCT);
        recyclerView.setAdapter(offerChargeAdapter);
    }
}
