/*
 * Drives a repayment summary report form that checks the filter panel, turns it into query filter
 * items and reorders the report columns to match the chosen statistics dimension. A query passes
 * through verifyQuery, which requires a statistics currency and adds the resolved organization
 * ids, then beforeQuery, which adds the remaining filter items and rebuilds the columns before the
 * base query runs. Changing any of four filter fields starts a new search. The same plugin serves
 * the bdim_repaymentwarnsumrpt form, which sets an extra query flag, uses a different
 * product-column caption and opens a different detail report. Toolbar buttons pass the current
 * query, minus its organization item, to an analysis or detail form.
 */
package kd.tmc.cfm.report.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportQueryInfo;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepaymentSumFormListPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加按钮的点击事件
        addItemClickListeners("toolbarap");
        BasedataEdit company = this.getControl("filter_org");
        company.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Looks up the bank organizations the current user is authorized for in this app and
        // entity, and passes their ids as the "range" custom parameter of the list being shown.
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        String appId = getView().getFormShowParameter().getAppId();
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, getModel().getDataEntityType().getName(), "47150e89000000ac");
        showParameter.setCustomParam("range", comIdList);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);

        ReportShowParameter formShowParameter = (ReportShowParameter) getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // When the report is opened with showtype "homelink", the caller's filter_currency is
        // copied into the statistics currency, so the first query can pass the currency check in
        // verifyQuery.
        if ("homelink".equals(customParams.get("showtype"))) {
            this.getModel().setValue("filter_statcurrency", customParams.get("filter_currency"));
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        ReportShowParameter formShowParameter = (ReportShowParameter) getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Map<String, QFilter> commFilters = null;
        // commFilters arrives as a Base64 string of a serialized map from name to QFilter; it is
        // applied only when that string is present and not empty.
        if (!EmptyUtil.isEmpty(customParams.get("commFilters"))) {
            commFilters = (Map<String, QFilter>) SerializationUtils.deSerializeFromBase64((String) customParams.get("commFilters"));
        }
        if (null != commFilters) {
            param.getFilter().setCommFilter(commFilters);
        }

        String statdim = (String) this.getModel().getValue("filter_statdim");
        // The dimension, currency and currency unit are added even when their fields are empty, so
        // the query side always finds these items, possibly with null values.
        param.getFilter().addFilterItem("statdim", statdim);

        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        param.getFilter().addFilterItem("currency", currency);

        String currencyUnit = (String) this.getModel().getValue("filter_currencyunit");
        param.getFilter().addFilterItem("currencyunit", currencyUnit);

        String bankLevel = (String) this.getModel().getValue("filter_banklevel");
        // Bank level is optional and is added only when it holds a value.
        if (EmptyUtil.isNotEmpty(bankLevel)) {
            param.getFilter().addFilterItem("banklevel", bankLevel);
        }

        // Only the bdim_repaymentwarnsumrpt variant sets isloanbillbondonly; the other form leaves
        // the custom parameter absent.
        if ("bdim_repaymentwarnsumrpt".equals(getView().getFormShowParameter().getFormId())) {
            param.getCustomParam().put("isloanbillbondonly", true);
        }

        // The columns are rebuilt for the current dimension before the base query runs.
        this.initQueryColumn(statdim);
        super.beforeQuery(param);
    }

    private void initQueryColumn(String statdim) {
        String company = ResManager.loadKDString("借款人", "RepaymentSumFormListPlugin_1", "tmc-cfm-report");
        String currency = ResManager.loadKDString("还款币别", "RepaymentSumFormListPlugin_2", "tmc-cfm-report");
        String creditorname = ResManager.loadKDString("债权人", "RepaymentSumFormListPlugin_3", "tmc-cfm-report");
        String amount = ResManager.loadKDString("付款金额原币", "RepaymentSumFormListPlugin_4", "tmc-cfm-report");
        String examount = ResManager.loadKDString("付款金额折算", "RepaymentSumFormListPlugin_5", "tmc-cfm-report");
        String paymenttype = ResManager.loadKDString("付款类型", "RepaymentSumFormListPlugin_6", "tmc-cfm-report");
        String cny = ResManager.loadKDString("币别", "RepaymentSumFormListPlugin_7", "tmc-cfm-report");
        String currencyid = ResManager.loadKDString("原币", "RepaymentSumFormListPlugin_8", "tmc-cfm-report");
        String sumlevel = ResManager.loadKDString("排序", "RepaymentSumFormListPlugin_9", "tmc-cfm-report");
        String sort = ResManager.loadKDString("合计排序", "RepaymentSumFormListPlugin_10", "tmc-cfm-report");
        String finproduct = ResManager.loadKDString("债券类型", "RepaymentSumFormListPlugin_11", "tmc-cfm-report");

        // The shared product column is captioned "bond type" only on the bdim form; elsewhere it
        // is looked up as "financing product", so rebuildColumn matches whichever caption that
        // form's grid carries.
        if (!"bdim_repaymentwarnsumrpt".equals(getView().getFormShowParameter().getFormId())) {
            finproduct = ResManager.loadKDString("融资品种", "RepaymentFormListPlugin_33", "tmc-cfm-report");
        }

        String[] fields = null;
        // Each dimension lists column captions in display order; for example "creditorcny" puts
        // creditor, repayment currency and borrower first, then the amount and sort columns. An
        // unlisted dimension leaves the grid's columns as they are.
        switch (statdim) {
            case "companycny":
                fields = new String[]{company, currency, creditorname, amount, examount, paymenttype, cny, currencyid, sumlevel, sort};
                rebuildColumn(fields);
                break;
            case "creditorcny":
                fields = new String[]{creditorname, currency, company, amount, examount, paymenttype, cny, currencyid, sumlevel, sort};
                rebuildColumn(fields);
                break;
            case "finprocreditorcny":
                fields = new String[]{finproduct, creditorname, currency, amount, examount, paymenttype, cny, currencyid, sumlevel, sort};
                rebuildColumn(fields);
                break;
            case "finprocreditorcompcny":
                fields = new String[]{finproduct, creditorname, company, currency, amount, examount, paymenttype, cny, currencyid, sumlevel, sort};
                rebuildColumn(fields);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        // A query without a statistics currency is rejected with a tip before any other check
        // runs.
        if (EmptyUtil.isEmpty(currency)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计币别。", "RepaymentSumFormListPlugin_12", "tmc-cfm-report"));
            return false;
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statdim"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计维度。", "RepaymentSumFormListPlugin_14", "tmc-cfm-report"));
            return false;
        }
        boolean isVerify = ReportCommonHelper.verifyQueryFilter(queryParam);
        if (!isVerify) {
            return isVerify;
        }

        //机构过滤
        String appId = getView().getFormShowParameter().getAppId();
        String entityName = getModel().getDataEntity().getDynamicObjectType().getName();
        try {
            // The helper resolves which organization ids the query may cover; if it throws
            // TmcBizException, its message is shown and the query is stopped.
            ReportQueryInfo queryInfo = ReportCommonHelper.getReportQueryInfo(queryParam, appId, entityName);
            queryParam.getFilter().addFilterItem("filter_org_id", queryInfo.getOrgIds());
        } catch (TmcBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Keeps only the grid columns whose captions appear in fields, ordered as fields lists them;
     * an empty or null array leaves the grid untouched.
     */
    private void rebuildColumn(String[] fields) {
        if (EmptyUtil.isEmpty(fields)) {
            return;
        }
        ReportList listTable = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();

        List<AbstractReportColumn> rebuildColumns = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i].trim();
            for (AbstractReportColumn column : columns) {
                // Captions are compared case-insensitively after trimming each entry. Because the
                // outer loop walks fields, the new order follows the array. A column whose caption
                // matches no entry is dropped, and every column matching an entry is kept.
                if (column.getCaption().toString().equalsIgnoreCase(field)) {
                    rebuildColumns.add(column);
                }
            }
        }
        // The list from getColumns is emptied and refilled, so the rebuilt order is written back
        // into the grid's own column list.
        columns.clear();
        columns.addAll(rebuildColumns);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propName = e.getProperty().getName();
        // Clearing the statistics currency shows the tip and returns before the search below,
        // because verifyQuery would reject that query anyway.
        if (propName.equals("filter_statcurrency")) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
            if (EmptyUtil.isEmpty(currency)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择统计币别。", "RepaymentSumFormListPlugin_12", "tmc-cfm-report"));
                return;
            }
        }
        // A change to dimension, currency unit, currency or bank level re-runs the search; a
        // KDBizException from the search is shown as an error instead of being thrown.
        if (propName.equals("filter_statdim")
                || propName.equals("filter_currencyunit")
                || propName.equals("filter_statcurrency")
                || propName.equals("filter_banklevel")) {
            ReportFilter rptFilter = this.getControl("reportfilterap");
            try {
                rptFilter.search();
            } catch (KDBizException bizEx) {
                this.getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Checked only for refresh with no organization chosen: the user must be authorized for at
        // least one bank organization, otherwise the operation is stopped by throwing
        // TmcBizException.
        if ("refresh".equals(operate.getOperateKey())) {
            DynamicObjectCollection companys = (DynamicObjectCollection) getModel().getValue("filter_org");
            if (EmptyUtil.isEmpty(companys)) {
                RequestContext context = RequestContext.get();
                String appId = getView().getFormShowParameter().getAppId();
                List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(context.getCurrUserId(), appId, getModel().getDataEntityType().getName(), "47150e89000000ac");
                if (orgIds.size() <= 0) {
                    throw new TmcBizException(TmcErrorCode.COMMON, new String[]{ResManager.loadKDString("当前用户没有该报表查询权限的资金组织。", "RepaymentSumFormListPlugin_13", "tmc-cfm-report")});
                }
            }
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        String queryDetailFormId = "cfm_repaymentwarnrpt";
        String formId = getView().getFormShowParameter().getFormId();
        // The detail target follows the form: bdim_repaymentwarnsumrpt opens
        // bdim_repaymentwarnrpt, and any other form opens cfm_repaymentwarnrpt.
        if ("bdim_repaymentwarnsumrpt".equals(formId)) {
            queryDetailFormId = "bdim_repaymentwarnrpt";
        }
        if ("qinganalysis".equals(itemKey)) {
            IReportView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cfm_repaymentwarnsqing");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            ReportQueryParam queryParam = this.getQueryParam();
            // The organization item is taken out before the query is serialized to Base64 for the
            // new tab, which receives it as "queryparam" here and as "filter" for the detail
            // report.
            removeOrgFilterItem(queryParam);
            showParameter.setCustomParam("queryparam", SerializationUtils.serializeToBase64(queryParam));
            view.showForm(showParameter);
        } else if ("querydetail".equals(itemKey)) {
            ReportQueryParam queryParam = this.getQueryParam();
            ReportShowParameter showParameter = new ReportShowParameter();
            removeOrgFilterItem(queryParam);
            showParameter.getCustomParams().put("filter", SerializationUtils.serializeToBase64(queryParam));
            showParameter.setFormId(queryDetailFormId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Removes every filter_org item, but only when the first one found carries a value; if that
     * item is missing or holds null, the list is left unchanged.
     */
    private void removeOrgFilterItem(ReportQueryParam queryParam) {
        FilterItemInfo filterItem = queryParam.getFilter().getFilterItem("filter_org");
        if (filterItem != null && filterItem.getValue() != null) {
            List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
            // Walking from the end means a removal never shifts an item that has not yet been
            // checked, so adjacent filter_org items are all removed.
            for (int i = filterItems.size() - 1; i >= 0; i--) {
                if (filterItems.get(i).getPropName().equals("filter_org")) {
                    filterItems.remove(i);
                }
            }
        }
    }
}
