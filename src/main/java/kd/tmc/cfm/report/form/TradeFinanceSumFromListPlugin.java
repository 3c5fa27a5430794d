/*
 * Drives the trade-finance summary report form. When the form opens, it registers the toolbar
 * click handler and limits two pickers: settlement centers and financing products. Before each
 * query, it copies the statistics dimension, currency, unit and, when needed, bank level into the
 * filter, and puts column keys and app id in the custom params. verifyQuery then resolves the
 * organizations through ReportCommonHelper. The "trackdetail" toolbar item opens a detail report
 * in a new tab with the current filters serialized. The private form-id checks at the end pick the
 * detail form and decide whether the settlement-center picker is limited.
 */
package kd.tmc.cfm.report.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportQueryInfo;
import kd.tmc.cfm.report.helper.TradeFinanceRptHelper;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 贸融汇总
 */
public class TradeFinanceSumFromListPlugin extends TradeFinanceBaseFormListPlugin
        implements HyperLinkClickListener {

    @Override
    public void registerListener(final EventObject e) {
        // The base registration runs first, and then this form's own listeners are attached once
        // for the view.
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.initF7settlecenter();
        this.initFinproduct();
    }

    private void initF7settlecenter() {
        // The settlement-center picker is limited only when this form is the internal-loan summary
        // report; on other forms it is left unfiltered.
        if (isFromByInternalLoan()) {
            BasedataEdit settleCenter = this.getControl("filter_settlecenter");
            settleCenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                String appId = getView().getFormShowParameter().getAppId();
                // A blank app id from the show parameter falls back to "cfm" before the authorized
                // organizations are looked up.
                appId = EmptyUtil.isNoEmpty(appId) ? appId : "cfm";
                List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(
                        RequestContext.get().getCurrUserId(), appId,
                        getModel().getDataEntityType().getName(), "47150e89000000ac");
                // Each time the picker opens, it keeps only entries whose financial-org type is
                // "1" and whose org is among the ids authorized for the current user.
                qFilters.add(new QFilter("finorgtype.type", "=", "1"));
                qFilters.add(new QFilter("org", "in", comIdList));
            });
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The filter values are read from the model at query time, so the query always uses what
        // is on screen now.
        IDataModel model = this.getModel();
        String statdim = (String) model.getValue("filter_statdim");
        queryParam.getFilter().addFilterItem("filter_statdim", statdim);

        DynamicObject currency = (DynamicObject) model.getValue("filter_statcurrency");
        queryParam.getFilter().addFilterItem("filter_statcurrency", currency);

        String currencyUnit = (String) model.getValue("filter_currencyunit");
        queryParam.getFilter().addFilterItem("filter_currencyunit", currencyUnit);
        // 按债权人统计时附加银行级次过滤
        if (StringUtils.contains(statdim, "creditorname")) {
            String bankLevel = (String) model.getValue("filter_banklevel");
            queryParam.getFilter().addFilterItem("filter_banklevel", bankLevel);
        }
        IReportView view = this.getView();
        // The list columns are read only after initQueryColumn has received the view and the
        // dimension, so the keys collected below come from the list as it stands after that call.
        TradeFinanceRptHelper.initQueryColumn(view, statdim);
        // 要查询的列
        ReportList listTable = view.getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        List<String> columnKeys = new ArrayList<>(columns.size());
        for (AbstractReportColumn column : columns) {
            ReportColumn reportColumn = (ReportColumn) column;
            columnKeys.add(reportColumn.getFieldKey());
        }
        // Only the loan dynamic summary form adds the "from" marker.
        if ("bdim_loandynsumrpt".equals(this.getView().getFormShowParameter().getFormId())) {
            queryParam.getCustomParam().put("from", "bondissue");
        }
        // The field keys are joined in column order, for example columns a and b give "a,b".
        queryParam.getCustomParam().put("columnkeys", String.join(",", columnKeys));
        queryParam.getCustomParam().put("appid", view.getFormShowParameter().getAppId());
        // The base beforeQuery runs last, after every filter item and custom param above is in
        // place.
        super.beforeQuery(queryParam);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // A failed base check stops here before any organization lookup.
        boolean isChecked = super.verifyQuery(queryParam);
        if (!isChecked) {
            return false;
        }
        FilterInfo filter = queryParam.getFilter();
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        try {
            // The org lookup throws TmcBizException when no organizations resolve. That exception
            // becomes a tip and returns false, so no query runs. Any other exception is not caught
            // here.
            ReportQueryInfo queryInfo = ReportCommonHelper.getReportQueryInfo(queryParam, appId, entityName);
            // 设置组织过滤条件
            filter.addFilterItem("filter_org_id", queryInfo.getOrgIds());
            // 额外传个orgid
            String orgRootId = queryInfo.getOrgRootId();
            // The root organization id travels as a separate custom param beside the org id list.
            queryParam.getCustomParam().put("orgid", orgRootId);
        } catch (TmcBizException e) {
            this.getView().showTipNotification(e.getMessage()); // 提示
            return false;
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only "trackdetail" is handled here; every other key goes to the base class alone.
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "trackdetail":
                this.trackDetailRpt();
                break;
            default:
                break;
        }
    }

    /**
     * 跳转查看明细
     */
    protected void trackDetailRpt() {
        // The detail report opens in a new main tab, built from a snapshot of the current filter
        // values.
        IReportView view = this.getView();
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        IDataModel model = this.getModel();
        // 从模型里拿取参数
        Object lenderNature = model.getValue("filter_lendernature");
        // Without a lender nature the user gets a tip and no form is opened.
        if (EmptyUtil.isEmpty(lenderNature)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择债权人性质", "TradeFinanceFromListPlugin_3",
                            "tmc-cfm-report", new Object[0]));
            return;
        }
        Object creditor = model.getValue("filter_creditor");
        // The creditor id is sent only when a creditor is chosen; otherwise it is null.
        Object creditorId =
                EmptyUtil.isNoEmpty(creditor) ? model.getValue("filter_creditorid") : null;
        Object bizDateRanges = model.getValue("bizdateranges");
        // Start and end dates are read only for a custom range; for any preset range both are sent
        // as null.
        boolean isCustom = RptDateRangeEnum.CUSTOM.getValue().equals(bizDateRanges);
        Object bizDateStartDate =
                isCustom ? model.getValue("bizdateranges_startdate") : null;
        Object bizDateEndDate =
                isCustom ? model.getValue("bizdateranges_enddate") : null;
        // LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> param = new LinkedHashMap<>(16);
        param.put("filter_cutoffdate",
                model.getValue("filter_cutoffdate"));
        param.put("filter_org",
                model.getValue("filter_org"));
        param.put("filter_lendernature", lenderNature);
        param.put("filter_queryway",
                model.getValue("filter_queryway"));
        param.put("filter_orgview",
                model.getValue("filter_orgview"));
        param.put("filter_creditortype",
                model.getValue("filter_creditortype"));
        param.put("filter_creditor", creditor);
        param.put("filter_creditorid", creditorId);
        param.put("filter_finproduct",
                model.getValue("filter_finproduct"));
        param.put("bizdateranges", bizDateRanges);
        param.put("bizdateranges_startdate", bizDateStartDate);
        param.put("bizdateranges_enddate", bizDateEndDate);
        param.put("filter_currencies",
                model.getValue("filter_currencies"));
        param.put("filter_includecloseout",
                model.getValue("filter_includecloseout"));
        param.put("filter_includebond",
                model.getValue("filter_includebond"));
        param.put("filter_currencyunit",
                model.getValue("filter_currencyunit"));
        param.put("filter_statcurrency",
                model.getValue("filter_statcurrency"));
        // The target report depends on this form's id. Internal loan also sends the selected
        // settlement-center ids, read from each row's fbasedataid_id into an Object array. Loan
        // and enterprise-loan collection each have their own detail form, and every other form
        // uses the trade-finance detail report.
        if (this.isFromByInternalLoan()) {
            showParameter.setFormId("ifm_internalloan_dtl_rpt");
            DynamicObjectCollection value =
                    (DynamicObjectCollection) this.getModel().getValue("filter_settlecenter");
            param.put("filter_settlecenter",
                    value.stream().map(d -> d.getLong("fbasedataid_id")).toArray());
        } else if (this.isFromByLoan()) {
            showParameter.setFormId("bdim_loandyndetailrpt");
        } else if (this.isFromByEpeloancollect()) {
            showParameter.setFormId("cfm_epeloandetail_rpt");
        } else {
            showParameter.setFormId("cfm_tradefinancerpt");
        }
        // The detail report always gets "fincreditorname" as its dimension, whatever dimension
        // this summary uses.
        param.put("filter_statdim", "fincreditorname");
        // The detail form receives the whole map as one Base64 string under "filters".
        showParameter.setCustomParam("filters", SerializationUtils.serializeToBase64(param));
        view.showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing the bank level reruns the query at once; other properties get only the base
        // handling.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "filter_banklevel":
                this.reSearch();
                break;
            default:
                break;
        }
    }

    private void initFinproduct() {
        BasedataEdit finproduct = this.getControl("filter_finproduct");
        // includebond is read once, when listeners are registered, and the picker lambda captures
        // that value. Toggling the field afterwards does not change the filter.
        Boolean includebond = Boolean.parseBoolean(getModel().getValue(
                "filter_includebond").toString());

        finproduct.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // With bonds excluded, products whose finsource is "bond" are hidden from the picker.
            if (!includebond) {
                qFilters.add(new QFilter("finsource", "!=", "bond"));
            }
        });
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    private boolean isFromByInternalLoan() {
        // Each of these checks compares the current form id with one fixed report id.
        String formId = this.getView().getFormShowParameter().getFormId();
        return "ifm_internalloan_clt_rpt".equals(formId);
    }

    public boolean isFromByEpeloancollect() {
        String formId = this.getView().getFormShowParameter().getFormId();
        return "cfm_epeloancollect_rpt".equals(formId);
    }

    private boolean isFromByLoan() {
        String formId = this.getView().getFormShowParameter().getFormId();
        return "bdim_loandynsumrpt".equals(formId);
    }
}
