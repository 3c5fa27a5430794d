/*
 * Extends the base trade-finance filter plugin with query preparation, drill-down links and
 * default filters. Before a query it copies the statistics filters into the query, moves the
 * dimension columns to the front, and passes the column keys and app id as custom params.
 * verifyQuery adds org resolution after the base checks. Clicking a loan bill number opens the
 * matching loan bill form in view mode. initDefaultQueryParam applies Base64-serialized filters
 * passed in by the opener and then reruns the query.
 */
package kd.tmc.cfm.report.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportQueryInfo;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: FormPlugin : 报表的列表插件
 */
public class TradeFinanceFromListPlugin extends TradeFinanceBaseFormListPlugin  implements HyperLinkClickListener{
	
	@Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        ReportList reportList = this.getControl("reportlistap");
        // This plugin itself handles hyperlink clicks on the report list, through hyperLinkClick.
        reportList.addHyperClickListener(this);
    	// Both lookups are set up at listener registration, so their filters apply to every later
    	// lookup opening.
    	initF7settlecenter();
    	initFinproduct();
    }
	
	private void initF7settlecenter() {
		String formId = this.getView().getFormShowParameter().getFormId();
		// The settlement-center lookup restriction applies only on the internal-loan detail
		// report.
		if("ifm_internalloan_dtl_rpt".equals(formId)) {
			BasedataEdit settleCenter = this.getControl("filter_settlecenter");
	    	settleCenter.addBeforeF7SelectListener(
	    			beforeF7SelectEvent -> {
	    		        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
	    		        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
	    		        String appId = this.getView().getFormShowParameter().getAppId();
	    		        appId = EmptyUtil.isNoEmpty(appId) ? appId : "cfm";
	    		        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
	    		        		appId,this.getModel().getDataEntityType().getName(),"47150e89000000ac");
	    	    		// Restricts the lookup to finorgtype.type "1" and to orgs authorized for
	    	    		// the current user, using the same permission call as the base org lookup.
	    	    		qFilters.add(new QFilter("finorgtype.type", "=", "1"));
	    	    		qFilters.add(new QFilter("org", "in", comIdList));
	    	});
		}
	}
    
	/**
	 * 点击查询前
	 * @param queryParam
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam){
		String statdim = (String) this.getModel().getValue("filter_statdim");
		queryParam.getFilter().addFilterItem("filter_statdim",statdim);
		// 币别
		DynamicObject currency = (DynamicObject) getModel().getValue("filter_statcurrency");
		// Statistics dimension, currency and currency unit are copied into the query filter so the
		// data side can read them by the same keys.
		queryParam.getFilter().addFilterItem("filter_statcurrency", currency);
		// 金额单位
		String currencyUnit = (String) getModel().getValue("filter_currencyunit");
		queryParam.getFilter().addFilterItem("filter_currencyunit", currencyUnit);
		// Columns are reordered before their keys are collected, so columnkeys follows the new
		// order.
		initQueryColumn(statdim, queryParam);
		
		
		ReportList listTable = this.getView().getControl("reportlistap");
		List<AbstractReportColumn> columns = listTable.getColumns();
		List<String> columnKeys = new ArrayList<>(columns.size());
		for (AbstractReportColumn column : columns) {
			ReportColumn reportColumn = (ReportColumn) column;
			columnKeys.add(reportColumn.getFieldKey());
		}
		
		if ("bdim_loandyndetailrpt".equals(this.getView().getFormShowParameter().getFormId())) {
			// The loan dynamic detail report marks its query with from=bondissue.
			queryParam.getCustomParam().put("from", "bondissue");
		}
		
		queryParam.getCustomParam().put("columnkeys",String.join(",", columnKeys));
		queryParam.getCustomParam().put("appid",this.getView().getFormShowParameter().getAppId());
		
		// The parent's beforeQuery runs last, after all filter items and custom params are set.
		super.beforeQuery(queryParam);
		
	}
	
	
	/***
     * 校验查询参数
     * @param queryParam 查询参数对象
     * @return boolean true：表示查询
     *                 false：表示不查询
     */
    @Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
    	// The base checks run first. Any missing required filter stops the query before org
    	// resolution.
    	boolean isChecked = super.verifyQuery(queryParam);
    	if (!isChecked) {
    		return false;
    	}
		String appId = this.getView().getFormShowParameter().getAppId();
		String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
    	try {
    		// Org ids resolved by ReportCommonHelper become filter_org_id, and the root org id is
    		// passed as the orgid custom param.
    		ReportQueryInfo queryInfo = ReportCommonHelper.getReportQueryInfo(queryParam, appId, entityName);
    		queryParam.getFilter().addFilterItem("filter_org_id", queryInfo.getOrgIds());
    		String orgRootId = queryInfo.getOrgRootId();
    		queryParam.getCustomParam().put("orgid", orgRootId);
    		return true;
    	} catch (TmcBizException e) {
    		// A business exception from org resolution is shown as a tip and cancels the query.
    		this.getView().showTipNotification(e.getMessage());
    		return false;
    	}
	}

	/**
	 * 根据查询维度调整列顺序，维度列排在最前
	 *
	 * @param statdim    查询维度
	 * @param queryParam 查询条件
	 */
	private void initQueryColumn(String statdim, ReportQueryParam queryParam) {
		ReportList listTable = this.getView().getControl("reportlistap");
		List<AbstractReportColumn> columns = listTable.getColumns();
		List<AbstractReportColumn> rebuildColumns = new ArrayList<>(columns.size());

		// Example: with statdim "org,currency", the column keyed org comes first, then currency,
		// then every other column in its original order. Dimension keys with no matching column
		// are skipped.
		String[] dimFields = statdim.split(",");
		for (String dim : dimFields) {
			for (AbstractReportColumn column : columns) {
				if (!(column instanceof ReportColumn)) {
					continue;
				}
				ReportColumn reportColumn = (ReportColumn) column;
				if (reportColumn.getFieldKey().equals(dim)) {
					rebuildColumns.add(reportColumn);
				}
			}
		}

		for (AbstractReportColumn column : columns) {
			// contains uses equals, so a column already moved to the front is not added twice.
			if (!rebuildColumns.contains(column)) {
				rebuildColumns.add(column);
			}
		}
		// The control's own column list is cleared and refilled, which changes the column order
		// shown in the list.
		columns.clear();
		columns.addAll(rebuildColumns);
	}



    /**
     *   初始化金融产品 当不包含债券时过滤
     */
	private void initFinproduct() {		
		BasedataEdit finproduct = this.getControl("filter_finproduct");
		// The include-bond flag is read once, when listeners are registered, and is captured by
		// the lookup listener.
		Boolean includebond =Boolean.parseBoolean(this.getModel().getValue("filter_includebond").toString());
		finproduct.addBeforeF7SelectListener(
				beforeF7SelectEvent -> {
			        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
    		        if(!includebond) {
    		    		// Without bonds, the financial-product lookup leaves out rows whose
    		    		// finsource is bond.
    		    		qFilters.add(new QFilter("finsource", "!=", "bond"));
    		        }
	    	});
	}
	
	@Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if ("loanbillno".equals(evt.getFieldName())) {
            int rowIdx = evt.getRowIndex();
            ReportList reportList = (ReportList) evt.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIdx);
            BillShowParameter sp = new BillShowParameter();
            // The row's loanbillid column gives the bill to open, whichever form is chosen.
            Long loanBillId = (Long) rowData.get("loanbillid");
            String viewForm = this.getView().getFormShowParameter().getFormId();
            if ("ifm_internalloan_dtl_rpt".equals(viewForm)) {
            	// Internal-loan detail rows open the ifm_loanbill form directly, with no extra
            	// load.
            	sp.setFormId("ifm_loanbill");
			} else {
	            // For other reports, only the loan type is loaded, to choose the bill form. Loan
	            // and SL open the b_l form, bond opens the bond form, entrust and EC open the e_l
	            // form, and any other type keeps cfm_loanbill.
	            DynamicObject billData = TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill", "loantype");
	            String loanType = billData.getString("loantype");
	            String formId = "cfm_loanbill";
	            if (BizTypeEnum.LOAN.getValue().equals(loanType) || BizTypeEnum.SL.getValue().equals(loanType)) {
	            	formId = "cfm_loanbill_b_l";
	            } else if (BizTypeEnum.BOND.getValue().equals(loanType)) {
	            	formId = "cfm_loanbill_bond";
	            } else if (BizTypeEnum.ENTRUST.getValue().equals(loanType) || BizTypeEnum.EC.getValue().equals(loanType))  {
	            	formId = "cfm_loanbill_e_l";
	            }
	            sp.setFormId(formId);
			}
	        sp.setPkId(loanBillId);
            sp.setStatus(OperationStatus.VIEW);
            // The bill opens read-only in a new main tab.
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(sp);
        }
    }

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		IReportView view = this.getView();
		ReportShowParameter formShowParameter = (ReportShowParameter) view.getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// The opener may pass a "filters" custom param. Without it, defaults are left as set by
		// the parent.
		String filters = (String) customParams.get("filters");
		if (EmptyUtil.isEmpty(filters)) {
			return;
		}
		// The param is decoded into a map of filter field names to values. Each value is written
		// to the model in the map's iteration order.
		Map<String, Object> param = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(filters);
		IDataModel model = this.getModel();
		for (Map.Entry<String, Object> entry : param.entrySet()) {
			String propName = entry.getKey();
			Object value = entry.getValue();
			switch (propName) {
	        case "filter_lendernature":
               	model.setValue(propName, value);
               	// The nature is also passed through creditorNatureChanged, so field visibility and
               	// the creditor-type items match the restored nature.
               	super.creditorNatureChanged((String) value);
                break;
	        case "filter_creditortype":
	        	model.setValue(propName, value);
	        	// After the creditor type is restored, the creditor field is refreshed on the
	        	// view.
	        	view.updateView("filter_creditor");
	            break;
	        default:
	        	model.setValue(propName, value);
	            break;
			}
		}
		// The query is rerun once, after all passed filters have been applied.
		super.reSearch();
	}
}
