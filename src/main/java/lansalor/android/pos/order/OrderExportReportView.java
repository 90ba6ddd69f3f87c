/*
 * Builds a dialog in which the user picks a report type from a spinner and a sort order from two
 * radio buttons, then returns that report as CSV text. Once its layout is inflated, the view
 * creates its own non-cancelable AlertDialog; showDiaog opens it. After the dialog appears, the
 * positive button's click is rerouted to this view, which runs the OK listener and then dismisses.
 * The host supplied through setParaent provides the per-page order adapters and the view pager.
 * getCsvStringByReportType reads from the host, so a host must be set and a type selected first.
 */
package lansalor.android.pos.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import lansalor.android.pos.R;
import lansalor.android.utility.export.report.HeatSellsReport;
import lansalor.android.utility.export.report.OrderDetailReport;
import lansalor.android.utility.export.report.OverViewReport;
import lansalor.android.utility.export.report.ReportType;
import lansalor.android.utility.view.CustomLayout;
import lansalor.android.utility.view.FlexibleViewPager;

public class OrderExportReportView extends CustomLayout implements
		DialogInterface.OnShowListener, View.OnClickListener,
		AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Applied to this view in onInitialize, so it can be found by id.
	 */
	public static final int ID_VIEW = 2342311;

	private Context context;
	private AlertDialog dialog;
	/**
	 * Set only by the spinner selection callback, from ReportType.LIST at the selected position.
	 */
	private ReportType reportType;
	private SortType sortType;
	private View.OnClickListener onOkListener;
	private RadioButton rbAsc;
	private RadioButton rbDesc;
	private RadioGroup rgSortType;
	private Paraent paraent;

	public OrderExportReportView(@NonNull Context context) {
		super(context);
		initialize();
	}

	/**
	 * Host contract: page adapters keyed by page index, the pager whose current page picks the
	 * summary's source, and a sink for CSV text.
	 */
	interface Paraent {
		SparseArray<OrderListAdapter> getAdapterSparseArray();

		FlexibleViewPager getViewPager();

		void setCsvString(String csvString);
	}

	public static enum SortType {
		ASC, DESC
	}

	@Override
	protected void onInitialize(Context context) {
		super.onInitialize(context);
		this.context = context;
		setId(ID_VIEW);
	}

	@Override
	protected Integer getLayoutId() {
		return R.layout.dialog_export_report;
	}

	/**
	 * The spinner and the selection callback both index ReportType.LIST, so spinner positions map
	 * directly back to report types.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onViewInitialized(View view) {
		super.onViewInitialized(view);
		ArrayAdapter<ReportType> adapter = new ArrayAdapter<>(context,
				R.layout.style_spinner_text, ReportType.LIST);
		adapter.setDropDownViewResource(R.layout.style_spinner_down_text);
		Spinner spinner = view.findViewById(R.id.spn_reportType);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		rgSortType = view.findViewById(R.id.rg_sortType);
		rgSortType.setOnCheckedChangeListener(this);
		rbAsc = view.findViewById(R.id.rb_asc);
		rbDesc = view.findViewById(R.id.rb_desc);
		// The listener is registered before this check, so checking the ascending button fires
		// onCheckedChanged and sortType starts as ASC rather than null.
		rgSortType.check(R.id.rb_asc);

		// The dialog's content is this view itself.
		initDialog();
	}

	@Override
	public void onShow(DialogInterface dialog) {
		AlertDialog alertDialog = (AlertDialog) dialog;
		Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The listener receives this view, not the button, as its argument; the dialog is
		// dismissed whether or not a listener is set.
		if (onOkListener != null)
			onOkListener.onClick(this);
		dialog.dismiss();
	}

	public void showDiaog() {
		dialog.show();
	}

	private void initDialog() {
		dialog = new AlertDialog.Builder(context).setView(this)
				.setCancelable(false).setPositiveButton(R.string.txt_ok, null)
				.setNegativeButton(R.string.txt_cancel, null).create();
		dialog.setOnShowListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		reportType = ReportType.LIST.get(position);
		// Sort order applies only to the order-detail report, so the radio buttons are disabled
		// for other types; sortType keeps its last value meanwhile.
		rbDesc.setEnabled(reportType == ReportType.ORDER_DETAIL);
		rbAsc.setEnabled(reportType == ReportType.ORDER_DETAIL);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	public void setParaent(Paraent paraent) {
		this.paraent = paraent;
	}

	public String getCsvStringByReportType() {
		OrderListAdapter adapter;
		// reportType must be non-null, since switching on null throws NullPointerException. The
		// summary uses the adapter of the page currently shown in the pager; the ranking and
		// detail reports use the checked-orders page. Any other type returns an empty string.
		switch (reportType) {
		case ORDER_SUMMARY:
			adapter = paraent.getAdapterSparseArray().get(
					paraent.getViewPager().getCurrentItem());
			OverViewReport overViewReport = new OverViewReport(adapter);
			return overViewReport.getCsvString();
		case ITEM_RANK:
			adapter = paraent.getAdapterSparseArray().get(OrderManagementFragment.PAGE_CHECKED);
			HeatSellsReport heatSellsReport = new HeatSellsReport(adapter);
			return heatSellsReport.getCsvString();
		case ORDER_DETAIL:
			adapter = paraent.getAdapterSparseArray().get(OrderManagementFragment.PAGE_CHECKED);
			OrderDetailReport orderDetailReport = new OrderDetailReport(
					adapter, sortType);
			return orderDetailReport.getCsvString();
		default:
			return "";
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids other than the two radio buttons leave sortType unchanged.
		switch (checkedId) {
		case R.id.rb_asc:
			sortType = SortType.ASC;
			break;
		case R.id.rb_desc:
			sortType = SortType.DESC;
			break;
		}
	}

	public void setOnOkListener(View.OnClickListener onOkListener) {
		this.onOkListener = onOkListener;
	}
}
