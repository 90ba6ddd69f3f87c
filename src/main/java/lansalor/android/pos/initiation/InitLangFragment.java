/*
 * Drives first-run setup. The language chosen here is saved to the system setting, then setup
 * moves on to InitManagerFragment and then InitEmailFragment, which calls onFinished back here
 * once the admin user is stored. onFinished seeds default data on a background thread: the store,
 * order tags, checkout, serial number, a derivative, offer and charge rules, and sample products.
 * Then, on the UI thread, it clears the back stack and opens order management. The language field,
 * kept for the fragment's lifetime, decides the seeded prices and values. The navigation drawer
 * stays locked from onCreate until setup ends.
 */
package lansalor.android.pos.initiation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.common.fragment.BaseFragment;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.derivative.Derivative;
import lansalor.android.pos.derivative.DerivativeManager;
import lansalor.android.pos.derivative.DerivativeOption;
import lansalor.android.pos.offercharge.OfferCharge;
import lansalor.android.pos.offercharge.OrderOfferCharge;
import lansalor.android.pos.offercharge.OrderOfferChargeManager;
import lansalor.android.pos.offercharge.ProductOfferCharge;
import lansalor.android.pos.offercharge.ProductOfferChargeManager;
import lansalor.android.pos.order.OrderManagementFragment;
import lansalor.android.pos.product.ProductCategory;
import lansalor.android.pos.product.ProductManager;
import lansalor.android.pos.product.ProductSample;
import lansalor.android.pos.setting.Language;
import lansalor.android.pos.store.Store;
import lansalor.android.pos.store.pay.CheckOut;
import lansalor.android.pos.store.pay.Payment;
import lansalor.android.pos.store.serialnumber.SerialNumber;
import lansalor.android.pos.store.tag.Option;
import lansalor.android.pos.store.tag.OrderTag;
import lansalor.android.pos.store.tag.OrderTagList;
import lansalor.android.shared.Preferences;
import lansalor.android.sharedpreferences.Key;
import lansalor.android.sort.SortableList;
import lansalor.android.utility.fragment.FragmentHelper;
import lansalor.android.utility.fragment.RepresentationFragment;
import lansalor.android.utility.json.Json;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class InitLangFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, InitEmailFragment.OnInitFinishedListener {

    /**
     * Kept across view recreation and read by getValueByLanguage while seeding data.
     */
    private Language language;
    /**
     * Set after the first seeding attempt, whether it succeeded or not, so a later onFinished
     * neither seeds again nor shows the progress dialog.
     */
    private boolean isDefaultDataSet;
    /**
     * Set by onFinished. Once it is true, a recreated view is hidden instead of being wired up as
     * the language form.
     */
    private boolean readyToExit;

    public static InitLangFragment newInstance() {
        return new InitLangFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //for disabling DrawerMenu
        getBaseActivity().lockDrawer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.init_title);
        return inflater.inflate(R.layout.fragment_init_lang, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After setup has started finishing, the view only needs its content hidden until order
        // management replaces it.
        if (readyToExit) {
            view.findViewById(R.id.view_to_hide).setVisibility(View.GONE);
            return;
        }

        view.findViewById(R.id.btn_nextStep).setOnClickListener(this);

        ArrayAdapter<Language> adp = new ArrayAdapter<>(getActivity(), R.layout.style_spinner_text, Language.LIST);
        adp.setDropDownViewResource(R.layout.style_spinner_down_text);

        Spinner spinner = view.findViewById(R.id.spn_language);
        spinner.setAdapter(adp);
        spinner.setOnItemSelectedListener(this);
        // Only the first view creation falls back to the device locale; later ones keep the user's
        // earlier pick.
        if (language == null) {
            language = Language.getByLocale(Locale.getDefault());
        }
        // Setting the selection also fires onItemSelected, which writes the same language back.
        spinner.setSelection(Language.LIST.indexOf(language));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes Language.LIST, the same list that backs the spinner adapter.
        language = Language.LIST.get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View view) {
        // Stores the chosen language in the system setting and applies it to the activity. The
        // manager step goes on the back stack, so pressing back returns here.
        CSApplication.getInstance().getSystemSetting().setLanguage(language);
        CSApplication.getInstance().saveSystemSetting();
        Language.changeLanguage(getActivity(), language);
        FragmentHelper.newInstance(getFragmentManager()).replace(InitManagerFragment.newInstance()).addToBackStack(null).commit();
    }

    @Override
    public void onFinished() {
        // Built now but posted only after seeding. It clears every back-stack entry, including the
        // manager and email steps, and shows order management. It does nothing if the fragment has
        // lost its activity.
        final Runnable runOnUiThread = new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;

                FragmentHelper helper = FragmentHelper.newInstance(getFragmentManager());
                helper.popAllBackStacks();
                helper.replace(RepresentationFragment.newInstance(OrderManagementFragment.class), OrderManagementFragment.class.getSimpleName()).commit();

                //for enabling DrawerMenu
                getBaseActivity().unlockDrawer();
            }
        };

        // Set before seeding starts, so any view recreation during seeding shows the hidden state.
        readyToExit = true;
        if (!isDefaultDataSet) {
            CSApplication.getInstance().getProgressDialog().show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A CouchbaseLiteException stops seeding at whichever save failed. The flag is
                // still set, the dialog is still dismissed, and navigation still goes on.
                if (!isDefaultDataSet) try {
                    setDefaultData();
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                } finally {
                    isDefaultDataSet = true;
                    CSApplication.getInstance().getProgressDialog().dismiss();
                }
                if (getActivity() == null) return;
                getActivity().runOnUiThread(runOnUiThread);
            }
        }).start();
    }

    /**
     * Seeds defaults in a fixed order. Settings objects are read from preferences, changed and
     * written back. The derivative, offer and charge rules, category and products are saved
     * through their managers. Later items store the docIds of earlier ones (the derivative, the
     * two product rules, the category), read after those are saved, so reordering these regions
     * would break the links.
     */
    private void setDefaultData() throws CouchbaseLiteException {
        final Preferences preferences = CSApplication.getInstance().getPreferences();

        //region Store
        final Store store = preferences.getData(Key.STORE, Store.class);
        store.setName(getString(R.string.default_store_name));
        store.setTaxId(getString(R.string.default_store_tax_id));
        store.setPhone(getString(R.string.default_store_phone));
        store.setAddress(getString(R.string.default_store_address));
        store.setEmailList(Arrays.asList(
                getString(R.string.default_store_email_1),
                getString(R.string.default_store_email_2)));
        store.setWebSiteList(Arrays.asList(
                getString(R.string.default_store_url_1),
                getString(R.string.default_store_url_2)));
        preferences.saveData(Key.STORE, store);
        //endregion

        //region OrderTagList
        final OrderTagList orderTagList = preferences.getData(Key.ORDER_TAG, OrderTagList.class);
        final OrderTag orderTag1 = new OrderTag();
        final SortableList<Option> optionList = new SortableList<>();

        orderTag1.setName(getString(R.string.default_order_tag));
        orderTag1.setEnabled(true);

        final Option option1 = new Option();
        option1.setName(getString(R.string.default_order_tag_option_1));
        option1.setPosition(0);
        optionList.add(option1);

        final Option option2 = new Option();
        option2.setName(getString(R.string.default_order_tag_option_2));
        option2.setPosition(1);
        optionList.add(option2);

        final Option option3 = new Option();
        option3.setName(getString(R.string.default_order_tag_option_3));
        option3.setPosition(2);
        optionList.add(option3);

        orderTag1.setOptionList(optionList);
        orderTagList.add(orderTag1);
        preferences.saveData(Key.ORDER_TAG, orderTagList);
        //endregion

        //region CheckOut
        final CheckOut checkOut = preferences.getData(Key.CHECK_OUT, CheckOut.class);

        final SortableList<Payment> paymentList = new SortableList<>();

        final Payment payment1 = new Payment();
        payment1.setName(getString(R.string.default_payment_1));
        payment1.setPosition(0);
        paymentList.add(payment1);

        final Payment payment2 = new Payment();
        payment2.setName(getString(R.string.default_payment_2));
        payment2.setPosition(1);
        paymentList.add(payment2);

        // Tax id is off, and the checkout gets two payments at positions 0 and 1.
        checkOut.setTaxIdEnabled(false);
        checkOut.setPaymentList(paymentList);
        preferences.saveData(Key.CHECK_OUT, checkOut);
        //endregion

        //region SerialNumber
        final SerialNumber serialNumber = preferences.getData(Key.SERIAL_NUMBER, SerialNumber.class);

        // The starter gets the fixed title shown and is enabled. Of the date parts, only month and
        // day are on.
        final SerialNumber.Starter starter = serialNumber.getStarter();
        starter.setTitle("Sun");
        starter.setEnabled(true);

        final SerialNumber.DateRecorded dateRecorded = serialNumber.getDateRecorded();
        dateRecorded.setYearEnabled(false);
        dateRecorded.setMonthEnabled(true);
        dateRecorded.setDayEnabled(true);

        final SerialNumber.Ending ending = serialNumber.getEnding();
        // Ending numbers run from 1 to 999 and cycle by month. A digit count of 3 matches the
        // width of the maximum, 999.
        ending.setMinNo(1);
        ending.setMaxNo(999);
        ending.setEnabled(true);
        ending.setTypeToCycle(SerialNumber.Ending.TypeToCycle.MONTH);
        ending.setDigit(3);

        preferences.saveData(Key.SERIAL_NUMBER, serialNumber);
        //endregion

        //region Derivatives
        final DerivativeManager derivativeManager = new DerivativeManager();
        final Derivative derivative = new Derivative();

        derivative.setName(getString(R.string.default_derivative_name));
        // A single-choice derivative with three enabled options, of which only the first is
        // preselected.
        derivative.setMutiple(false);
        derivative.setEnabled(true);

        final DerivativeOption derivativeOption1 = new DerivativeOption();
        derivativeOption1.setName(getString(R.string.default_derivative_option_1));
        derivativeOption1.setEnabled(true);
        derivativeOption1.setSelected(true);
        derivative.save(derivativeOption1);

        final DerivativeOption derivativeOption2 = new DerivativeOption();
        derivativeOption2.setName(getString(R.string.default_derivative_option_2));
        derivativeOption2.setEnabled(true);
        derivative.save(derivativeOption2);

        final DerivativeOption derivativeOption3 = new DerivativeOption();
        derivativeOption3.setName(getString(R.string.default_derivative_option_3));
        derivativeOption3.setEnabled(true);
        derivative.save(derivativeOption3);

        // Saved before the products, whose derivativeIdMap uses this derivative's docId.
        derivativeManager.save(derivative);
        //endregion

        //region OfferCharge
        final ProductOfferChargeManager productOfferChargeManager = new ProductOfferChargeManager();
        // Collects the docIds of the two product-level rules, read after each save, to attach to
        // every sample product.
        final Set<String> offerChargeIds = new HashSet<>(2);

        final ProductOfferCharge offer = new ProductOfferCharge();
        offer.setName(getString(R.string.default_product_offer));
        offer.setType(OfferCharge.Type.OFFER);
        offer.setEnabled(true);
        offer.setMethod(OfferCharge.Method.NUMERIC);
        // getValueByLanguage(5, 1) gives 1 under ENGLISH, 5 under CHINESE_TRADITIONAL and 0
        // otherwise. The charge below uses the same numbers as a percentage.
        offer.setValue(getValueByLanguage(5, 1));
        productOfferChargeManager.save(offer);
        offerChargeIds.add(offer.getDocId());

        final ProductOfferCharge charge = new ProductOfferCharge();
        charge.setName(getString(R.string.default_product_charge));
        charge.setType(OfferCharge.Type.CHARGE);
        charge.setEnabled(true);
        charge.setMethod(OfferCharge.Method.PERCENTAGE);
        charge.setValue(getValueByLanguage(5, 1));
        productOfferChargeManager.save(charge);
        offerChargeIds.add(charge.getDocId());

        final OrderOfferChargeManager orderOfferChargeManager = new OrderOfferChargeManager();

        final OrderOfferCharge offer2 = new OrderOfferCharge();
        offer2.setName(getString(R.string.default_order_offer));
        offer2.setType(OfferCharge.Type.OFFER);
        offer2.setEnabled(true);
        offer2.setMethod(OfferCharge.Method.NUMERIC);
        // The order-level offer uses 100 or 1 by the same rule.
        offer2.setValue(getValueByLanguage(100, 1));
        orderOfferChargeManager.save(offer2);

        final OrderOfferCharge charge2 = new OrderOfferCharge();
        charge2.setName(getString(R.string.default_order_charge));
        charge2.setType(OfferCharge.Type.CHARGE);
        charge2.setEnabled(true);
        charge2.setMethod(OfferCharge.Method.PERCENTAGE);
        // Unlike the other rules, this value is fixed at 10 percent for every language, and only
        // this rule is set active.
        charge2.setValue(10);
        charge2.setActive(true);
        orderOfferChargeManager.save(charge2);
        //endregion

        //region Products
        final ProductManager productManager = new ProductManager(false);
        final ProductCategory category = new ProductCategory();
        final Map<String, Boolean> derivativeIdMap = new HashMap<>(1);
        // Maps the single derivative's docId to true as its necessity flag.
        derivativeIdMap.put(derivative.getDocId(), true);

        category.setName(getString(R.string.default_product_category_name));
        category.setEnabled(true);
        // The category is saved first so that products can store its docId.
        productManager.save(category);

        final ProductSample product1 = new ProductSample();
        product1.setName(getString(R.string.default_product_1_name));
        product1.setCategoryId(category.getDocId());
        product1.setEnabled(true);
        product1.setPrice(getValueByLanguage(100, 3));
        product1.setDerivativeIdsWithNecessity(derivativeIdMap);
        product1.setOfferChargeIds(offerChargeIds);
        productManager.save(product1);

        // product2 is a JSON copy of product1, so it keeps the category, derivative and
        // offer/charge links. Its docId is cleared so the copy does not keep product1's id.
        final ProductSample product2 = Json.DateType.CUSTOM.copy(product1, ProductSample.class);
        product2.setDocId(null);
        product2.setName(getString(R.string.default_product_2_name));
        product2.setPrice(getValueByLanguage(150, 3.5));
        productManager.save(product2);

        // product3 copies product2 and is set to the same price, for example 3.5 under ENGLISH.
        final ProductSample product3 = Json.DateType.CUSTOM.copy(product2, ProductSample.class);
        product3.setDocId(null);
        product3.setName(getString(R.string.default_product_3_name));
        product3.setPrice(getValueByLanguage(150, 3.5));
        productManager.save(product3);
        //endregion

        CSApplication.getInstance().getSystemSetting().setCurrency(getString(R.string.txt_default_currency));
        // The currency text comes from a string resource and is saved together with the system
        // setting.
        CSApplication.getInstance().saveSystemSetting();
    }

    /**
     * Picks a value for the selected language. For example, getValueByLanguage(150, 3.5) gives 3.5
     * for ENGLISH, 150 for CHINESE_TRADITIONAL and 0 for any other language, so any other language
     * seeds zero prices and zero-valued offers.
     */
    private double getValueByLanguage(double nt, double usd) {
        switch (language) {
            case ENGLISH:
                return usd;

            case CHINESE_TRADITIONAL:
                return nt;

            default:
                return 0;
        }
    }

}
