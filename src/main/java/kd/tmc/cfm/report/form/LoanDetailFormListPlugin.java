/*
 * Drives a loan detail report. Both org pickers are limited to what the current user may see.
 * verifyQuery checks the required statistic filters, then resolves the org scope into filter and
 * custom-parameter values, and cancels the query with a tip on the first failure. beforeQuery
 * sends the dimension, currency and unit under the short keys statdim, currency and currencyunit.
 * Changing any of those three filters searches again immediately, and changing the query way
 * switches which org field is visible.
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

/**
 * One beforeF7Select handles both org pickers, telling them apart by property name.
 */
public class LoanDetailFormListPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgView = getView().getControl("filter_orgview");
        orgView.addBeforeF7SelectListener(this);
        BasedataEdit company = this.getControl("filter_org");
        company.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility is set after binding, so the initial query way is shown correctly.
        setOrgPropVisible();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propKey = event.getProperty().getName();
        Long userId = RequestContext.get().getCurrUserId();

        ReportShowParameter parameter = (ReportShowParameter) getView().getFormShowParameter();
        ListShowParameter sp = (ListShowParameter) event.getFormShowParameter();
        // The org view picker gets a filter built by TmcOrgDataHelper from the user, the app id
        // and the form id.
        if (propKey.equals("filter_orgview")) {
            QFilter filter = TmcOrgDataHelper.getBankOrgViewQFilter(userId, parameter.getAppId(), parameter.getFormId(),
                    "47150e89000000ac");
            sp.getListFilterParameter().getQFilters().add(filter);
        } else if (propKey.equals("filter_org")) {
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            long currUserId = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
            List<Long> authorizedBankOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, entityName, "47150e89000000ac");
            qFilters.add(new QFilter("id", "in", authorizedBankOrgId));
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        String statdim = (String) this.getModel().getValue("filter_statdim");
        // The checks run in order, and the first missing value shows a tip and cancels the query.
        if (EmptyUtil.isEmpty(statdim)) {
            getView().showTipNotification(ResManager.loadKDString("请选择统计维度", "LoanDetailFormListPlugin_0", "tmc-cfm-report", new Object[0])) ;
            return false;
        }

        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        if (EmptyUtil.isEmpty(currency)) {
            getView().showTipNotification(ResManager.loadKDString("请选择统计币别", "LoanDetailFormListPlugin_1", "tmc-cfm-report", new Object[0])) ;
            return false;
        }

        String currencyunit = (String) this.getModel().getValue("filter_currencyunit");
        if (EmptyUtil.isEmpty(currencyunit)) {
            getView().showTipNotification(ResManager.loadKDString("请选择货币单位", "LoanDetailFormListPlugin_2", "tmc-cfm-report", new Object[0])) ;
            return false;
        }

        // The shared filter check runs only after the three required fields pass. A false result
        // cancels the query.
        boolean isVerify = ReportCommonHelper.verifyQueryFilter(queryParam);
        if (!isVerify) {
            return isVerify;
        }

        String appId = this.getView().getFormShowParameter().getAppId();
        String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();
        try{
            // Resolves the org scope. The org ids become the filter_org_id filter item, and the
            // root org id goes into the "orgid" custom parameter. A TmcBizException is shown as a
            // tip and cancels the query.
            ReportQueryInfo queryInfo = ReportCommonHelper.getReportQueryInfo(queryParam, appId, entityName);
            queryParam.getFilter().addFilterItem("filter_org_id", queryInfo.getOrgIds());
            String orgRootId = queryInfo.getOrgRootId();
            queryParam.getCustomParam().put("orgid", orgRootId);
        }catch (TmcBizException e){
            getView().showTipNotification(e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        ChangeData[] valSet = e.getChangeSet();
        // Assumes the change set has at least one entry.
        Object newValue = valSet[0].getNewValue();
        if ("credit_currency".equals(fieldName) && newValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection currencyCol = (DynamicObjectCollection) newValue;
            // Only a single selected currency becomes the statistic currency, taken from the id of
            // its fbasedataid. An empty selection or two or more currencies leave
            // filter_statcurrency unchanged.
            if (!EmptyUtil.isEmpty(currencyCol) && currencyCol.size() == 1) {
                this.getModel().setValue("filter_statcurrency", currencyCol.get(0).getDynamicObject("fbasedataid").getLong("id"));
            }
        }

        // Changes to these three filters search again at once. A KDBizException from the search is
        // shown as an error notification instead of propagating.
        if ("filter_statdim".equals(fieldName) || "filter_statcurrency".equals(fieldName) || "filter_currencyunit".equals(fieldName)) {
            ReportFilter rptFilter = this.getControl("reportfilterap");
            if (!EmptyUtil.isEmpty(rptFilter)) {
                try {
                    rptFilter.search();
                } catch (KDBizException bizEx) {
                    getView().showErrorNotification(bizEx.getMessage());
                }
            }
        }
        if("filter_queryway".equals(fieldName)){
            setOrgPropVisible();
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The parent runs first, then the three values are added under keys that differ from their
        // filter_ field names.
        super.beforeQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        String statdim = (String) this.getModel().getValue("filter_statdim");
        filter.addFilterItem("statdim", statdim);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        filter.addFilterItem("currency", currency);
        String currencyUnit = (String) this.getModel().getValue("filter_currencyunit");
        filter.addFilterItem("currencyunit", currencyUnit);
    }

    private void setOrgPropVisible() {
        // 设置组织 visible 与 组织视图 opposite
        if(ReportOrgQueryWayEnum.ORG.getValue().equals(getModel().getValue("filter_queryway"))){
            getView().setVisible(Boolean.TRUE, "filter_org");
            getView().setVisible(Boolean.FALSE,"filter_orgview");
        }else{
            getView().setVisible(Boolean.FALSE, "filter_org");
            getView().setVisible(Boolean.TRUE, "filter_orgview");
        }
    }

}
