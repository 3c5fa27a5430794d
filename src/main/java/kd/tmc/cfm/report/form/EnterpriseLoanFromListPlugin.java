/*
 * Drives an enterprise-loan detail report that is built from statistic-dimension, currency and
 * unit filters and moves the chosen dimension columns to the front. beforeQuery copies the filters
 * into the query, reorders the columns with initQueryColumn, then sends the final column keys and
 * the app id as custom parameters. A click on a loan bill number opens that bill read-only in a
 * new tab. initDefaultQueryParam loads a Base64-serialized filter map from the "filters" custom
 * parameter, which is the key trackDetailRpt in the summary plugin fills, and then searches again.
 * propertyChanged keeps lender nature, creditor and creditor id consistent.
 */
package kd.tmc.cfm.report.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EnterpriseLoanFromListPlugin extends TradeFinanceFromListPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Hyperlink clicks on the list are handled by hyperLinkClick below, and filter_creditor
        // gets a click listener through the parent.
        ReportList reportList = getControl("reportlistap");
        reportList.addHyperClickListener(this);
        super.addClickListeners("filter_creditor");
        initF7();
    }

    /**
     * The empty override keeps the parent's afterBindData logic from running for this report.
     */
    @Override
    public void afterBindData(EventObject e) {

    }

    /**
     * The empty override sets no creditor-type combo items, whatever inGroup is.
     */
    @Override
    protected void setCreditorTypeComboItem(boolean inGroup) {

    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // filter_statdim holds a comma-separated list of column field keys, for example "b,a". It
        // must not be null, because initQueryColumn splits it.
        String statdim = (String) this.getModel().getValue("filter_statdim");
        queryParam.getFilter().addFilterItem("filter_statdim", statdim);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        queryParam.getFilter().addFilterItem("filter_statcurrency", currency);
        String currencyUnit = (String) this.getModel().getValue("filter_currencyunit");
        queryParam.getFilter().addFilterItem("filter_currencyunit", currencyUnit);

        // Reordering has to happen before the keys are collected, so that "columnkeys" follows the
        // new column order.
        this.initQueryColumn(statdim);

        ReportList listTable = this.getView().getControl("reportlistap");
        final List<AbstractReportColumn> columns = listTable.getColumns();
        List<String> columnKeys = new ArrayList<>(columns.size());
        for (AbstractReportColumn column : columns) {
            // Every column has to be a ReportColumn at this point, or the cast throws.
            ReportColumn reportColumn = (ReportColumn) column;
            columnKeys.add(reportColumn.getFieldKey());
        }
        // For example, columns a, b and c produce "a,b,c".
        queryParam.getCustomParam().put("columnkeys", String.join(",", columnKeys));
        queryParam.getCustomParam().put("appid", getView().getFormShowParameter().getAppId());
        // The parent runs last, so it sees the filter items and custom parameters added above.
        super.beforeQuery(queryParam);
    }

    /**
     * Puts the columns named in statdim first, in statdim's order, followed by all other columns
     * in their original order. For example, statdim "b,a" with columns [a,b,c] gives [b,a,c]. A
     * key listed twice adds its column twice, and a key that matches no column is ignored.
     */
    private void initQueryColumn(String statdim) {
        ReportList listTable = this.getView().getControl("reportlistap");
        final List<AbstractReportColumn> columns = listTable.getColumns();
        List<AbstractReportColumn> rebuildColumns = new ArrayList<>(columns.size());

        String[] dimFields = statdim.split(",");
        for (String dim : dimFields) {
            for (AbstractReportColumn column : columns) {
                if(!(column instanceof ReportColumn)) {
                    continue;
                }
                ReportColumn reportColumn = (ReportColumn) column;
                if(reportColumn.getFieldKey().equals(dim)) {
                    rebuildColumns.add(reportColumn);
                }
            }
        }

        // contains uses column identity here, so columns already moved to the front are not added
        // again.
        for (AbstractReportColumn column : columns) {
            if (!rebuildColumns.contains(column)) {
                rebuildColumns.add(column);
            }
        }
        // The list returned by getColumns is cleared and refilled rather than replaced.
        columns.clear();
        columns.addAll(rebuildColumns);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the loanbillno column opens a form. Clicks on any other column do nothing.
        if("loanbillno".equals(evt.getFieldName())){
            int rowIdx = evt.getRowIndex();
            ReportList reportList = (ReportList) evt.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIdx);
            BillShowParameter sp = new BillShowParameter();
            // The row must carry a loanbillid Long. The bill is then loaded with only its loantype
            // field.
            Long loanBillId = (Long) rowData.get("loanbillid");
            DynamicObject billData = TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill",
                    "loantype");
            String loanType = billData.getString("loantype");
            String formId = "cfm_loanbill";
            // Entrust and EC loans open in the cim_invest_loanbill form. Every other loan type
            // opens in cfm_loanbill.
            if(BizTypeEnum.ENTRUST.getValue().equals(loanType) || BizTypeEnum.EC.getValue().equals(loanType)){
                formId = "cim_invest_loanbill";
            }
            sp.setPkId(loanBillId);
            sp.setStatus(OperationStatus.VIEW);
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            sp.setFormId(formId);
            getView().showForm(sp);
        }
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        ReportShowParameter formShowParameter = (ReportShowParameter) view.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String filters = (String) customParams.get("filters");
        // With no "filters" parameter the form keeps its default filter values and does not search
        // again.
        if(EmptyUtil.isEmpty(filters)){
            return;
        }

        Map<String, Object> param = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(filters);
        IDataModel model = this.getModel();
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            String propName = entry.getKey();
            Object value = entry.getValue();
            // Every key is written straight into the model. filter_creditortype also refreshes the
            // filter_creditor control so it reflects the new type.
            switch (propName) {
                case "filter_lendernature":
                    model.setValue(propName, value);
                    break;
                case "filter_creditortype":
                    model.setValue(propName, value);
                    view.updateView("filter_creditor");
                    break;
                default:
                    model.setValue(propName,value);
            }
        }
        // The search runs once, after all the filter values have been applied.
        super.reSearch();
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
                // Assumes the change set has at least one entry. CUSTOM or OTHER sets the lender
                // nature to "outgroup", and any other value, null included, sets "ingroup".
                String newValue = (String) valSet[0].getNewValue();
                if (!CreditorTypeEnum.CUSTOM.getValue().equals(newValue) && !CreditorTypeEnum.OTHER.getValue().equals(newValue)) {
                    this.getModel().setValue("filter_lendernature", "ingroup");
                }else{
                    this.getModel().setValue("filter_lendernature", "outgroup");
                }
                // The creditor and its id are cleared because a previously chosen creditor may not
                // fit the new type.
                this.getModel().setValue("filter_creditor", null);
                this.getModel().setValue("filter_creditorid", null);
                break;
            case "filter_creditor":
                // Changing the creditor drops the stored creditor id.
                this.getModel().setValue("filter_creditorid", null);
                break;
            case "filter_settlecenter":
                setCreditor();
                break;
        }
    }
}
