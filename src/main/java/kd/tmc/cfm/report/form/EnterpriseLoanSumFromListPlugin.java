/*
 * Drives an enterprise-loan summary report. Its org picker is limited to organisations the current
 * user is authorised for, and trackDetailRpt drills into a detail report. trackDetailRpt copies
 * the current filters into an ordered map, forces the statistic dimension to fincreditorname,
 * Base64-serializes the map under the "filters" custom parameter and opens cfm_epeloandetail_rpt
 * in a new tab. beforeQuery adds the statistic filters, plus the bank level when the dimension
 * mentions creditorname, reorders the columns through TradeFinanceRptHelper and passes the column
 * keys and app id on. propertyChanged applies the same creditor-type rules as the detail plugin.
 */
package kd.tmc.cfm.report.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.tmc.cfm.report.helper.TradeFinanceRptHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class EnterpriseLoanSumFromListPlugin extends TradeFinanceSumFromListPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The parent's listeners are registered first, then toolbar item clicks and the org picker
        // filter are added.
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        initCreditorF7();
    }

    /**
     * The empty override keeps the parent's afterBindData logic from running.
     */
    @Override
    public void afterBindData(EventObject e) {

    }

    private void initCreditorF7() {
        BasedataEdit company = this.getControl("filter_org");
        // The listener is attached to the filter_org field. On every F7 open it adds an "id in"
        // filter built from the user's authorised bank org ids.
        company.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            String appId = getView().getFormShowParameter().getAppId();
            // Falls back to "cfm" when the form was opened without an app id.
            appId = EmptyUtil.isNoEmpty(appId) ? appId : "cfm";
            // 只显示当前用户有权限的组织
            List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, getModel().getDataEntityType().getName(), "47150e89000000ac");
            QFilter qFilter = new QFilter("id", "in", comIdList);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }

    /**
     * The empty override leaves summary cells without any hyperlink drill-through.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    @Override
    protected void trackDetailRpt() {
        IReportView view = this.getView();
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        IDataModel model = this.getModel();
        Object lenderNature = model.getValue("filter_lendernature");
        // Stops with a tip, and opens nothing, when no lender nature is chosen.
        if(EmptyUtil.isEmpty(lenderNature)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择债权人性质", "TradeFinanceFromListPlugin_3", "tmc-cfm-report", new Object[0]));
            return;
        }
        Object creditor = model.getValue("filter_creditor");
        // The creditor id is forwarded only when a creditor is chosen, so an id left over from an
        // earlier creditor is not passed on.
        Object creditorId = EmptyUtil.isNoEmpty(creditor) ? model.getValue("filter_creditorid") : null;
        Object bizDateRanges = model.getValue("bizdateranges");
        // The start and end dates are forwarded only for the CUSTOM date range. Every other range
        // sends null bounds.
        boolean isCustom = RptDateRangeEnum.CUSTOM.getValue().equals(bizDateRanges);
        Object bizDateStartDate = isCustom ? model.getValue("bizdateranges_startdate") : null;
        Object bizDateEndDate = isCustom ? model.getValue("bizdateranges_enddate") : null;

        // LinkedHashMap keeps the keys in insertion order, so the serialized map holds them in the
        // order they are put.
        Map<String, Object> param = new LinkedHashMap<>(16);
        param.put("filter_cutoffdate", model.getValue("filter_cutoffdate"));
        param.put("filter_org", model.getValue("filter_org"));
        param.put("filter_lendernature", lenderNature);
        param.put("filter_queryway", model.getValue("filter_queryway"));
        param.put("filter_orgview", model.getValue("filter_orgview"));
        param.put("filter_creditortype", model.getValue("filter_creditortype"));
        param.put("filter_creditor", creditor);
        param.put("filter_creditorid", creditorId);
        param.put("filter_finproduct", model.getValue("filter_finproduct"));
        param.put("bizdateranges", bizDateRanges);
        param.put("bizdateranges_startdate", bizDateStartDate);
        param.put("bizdateranges_enddate", bizDateEndDate);
        param.put("filter_currencies", model.getValue("filter_currencies"));
        param.put("filter_includecloseout", model.getValue("filter_includecloseout"));
        param.put("filter_currencyunit", model.getValue("filter_currencyunit"));
        param.put("filter_statcurrency", model.getValue("filter_statcurrency"));

        showParameter.setFormId("cfm_epeloandetail_rpt");
        // The detail report always opens grouped by fincreditorname, whatever dimension the
        // summary uses.
        param.put("filter_statdim", "fincreditorname");

        showParameter.setCustomParam("filters", SerializationUtils.serializeToBase64(param));
        view.showForm(showParameter);
    }
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        IDataModel model = this.getModel();
        String statdim = (String) model.getValue("filter_statdim");
        queryParam.getFilter().addFilterItem("filter_statdim", statdim);
        DynamicObject currency = (DynamicObject) model.getValue("filter_statcurrency");
        queryParam.getFilter().addFilterItem("filter_statcurrency", currency);
        String currencyUnit = (String) model.getValue("filter_currencyunit");
        queryParam.getFilter().addFilterItem("filter_currencyunit", currencyUnit);
        // 如果 统计维度有“债权人名称” 过滤条件中加银行等级
        if (StringUtils.contains(statdim, "creditorname")) {
            String bankLevel = (String) model.getValue("filter_banklevel");
            queryParam.getFilter().addFilterItem("filter_banklevel", bankLevel);
        }

        IReportView view = this.getView();
        // The helper reorders the columns before the keys are read below, so "columnkeys" reflects
        // the reordered layout.
        TradeFinanceRptHelper.initQueryColumn(view,statdim);

        ReportList listTable = view.getControl("reportlistap");
        final List<AbstractReportColumn> columns = listTable.getColumns();
        List<String> columnKeys = new ArrayList<>(columns.size());
        for (AbstractReportColumn column : columns) {
            // As in the detail plugin, every column must be a ReportColumn, or the cast throws.
            ReportColumn reportColumn = (ReportColumn) column;
            columnKeys.add(reportColumn.getFieldKey());
        }
        queryParam.getCustomParam().put("columnkeys", String.join(",", columnKeys));
        queryParam.getCustomParam().put("appid", view.getFormShowParameter().getAppId());
        // The parent runs after all the filter items and custom parameters are in place.
        super.beforeQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String propName = e.getProperty().getName();
        ChangeData[] valSet = e.getChangeSet();
        switch (propName) {
            case "filter_statdim":
                reSearch();
                break;
            case "filter_creditortype":
                // Assumes at least one change entry. CUSTOM or OTHER maps to "outgroup", and
                // anything else maps to "ingroup".
                String newValue = (String) valSet[0].getNewValue();
                if (!CreditorTypeEnum.CUSTOM.getValue().equals(newValue) && !CreditorTypeEnum.OTHER.getValue().equals(newValue)) {
                    this.getModel().setValue("filter_lendernature", "ingroup");
                }else{
                    this.getModel().setValue("filter_lendernature", "outgroup");
                }
                // Clearing the creditor and its id stops a creditor of the old type from staying
                // selected.
                this.getModel().setValue("filter_creditor", null);
                this.getModel().setValue("filter_creditorid", null);
                break;
            case "filter_creditor":
                this.getModel().setValue("filter_creditorid", null);
                break;
            case "filter_settlecenter":
                setCreditor();
                break;
        }
    }
}
