/*
 * Builds the query filters and dataset steps shared by the financing reports. Filters made from a
 * report parameter map cover bill status, business date, organization, financial product,
 * currency, creditor and loan type, and are combined to query drawdown bills. The resulting
 * dataset can then be enriched with repaid and unpaid amounts, bank category names, grouped sums
 * or newly generated ids. addPaidAmtField chains getLoanBillIds and repaymentDS, so its input must
 * carry loanbillid, rate and drawamount fields. initQueryColumn rewrites the report view's column
 * list so the chosen dimension columns come first.
 */
package kd.tmc.cfm.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 融资显示报表公用方法
 */
public class TradeFinanceRptHelper {
    /**
     * Column keys treated as statistic dimensions by initQueryColumn; any of these not named in
     * statdim is removed from the report's columns.
     */
    private static final String[] DIM_FIELDS = {"orgname", "creditorname", "finproductname", "loancurrencyname"};

    /**
     * Creditor type values for bank, financial organization, custom and other creditors.
     */
    public final static String[] OUTGROUP_CREDITOR_TYPES = {CreditorTypeEnum.BANK.getValue(), CreditorTypeEnum.FINORG.getValue(),
            CreditorTypeEnum.CUSTOM.getValue(), CreditorTypeEnum.OTHER.getValue()};

    /**
     * 构造一个空的DataSet
     *
     * @return DataSet
     */
    public static DataSet createEmptyDS() {
        // A single string column named "empty" gives the builder a valid row meta; no rows are
        // added, so the dataset is empty.
        RowMeta rowMeta = new RowMeta(new String[]{"empty"},
                new DataType[]{DataType.StringType});
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }


    /**
     * @param loanBillIds 借款单
     * @param cutoffDate  截止日期
     * @return DataSet
     */
    public static DataSet repaymentDS(List<Long> loanBillIds, Date cutoffDate) {
        // Only audited repayment bills whose entries reference one of the given loan bills count,
        // and only if bizdate is before the day after the cutoff, so the cutoff day itself is
        // included.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and(new QFilter("loans.e_loanbill", "in", loanBillIds));
        qFilter.and(new QFilter("bizdate", "<", DateUtils.getNextDay(cutoffDate, 1)));
        DataSet repaymentDS = QueryServiceHelper.queryDataSet(TradeFinanceRptHelper.class.getName() + "_repayment",
                "cfm_repaymentbill",
                "loans.e_loanbill as loanbillid , loans.e_repayamount as paidamount", qFilter.toArray(), null);
        // Collapses repayments to one row per loan bill so the left join in addPaidAmtField cannot
        // duplicate loan rows; e.g. repayments of 100 and 50 on the same loan bill become one row
        // with paidamount 150.
        repaymentDS = repaymentDS.groupBy(
                new String[]{"loanbillid"}).sum("paidamount", "paidamount").finish();
        return repaymentDS;
    }

    /**
     * 构造提款单的基本查询filter
     *
     * @param paramMap
     * @param entityName
     * @return QFilter
     */
    public static QFilter loanBillQFilter(Map<String, Object> paramMap, String entityName) {
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and(new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue()));
        // When closed-out bills are excluded, closeout draws and bills with nothing left to repay
        // (notrepayamount not above zero) are both dropped.
        Boolean includeClose = (Boolean) paramMap.get("filter_includecloseout");
        if (!includeClose) {
            qFilter.and(new QFilter("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue()));
            qFilter.and(new QFilter("notrepayamount", ">", BigDecimal.ZERO));
        }
        // The product and currency helpers return null when nothing is selected in the parameters.
        qFilter.and(ReportFilterParamHelper.initOrgOrViewFilter(paramMap));
        qFilter.and(initBizdateFilter(paramMap));
        qFilter.and(initFinProductFilter(paramMap));
        qFilter.and(initCurrencyFilter(paramMap));
        return qFilter;
    }

    /**
     * 初始化bizdate过滤条件
     *
     * @param paramMap
     * @return QFilter
     */
    public static QFilter initBizdateFilter(Map<String, Object> paramMap) {
        String bizDate = (String) paramMap.get("bizdateranges");
        Date cutoffdate = (Date) paramMap.get("filter_cutoffdate");
        Date currentDate = DateUtils.getCurrentDate();
        // The cutoff defaults to the current date and is truncated to the start of its day. The
        // upper bound is the next day, exclusive, so every time on the cutoff day is kept.
        cutoffdate = DateUtils.truncateDate(cutoffdate == null ? currentDate : cutoffdate);
        QFilter filter = new QFilter("bizdate", "<", DateUtils.getNextDay(cutoffdate, 1));
        // Preset ranges are computed from the current date, not from the cutoff, and are ANDed
        // with the cutoff bound. "thismonth" with a cutoff earlier in the month therefore spans
        // from the first of the month through the cutoff day.
        if (!EmptyUtil.isEmpty(bizDate)) {
            switch (bizDate) {
                case "thisweek":
                    filter.and(new QFilter("bizdate", ">=", DateUtils.getFirstDayOfWeek(currentDate))
                            .and(new QFilter("bizdate", "<", DateUtils.getNextWeekMonday(currentDate))));
                    break;
                case "thismonth":
                    filter.and(new QFilter("bizdate", ">=", DateUtils.getFirstDayOfMonth(currentDate))
                            .and(new QFilter("bizdate", "<", DateUtils.getFirstDateOfNextMonth(currentDate))));
                    break;
                case "thisday":
                    filter.and(new QFilter("bizdate", ">=", currentDate)
                            .and(new QFilter("bizdate", "<", DateUtils.getNextDay(currentDate, 1))));
                    break;
                default:
                    break;
            }
        }
        // A custom range is applied only when both ends are present, and both ends are inclusive.
        // The values are passed from the parameter map without truncation.
        if (RptDateRangeEnum.CUSTOM.getValue().equals(bizDate)) {
            Object bizDateStartDate = paramMap.get("bizdateranges_startdate");
            Object bizDateEndDate = paramMap.get("bizdateranges_enddate");
            if (EmptyUtil.isNoEmpty(bizDateStartDate) && EmptyUtil.isNoEmpty(bizDateEndDate)) {
                filter.and(new QFilter("bizdate", ">=", bizDateStartDate).and(new QFilter("bizdate", "<=", bizDateEndDate)));
            }
        }
        return filter;
    }

    /**
     * 企业过滤
     *
     * @param paramMap
     * @param entityName
     * @return
     * @Deprecated 已在ReportFilterParamHelper统一处理
     */
    @Deprecated
    public static QFilter initOrgFilter(Map<String, Object> paramMap, String entityName) {
        // The org filter comes either from a collection of selected org objects, reduced to their
        // ids, or from a raw list of ids.
        QFilter ofilter = null;
        Object org = paramMap.get("filter_org");
        if (org instanceof DynamicObjectCollection) {
            DynamicObjectCollection companys = (DynamicObjectCollection) org;
            if (EmptyUtil.isNoEmpty(companys)) {
                Set<Long> comList = companys.stream().map(company -> company.getLong("id")).collect(Collectors.toSet());
                ofilter = new QFilter("org.id", "in", comList);
            }
        } else if (org instanceof List) {
            ofilter = new QFilter("org.id", "in", org);
        }
        // Falls back to the orgs authorized for the current user when no org filter was built,
        // which includes an empty selected collection. The app id defaults to "cfm".
        if (Objects.isNull(ofilter)) {
            RequestContext context = RequestContext.get();
            String appid = (String) paramMap.get("appid");
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(
                    context.getCurrUserId(), appid == null ? "cfm" : appid, entityName, "47150e89000000ac");
            ofilter = new QFilter("org.id", "in", orgIds);
        }
        return ofilter;
    }

    /**
     * 初始化金融产品过滤条件
     *
     * @param paramMap
     * @return QFilter
     */
    public static QFilter initFinProductFilter(Map<String, Object> paramMap) {
        // Returns null when no product is selected, so the caller gets no product restriction.
        List<Object> finList = new ArrayList<>();
        DynamicObjectCollection finproducts = (DynamicObjectCollection) paramMap.get("filter_finproduct");
        if (!EmptyUtil.isEmpty(finproducts)) {
            for (DynamicObject finproduct : finproducts) {
                finList.add(finproduct.getLong("id"));
            }
        }
        QFilter qfilter = null;
        if (finList.size() > 0) {
            qfilter = new QFilter("finproduct.id", "in", finList);
        }
        return qfilter;
    }

    /**
     * 初始化币别过滤条件
     *
     * @param paramMap
     * @return QFilter
     */
    public static QFilter initCurrencyFilter(Map<String, Object> paramMap) {
        // Same pattern as the product filter: ids of the selected currencies, or null when none is
        // selected.
        List<Object> cnyList = new ArrayList<>();
        DynamicObjectCollection currencys = (DynamicObjectCollection) paramMap.get("filter_currencies");
        if (!EmptyUtil.isEmpty(currencys)) {
            for (DynamicObject currency : currencys) {
                cnyList.add(currency.getLong("id"));
            }
        }
        QFilter qfilter = null;
        if (cnyList.size() > 0) {
            qfilter = new QFilter("currency.id", "in", cnyList);
        }
        return qfilter;
    }

    /**
     * 从提款单数据集中获取借款单同步id集合
     *
     * @param dataSet
     * @return Set<Long>
     */
    public static Set<Long> getBondIds(DataSet dataSet) {
        // Reads loanbillid from a copy of the dataset into a set, so duplicate ids collapse to
        // one.
        Set<Long> ids = new HashSet<>(16);
        dataSet.copy().forEach(o -> ids.add(o.getLong("loanbillid")));
        return ids;
    }

    /**
     * 构造债权人信息过滤条件
     *
     * @param paramMap
     * @param loanType
     * @return QFilter
     */
    public static QFilter getCreditorFilter(Map<String, Object> paramMap, String loanType) {
        // Bond loans keep the creditor type on the investor entry, while other loan types keep it
        // in the header field creditortype.
        QFilter typeFilter = null;
        String creditorType = (String) paramMap.get("filter_creditortype");
        if (EmptyUtil.isNoEmpty(creditorType)) {
            if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
                typeFilter = new QFilter("investor_entry.e_investortype", "=", creditorType);
            } else {
                typeFilter = new QFilter("creditortype", "=", creditorType);
            }
        }
        // A creditor name or id is applied only when a creditor type was chosen. Without a type
        // the method returns null even if a creditor was entered.
        if (typeFilter != null) {
            String creditor = (String) paramMap.get("filter_creditor");
            if (EmptyUtil.isNoEmpty(creditor)) {
                QFilter credFilter;
                //债权人类型=其他，模糊搜索创建主体的名称
                if (CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
                    credFilter = getLikeCreditorNameFilter(loanType, creditor);
                } else {
                    // Other creditor types match by id. filter_creditorid holds ids separated by
                    // semicolons, e.g. "12;34" becomes [12, 34].
                    String creditorId = (String) paramMap.get("filter_creditorid");
                    //查债权人的id
                    credFilter = getInCreditorIdFilter(loanType, creditorId);
                }
                typeFilter.and(credFilter);
            }
        }
        return typeFilter;
    }

    /**
     * @param loanType
     * @param creditor
     * @return QFilter
     */
    private static QFilter getLikeCreditorNameFilter(String loanType, String creditor) {
        QFilter credFilter;
        // Wraps the text in % for a contains match; "abc" becomes "%abc%". The searched field
        // depends on the loan type: syndicate bank name, investor name or the text creditor.
        String creditorName = "%" + creditor + "%";
        if (LoanTypeEnum.BANKSLOAN.getValue().equals(loanType)) {
            credFilter = new QFilter("banksyndicate_entry.e_bank.name", "like", creditorName);
        } else if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
            credFilter = new QFilter("investor_entry.e_investorname", "like", creditorName);
        } else {
            credFilter = new QFilter("textcreditor", "like", creditorName);
        }
        return credFilter;
    }

    /**
     * @param loanType
     * @param creditorId
     * @return QFilter
     */
    private static QFilter getInCreditorIdFilter(String loanType, String creditorId) {
        // Each split id is parsed with Long.valueOf. The field matched depends on the loan type,
        // just as in the name filter.
        QFilter credFilter;
        String[] ids = StringUtils.split(creditorId, ";");
        List<Long> idList = Arrays.stream(ids).map(Long::valueOf).collect(Collectors.toList());
        if (LoanTypeEnum.BANKSLOAN.getValue().equals(loanType)) {
            credFilter = new QFilter("banksyndicate_entry.e_bank.id", "in", idList);
        } else if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
            credFilter = new QFilter("investor_entry.e_investorid", "in", idList);
        } else {
            credFilter = new QFilter("creditor", "in", idList);
        }
        return credFilter;
    }

    /**
     * Banks loans and bonds must also have a non-zero entry id, i.e. at least one syndicate or
     * investor entry row. Every other value maps to the fixed types loan, entrust and ec, and the
     * given value is ignored.
     */
    public static QFilter getLoanTypeFilter(String loanType) {
        QFilter qFilter;
        if (LoanTypeEnum.BANKSLOAN.getValue().equals(loanType)) {
            qFilter = new QFilter("loantype", "=", loanType).and(new QFilter("banksyndicate_entry.id", "!=", 0));
        } else if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
            qFilter = new QFilter("loantype", "=", loanType).and(new QFilter("investor_entry.id", "!=", 0));
        } else {
            qFilter = new QFilter("loantype", "in", new String[]{"loan", "entrust", "ec"});
        }
        return qFilter;
    }

    /**
     * 根据分组维度，获取groupby字段
     *
     * @param statdim
     * @return List<String>
     */
    public static List<String> getGroupFieldByDim(String statdim) {
        // Splits the comma-separated dimensions and always appends loancurrency, so amounts in
        // different currencies are never summed together. For example, "orgname,creditorname"
        // gives [orgname, creditorname, loancurrency].
        String[] groupFields = statdim.split(",");
        List<String> groupFieldList = Arrays.stream(groupFields).collect(Collectors.toList());
        groupFieldList.add("loancurrency");
        return groupFieldList;
    }

    /**
     * 将债权人名称转为债权人分类，仅适用于债权人分类=银行的情况
     *
     * @param loanBillDS
     * @return DataSet
     */
    public static DataSet transToBankCate(DataSet loanBillDS) {
        // 只有债权人分类为银行的，才转一下
        DataSet bankLoanDs = loanBillDS.copy().filter("creditortype = 'bank'");
        // Only bank-creditor rows are read, from a filtered copy, to collect the creditor ids
        // whose category names are needed.
        Set<Long> bankIds = new HashSet<>(16);
        bankLoanDs.forEach(bankLoan -> bankIds.add(bankLoan.getLong("creditorid")));

        Map<Long, String> bankCateMap = getBankCateMap(bankIds);

        // The result reuses the input row meta, so map must emit values in exactly that field
        // order.
        RowMeta rowMeta = loanBillDS.getRowMeta();
        return loanBillDS.map(new MapFunction() {

            @Override
            public Object[] map(Row row) {

                List<Object> rowInfo = new ArrayList<Object>();
                // 如果是银行贷款，则将债权人名称转为银行分类存储
                boolean isBankLoan = CreditorTypeEnum.BANK.getValue().equals(row.getString("creditortype"));

                // Copies every field in row-meta order. For bank rows only creditorname is
                // replaced, by the bank category name, and it keeps the original name when no
                // category was found.
                for (String fieldName : rowMeta.getFieldNames()) {
                    if (isBankLoan && "creditorname".equals(fieldName)) {
                        String bankCateName = bankCateMap.get(row.getLong("creditorid"));
                        rowInfo.add(EmptyUtil.isNoEmpty(bankCateName) ? bankCateName : row.get(fieldName));
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }

                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });

    }

    /**
     * 获取银行id 银行分类=名称 map键值对集合
     *
     * @param bankIds
     * @return Map<Long, String>
     */
    public static Map<Long, String> getBankCateMap(Set<Long> bankIds) {
        // Two lookups: bank id to category id from the bank form, then category id to name from
        // bd_bankcgsetting. They are joined on the category id.
        QFilter bankQF = new QFilter("id", "in", bankIds);
        DataSet bankDs = QueryServiceHelper.queryDataSet(TradeFinanceRptHelper.class.getName() + "_bank",
                CreditorTypeEnum.BANK.getFormId(), "id bankid, bank_cate bankcgid", bankQF.toArray(), null);

        Set<Long> bankcgIds = new HashSet<>(16);
        bankDs.copy().forEach(bank -> bankcgIds.add(bank.getLong("bankcgid")));

        QFilter bankcgQF = new QFilter("id", "in", bankcgIds);
        DataSet bankcgDs = QueryServiceHelper.queryDataSet(TradeFinanceRptHelper.class.getName() + "_bankcgsetting",
                "bd_bankcgsetting", "id bankcgid,name bankcgname", bankcgQF.toArray(), null);

        // Banks without a matching category produce no row here, which is why transToBankCate
        // falls back to the creditor name.
        DataSet bankcgNameDs = bankDs.join(bankcgDs).on("bankcgid", "bankcgid").select(new String[]{"bankid", "bankcgname"}).finish();

        Map<Long, String> bankCgNameMap = new HashMap<>(16);
        bankcgNameDs.forEach(b -> {
            // If a bank id appears twice, the later name replaces the earlier one, so the map
            // holds one name per bank.
            bankCgNameMap.put(b.getLong("bankid"), b.getString("bankcgname"));
        });
        return bankCgNameMap;
    }

    /**
     * @param rowSet
     * @param groupFields
     * @param sumFields
     * @return
     */
    public static DataSet groupAndSumDataSet(DataSet rowSet, String[] groupFields, String[] sumFields) {
        // Groups a copy of the input by groupFields and adds a sum for each field in sumFields.
        DataSet dsTemp = rowSet.copy();
        GroupbyDataSet gdsTemp = dsTemp.groupBy(groupFields);
        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }
        return gdsTemp.finish();
    }

    /**
     * 合并还款信息，计算已还款和未还款金额
     *
     * @param loanBillDS
     * @param cutoffdate 截止日
     * @return DataSet
     */
    public static DataSet addPaidAmtField(DataSet loanBillDS, Date cutoffdate) {
        // An empty dataset is returned as is, skipping the repayment query with an empty id list.
        if (loanBillDS.isEmpty()) {
            return loanBillDS;
        }
        List<Long> loanBillIds = getLoanBillIds(loanBillDS);
        DataSet repaymentDS = repaymentDS(loanBillIds, cutoffdate);
        RowMeta rowMeta = loanBillDS.getRowMeta();
        // A left join keeps loan bills with no repayment; their paidamt comes back null.
        loanBillDS = loanBillDS.leftJoin(repaymentDS
                ).on("loanbillid", "loanbillid")
                .select(rowMeta.getFieldNames(),
                        new String[]{"paidamount as paidamt"}).finish();
        // A null becomes 0. Otherwise the repaid sum is multiplied by the row's rate before being
        // subtracted from drawamount. With paidamount 100, rate 6.5 and drawamount 1000, paidamt
        // is 650 and unpaidamt is 350.
        loanBillDS = loanBillDS.updateField("paidamt", "case when paidamt is null then 0 else paidamt*rate end");
        loanBillDS = loanBillDS.addField("drawamount-paidamt", "unpaidamt");
        return loanBillDS;
    }

    /**
     * 获取dataset中的所有loanbillId
     *
     * @param loanBillDS
     * @return List<Long>
     */
    public static List<Long> getLoanBillIds(DataSet loanBillDS) {
        // Reads from a copy into a list, keeping duplicate ids and row order.
        List<Long> ids = new ArrayList<>(10);
        loanBillDS.copy().forEach(row -> ids.add(row.getLong("loanbillid")));
        return ids;
    }

    /**
     * 初始化查询字段，动态获取维度列
     */
    public static void initQueryColumn(IReportView view, String statdim) {
        ReportList listTable = view.getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        List<AbstractReportColumn> rebuildColumns = new ArrayList<>(columns.size());
        // The outer loop runs over the dimensions, so chosen columns are placed in the order
        // statdim lists them, not the view's original order.
        String[] dimFields = statdim.split(",");
        //被勾选维度列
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
        Set<String> allDimSet = Arrays.stream(DIM_FIELDS).collect(Collectors.toSet());
        //未勾选维度列+其他列
        for (AbstractReportColumn column : columns) {
            if (!rebuildColumns.contains(column)
                    && !allDimSet.contains(((ReportColumn) column).getFieldKey())) {
                rebuildColumns.add(column);
            }
        }
        // Replaces the contents of the control's own column list in place rather than assigning a
        // new list.
        columns.clear();
        columns.addAll(rebuildColumns);
    }

    /**
     * 获取组织视图根节点id
     *
     * @param orgViewNumber 组织视图编码
     * @return String 根节点id
     */
    public static String getOrgRootId(String orgViewNumber) {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(orgViewNumber);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        // Returns null when the org view has no root node.
        return rootNode != null ? rootNode.getId() : null;
    }

    /**
     * 获取企业本位币和原币的转换表id
     *
     * @param orgId
     * @return
     */
    @Deprecated
    public static Long getExchageTableId(Long orgId){
        // Delegates directly to TmcBusinessBaseHelper with the same org id.
        return TmcBusinessBaseHelper.getExchageTableId(orgId);
    }

    /**
     * 给指定的字段生成值
     *
     * @param idFields  所有要生成值的字段
     * @param ds
     * @return DataSet
     */
    public static DataSet genId(List idFields, DataSet ds) {
        // Rebuilds every row of ds, copying each field. Any field whose name is in idFields gets a
        // fresh global long id instead, generated separately for each row and field. The rows go
        // into a new dataset with the same row meta, and ds itself is iterated directly rather
        // than copied.
        List<Object[]> list = new ArrayList<>();
        Field[] fs = ds.getRowMeta().getFields();
        Iterator<Row> it = ds.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            Object[] arr = new Object[fs.length];
            for (int i = 0; i < fs.length; i++) {
                String name = fs[i].getName();
                arr[i] = row.get(name);
                if (idFields.contains(name)) {
                    arr[i] = DBServiceHelper.genGlobalLongId();
                }
            }
            list.add(arr);
        }
        return Algo.create("EmptyDataSet").createDataSet(list, ds.getRowMeta());
    }
}
