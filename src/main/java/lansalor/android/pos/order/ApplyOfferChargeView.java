/*
 * Lets the user choose which offers and charges apply to an order, in an AlertDialog whose content
 * is this view. showDialog merges the order's current offer charges into the candidate list from
 * an OrderOfferChargeManager and hands both to an OrderOfferChargeAdapter. Pressing OK writes the
 * selected ones back to the order and passes the order to the ObjectSelectListener. showDialog
 * must run before OK is pressed, because onClick uses the order it stores.
 */
package lansalor.android.pos.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import lansalor.android.listener.object.ObjectSelectListener;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.pos.offercharge.OfferCharge;
import lansalor.android.pos.offercharge.OrderOfferCharge;
import lansalor.android.pos.offercharge.OrderOfferChargeManager;
import lansalor.android.utility.fragment.Orientation;
import lansalor.android.utility.view.CustomLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ApplyOfferChargeView extends CustomLayout implements DialogInterface.OnClickListener {
    private OrderOfferChargeAdapter adapter;
    private OrderOfferChargeManager manager;
    private ObjectSelectListener<Order> orderSelectListener;
    private Context context;
    private AlertDialog dialog;
    private Order order;
    private View view;

    public ApplyOfferChargeView(Context context) {
        super(context);
        initialize();
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        this.context = context;
        // Supplies the candidate offer charges that every showDialog call starts from.
        manager = new OrderOfferChargeManager().filterOutDisabledOfferCharge();
    }

    @Override
    protected Integer getLayoutId() {
        return R.layout.dialog_order_offer_charge;
    }

    /**
     * Both helpers use the context stored in onInitialize, so that step must already have run when
     * the list and dialog are built here.
     */
    @Override
    protected void onViewInitialized(View view) {
        super.onViewInitialized(view);
        this.view = view;
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        initRecyclerView(view);
        initDialog();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        List<OrderOfferCharge> offerChargeList = new ArrayList<>(adapter.getSelectedOfferCharges().size());

        for (OfferCharge offerCharge : adapter.getOfferChargeList())
            if (adapter.getSelectedOfferCharges().contains(offerCharge))
                offerChargeList.add((OrderOfferCharge) offerCharge);

        order.setOfferChargeList(offerChargeList);
        orderSelectListener.onSelected(order);
    }

    public void showDialog(Order order) {
        view.requestFocus();
        this.order = order;

        // Entries the order already holds replace equal entries in the candidate list, so the
        // adapter shows the order's own values. Entries not among the candidates are appended, so
        // they stay visible and selected.
        List<OrderOfferCharge> allOfferChargeList = manager.getItemList();
        for (OrderOfferCharge orderOfferCharge : order.getOfferChargeList()) {
            int index = allOfferChargeList.indexOf(orderOfferCharge);
            if (index >= 0)
                allOfferChargeList.set(index, orderOfferCharge);
            else
                allOfferChargeList.add(orderOfferCharge);
        }

        // The order's current list serves as the initial selection.
        adapter.setOfferChargeList(allOfferChargeList, order.getOfferChargeList());
        adapter.notifyDataSetChanged();
        dialog.show();
    }

    public void setOrderSelectListener(ObjectSelectListener<Order> orderSelectListener) {
        this.orderSelectListener = orderSelectListener;
    }

    private void initDialog() {
        dialog = new AlertDialog.Builder(context)
                .setView(this)
                .setPositiveButton(R.string.txt_ok, this)
                .setNegativeButton(R.string.txt_cancel, null)
                .create();
        // In landscape, as reported through the Orientation callback, the dialog window gets a
        // horizontal margin of 0.225, a fraction of the screen width as WindowManager.LayoutParams
        // defines it.
        CSApplication.getInstance().execute(new Orientation() {
            @Override
            public void landscape() {
                Window window = Objects.requireNonNull(dialog.getWindow());
                WindowManager.LayoutParams layoutParams = window.getAttributes();

                layoutParams.horizontalMargin = 0.225f;
                window.setAttributes(layoutParams);
            }
        });
    }

    private void initRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.rv_orderOfferCharge);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter = new OrderOfferChargeAdapter(context, OrderOfferChargeAdapter.IN_ORDER_DETAIL));
    }
}
