/*
 * Drives a loan summary report's filter panel. When an organization or organization view picker
 * opens, it narrows the choices to entries the current user is authorized for. When a query is
 * submitted, it requires the statistic dimension, statistic currency and currency unit, and
 * resolves the selected organizations into query filter items. Changing any of those three fields
 * re-runs the search. The query-way field decides which of the two organization pickers is shown.
 */
package kd.tmc.cfm.report.form;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportQueryInfo;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LoanSumFormListPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgView = this.getView().getControl("filter_orgview");
        // Both pickers use this same listener, so beforeF7Select must tell them apart by property
        // name.
        orgView.addBeforeF7SelectListener(this);
        BasedataEdit company = this.getControl("filter_org");
        company.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置组织跟组织视图的显示状态
        setOrgPropVisible();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The two branches build their filters differently: the view branch uses the report
        // parameter's app and form id, while the org branch uses the view's app id and the model's
        // entity name. Both pass the same fixed identifier string.
        String propKey = event.getProperty().getName();
        Long userId = RequestContext.get().getCurrUserId();
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        ListShowParameter sp = (ListShowParameter) event.getFormShowParameter();
        if (propKey.equals("filter_orgview")) {
            // 授权的组织视图
            QFilter filter = TmcOrgDataHelper.getBankOrgViewQFilter(userId, parameter.getAppId(), parameter.getFormId(),
                    "47150e89000000ac");
            // The filter is appended to the picker's existing list filters, so any restrictions
            // already present are kept.
            sp.getListFilterParameter().getQFilters().add(filter);
        } else if (propKey.equals("filter_org")) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            long currUserId = RequestContext.get().getCurrUserId();
            String appId = getView().getFormShowParameter().getAppId();
            String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
            List<Long> authorizedBankOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, entityName,
                    "47150e89000000ac");
            // Limits the picker to rows whose id is in the authorized bank organization list
            // returned by the helper.
            qFilters.add(new QFilter("id", "in", authorizedBankOrgId));
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The checks run in a fixed order, and the first missing value shows its tip and returns
        // false. The user therefore sees one message per attempt.
        String statdim = (String) this.getModel().getValue("filter_statdim");
        if (EmptyUtil.isEmpty(statdim)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择统计维度", "LoanSumFormListPlugin_0", "tmc-cfm-report", new Object[0]));
            return false;
        }
        // 统计币别必填
        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        if (EmptyUtil.isEmpty(currency)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择统计币别", "LoanSumFormListPlugin_1", "tmc-cfm-report", new Object[0]));
            return false;
        }
        // 货币单位必填
        String currencyunit = (String) this.getModel().getValue("filter_currencyunit");
        if (EmptyUtil.isEmpty(currencyunit)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择货币单位", "LoanSumFormListPlugin_2", "tmc-cfm-report", new Object[0]));
            return false;
        }
        // Generic filter validation runs only after the three required fields are present. Its
        // false result is returned unchanged.
        boolean isVerify = ReportCommonHelper.verifyQueryFilter(queryParam);
        if (!isVerify) {
            return isVerify;
        }
        String appId = getView().getFormShowParameter().getAppId();
        String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        // 根据用户选择的条件筛选组织
        try {
            // The helper turns the user's organization choices into concrete ids and a root id.
            // The ids go into the filter as filter_org_id and the root id goes into the custom
            // parameters as orgid. A TmcBizException from this step is shown as a tip and blocks
            // the query instead of propagating.
            ReportQueryInfo queryInfo = ReportCommonHelper.getReportQueryInfo(queryParam, appId, entityName);
            queryParam.getFilter().addFilterItem("filter_org_id", queryInfo.getOrgIds());
            String orgRootId = queryInfo.getOrgRootId();
            queryParam.getCustomParam().put("orgid", orgRootId);
        } catch (TmcBizException e) {
            getView().showTipNotification(e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        ChangeData[] valSet = e.getChangeSet();
        // Only the first change entry is read, so this assumes the change set is non-empty.
        Object newValue = valSet[0].getNewValue();
        if ("credit_currency".equals(fieldName) && newValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection currencyCol = (DynamicObjectCollection) newValue;
            // The currency is copied only when exactly one is selected. For example, picking one
            // currency sets filter_statcurrency to its id, while picking two leaves the statistic
            // currency unchanged.
            if (!EmptyUtil.isEmpty(currencyCol) && currencyCol.size() == 1) {
                getModel().setValue("filter_statcurrency",
                        currencyCol.get(0).getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        if ("filter_statdim".equals(fieldName) || "filter_statcurrency".equals(fieldName)
                || "filter_currencyunit".equals(fieldName)) {
            // A change to the dimension, currency or unit refreshes the report immediately. A
            // KDBizException from the search is shown as an error notification rather than thrown.
            ReportFilter rptFilter = this.getControl("reportfilterap");
            if (!EmptyUtil.isEmpty(rptFilter)) {
                try {
                    rptFilter.search();
                } catch (KDBizException bizEx) {
                    getView().showErrorNotification(bizEx.getMessage());
                }
            }
        }
        if ("filter_queryway".equals(fieldName)) {
            // 设置组织跟组织视图的显示状态
            setOrgPropVisible();
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        // The three values are re-read from the model and added under the short keys statdim,
        // currency and currencyunit. The currency is passed as the whole DynamicObject, not its
        // id.
        String statdim = (String) getModel().getValue("filter_statdim");
        filter.addFilterItem("statdim", statdim);
        DynamicObject currency = (DynamicObject) getModel().getValue("filter_statcurrency");
        filter.addFilterItem("currency", currency);
        String currencyUnit = (String) getModel().getValue("filter_currencyunit");
        filter.addFilterItem("currencyunit", currencyUnit);
    }

    /**
     * 设置组织跟组织视图的显示状态
     */
    private void setOrgPropVisible() {
        // Exactly one of the two pickers is visible at a time. Any query-way value other than ORG,
        // including an empty one, shows the organization view picker instead.
        if (ReportOrgQueryWayEnum.ORG.getValue().equals(getModel().getValue("filter_queryway"))) {
            this.getView().setVisible(Boolean.TRUE, "filter_org");
            this.getView().setVisible(Boolean.FALSE, "filter_orgview");
        } else {
            this.getView().setVisible(Boolean.FALSE, "filter_org");
            this.getView().setVisible(Boolean.TRUE, "filter_orgview");
        }
    }
}
