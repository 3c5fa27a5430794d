/*
 * Drives the loan contract interest (accounting) report form: it checks the filter conditions,
 * passes them into the report query and arranges the result columns. Clicking the loan bill field
 * opens a list of audited bills limited to the chosen organisations. The selected primary keys go
 * into the page cache as JSON, and verifyQuery later adds them to the query filter. The "isfrom"
 * custom parameter (cfm, bdim or ifm) decides which list form opens, which conditions are
 * required, and whether lender nature and data source are fixed. A hyperlink on the
 * original-currency interest amount opens a modal interest detail form.
 */
package kd.tmc.cfm.report.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.SettleCenterHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 借款合同计息（账务）
 *
 */
public class CfmLoanBillIntCalcFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {


	/**
	 * One key used four ways: the filter control, the page cache entry holding the selected bill
	 * ids, the close-callback action id and the query filter item name.
	 */
	private final static String LOANBILL_KEY = "filter_loanbill";
	public final static String FILTER_REPORTCURRENCY = "filter_reportcurrency";
	public final static String FILTER_LENDERNATURE = "filter_lendernature";
	public final static String FILTER_DATASOURCE = "filter_datasource";
	/**
	 * 结算中心
	 */
	public final static String FILTER_SETTLECENTER = "filter_settlecenter";

	@Override
	public void registerListener(EventObject e) {
		//借款合同单据绑定F7事件
		this.addClickListeners(new String[]{LOANBILL_KEY});
		// Lets hyperLinkClick receive clicks on report cells.
		ReportList reportList = this.getControl("reportlistap");
		reportList.addHyperClickListener(this);

		//增加结算中心的选择后过滤
		BasedataEdit settleCenter = this.getControl(FILTER_SETTLECENTER);
		// The settlement center control may be absent from the form, so its F7 filter is attached
		// only when it exists.
		if (EmptyUtil.isNoEmpty(settleCenter)) {
			settleCenter.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		//授权结算中心过虑
		if (FILTER_SETTLECENTER.equals(evt.getProperty().getName())) {
			// Only settlement centers from getAuthorizedBankCenterIds are offered; that set is
			// empty when the form has no app id.
			QFilter filter = new QFilter("id", "in", getAuthorizedBankCenterIds());
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(filter);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.afterBindData(e);
		//若是债券计息过来时，则默认值，且不允许修改
		if (isBdim()) {
			// Opened from bond interest: lender nature is forced to outgroup and data source to
			// bond, then both fields are hidden so they cannot be changed.
			this.getView().getModel().setValue("filter_lendernature", "outgroup");
			this.getView().getModel().setValue("filter_datasource", "bond");
			this.getView().setVisible(false, new String[]{"filter_lendernature", "filter_datasource"});
		}
	}

	public void afterCreateNewData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		switch (property) {
			case "filter_loanbill":	//重设单据主键
				// Clearing the bill text also drops the cached ids, so verifyQuery stops adding a
				// bill filter. The change set is read at index 0 without a length check.
				if (EmptyUtil.isEmpty(e.getChangeSet()[0].getNewValue())) {
					if(this.getPageCache().getAll().containsKey("filter_loanbill")) {
						this.getPageCache().remove("filter_loanbill");
					}
				}
				break;
			case "filter_statdim":		//选择维度后，重新查询
				ReportFilter rptFilter = this.getControl("reportfilterap");
				// Changing the statistics dimension reruns the query, which reorders the org and
				// creditor columns in beforeQuery.
				rptFilter.search();
				break;
			case "filter_queryway":		//组织条件变更后清空借款合同
			case "filter_org":
			case "filter_orgview":
				// A change in organisation scope blanks the bill field, since bills chosen earlier
				// may not belong to the new organisations.
				this.getModel().setValue("filter_loanbill", null);
				break;
		}
	}

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		// The report currency is defaulted only when a current organisation exists. The CAS base
		// currency is preferred, falling back to getBaseCurrency when that returns null.
		long orgId = TmcOrgDataHelper.getCurrentOrgId();
		if (EmptyUtil.isNoEmpty(orgId)) {
			DynamicObject baseCurrency = TmcBusinessBaseHelper.getCasBaseCurrency(orgId);
			if (baseCurrency == null) {
				baseCurrency = TmcBusinessBaseHelper.getBaseCurrency(orgId);
			}
			if (EmptyUtil.isNoEmpty(baseCurrency)) {
				this.getModel().setValue(FILTER_REPORTCURRENCY, baseCurrency.getPkValue());
			}
		}
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		//设置债权人性质
		String lenderNature = (String) this.getModel().getValue(FILTER_LENDERNATURE);
		// These model values are copied into the query filter, where they can be read as filter
		// items. They may be null, for example when data source is optional.
		queryParam.getFilter().addFilterItem(FILTER_LENDERNATURE, lenderNature);
		//设置数据来源
		String dataSource = (String) this.getModel().getValue(FILTER_DATASOURCE);
		queryParam.getFilter().addFilterItem(FILTER_DATASOURCE, dataSource);

		String statdim = (String) this.getModel().getValue("filter_statdim");
		queryParam.getFilter().addFilterItem("filter_statdim", statdim);

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// isfrom is passed through as given and is null when the opener set no such parameter.
		queryParam.getFilter().addFilterItem("isfrom", customParams.get("isfrom"));
		// 初始化查询列
		initQueryColumn(statdim);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// The cached value is the JSON id list from closedCallBack and is passed as a string. It
		// is added before validation runs, so it is already in the parameter even when the query
		// is rejected.
		if (this.getPageCache().getAll().containsKey(LOANBILL_KEY)
				&& EmptyUtil.isNoEmpty(this.getPageCache().get(LOANBILL_KEY))) {
			queryParam.getFilter().addFilterItem(LOANBILL_KEY, this.getPageCache().get(LOANBILL_KEY));
		}
		return verifyQuery();
	}

	/**
	 * Conditions are checked in a fixed order; the first failure shows a tip and returns false.
	 */
	private boolean verifyQuery() {
		DynamicObject currency = (DynamicObject) this.getModel().getValue(FILTER_REPORTCURRENCY);
		if (EmptyUtil.isEmpty(currency)) {
			this.getView().showTipNotification(ResManager.loadKDString("报告币条件不能为空。", "CfmLoanBillIntCalcFormPlugin_1", "tmc-cfm-report", new Object[0]));
			return false;
		}
		//校验计息开始日期与结束日期
		Date startDate = (Date) this.getModel().getValue("filter_begindate");
		Date endDate = (Date) this.getModel().getValue("filter_enddate");
		if (EmptyUtil.isEmpty(endDate)) {
			this.getView().showTipNotification(ResManager.loadKDString("计息结束日期条件不能为空。", "CfmLoanBillIntCalcFormPlugin_2", "tmc-cfm-report", new Object[0]));
			return false;
		}
		// The start date is optional. before() is strict, so equal start and end dates pass, e.g.
		// both on the same day gives a one-day range.
		if(startDate != null){
			if (endDate.before(startDate)) {
				this.getView().showTipNotification(ResManager.loadKDString("计息结束日期不能早于计息开始日期。", "CfmLoanBillIntCalcFormPlugin_3", "tmc-cfm-report", new Object[0]));
				return false;
			}
		}

		//来自贷款（cfm）时，校验债权人性质和数据来源必填
		if (isCfm()) {
			String lenderNature = (String) this.getModel().getValue(FILTER_LENDERNATURE);
			if (EmptyUtil.isEmpty(lenderNature)) {
				this.getView().showTipNotification(ResManager.loadKDString("债权人性质条件不能为空。", "CfmLoanBillIntCalcFormPlugin_5", "tmc-cfm-report", new Object[0]));
				return false;
			}

			String dataSource = (String) this.getModel().getValue(FILTER_DATASOURCE);
			if (EmptyUtil.isEmpty(dataSource)) {
				this.getView().showTipNotification(ResManager.loadKDString("数据来源条件不能为空。", "CfmLoanBillIntCalcFormPlugin_6", "tmc-cfm-report", new Object[0]));
				return false;
			}
		}
		//来自ifm时，结算中心条件必录。
		if (isIfm()) {
			DynamicObject settleCenter = (DynamicObject) this.getModel().getValue(FILTER_SETTLECENTER);
			if (EmptyUtil.isEmpty(settleCenter)) {
				this.getView().showTipNotification(ResManager.loadKDString("结算中心不能为空。", "CfmLoanBillIntCalcFormPlugin_7", "tmc-cfm-report", new Object[0]));
				return false;
			}
		}
		//统计维度用于分组，ifm固定按组织分组
		if (!isIfm() && EmptyUtil.isEmpty(this.getModel().getValue("filter_statdim"))) {
			this.getView().showTipNotification(ResManager.loadKDString("统计维度条件不能为空。", "CfmLoanBillIntCalcFormPlugin_8", "tmc-cfm-report", new Object[0]));
			return false;
		}

		return true;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		// The org view and settlement center checks run for a click on any TextEdit. The list
		// opens only for the loan bill key, and only once those checks pass.
		if (evt.getSource() instanceof TextEdit) {
			String queryWay = (String) this.getModel().getValue("filter_queryway");
			if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
				DynamicObject orgView = (DynamicObject) this.getModel().getValue("filter_orgview");
				if (EmptyUtil.isEmpty(orgView)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择资金组织视图。", "CfmLoanBillIntCalcFormPlugin_4", "tmc-cfm-report", new Object[0]));
					return;
				}
			}
			if (isIfm()) {
				DynamicObject settleCenter = (DynamicObject) this.getModel().getValue(FILTER_SETTLECENTER);
				// This check also guarantees showLoanBillF7 a non-null settlement center in its
				// ifm branch.
				if (settleCenter == null) {
					this.getView().showTipNotification(ResManager.loadKDString("结算中心不能为空。", "CfmLoanBillIntCalcFormPlugin_7", "tmc-cfm-report", new Object[0]));
					return;
				}
			}
			TextEdit text = (TextEdit) evt.getSource();
			if (LOANBILL_KEY.equals(text.getKey())) {
				showLoanBillF7();
			}
		}
	}

	private void showLoanBillF7() {
		// Only audited bills are listed.
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		List<Long> orgIds = getOrgIds();
		if (EmptyUtil.isNoEmpty(orgIds)) {
			filter.and(new QFilter("org.id", "in", orgIds));
		} else {
			// With no organisations resolved, the list is restricted to org id -1 rather than left
			// without an organisation filter.
			filter.and(new QFilter("org.id", "=", -1l));
		}
		//添加数据来源过滤
		String dataSource = (String) this.getModel().getValue(FILTER_DATASOURCE);
		// The helper receives the filter built so far, and its return value replaces it.
		filter = ReportFilterParamHelper.getDataSourceFilter(dataSource, filter);
		//债券计息过来时
		String formId = "cfm_loanbill";
		// The list form follows the source: bond bills for bdim; for ifm, bills of the chosen
		// settlement center; otherwise plain loan bills.
		if (isBdim()) {
			formId = "cfm_loanbill_bond";
		} else if (isIfm()) {
			DynamicObject settleCenter = (DynamicObject) this.getModel().getValue(FILTER_SETTLECENTER);
			filter.and(new QFilter("settlecenter.id", "=", settleCenter.getLong("id")));
			formId = "ifm_loanbill";
		}
		ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, true, 0, true);
		parameter.getListFilterParameter().getQFilters().add(filter);
		// The action id lets closedCallBack tell this result apart from other closed forms.
		parameter.setCloseCallBack(new CloseCallBack(this, LOANBILL_KEY));
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		ListSelectedRowCollection selectedRow = (ListSelectedRowCollection) evt.getReturnData();
		if (LOANBILL_KEY.equals(evt.getActionId()) && EmptyUtil.isNoEmpty(evt.getReturnData())) {
			// Several rows can come back. Their keys are cached as one JSON list, and their bill
			// numbers are joined with ";" for display, so bills A and B show as "A;B".
			List<Object> billIds = selectedRow.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());
			this.getPageCache().put(LOANBILL_KEY, SerializationUtils.toJsonString(billIds));
			List<String> billnos = selectedRow.stream().map(row -> row.getBillNo()).collect(Collectors.toList());
			String billno = StringUtils.join(billnos, ";");
			this.getModel().setValue(LOANBILL_KEY, billno);
		}
	}

	public void hyperLinkClick(HyperLinkClickEvent evt) {
		//点击原币利息金额，打开利息明细
		String intDetail = (String) evt.getRowData().get("intdetail");
		// Only the original-currency interest amount column opens details, and only when the row
		// carries an intdetail string. The row's source currency is then passed along by primary
		// key.
		if (("origccy_intamt".equals(evt.getFieldName())) && EmptyUtil.isNoEmpty(intDetail)) {
			DynamicObject currency = (DynamicObject) evt.getRowData().get("src_currency");
			showIntDetailForm(intDetail, currency.getPkValue());
		}
	}

	/**
	 * 初始化查询报表列
	 */
	private void initQueryColumn(String statdim) {
		// The default order is org first, then creditor; choosing the creditor dimension swaps
		// them.
		String[] fields = {"org", "textcreditor"};
		if ("textcreditor".equals(statdim)) {
			fields = new String[]{"textcreditor", "org"};
		}
		ReportList listTable = this.getView().getControl("reportlistap");
		// 处理报表列顺序
		rebuildColumn(fields, listTable);
	}

	/**
	 * 报表列重组
	 */
	private void rebuildColumn(String[] fields, ReportList listTable) {
		// Each pass moves the column matching the current field into newColumns and skips the
		// other grouping column. rebuildColumns is cleared each pass, so the last pass's list of
		// remaining columns is used. Example: [a, org, textcreditor, b] with creditor first
		// becomes [textcreditor, org, a, b]. Columns that are not ReportColumn keep their relative
		// place after the two grouping columns.
		List<AbstractReportColumn> columns = listTable.getColumns();
		List<AbstractReportColumn> newColumns = new ArrayList<>(2);
		List<AbstractReportColumn> rebuildColumns = new ArrayList<>(columns.size());

		for (int i = 0; i < fields.length; i++) {
			String field = fields[i].trim();
			rebuildColumns.clear();
			for (AbstractReportColumn column : columns) {
				if (column instanceof ReportColumn) {
					ReportColumn col = (ReportColumn) column;
					if (col.getFieldKey().equalsIgnoreCase(field)) {
						newColumns.add(col);
					} else if (col.getFieldKey().equals("org") || col.getFieldKey().equals("textcreditor")) {
						continue;
					} else {
						rebuildColumns.add(column);
					}
				} else {
					rebuildColumns.add(column);
				}
			}
		}
		newColumns.addAll(rebuildColumns);
		// The list returned by getColumns is refilled in place instead of being replaced.
		columns.clear();
		columns.addAll(newColumns);
	}

	/**
	 * 打开利息明细
	 */
	private void showIntDetailForm(String detail, Object currencyId) {
		FormShowParameter parameter = new FormShowParameter();
		// The detail form gets the row's raw intdetail string and the currency id, and opens modal
		// and read-only.
		parameter.getCustomParams().put("intdetail", detail);
		parameter.getCustomParams().put("currency", currencyId);
		parameter.setStatus(OperationStatus.VIEW);
		parameter.setFormId("ifm_intbill_detail");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

	private List<Long> getOrgIds() {
		ReportShowParameter parameter = (ReportShowParameter)this.getView().getFormShowParameter();
		List<Long> orgIds = new ArrayList<>(10);
		String queryWay = (String) this.getModel().getValue("filter_queryway");
		// In org-view mode the organisations come from the selected view; with no view selected
		// the list stays empty.
		if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
			DynamicObject orgView = (DynamicObject) this.getModel().getValue("filter_orgview");
			if (EmptyUtil.isNoEmpty(orgView)) {
				orgIds = TmcOrgDataHelper.getOrgIds(orgView.getLong("id"));
			}
		} else {
			DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("filter_org");
			// filter_org is a multi-select base data field; each entry's fbasedataid holds the
			// organisation whose key is collected.
			orgIds = orgs.stream().map(v -> (Long)v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
			if (EmptyUtil.isEmpty(orgIds)) {
				// With no organisation picked, this falls back to the bank organisations the
				// current user may access for this app and form, using the same constant string as
				// getAuthorizedBankCenterIds.
				orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
						parameter.getAppId(), parameter.getFormId(), "47150e89000000ac");
			}
		}
		return orgIds;
	}

	/**
	 * isfrom is compared by its toString value. A missing or empty value makes isCfm, isBdim and
	 * isIfm all false, and at most one of them can be true.
	 */
	private boolean isCfm() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object isfrom = customParams.get("isfrom");
		return EmptyUtil.isNoEmpty(isfrom) && "cfm".equals(isfrom.toString());
	}

	private boolean isBdim() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object isfrom = customParams.get("isfrom");
		return EmptyUtil.isNoEmpty(isfrom) && "bdim".equals(isfrom.toString());
	}

	private boolean isIfm() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object isfrom = customParams.get("isfrom");
		return EmptyUtil.isNoEmpty(isfrom) && "ifm".equals(isfrom.toString());
	}

	/**
	 * 获取有权限的结算中心
	 */
	private Set<Long> getAuthorizedBankCenterIds() {
		// With no app id on the show parameter no lookup is made and the result is empty.
		String appId = this.getView().getFormShowParameter().getAppId();
		if (EmptyUtil.isNoEmpty(appId)) {
			return SettleCenterHelper.hasPermissionSettleCenter(appId, this.getModel().getDataEntityType().getName(),
					"47150e89000000ac");
		}
		return Collections.emptySet();
	}
}
