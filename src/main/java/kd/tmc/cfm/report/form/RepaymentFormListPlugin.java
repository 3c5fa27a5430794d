/*
 * Drives a report form that lists expected repayments, and switches its captions and query flags
 * when opened under the form id bdim_repaymentwarnrpt. When the form opens, a Base64-serialized
 * query parameter passed in the custom params can be replayed into the filter model, and the
 * report is then searched at once. Before each query the plugin checks the statistics currency,
 * dimension and organisations, adds its own filter items, and rebuilds the column order for the
 * chosen dimension. Clicking a bill number opens the matching loan bill, and the organisation
 * selector and the refresh operation are both limited by the organisations the current user is
 * authorised for.
 */
package kd.tmc.cfm.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportQueryInfo;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 预计还款报表插件
 */
public class RepaymentFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Hooks three things into the view after the base registration: hyperlink clicks on the report
     * list come back to hyperLinkClick, toolbar item clicks are registered, and the organisation
     * selector gets its range listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportList = getControl("reportlistap");
        reportList.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap");
        this.initF7();
    }

    /**
     * Only the billno column reacts. The bill number is looked up in cfm_loanbill, and the first
     * matching row supplies the id and loantype used to open the bill. If no bill matches, nothing
     * is shown; an empty bill number shows a tip instead.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        ReportList reportList = (ReportList) evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        String billno = rowData.getString("billno");
        if (evt.getFieldName().equals("billno")) {
            if(EmptyUtil.isNotEmpty(billno)){
                // 获取loanBill
                DynamicObjectCollection loanBill = QueryServiceHelper.query("cfm_loanbill",
                        "id,billno,loantype",
                        new QFilter[]{new QFilter("billno", "=", billno)});
                if(!loanBill.isEmpty()){
                    // 打开借款单查看页面
                    String loanBillID = loanBill.get(0).getString("id");
                    IFormView view = this.getView();
                    BaseShowParameter parameter = new BaseShowParameter();
                    parameter.setPkId(loanBillID);
                    // The parent form id is copied from this report's own show parameter, so the
                    // opened bill has the same parent as the report.
                    parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
                    // 打开新的主体页签
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The bill's loantype decides which bill form opens; see getShowFormId.
                    String showFormId = getShowFormId(loanBill.get(0).getString("loantype"));
                    parameter.setFormId(showFormId);
                    view.showForm(parameter);
                }
            }else{
                getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "RepaymentFormListPlugin_20", "tmc-cfm-report", new Object[0]));
            }
        }
    }

    /**
     * Runs each time the organisation selector is about to open. It fetches the organisation ids
     * authorised for the current user, this app and this report entity, and passes them as the
     * "range" custom parameter so the selection list can be limited to them.
     */
    private void initF7() {
        BasedataEdit company = this.getControl("filter_org");
        company.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            showParameter.setCustomParam("range", comIdList);
        });
    }

    /**
     * When the report is opened with showtype "homelink", the statistics currency is preset from
     * the "filter_currency" custom parameter. After that, any filter passed in is replayed by
     * initQueryParam.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String,Object> customParams = formShowParameter.getCustomParams();
        if("homelink".equals(customParams.get("showtype"))) {
            getModel().setValue("filter_statcurrency", customParams.get("filter_currency"));
        }
        this.initQueryParam();
    }

    /**
     * Returns at once unless a "filter" custom parameter is present. Otherwise it rebuilds the
     * sender's ReportQueryParam from Base64, writes its values into this form's filter fields
     * between beginInit and endInit, refreshes the two filter panels, and starts a search. This
     * means a report opened from another form shows its results without user action.
     */
    private void initQueryParam(){
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String,Object> customParams = formShowParameter.getCustomParams();
        if (EmptyUtil.isEmpty( customParams.get("filter"))){
            return ;
        }
        ReportQueryParam queryParam = (ReportQueryParam)SerializationUtils.deSerializeFromBase64(customParams.get("filter").toString());
        Map<String,Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
        this.getModel().beginInit();
        // Maps the sender's statdim codes to this form's dimension values, for example
        // "creditorcny" becomes "finorginfo". Any other code leaves filter_statdim as it was.
        String statdim = (String)paramMap.get("statdim");
        switch(statdim){
            case "companycny":
                this.getModel().setValue("filter_statdim", "company");
                break;
            case "creditorcny":
                this.getModel().setValue("filter_statdim", "finorginfo");
                break;
            case "finprocreditorcny":
                this.getModel().setValue("filter_statdim", "finproductfinorginfo");
                break;
            case "finprocreditorcompcny":
                this.getModel().setValue("filter_statdim", "finproductfinorgcomp");
                break;
        }
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        for(int i = 0; i < filterItems.size(); ++i) {
            FilterItemInfo filterItem = filterItems.get(i);
            String propName = filterItem.getPropName();
            Object value = filterItem.getValue();
            // For a date-range field with a value, the matching custom-date control is shown only
            // when the value equals the CUSTOM range value. For example, repaydateranges set to
            // CUSTOM makes definedrepaydate visible, and any other range hides it.
            if ((propName.equals("repaydateranges") || propName.equals("bizdateranges")) && null != value) {

                String controlName = propName.equals("repaydateranges") ? "definedrepaydate" : "definebizdate";
                this.getView().setVisible(RptDateRangeEnum.CUSTOM.getValue().equals(value.toString()), controlName);
                this.getModel().setValue(propName, value);
            }
            // Fields whose names begin with "repaydateranges_" or "bizdateranges_" are copied
            // whether or not a control of that name exists.
            if (propName.startsWith("repaydateranges_") || propName.startsWith("bizdateranges_")) {
                this.getModel().setValue(propName, value);
            }
            // Every other filter item with a control of the same name is copied, except
            // filter_statdim, which was already set from the mapped code above. A collection of
            // basedata objects is reduced to an array of its primary-key values before it is
            // written.
            if (this.getView().getControl(propName) != null && !"filter_statdim".equals(propName)) {
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection objs = (DynamicObjectCollection)value;
                    List<Object> ids = new ArrayList();
                    objs.stream().forEach(v -> ids.add(v.getPkValue()));
                    this.getModel().setValue(propName, ids.toArray(new Object[ids.size()]));
                } else {
                    this.getModel().setValue(propName, value);
                }
            }
        }
        // The organisation list can arrive either as DynamicObjects or as plain Long ids, and the
        // type of its first element decides which. DynamicObjects are turned into ids through
        // their "id" property.
        Object org = paramMap.get("filter_org_id");
        if(org != null ){
            List<Object> orgObjList = (List<Object>) org;
            List<Long> orgList;
            if(orgObjList.get(0) instanceof DynamicObject){
                orgList =  ((DynamicObjectCollection) org).stream()
                        .map(o -> o.getLong("id")).collect(Collectors.toList());
            }else {
                orgList = (List<Long>) org;
            }
            this.getModel().setValue("filter_org", orgList.toArray());
        }
        this.getModel().endInit();
        // Both panels are redrawn after endInit, so the view shows the values loaded above.
        getView().updateView("reportfilterap");
        getView().updateView("flexpanelap");

        // Runs after the batched load so that a CUSTOM date range ends up set through a real value
        // change (see setDefinedDateRangeVisible).
        setDefinedDateRangeVisible();

        // Runs the report with the replayed filter, so a caller that passes a filter gets results
        // straight away.
        ReportFilter rptFilter = this.getControl("reportfilterap");
        rptFilter.search();
    }

    /**
     * Prepares each query. An optional Base64 map of common filters from the custom params is
     * installed first. Then the dimension, the statistics currency object and the currency unit
     * are added as the items statdim, currency and currencyunit. The base beforeQuery runs last,
     * so these items are already in place when it runs.
     */
    @Override
    public void beforeQuery(ReportQueryParam param) {
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Map<String, QFilter> commFilters = null;
        if (!EmptyUtil.isEmpty(customParams.get("commFilters"))) {
            commFilters = (Map<String, QFilter>) SerializationUtils.deSerializeFromBase64((String) customParams.get("commFilters"));
        }
        if (null != commFilters) {
            param.getFilter().setCommFilter(commFilters);
        }
        String statdim = (String)this.getModel().getValue("filter_statdim");
        param.getFilter().addFilterItem("statdim", statdim);
        DynamicObject  currency = (DynamicObject)this.getModel().getValue("filter_statcurrency");
        param.getFilter().addFilterItem("currency", currency);
        //增加单位值传参
        String currencyUnit = (String)this.getModel().getValue("filter_currencyunit");
        param.getFilter().addFilterItem("currencyunit", currencyUnit);
        // The columns are rebuilt before every query, so the column layout always follows the
        // dimension being queried.
        this.initQueryColumn(statdim);
        // The warning report form asks the query side for bond bills only, through the
        // isloanbillbondonly custom parameter.
        if("bdim_repaymentwarnrpt".equals(getView().getFormShowParameter().getFormId())){
            param.getCustomParam().put("isloanbillbondonly",true);
        }
        // Home-link launches also filter by the accountbank custom parameter.
        if("homelink".equals(customParams.get("showtype"))) {
            param.getFilter().addFilterItem("accountbank", customParams.get("accountbank"));
        }
        super.beforeQuery(param);
    }

    /**
     * Builds localized column captions and passes them to rebuildColumn in an order chosen by
     * statdim. On the bdim_repaymentwarnrpt form, the currency, date, product and draw captions
     * use the issue or bond wording instead of the loan wording. Plain strings such as "season",
     * "year" and "finproductid" are passed through untranslated alongside the captions. A statdim
     * matching none of the cases leaves the columns unchanged.
     */
    private void initQueryColumn(String statdim){
        String [] fields =null;
        String currency = ResManager.loadKDString("借款币别", "RepaymentFormListPlugin_7", "tmc-cfm-report", new Object[0]);
        String bizDate = ResManager.loadKDString("放款日期", "RepaymentFormListPlugin_10", "tmc-cfm-report", new Object[0]);
        if("bdim_repaymentwarnrpt".equals(getView().getFormShowParameter().getFormId())){
            currency = ResManager.loadKDString("发行币别", "RepaymentFormListPlugin_24", "tmc-cfm-report", new Object[0]);
            bizDate = ResManager.loadKDString("发行日期", "RepaymentFormListPlugin_25", "tmc-cfm-report", new Object[0]);
        }
        String finproduct = ResManager.loadKDString("债券类型","RepaymentFormListPlugin_0" , "tmc-cfm-report", new Object[0]);
        if(!"bdim_repaymentwarnrpt".equals(getView().getFormShowParameter().getFormId())){
            finproduct = ResManager.loadKDString("融资品种", "RepaymentFormListPlugin_33",
                    "tmc-cfm-report", new Object[0]);
        }
        String finorginfo = ResManager.loadKDString("债权人" , "RepaymentFormListPlugin_1", "tmc-cfm-report", new Object[0]);
        String paymenttype = ResManager.loadKDString("付款类型" , "RepaymentFormListPlugin_2",
            "tmc-cfm-report", new Object[0]);
        String exrepaydate = ResManager.loadKDString("预计付款日期" , "RepaymentFormListPlugin_3",
            "tmc-cfm-report", new Object[0]);
        String cny_original = ResManager.loadKDString("业务币别" , "RepaymentFormListPlugin_23",
            "tmc-cfm-report", new Object[0]);
        String examount_original = ResManager.loadKDString("预计付款金额(原币)" , "RepaymentFormListPlugin_4",
            "tmc-cfm-report", new Object[0]);
        String examount = ResManager.loadKDString("预计付款金额(统计币)" , "RepaymentFormListPlugin_22",
            "tmc-cfm-report", new Object[0]);
        String notrepayamt_original = ResManager.loadKDString("未还本金(原币)" , "RepaymentFormListPlugin_30",
            "tmc-cfm-report", new Object[0]);
        String notrepayamt = ResManager.loadKDString("未还本金(统计币)" , "RepaymentFormListPlugin_31",
            "tmc-cfm-report", new Object[0]);
        String company = ResManager.loadKDString("借款人" , "RepaymentFormListPlugin_5", "tmc-cfm-report", new Object[0]);
        String project = ResManager.loadKDString("项目" , "RepaymentFormListPlugin_6", "tmc-cfm-report", new Object[0]);
        // The prefix from getDrawAmountColumnName fills the %s. On the warning report form, "%s单"
        // becomes "发行单"; otherwise it becomes "提款单".
        String billno = String.format(ResManager.loadKDString("%s单", "RepaymentFormListPlugin_8", "tmc-cfm-report", new Object[0]),getDrawAmountColumnName());
        String drawamount_original = String.format(ResManager.loadKDString("%s金额(原币)", "RepaymentFormListPlugin_26", "tmc-cfm-report", new Object[0]),getDrawAmountColumnName());
        String drawamount = String.format(ResManager.loadKDString("%s金额(统计币)", "RepaymentFormListPlugin_9", "tmc-cfm-report", new Object[0]),getDrawAmountColumnName());
        String expiredate = ResManager.loadKDString("到期日期", "RepaymentFormListPlugin_11", "tmc-cfm-report", new Object[0]);
        String sumlevel = ResManager.loadKDString("排序", "RepaymentFormListPlugin_12", "tmc-cfm-report",
            new Object[0]);
        String cny = ResManager.loadKDString("币别", "RepaymentFormListPlugin_13", "tmc-cfm-report",
            new Object[0]);

        // The four cases hold the same entries in different orders. Each starts with its grouping
        // dimension: finproductfinorgcomp puts the borrower third, after product and creditor,
        // while company and finorginfo move product and creditor behind the amounts.
        switch(statdim) {
            case "finproductfinorginfo":
                fields = new String[]{finproduct, finorginfo, paymenttype,
                    "season", "year","month", exrepaydate,
                    cny_original, examount_original, examount,
                    notrepayamt_original, notrepayamt, company,project,currency,
                    billno,drawamount_original,drawamount,bizDate,
                    expiredate,sumlevel,"seasonSort","monthSort",cny,"finproductid"};
                this.rebuildColumn(fields);
                break;
            case "finproductfinorgcomp":
                fields = new String[]{finproduct, finorginfo, company, paymenttype,
                        "season", "year","month", exrepaydate,
                        cny_original, examount_original, examount,
                        notrepayamt_original, notrepayamt, project,currency,
                        billno,drawamount_original,drawamount,bizDate,
                        expiredate,sumlevel,"seasonSort","monthSort",cny,"finproductid"};
                this.rebuildColumn(fields);
                break;
            case "company":
                fields = new String[]{company, paymenttype,
                        "season", "year","month", exrepaydate,
                        cny_original, examount_original, examount,
                        notrepayamt_original, notrepayamt, finorginfo, finproduct, project,currency,
                        billno,drawamount_original,drawamount,bizDate,
                        expiredate,sumlevel,"seasonSort","monthSort",cny,"finproductid"};
                this.rebuildColumn(fields);
                break;
            case "finorginfo":
                fields = new String[]{finorginfo, paymenttype,
                        "season", "year","month", exrepaydate,
                        cny_original, examount_original, examount,
                        notrepayamt_original, notrepayamt, company, finproduct, project,currency,
                        billno,drawamount_original,drawamount,bizDate,
                        expiredate,sumlevel,"seasonSort","monthSort",cny,"finproductid"};
                this.rebuildColumn(fields);
                break;
        }

    }

    /**
     * Returns the draw prefix, or the issue prefix when the form is bdim_repaymentwarnrpt. It is
     * shared by the bill-number column and the two draw-amount columns.
     */
    private String getDrawAmountColumnName() {
        String drawAmountColumnName = ResManager.loadKDString("提款", "RepaymentFormListPlugin_27",
                "tmc-cfm-report", new Object[0]);
        if("bdim_repaymentwarnrpt".equals(getView().getFormShowParameter().getFormId())){
            drawAmountColumnName = ResManager.loadKDString("发行", "RepaymentFormListPlugin_28", "tmc-cfm-report", new Object[0]);
        }
        return drawAmountColumnName;
    }

    /**
     * Blocks the query, with a tip, when the statistics currency or the dimension is empty. It
     * then applies the common filter check and resolves the organisation ids for this app and
     * entity. The resolved ids are added as filter_org_id for the query side to use.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject  currency = (DynamicObject)this.getModel().getValue("filter_statcurrency");
        if (EmptyUtil.isEmpty(currency)) {
            getView().showTipNotification(ResManager.loadKDString("请选择统计币别", "RepaymentFormListPlugin_17",
                "tmc-cfm-report", new Object[0]));
            return false;
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statdim"))) {
            getView().showTipNotification(ResManager.loadKDString("请选择统计维度", "RepaymentFormListPlugin_34",
                "tmc-cfm-report", new Object[0]));
            return false;
        }
        // If the common check fails, false is returned with no tip shown here.
        boolean isVerify = ReportCommonHelper.verifyQueryFilter(queryParam);
        if (!isVerify) {
            return isVerify;
        } else {
            String appId = getView().getFormShowParameter().getAppId();
            String entityName = getModel().getDataEntity().getDynamicObjectType().getName();
            try {
                ReportQueryInfo queryInfo = ReportCommonHelper.getReportQueryInfo(queryParam, appId, entityName);
                queryParam.getFilter().addFilterItem("filter_org_id", queryInfo.getOrgIds());
                return true;
            } catch (TmcBizException e) {
                // A TmcBizException from the organisation lookup becomes a tip, and the query is
                // refused instead of failing.
                getView().showTipNotification(e.getMessage());
                return false;
            }
        }
    }

    /**
     * Adds the localized month-sort and season-sort captions after the given fields, then hands
     * the full array and the report list to the helper. A null or empty array returns before the
     * report list is touched.
     */
    private void rebuildColumn(String [] fields) {
        if (EmptyUtil.isEmpty(fields)) {
            return;
        }
        String monthSort = ResManager.loadKDString("月排序", "RepaymentFormListPlugin_18",
            "tmc-cfm-report", new Object[0]);
        String seasonSort = ResManager.loadKDString("季排序", "RepaymentFormListPlugin_19",
            "tmc-cfm-report", new Object[0]);
        List<String> fieldList = new ArrayList<String>(Arrays.asList(fields));
        fieldList.add(monthSort);
        fieldList.add(seasonSort);
        ReportList listTable = this.getView().getControl("reportlistap");
        ReportCommonHelper.rebuildColumn(fieldList.toArray(new String[fieldList.size()]),listTable);
    }

  /**
   * Clearing the statistics currency only shows a tip, and no search is run. Changing the
   * dimension, the currency unit or a non-empty statistics currency re-runs the search right away.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propName = e.getProperty().getName();
    if (propName.equals("filter_statcurrency")) {
      DynamicObject  currency = (DynamicObject)this.getModel().getValue("filter_statcurrency");
      if (EmptyUtil.isEmpty(currency)) {
        getView().showTipNotification(ResManager.loadKDString("请选择统计币别", "RepaymentFormListPlugin_17",
            "tmc-cfm-report", new Object[0]));
        return;
      }
    }

    // Changes to any other field do not trigger a search here.
    if (!propName.equals("filter_statdim") && !propName.equals("filter_currencyunit") && !propName.equals("filter_statcurrency")) {
      return;
    }

    ReportFilter rptFilter = this.getControl("reportfilterap");
    // A KDBizException thrown by the search is shown as an error notification, so it does not
    // escape the change event.
    try {
      rptFilter.search();
    } catch (KDBizException bizEx) {
      getView().showErrorNotification(bizEx.getMessage());
    }
  }

    /**
     * On "refresh" with no organisation selected, the user's authorised organisations are checked.
     * If there are none, a tip is shown and the operation is cancelled. When organisations are
     * selected, no check is made here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("refresh".equals(operate.getOperateKey())) {
            DynamicObjectCollection companys = (DynamicObjectCollection)this.getModel().getValue("filter_org");
            if (EmptyUtil.isEmpty(companys)) {
                RequestContext context = RequestContext.get ();
                String appId = this.getView().getFormShowParameter().getAppId();
                List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(context.getUserId()),appId,getModel().getDataEntityType().getName(),"47150e89000000ac");
                if(orgIds.size()<=0) {
                    getView().showTipNotification(ResManager.loadKDString("当前用户没有该报表查询权限的资金组织。", "RepaymentFormListPlugin_32", "tmc-cfm-report", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Chooses the bill form from the loan type. LOAN or SL gives cfm_loanbill_b_l, EC or ENTRUST
     * gives cfm_loanbill_e_l, and BOND gives cfm_loanbill_bond. Any other type, null included,
     * falls back to cfm_loanbill, because the comparisons call equals on the enum value.
     */
    private String getShowFormId(String bizType){
        String form = "cfm_loanbill";
        // 判断借款单类型
        if(BizTypeEnum.LOAN.getValue().equals(bizType) || BizTypeEnum.SL.getValue().equals(bizType)){
            // 贷款
            form = "cfm_loanbill_b_l";
        }else if(BizTypeEnum.EC.getValue().equals(bizType) || BizTypeEnum.ENTRUST.getValue().equals(bizType)){
            // 委贷
            form = "cfm_loanbill_e_l";
        }else if(BizTypeEnum.BOND.getValue().equals(bizType)) {
            // 债券
            form = "cfm_loanbill_bond";
        }
        return form;
    }

  /**
   * For each date range that holds CUSTOM, sets the range to "nextmonth" and then back to CUSTOM.
   * The model therefore records a change into CUSTOM, rather than a repeat of the value already
   * loaded between beginInit and endInit. A range that is not CUSTOM is not written.
   */
  private void setDefinedDateRangeVisible() {
    IDataModel model = this.getModel();
    if (RptDateRangeEnum.CUSTOM.getValue().equals(model.getValue("repaydateranges"))) {
      model.setValue("repaydateranges", "nextmonth");
      model.setValue("repaydateranges", RptDateRangeEnum.CUSTOM.getValue());
    }
    if (RptDateRangeEnum.CUSTOM.getValue().equals(model.getValue("bizdateranges"))) {
      model.setValue("bizdateranges", "nextmonth");
      model.setValue("bizdateranges", RptDateRangeEnum.CUSTOM.getValue());
    }
  }
}
