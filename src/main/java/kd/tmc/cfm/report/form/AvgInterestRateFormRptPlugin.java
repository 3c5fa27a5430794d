/*
 * Backs a report of average loan interest rates by checking and enriching the filter panel before
 * each query, and opening the matching loan bill when a report hyperlink is clicked. verifyQuery
 * rejects incomplete filters, then adds the visible organization ids and the root organization id
 * to the query. beforeQuery adds the exchange-rate table, the current user's company and the
 * chosen dimension and currency settings. propertyChanged keeps the statistic-dimension choices in
 * line with the summary checkbox and re-runs the search through autoSearch when certain filters
 * change. beforeF7Select narrows the organization pickers to what the current user is authorized
 * to see.
 */
package kd.tmc.cfm.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.cfm.common.enums.QueryTypeEnum;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportQueryInfo;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 平均利率报表插件
 */
public class AvgInterestRateFormRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Primary key written into filter_orgview by afterCreateNewData, so a new filter panel starts
     * with an organization view already chosen.
     */
    private static final Long DEFAULT_FUN_ORG_VIEW_ID = 8L;

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in a fixed order and stop at the first failure, so the user sees one tip at a
        // time; each failure returns false, which blocks the query.
        String statdim = (String) this.getModel().getValue("filter_statdim");
        if (EmptyUtil.isEmpty(statdim)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计维度", "AvgInterestRateFormRptPlugin_01", "tmc-cfm-report", new Object[0]));
            return false;
        }

        String queryWay = (String) this.getModel().getValue("filter_queryway");
        // The organization field is required only for the company query way and the
        // organization-view field only for the view query way; other query ways need neither.
        if (QueryTypeEnum.isCompany(queryWay) && EmptyUtil.isEmpty(this.getModel().getValue("filter_org"))) {
            this.getView().showTipNotification(ResManager.loadKDString("组织查询方式为资金组织,借款人组织不能为空。", "AvgInterestRateFormRptPlugin_02", "tmc-cfm-report", new Object[0]));
            return false;
        }

        if (QueryTypeEnum.isCompview(queryWay) && EmptyUtil.isEmpty(this.getModel().getValue("filter_orgview"))) {
            this.getView().showTipNotification(ResManager.loadKDString("组织查询方式为资金组织视图,资金组织视图不能为空。", "AvgInterestRateFormRptPlugin_15", "tmc-cfm-report", new Object[0]));
            return false;
        }

        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        if (EmptyUtil.isEmpty(currency)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择折算币别。", "AvgInterestRateFormRptPlugin_03", "tmc-cfm-report", new Object[0]));
            return false;
        }
        String currencyunit = (String) this.getModel().getValue("filter_currencyunit");
        if (EmptyUtil.isEmpty(currencyunit)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择货币单位。", "AvgInterestRateFormRptPlugin_04", "tmc-cfm-report", new Object[0]));
            return false;
        }
        // 查询有效性及查询范围控制(能查看到组织)
        boolean isVerify  = ReportCommonHelper.verifyQueryFilter(queryParam);
        // Shared helper check on the query's validity and on which organizations the user can
        // view; its own result is passed straight back.
        if (!isVerify) return isVerify;
        // 开始时间和结束时间校验
        Date startdate = (Date) this.getModel().getValue("filter_dateranges_startdate");
        Date enddate = (Date) this.getModel().getValue("filter_dateranges_enddate");
        // An end date equal to the start date is rejected as well; a missing end date skips this
        // check.
        if (EmptyUtil.isNoEmpty(enddate) && (enddate.compareTo(startdate)) <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("查询日期结束日必须大于查询日期开始日。",
                    "AvgInterestRateFormRptPlugin_14", "tmc-cfm-report", new Object[0]));
            return false;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        try {
            // Resolves the organization ids the query may cover; a TmcBizException here becomes a
            // tip and cancels the query instead of surfacing as an error.
            ReportQueryInfo queryInfo = ReportCommonHelper.getReportQueryInfo( queryParam, appId, entityName);
            queryParam.getFilter().addFilterItem("filter_org_id", queryInfo.getOrgIds());
            // 以界面选择的组织为最顶级组织
            String orgRootId = queryInfo.getOrgRootId();
            // beforeQuery also writes the "orgid" key, so the value the query finally receives is
            // whichever of the two writes happens last.
            queryParam.getCustomParam().put("orgid", orgRootId);
        } catch (TmcBizException ex) {
            this.getView().showTipNotification(ex.getMessage());
            return false;
        }


        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations hyperLinkClick and beforeF7Select would never be called for
        // the report list and the two organization pickers.
        super.registerListener(e);

        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);

        BasedataEdit orgView = this.getControl("filter_orgview");
        orgView.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getControl("filter_org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("filter_orgview" , DEFAULT_FUN_ORG_VIEW_ID);
        // Fills the start and end dates from the default date-range type, since setting a value
        // here is not relied on to fire propertyChanged.
        dateRangesChgEvt();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 条件过滤 查询日期为不可超过当前日期
        DateRangeEdit dateEdit = this.getView().getControl("filter_date");
        // The upper bound is set on every bind, so it follows the current date rather than the
        // date the form was first opened.
        dateEdit.setMaxDate(DateUtils.getCurrentDate());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();

        switch (fieldKey) {
            // 日期类型change事件
            case "filter_dateranges" :
                dateRangesChgEvt();
                break;
            // These three filters re-run the report at once through autoSearch; the date range
            // only recomputes its dates and does not search.
            case "filter_statdim": // 统计维度change事件
            case "filter_statcurrency": // 折算币别change事件
            case "filter_currencyunit": // 货币单位change事件
                autoSearch();
                break;
            // The two option lists differ: the summary list drops loan type, company plus
            // currency, and loan type plus contract, because those dimensions are offered only in
            // detail mode.
            case "filter_summary" :
                List<ComboItem> detailItems = new ArrayList<>();
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("借款人", "AvgInterestRateFormRptPlugin_05", "tmc-cfm-report", new Object[0])), "org"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("债权人", "AvgInterestRateFormRptPlugin_06", "tmc-cfm-report", new Object[0])), "creditor"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("融资品种", "AvgInterestRateFormRptPlugin_07", "tmc-cfm-report", new Object[0])), "finproduct"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("贷款类型", "AvgInterestRateFormRptPlugin_08", "tmc-cfm-report", new Object[0])), "type"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("原始期限", "AvgInterestRateFormRptPlugin_09", "tmc-cfm-report", new Object[0])), "allterm"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("剩余期限", "AvgInterestRateFormRptPlugin_10", "tmc-cfm-report", new Object[0])), "remainingterm"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("借款币别", "AvgInterestRateFormRptPlugin_11", "tmc-cfm-report", new Object[0])), "currency"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("公司+借款币别", "AvgInterestRateFormRptPlugin_12", "tmc-cfm-report", new Object[0])), "org_currency"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("贷款类型+借款合同", "AvgInterestRateFormRptPlugin_13", "tmc-cfm-report", new Object[0])), "type_contractbillno"));

                List<ComboItem> sumItems = new ArrayList<>();
                sumItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("借款人", "AvgInterestRateFormRptPlugin_05", "tmc-cfm-report", new Object[0])), "org"));
                sumItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("债权人", "AvgInterestRateFormRptPlugin_06", "tmc-cfm-report", new Object[0])), "creditor"));
                sumItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("融资品种", "AvgInterestRateFormRptPlugin_07", "tmc-cfm-report", new Object[0])), "finproduct"));
                sumItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("原始期限", "AvgInterestRateFormRptPlugin_09", "tmc-cfm-report", new Object[0])), "allterm"));
                sumItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("剩余期限", "AvgInterestRateFormRptPlugin_10", "tmc-cfm-report", new Object[0])), "remainingterm"));
                sumItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("借款币别", "AvgInterestRateFormRptPlugin_11", "tmc-cfm-report", new Object[0])), "currency"));

                ComboEdit statDimEdit= this.getControl("filter_statdim");

                // Reads the checkbox's new value from the first change entry; true means summary
                // mode.
                if ((boolean) changeData[0].getNewValue()) {
                    statDimEdit.setComboItems(sumItems);
                    getView().updateView("filter_statdim");

                    String statDim = (String) this.getModel().getValue("filter_statdim");
                    // If the current dimension exists only in detail mode, it is reset to borrower
                    // without firing a change event, so the single autoSearch below is the only
                    // search triggered.
                    if (Arrays.asList(new String[]{"type", "org_currency", "type_contractbillno"}).contains(statDim)) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "filter_statdim", "org");
                    }
                } else {
                    statDimEdit.setComboItems(detailItems);
                    getView().updateView("filter_statdim");
                }
                // The conversion currency can be edited only in detail mode and is locked while
                // summary is checked.
                getView().setEnable(!(boolean) changeData[0].getNewValue(), new String[]{"filter_statcurrency"});
                autoSearch();
                break;
        }
    }

    private void dateRangesChgEvt() {
        // Example: "thismonth" gives the first day of the current month through today; "lastmonth"
        // gives the first day of the previous month through the first day of the current month, so
        // that end day is included. Any other type leaves the dates alone and marks the range
        // field as required.
        String dateType = (String) this.getModel().getValue("filter_dateranges");
        if ("thismonth".equals(dateType)) {
            this.getModel().setValue("filter_dateranges_startdate", DateUtils.getFirstDayOfMonth(DateUtils.getCurrentDate()));
            this.getModel().setValue("filter_dateranges_enddate", DateUtils.getCurrentDate());
        } else if ("lastmonth".equals(dateType)) {
            this.getModel().setValue("filter_dateranges_startdate", DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(DateUtils.getCurrentDate(), 1)));
            this.getModel().setValue("filter_dateranges_enddate", DateUtils.getFirstDayOfMonth(DateUtils.getCurrentDate()));
        } else {
            TmcViewInputHelper.registerMustInput(getView(), true, new String[] {"filter_dateranges"});
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // 汇率表
        long exchangeTabelId = 0L;
        try {
            // Any exception from the lookup by the current organization is swallowed and leaves
            // the id at 0.
            exchangeTabelId = TmcBusinessBaseHelper.getExchageTableId(RequestContext.get().getOrgId());
        }catch (Exception ignored) {}
        // Fallback: uses the root of the organization view numbered "08"; if that view has no
        // root, requireNonNull throws and the query fails.
        if (EmptyUtil.isEmpty(exchangeTabelId)) {
            exchangeTabelId = TmcBusinessBaseHelper.getExchageTableId(Long.parseLong(Objects.requireNonNull(getOrgRootId("08"))));
        }
        // Resolves the company of the user's current organization through getCompanyId, which
        // overwrites any "orgid" written during verifyQuery.
        queryParam.getCustomParam().put("orgid", getCompanyId(RequestContext.get().getOrgId()));
        queryParam.getCustomParam().put("exchangeTabelId", exchangeTabelId);

        FilterInfo filter = queryParam.getFilter();
        // Copies the model values into the filter so the query side receives them even if the
        // filter panel does not pass them itself.
        filter.addFilterItem("filter_statdim", this.getModel().getValue("filter_statdim"));
        filter.addFilterItem("filter_statcurrency", this.getModel().getValue("filter_statcurrency"));
        filter.addFilterItem("filter_currencyunit", this.getModel().getValue("filter_currencyunit"));
        filter.addFilterItem("filter_summary", this.getModel().getValue("filter_summary"));
    }

    /**
     * 查询过滤条件变更 触发查询
     */
    private void autoSearch() {
        ReportFilter rptFilter = this.getControl("reportfilterap");
        // A missing filter control means nothing is searched; business exceptions from the search
        // become an error notification instead of propagating.
        if (!EmptyUtil.isEmpty(rptFilter)) {
            try {
                rptFilter.search();
            } catch (KDBizException ex) {
                getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Both branches add restrictions to the picker's list filters before it opens; any other
        // field is left unchanged.
        String propKey = event.getProperty().getName();
        Long userId = RequestContext.get().getCurrUserId();
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        ListShowParameter sp = (ListShowParameter) event.getFormShowParameter();
        if (propKey.equals("filter_orgview")) {
            // 资金组织视图按权限过滤
            QFilter filter = TmcOrgDataHelper.getBankOrgViewQFilter(userId, parameter.getAppId(), parameter.getFormId(), "47150e89000000ac");
            sp.getListFilterParameter().getQFilters().add(filter);
        } else if (propKey.equals("filter_org")) {
            // 借款人组织按权限过滤
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            long currUserId = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
            // Same permission code as the organization-view branch, but checked against the report
            // entity's name, not the form id.
            List<Long> authorizedBankOrgId  = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, entityName, "47150e89000000ac");
            // 过滤出有权限的组织
            qFilters.add(new QFilter("id", "in", authorizedBankOrgId));
        }
    }

    private Long getCompanyId(Long orgId) {
        // Returns the "id" entry of the company map for the given organization; a map without that
        // key yields null.
        Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        return (Long) companyMap.get("id");
    }

    private String getOrgRootId(String orgViewNumber) {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(orgViewNumber);
        TreeNode treeNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        // Null when the organization view has no tree root; beforeQuery relies on this through
        // requireNonNull.
        return treeNode != null ? treeNode.getId() : null;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int index = evt.getRowIndex();
        ReportList reportList = (ReportList) evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        // Only the row's bill number is used; the bill is looked up again by that number to get
        // its id and loan type.
        DynamicObject rowData = reportModel.getRowData(index);

        // queryOne returns a single match; when the bill number matches no bill, the click does
        // nothing.
        DynamicObject bill = QueryServiceHelper.queryOne("cfm_loanbill", "id,loantype", new QFilter[] {
                new QFilter("billno", "=", rowData.getString("billno"))
        });
        if (bill != null) {
            IFormView view = this.getView();
            String loantype = bill.getString("loantype");
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setPkId(bill.getLong("id"));
            // The bill opens read-only in a new main tab under the report's parent form, not as a
            // child of the report.
            parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Loan type selects the bill form: "bond" opens the bond form, "ec" opens
            // cfm_loanbill_e_l, and every other type, including null, opens cfm_loanbill_b_l.
            if ("bond".equals(loantype)) {
                parameter.setFormId("cfm_loanbill_bond");
            } else if ("ec".equals(loantype)) {
                parameter.setFormId("cfm_loanbill_e_l");
            } else {
                parameter.setFormId("cfm_loanbill_b_l");
            }
            parameter.setStatus(OperationStatus.VIEW);
            // The page id is set to the bill's id, tying the opened page to that bill.
            parameter.setPageId(bill.getString("id"));
            view.showForm(parameter);
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // The base settings are applied first, then sorting and filtering are turned on for the
        // five text columns named below; other columns keep what the base set.
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent event : allColumns) {
            if ("billno".equals(event.getColumnName()) || "contractbillno".equals(event.getColumnName())
                    || "orgname".equals(event.getColumnName()) || "finproduct".equals(event.getColumnName())
                    || "textcreditor".equals(event.getColumnName())) {
                event.setSort(true);
                event.setFilter(true);
            }
        }
    }
}
