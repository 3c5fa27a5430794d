/*
 * Builds an average-interest-rate report over loan bills with billstatus C, in a detail mode or a
 * per-dimension summary mode chosen by the filter_summary parameter. query copies the filter
 * parameters into instance fields. doQueryDataSet then builds a QFilter, fetches per-interval loan
 * data through FinanceCostCommonHelper, converts amounts to the statistics currency, splits
 * syndicated loans and bonds by member share, and derives term buckets, short/long type and the
 * average rate. Detail mode appends subtotal and total rows, while summary mode groups one
 * dimension into short-term and long-term columns before adding totals; both end by dividing
 * amount fields by the chosen unit. getColumns reads paramMaps and statDim, so query must run
 * first on the same instance.
 */
package kd.tmc.cfm.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.cfm.common.enums.QueryTypeEnum;
import kd.tmc.cfm.common.enums.ReportUnitEnum;
import kd.tmc.fbp.common.helper.FinanceCostCommonHelper;
import kd.tmc.fbp.common.model.tda.finance.FinCostRequest;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 平均利率报表
 */
public class AvgInterestRateDataRptPlugin extends AbstractTmcListDataPlugin {

    private static final Log logger = LogFactory.getLog(AvgInterestRateDataRptPlugin.class);
    /** 查询起始日期 */
    private Date startDate = null;
    /** 查询结束日期 */
    private Date endDate = null;
    /** 查询参数 */
    private Map<String, Object> paramMaps = null;
    /** 统计维度(界面统计维度选择框的值) */
    private String statDim;
    /**
     * Id of the statistics currency picked in the filter. It is the target of every exchange rate
     * and is written into the tarcurrency column of every row.
     */
    private Long statCurrencyId;
    /**
     * Id of the chosen organisation view, or 0 when none is chosen or the query type is not a
     * company view. It is passed into FinCostRequest and decides whether doQueryDataSet joins its
     * own exchange rates.
     */
    private Long orgViewDOId;
    /** 是否显示小计 */
    private Boolean isShowSubTotal = Boolean.TRUE;
    /** 是否显示合计 */
    private Boolean isShowTotal = Boolean.TRUE;
    /** 是否需要拆分银团贷款 */
    private Boolean splitBankCate = Boolean.FALSE;
    /** 是否需要拆分发债 */
    private Boolean splitBondCate = Boolean.FALSE;
    /** 统计区间跨越天数 */
    private int days = 1;
    /** 需要转换单位的金额字段 */
    private static final List<String> UNIT_AMT = Arrays.asList("balance", "converamt", "avgamt", "estimatedinterest");
    /** 需要转换单位的金额字段：汇总后的字段 */
    private static final List<String> UNIT_AMT_SUM = Arrays.asList("shortavg", "shortinterestsum", "longavg",
        "longinterestsum", "occupancysum", "calculatedinterestsum");
    /** 原始期限 */
    private static final Map<String, String> ALL_TERMS = new HashMap<String, String>(16) {
        {
            // Keys "1" to "5" are the allterm codes that addFieldDS produces; the texts are the
            // labels createColumn shows for them in the combo column.
            put("1", ResManager.loadKDString("1年内", "AvgInterestRateDataRptPlugin_01", "tmc-cfm-report", new Object[0]));
            put("2", ResManager.loadKDString("1-3年", "AvgInterestRateDataRptPlugin_02", "tmc-cfm-report", new Object[0]));
            put("3", ResManager.loadKDString("3-5年", "AvgInterestRateDataRptPlugin_03", "tmc-cfm-report", new Object[0]));
            put("4", ResManager.loadKDString("5-10年", "AvgInterestRateDataRptPlugin_04", "tmc-cfm-report", new Object[0]));
            put("5", ResManager.loadKDString("10年以上", "AvgInterestRateDataRptPlugin_05", "tmc-cfm-report", new Object[0]));
        }
    };
    /** 剩余期限 */
    private static final Map<String, String> REMAINING_TERMS = new HashMap<String, String>(16) {
        {
            // Keys "1" to "7" are the remainingterm codes from addFieldDS. Codes 1 and 2 cover
            // loans already past expiry at the query end date, and codes 3 to 7 reuse the same day
            // bands as the original term.
            put("1", ResManager.loadKDString("已结清", "AvgInterestRateDataRptPlugin_06", "tmc-cfm-report", new Object[0]));
            put("2", ResManager.loadKDString("已逾期", "AvgInterestRateDataRptPlugin_07", "tmc-cfm-report", new Object[0]));
            put("3", ResManager.loadKDString("1年内", "AvgInterestRateDataRptPlugin_08", "tmc-cfm-report", new Object[0]));
            put("4", ResManager.loadKDString("1-3年", "AvgInterestRateDataRptPlugin_09", "tmc-cfm-report", new Object[0]));
            put("5", ResManager.loadKDString("3-5年", "AvgInterestRateDataRptPlugin_10", "tmc-cfm-report", new Object[0]));
            put("6", ResManager.loadKDString("5-10年", "AvgInterestRateDataRptPlugin_11", "tmc-cfm-report", new Object[0]));
            put("7", ResManager.loadKDString("10年以上", "AvgInterestRateDataRptPlugin_12", "tmc-cfm-report", new Object[0]));
        }
    };

    /** 平均利率详情报表列表 */
    private static final List<Triple<String, String, String>> detailColumnsList =  new ArrayList<Triple<String, String, String>>() {
        {
            // Each triple is field key, caption and field type, passed in this order to
            // createColumn, so this order is the left-to-right column order of the detail report.
            add(Triple.of("orgname", ResManager.loadKDString("借款人", "AvgInterestRateDataRptPlugin_13", "tmc-cfm-report", new Object[0]), "text"));
            add(Triple.of("finproduct", ResManager.loadKDString("融资品种", "AvgInterestRateDataRptPlugin_14", "tmc-cfm-report", new Object[0]), "text"));
            add(Triple.of("contractbillno", ResManager.loadKDString("合同单据编号", "AvgInterestRateDataRptPlugin_15", "tmc-cfm-report", new Object[0]), "text"));
            add(Triple.of("billno", ResManager.loadKDString("借款单号", "AvgInterestRateDataRptPlugin_16", "tmc-cfm-report", new Object[0]), "text"));
            add(Triple.of("textcreditor", ResManager.loadKDString("债权人", "AvgInterestRateDataRptPlugin_17", "tmc-cfm-report", new Object[0]), "text"));
            add(Triple.of("loantype", ResManager.loadKDString("借款类型", "AvgInterestRateDataRptPlugin_18", "tmc-cfm-report", new Object[0]), "text"));
            add(Triple.of("type", ResManager.loadKDString("贷款类型", "AvgInterestRateDataRptPlugin_19", "tmc-cfm-report", new Object[0]), "text"));
            add(Triple.of("allterm", ResManager.loadKDString("原始期限", "AvgInterestRateDataRptPlugin_20", "tmc-cfm-report", new Object[0]), "combofield"));
            add(Triple.of("remainingterm", ResManager.loadKDString("剩余期限", "AvgInterestRateDataRptPlugin_21", "tmc-cfm-report", new Object[0]), "combofield"));
            add(Triple.of("currency", ResManager.loadKDString("借款币别", "AvgInterestRateDataRptPlugin_22", "tmc-cfm-report", new Object[0]), "currency"));
            add(Triple.of("tarcurrency", ResManager.loadKDString("目标币", "AvgInterestRateDataRptPlugin_23", "tmc-cfm-report", new Object[0]), "currency"));

            add(Triple.of("yearrate", ResManager.loadKDString("年利率(%)", "AvgInterestRateDataRptPlugin_24", "tmc-cfm-report", new Object[0]), "decimal"));
            add(Triple.of("balance", ResManager.loadKDString("借款余额原币", "AvgInterestRateDataRptPlugin_25", "tmc-cfm-report", new Object[0]), "amount"));
            add(Triple.of("exchangerate", ResManager.loadKDString("汇率", "AvgInterestRateDataRptPlugin_26", "tmc-cfm-report", new Object[0]), "decimal"));
            add(Triple.of("converamt", ResManager.loadKDString("借款余额折算币", "AvgInterestRateDataRptPlugin_27", "tmc-cfm-report", new Object[0]), "amount"));
            add(Triple.of("startdate", ResManager.loadKDString("开始日", "AvgInterestRateDataRptPlugin_28", "tmc-cfm-report", new Object[0]), "date"));
            add(Triple.of("enddate", ResManager.loadKDString("结束日", "AvgInterestRateDataRptPlugin_29", "tmc-cfm-report", new Object[0]), "date"));
            add(Triple.of("day", ResManager.loadKDString("天数", "AvgInterestRateDataRptPlugin_30", "tmc-cfm-report", new Object[0]), "integer"));
            add(Triple.of("dayweight", ResManager.loadKDString("天数权重", "AvgInterestRateDataRptPlugin_31", "tmc-cfm-report", new Object[0]), "decimal"));
            add(Triple.of("avgamt", ResManager.loadKDString("平均余额折算币", "AvgInterestRateDataRptPlugin_32", "tmc-cfm-report", new Object[0]), "amount"));
            add(Triple.of("estimatedinterest", ResManager.loadKDString("预计年利息折算币", "AvgInterestRateDataRptPlugin_33", "tmc-cfm-report", new Object[0]), "amount"));
            add(Triple.of("avginterestrate", ResManager.loadKDString("平均利率(%)", "AvgInterestRateDataRptPlugin_34", "tmc-cfm-report", new Object[0]), "decimal"));
            // sumlevel is set to 0 on every detail row by addFieldDS and is hidden by
            // createColumn.
            add(Triple.of("sumlevel", ResManager.loadKDString("排序", "AvgInterestRateDataRptPlugin_35", "tmc-cfm-report", new Object[0]), "decimal"));
        }
    };

    /** 维度过滤字段集合（维度下要隐藏的列字段加入集合中） */
    private static final List<String> orgDim = Arrays.asList("textcreditor", "finproduct", "type", "allterm",
            "remainingterm", "currencyname");
    /**
     * Each dimension list, orgDim included, names every dimension column except its own. In
     * summary mode getColumns hides the listed columns, leaving only the selected dimension
     * visible.
     */
    private static final List<String> creditorDim = Arrays.asList("orgname", "finproduct", "type", "allterm",
            "remainingterm", "currencyname");
    private static final List<String> finproductDim = Arrays.asList("orgname", "textcreditor", "type", "allterm",
            "remainingterm", "currencyname");
    private static final List<String> typeDim = Arrays.asList("orgname", "textcreditor", "finproduct", "allterm",
            "remainingterm", "currencyname");
    private static final List<String> alltermDim = Arrays.asList("orgname", "textcreditor", "finproduct", "type",
            "remainingterm", "currencyname");
    private static final List<String> remainingtermDim = Arrays.asList("orgname", "textcreditor", "finproduct", "type",
            "allterm", "currencyname");
    private static final List<String> currencyDim = Arrays.asList("orgname", "textcreditor", "finproduct", "type",
            "allterm", "remainingterm");
    /**
     * Query fields for splitting a syndicated loan: one row per syndicate entry, giving the member
     * bank as ecreditor/etextcreditor and its share amount as edrawamount next to the bill's total
     * drawamount.
     */
    private static final String SL_FIELDS = "id,drawamount,"
            + "banksyndicate_entry.e_bank.id as ecreditor,"
            + "banksyndicate_entry.e_bank.name as etextcreditor,"
            + "banksyndicate_entry.e_shareamount as edrawamount";
    /**
     * Same shape as SL_FIELDS but read from the bond investor entries, so combineBizTypeData can
     * treat both loan types with one join and one set of formulas.
     */
    private static final String BOND_FIELDS = "id,drawamount,"
            + "investor_entry.e_investorid as ecreditor,"
            + "investor_entry.e_investorname as etextcreditor,"
            + "investor_entry.e_investamount as edrawamount";


    /**
     * Entry point of the report. It fills the instance fields that buildFilter, doQueryDataSet,
     * getColumns and the total builders read later, so those steps depend on this running first.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        // 格式化查询参数
        Map<String, Object> paramMap = transQueryParam(param);
        // 追加自定义参数
        paramMap.putAll( param.getCustomParam());
        // Kept on the instance because getColumns has no parameter map of its own and reads
        // filter_summary from here.
        paramMaps = paramMap;
        startDate = (Date) paramMap.get("filter_dateranges_startdate");
        // End of the statistics period as returned by DateUtils.getLastDay. The same value is used
        // for the bill date filter, the FinCostRequest and the queryenddate in addFieldDS.
        endDate = DateUtils.getLastDay((Date) paramMap.get("filter_dateranges_enddate"), 1);
        // Day count of the period, sent with the start and end dates as the single statistics
        // interval in dateList.
        days = DateUtils.getDiffDays(startDate, endDate);
        statDim = (String) paramMap.get("filter_statdim");
        String queryType = (String) paramMap.get("filter_queryway");
        DynamicObject orgViewDO = (DynamicObject) paramMap.get("filter_orgview");
        // Only a company-view query with an organisation view selected passes a real view id;
        // every other case sends 0L.
        orgViewDOId = EmptyUtil.isNoEmpty(orgViewDO) && QueryTypeEnum.isCompview(queryType) ? orgViewDO.getLong("id") : 0L;
        DynamicObject statCurrency = (DynamicObject) paramMap.get("filter_statcurrency");
        // The statistics currency is read without a null check, so the filter must always supply
        // it.
        statCurrencyId = statCurrency.getLong("id");
        isShowSubTotal = (Boolean) paramMap.get("filter_isshowsubtotal");
        isShowTotal = (Boolean) paramMap.get("filter_isshowtotal");
        String unit = (String) paramMap.get("filter_currencyunit");
        // Cast straight to a primitive boolean, so filter_summary must be present; if it is
        // missing the unboxing throws.
        boolean isSummary = (boolean) paramMap.get("filter_summary");
        if (isSummary) {
            // Summary path: detail rows are first built exactly as in detail mode, then folded per
            // dimension into short-term and long-term sums.
            DataSet resultDS = doQueryDataSet(paramMap);
            // 汇总维度
            resultDS = querySumDataSet(resultDS)
                // 平均余额合计=短期平均余额+长期平均余额
                .addField("case when shortavg is null then longavg when longavg is null then shortavg else shortavg+longavg end", "occupancysum")
                // 融资成本合计=短期融资成本+长期融资成本
                .addField("case when shortinterestsum is null then longinterestsum when longinterestsum is null then shortinterestsum else shortinterestsum+longinterestsum end", "calculatedinterestsum")
                // 平均利率合计=融资成本合计/平均余额合计
                .addField("calculatedinterestsum/occupancysum*100", "totalavgrate")
                .addField("0", "sumlevel");

            // 添加合计
            resultDS = buildCalAllDataSetSum(resultDS);
            // Summary rows carry the summed column names, so UNIT_AMT_SUM is used instead of
            // UNIT_AMT; rate columns are left undivided.
            return changeUnit(resultDS, unit, UNIT_AMT_SUM);
        } else {
            // Detail path: the same base rows are returned with subtotal and total rows added.
            DataSet resultDS = doQueryDataSet(paramMap);
            // 小计，合计
            resultDS = dealSubTotalAndTotal(resultDS);
            // Only the amount columns in UNIT_AMT are divided by the unit. yearrate, exchangerate
            // and avginterestrate are ratios and stay unchanged.
            return changeUnit(resultDS, unit, UNIT_AMT);
        }
    }

    /**
     * Adjusts the report columns to fit the mode that query ran in. It reads paramMaps and
     * statDim, which only query sets.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> reportColumns) throws Throwable {
        boolean isSummary = (boolean) paramMaps.get("filter_summary");
        if (isSummary) {
            for (AbstractReportColumn column : reportColumns) {
                // Any statDim with no case here, such as type_contractbillno, leaves the summary
                // columns as they are. Only ReportColumn instances can be hidden.
                switch (statDim) {
                    case "org":
                        if (column instanceof ReportColumn && orgDim.contains(((ReportColumn) column).getFieldKey())) {
                            ((ReportColumn) column).setHide(true);
                        }
                        break;
                    case "creditor":
                        if (column instanceof ReportColumn && creditorDim.contains(((ReportColumn) column).getFieldKey())) {
                            ((ReportColumn) column).setHide(true);
                        }
                        break;
                    case "finproduct":
                        if (column instanceof ReportColumn && finproductDim.contains(((ReportColumn) column).getFieldKey())) {
                            ((ReportColumn) column).setHide(true);
                        }
                        break;
                    case "type":
                        if (column instanceof ReportColumn && typeDim.contains(((ReportColumn) column).getFieldKey())) {
                            ((ReportColumn) column).setHide(true);
                        }
                        break;
                    case "allterm":
                        if (column instanceof ReportColumn && alltermDim.contains(((ReportColumn) column).getFieldKey())) {
                            ((ReportColumn) column).setHide(true);
                        }
                        break;
                    case "remainingterm":
                        if (column instanceof ReportColumn && remainingtermDim.contains(((ReportColumn) column).getFieldKey())) {
                            ((ReportColumn) column).setHide(true);
                        }
                        break;
                    case "currency":
                        if (column instanceof ReportColumn && currencyDim.contains(((ReportColumn) column).getFieldKey())) {
                            ((ReportColumn) column).setHide(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Detail mode discards the designed columns and rebuilds them from detailColumnsList,
            // so changes made to the designed columns have no effect in this mode.
            reportColumns.clear();
            for (Triple<String, String, String> col : detailColumnsList) {
                reportColumns.add(createColumn(col.getLeft(), col.getMiddle(), col.getRight()));
            }

            // Subclass columns from addExtDetailColumList are appended after the built-in detail
            // columns.
            dealExtDetailCol(reportColumns);
        }

        return reportColumns;
    }

    /**
     * Collects extension columns through the overridable hook and appends them to the column list
     * in the order the hook added them.
     */
    private void dealExtDetailCol(List<AbstractReportColumn> reportColumns) {
        List<Triple<String, String, String>> extDetailColumnsList = new ArrayList<>();
        addExtDetailColumList(extDetailColumnsList);
        for (Triple<String, String, String> col : extDetailColumnsList) {
            reportColumns.add(createColumn(col.getLeft(), col.getMiddle(), col.getRight()));
        }
    }
    /**
     * Turns one table-header filter item into a QFilter on the given entity property. Any compare
     * type not listed here gives null.
     */
    private QFilter filterItemInfoToQFilter(String property, FilterItemInfo filterItemInfo) {
        String compareType = filterItemInfo.getCompareType();
        QFilter qFilter = null;
        switch (compareType) {
            case "LIKE":
                // Contains match: for a value "ab", the pattern becomes "%ab%".
                qFilter = new QFilter(property, "like", "%" + filterItemInfo.getValue() + "%");
                break;
            case "NOT LIKE":
                qFilter = new QFilter(property, "not like", "%" + filterItemInfo.getValue() + "%");
                break;
            case "=":
                qFilter = new QFilter(property, "=", filterItemInfo.getValue());
                break;
            case "<>":
                qFilter = new QFilter(property, "!=", filterItemInfo.getValue());
                break;
            // This compare string differs from the next case only in letter case. It builds a
            // starts-with pattern, for example "ab%".
            case "lIKE":
                qFilter = new QFilter(property, "like", filterItemInfo.getValue() + "%");
                break;
            // Ends-with pattern, for example "%ab".
            case "like":
                qFilter = new QFilter(property, "like", "%" + filterItemInfo.getValue());
                break;
            case "ISNULL":
                qFilter = new QFilter(property, "is null", null);
                break;
            case "NOTISNULL":
                qFilter = new QFilter(property, "is not null", null);
                break;
            default:
                break;

        }
        return qFilter;
    }

    /**
     * 生成过滤条件
     *
     * @param paramMap 查询参数
     * @return 过滤条件
     */
    private QFilter buildFilter(Map<String, Object> paramMap) {
        // The selected organisations can arrive either as a DynamicObjectCollection or as a plain
        // List of ids. Any other type leaves orgids empty, so the "in" condition below then has no
        // values.
        Object orgParam = paramMap.get("filter_org_id");
        List<Long> orgids = new ArrayList<>();
        if (orgParam instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgColls = (DynamicObjectCollection) orgParam;
            // 被选组织ids
            orgids = orgColls.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }else if (orgParam instanceof List){
            // Unchecked cast: the list is assumed to hold Long ids.
            orgids= (List<Long>) orgParam;
        }

        // 已审核
        QFilter qFilter = new QFilter("billstatus", "=", "C");

        // Keeps bills whose unpaid amount is zero or positive.
        qFilter.and("notrepayamount",">=",0);
        qFilter.and(new QFilter("org.id", "in", orgids));

        DynamicObjectCollection finproducts = (DynamicObjectCollection) paramMap.get("filter_finproduct");
        if (!CollectionUtils.isEmpty(finproducts)) {
            // Selected financing products and currencies are matched on their primary keys; an
            // empty or missing selection adds no condition.
            qFilter.and(new QFilter("finproduct.id", "in", finproducts.stream().map(DataEntityBase::getPkValue).toArray()));
        }
        DynamicObjectCollection currency = (DynamicObjectCollection) paramMap.get("filter_currency");
        if (!CollectionUtils.isEmpty(currency)) {
            qFilter.and(new QFilter("currency.id", "in", currency.stream().map(DataEntityBase::getPkValue).toArray()));
        }
        String region = (String) paramMap.get("filter_region");
        if (region != null) {
            // Multi-select values arrive as one string with a separator at each end, so the first
            // and last characters are cut before splitting: ",a,b," becomes ["a","b"].
            String[] regions = region.substring(1, region.length() - 1).split(",");
            qFilter.and(new QFilter("region", "in", regions));
        }

        // 未选借款类型时，银团和发债都需要拆分
        String loantype = (String) paramMap.get("filter_loantype");
        // An explicit loan-type selection turns on splitting only for the types it contains. These
        // flags are read later by doQueryDataSet, so this method must run before the split step.
        if (loantype != null) {
            String[] loantypes = loantype.substring(1, loantype.length() - 1).split(",");
            List<String> loantypeList = Stream.of(loantypes).collect(Collectors.toList());
            if (loantypeList.contains("sl")) {
                splitBankCate = true;
            }
            if (loantypeList.contains("bond")) {
                splitBondCate = true;
            }
            // The loan-type condition uses the same parsed list that drove the split flags above.
            qFilter.and(new QFilter("loantype", "in", loantypeList));
        } else {
            // With no loan type chosen, every type is queried, so both syndicated loans and bonds
            // must be split.
            splitBankCate = true;
            splitBondCate = true;
        }

        Boolean isShowSettleCenter = (Boolean) paramMap.get("filter_settlecenter");
        // Unboxed without a null check, so filter_settlecenter must always be supplied. When it is
        // false, bills whose creditor type is settlecenter are excluded.
        if (!isShowSettleCenter) {
            qFilter.and(new QFilter("creditortype", "!=", "settlecenter"));
        }

        String orgType = (String) paramMap.get("filter_orgtype");
        if (orgType != null) {
            // Lender-nature codes are parsed the same way as region and loan type.
            String[] orgTypes = orgType.substring(1, orgType.length() - 1).split(",");
            qFilter.and(new QFilter("lendernature", "in", orgTypes));
        }


        // 表头过滤
        ReportQueryParam queryParam = getQueryParam();
        // Table-header filters are mapped from report column keys to entity paths, for example
        // orgname to org.name and contractbillno to loancontractbill.number. Header filters on any
        // other column are ignored here.
        if (EmptyUtil.isNoEmpty(queryParam)) {
            List<FilterItemInfo> tableHeadFilters = queryParam.getFilter().getTableHeadFilterItems();
            for (FilterItemInfo filterItemInfo : tableHeadFilters) {
                if ("contractbillno".equals(filterItemInfo.getPropName())) {
                    qFilter.and(filterItemInfoToQFilter("loancontractbill.number", filterItemInfo));

                }

                if ("billno".equals(filterItemInfo.getPropName())) {
                    qFilter.and(filterItemInfoToQFilter("billno", filterItemInfo));

                }
                if ("orgname".equals(filterItemInfo.getPropName())) {
                    qFilter.and(filterItemInfoToQFilter("org.name", filterItemInfo));
                }
                if ("textcreditor".equals(filterItemInfo.getPropName())) {
                    qFilter.and(filterItemInfoToQFilter("textcreditor", filterItemInfo));

                }
                if ("finproduct".equals(filterItemInfo.getPropName())) {
                    qFilter.and(filterItemInfoToQFilter("finproduct.name", filterItemInfo));
                }

            }
        }

        // Date window: a bill must start accruing interest no later than the period end. It must
        // also be uncleared, or cleared after the period start, so loans settled before the period
        // are left out.
        qFilter.and("startintdate","<=",DateUtils.getDataFormat(endDate,false));

        qFilter.and(new QFilter("cleardate", ">", DateUtils.getDataFormat(startDate,true)).or(new QFilter("cleardate", "is null", null)));

        // Logs the finished condition so the exact filter of a report run can be checked.
        logger.info("select all qFilter:{}",qFilter);
        return qFilter;
    }

    /**
     * 创建列，并设置相应属性
     *
     * @param fieldKey 字段key，唯一，不可重复
     * @param caption  字段标题
     * @param type     字段类型
     * @return ReportColumn
     */
    private ReportColumn createColumn(String fieldKey, String caption, String type) {
        // Term columns become combo columns so that the stored codes "1" to "7" appear as their
        // labels.
        if ("allterm".equals(fieldKey) || "remainingterm".equals(fieldKey)) {
            ComboReportColumn comboReportColumn = new ComboReportColumn();
            comboReportColumn.setFieldKey(fieldKey);
            comboReportColumn.setFieldType(type);
            comboReportColumn.setCaption(new LocaleString(caption));
            // 创建下拉选项设置
            List<ValueMapItem> comboItems = new ArrayList<>(10);
            // allterm takes its options from ALL_TERMS; remainingterm takes them from
            // REMAINING_TERMS.
            Map<String, String> termLabels = "allterm".equals(fieldKey) ? ALL_TERMS : REMAINING_TERMS;
            // The options follow HashMap iteration order, which does not promise key order.
            for (Map.Entry<String, String> entry : termLabels.entrySet()) {
                ValueMapItem item = new ValueMapItem();
                item.setName(new LocaleString(entry.getValue()));
                item.setValue(entry.getKey());
                comboItems.add(item);
            }
            comboReportColumn.setComboItems(comboItems);
            return comboReportColumn;
        } else {
            ReportColumn reportColumn = new ReportColumn();
            reportColumn.setFieldKey(fieldKey);
            reportColumn.setFieldType(type);
            // 原币对应币别字段
            if ("balance".equals(fieldKey)) {
                // The original-currency balance is shown in the bill's own currency.
                reportColumn.setCurrencyField("currency");
            }
            // 折算币别对应目标币别字段
            if (Arrays.asList("converamt", "avgamt", "estimatedinterest").contains(fieldKey)) {
                // Converted amounts are shown in the target currency carried in tarcurrency.
                reportColumn.setCurrencyField("tarcurrency");
            }
            // 需要隐藏的字段
            if (Arrays.asList("loantype", "tarcurrency", "sumlevel").contains(fieldKey)) {
                // These columns stay in the data for subtotals, currency display and sorting, but
                // are hidden from view.
                reportColumn.setHide(true);
            }
            // 单据编号跳转超链接
            if ("billno".equals(fieldKey)) {
                // The loan bill number is shown as a hyperlink.
                reportColumn.setHyperlink(true);
            }
            // 预计年利息折算币显示0值
            if ("estimatedinterest".equals(fieldKey)) {
                // Without this flag the estimated interest column would hide zero values.
                reportColumn.setZeroShow(true);
            }

            //设置精度
            reportColumn.setScale(10);
            // Every plain column gets a scale of 10 and a fixed width of 100px.
            reportColumn.setCaption(new LocaleString(caption));
            reportColumn.setWidth(new LocaleString("100px"));
            return reportColumn;
        }
    }


    /**
     * <p>功能描述： 按统计维度生成小计、合计，并对返回的DataSet进行排序</p>
     * @param resultDs 明细数据
     * @return DataSet
     */
    private DataSet dealSubTotalAndTotal(DataSet resultDs) {
        // Only the converted amounts are summed in subtotals and totals. Rates cannot be summed,
        // so avginterestrate is recomputed from these sums afterwards.
        List<String> sumFields = new ArrayList<>(10);
        sumFields.add("converamt");
        sumFields.add("avgamt");
        sumFields.add("estimatedinterest");

        // 生成小计
        if (isShowSubTotal) {
            // 生成小计汇总数据
            List<String> groupFields = new ArrayList<>(10);
            // 按目标币分组
            groupFields.add("tarcurrency");
            // Used only by the single-field dimensions; the two combined dimensions pass their
            // sort fields directly.
            String orderByField = "";
            switch (statDim) {
                case "org":
                    orderByField = "orgname";
                    groupFields.add("orgid");
                    groupFields.add("orgname");
                    DataSet subTotalDs = addSubTotalDataSet(resultDs, groupFields, sumFields, "orgname");
                    // For the org dimension, the subtotal label is appended to the organisation
                    // name. The rate is rebuilt from summed values: interest 30 over an average
                    // balance of 1000 gives 30/1000*100 = 3.
                    subTotalDs = subTotalDs.updateField("orgname", "orgname+  '" + getSubTotalMsg() + "'").updateField("avginterestrate", "estimatedinterest/avgamt*100");
                    resultDs = resultDs.union(subTotalDs).orderBy(new String[]{orderByField});
                    break;
                case "creditor":
                    orderByField = "textcreditor";
                    groupFields.add("creditor");
                    groupFields.add("textcreditor");
                    subTotalDs = addSubTotalDataSet(resultDs, groupFields, sumFields, "orgname");
                    // Other dimensions put the dimension value in front of orgname, so the
                    // subtotal row shows which group it sums.
                    subTotalDs = subTotalDs.updateField("orgname", "textcreditor + orgname").updateField("avginterestrate", "estimatedinterest/avgamt*100");
                    resultDs = resultDs.union(subTotalDs).orderBy(new String[]{orderByField});
                    break;
                case "finproduct":
                    orderByField = "finproduct";
                    groupFields.add("finproduct");
                    subTotalDs = addSubTotalDataSet(resultDs, groupFields, sumFields, "orgname");
                    subTotalDs = subTotalDs.updateField("orgname", "finproduct + orgname").updateField("avginterestrate", "estimatedinterest/avgamt*100");
                    resultDs = resultDs.union(subTotalDs).orderBy(new String[]{orderByField});
                    break;
                case "type":
                    orderByField = "type";
                    groupFields.add("type");
                    subTotalDs = addSubTotalDataSet(resultDs, groupFields, sumFields, "orgname");
                    subTotalDs = subTotalDs.updateField("orgname", "type + orgname").updateField("avginterestrate", "estimatedinterest/avgamt*100");
                    resultDs = resultDs.union(subTotalDs).orderBy(new String[]{orderByField});
                    break;
                case "allterm":
                    orderByField = "allterm";
                    groupFields.add("allterm");
                    // For the term and currency dimensions, orgname is not relabelled; only the
                    // subtotal rate is recomputed.
                    subTotalDs = addSubTotalDataSet(resultDs, groupFields, sumFields, "orgname").updateField("avginterestrate", "estimatedinterest/avgamt*100");
                    resultDs = resultDs.union(subTotalDs).orderBy(new String[]{orderByField});
                    break;
                case "remainingterm":
                    orderByField = "remainingterm";
                    groupFields.add("remainingterm");
                    subTotalDs = addSubTotalDataSet(resultDs, groupFields, sumFields, "orgname").updateField("avginterestrate", "estimatedinterest/avgamt*100");
                    resultDs = resultDs.union(subTotalDs).orderBy(new String[]{orderByField});
                    break;
                case "currency":
                    orderByField = "currency";
                    groupFields.add("currency");
                    subTotalDs = addSubTotalDataSet(resultDs, groupFields, sumFields, "orgname").updateField("avginterestrate", "estimatedinterest/avgamt*100");
                    resultDs = resultDs.union(subTotalDs).orderBy(new String[]{orderByField});
                    break;
                case "org_currency" :
                    // 组织+币别
                    groupFields.add("orgid");
                    groupFields.add("orgname");
                    groupFields.add("currency");
                    subTotalDs = addSubTotalDataSet(resultDs, groupFields, sumFields, "orgname").updateField("avginterestrate", "estimatedinterest/avgamt*100");
                    // Organisation plus currency: groups by both and sorts by orgid, then
                    // currency.
                    resultDs = resultDs.union(subTotalDs).orderBy(new String[]{"orgid","currency"});
                    break;
                case "type_contractbillno" :
                    // 贷款类型+合同单据编号
                    groupFields.add("type");
                    groupFields.add("contractbillno");
                    subTotalDs = addSubTotalDataSet(resultDs, groupFields, sumFields, "orgname").updateField("avginterestrate", "estimatedinterest/avgamt*100");
                    resultDs = resultDs.union(subTotalDs).orderBy(new String[]{"type","contractbillno"});
                    break;
                default:
                    break;
            }
        }
        // 生成合计
        if (isShowTotal) {
            // Grand totals are grouped by target currency only. Their rate is again
            // estimatedinterest/avgamt*100 rather than an average of the row rates.
            DataSet resultSum = addAllTotalDataSet(resultDs, sumFields, Collections.singletonList("tarcurrency"), "orgname").updateField("avginterestrate", "estimatedinterest/avgamt*100");

            // The total rows are appended after any sort, so they come last in the union.
            resultDs = resultDs.union(resultSum);
        }
        return resultDs;
    }

    /**
     * Adds a grand-total row to the summary data and then recomputes the short-term, long-term and
     * overall rates on every row from the summed amounts.
     */
    private DataSet buildCalAllDataSetSum(DataSet dataSet) {
        List<String> sumFields = new ArrayList<>(10);

        sumFields.add("shortavg");
        sumFields.add("shortinterestsum");
        sumFields.add("longavg");
        sumFields.add("longinterestsum");
        sumFields.add("occupancysum");
        sumFields.add("calculatedinterestsum");

        String sumFieldName = "";

        // Picks the column that addAllTotalDataSet receives for the total row. Any other value
        // leaves it empty.
        switch (statDim) {
            case "org":
                sumFieldName = "orgname";
                break;
            case "creditor":
                sumFieldName = "textcreditor";
                break;
            case "finproduct":
                sumFieldName = "finproduct";
                break;
            case "type":
                sumFieldName = "type";
                break;
            case "allterm":
                sumFieldName = "allterm";
                break;
            case "remainingterm":
                sumFieldName = "remainingterm";
                break;
            case "currency":
                sumFieldName = "currencyname";
                break;
            default:
                break;
        }
        // The total is built from the per-dimension rows, so all six summed columns add up across
        // dimension values.
        if (isShowTotal) {
            // Summed columns feed the rate formulas below. For example, short 300/12 and long
            // 700/35 give a total of 47/1000*100 = 4.7.
            DataSet totalDs = addAllTotalDataSet(dataSet, sumFields, sumFieldName);
            dataSet = dataSet.union(totalDs);
        }
        // 短期融资成本平均利率=短期融资成本/短期平均余额*100
        dataSet = dataSet.addField(String.valueOf(statCurrencyId), "tarcurrency").updateField("shortavgrate", "shortinterestsum/shortavg*100")
                // 长期融资成本平均利率=长期融资成本/长期平均余额*100
                .updateField("longavgrate", "longinterestsum/longavg*100")
                // 平均利率合计=融资成本合计/平均余额合计*100
                .updateField("totalavgrate", "calculatedinterestsum/occupancysum*100");

        // Every returned summary row carries the statistics currency in tarcurrency.
        return dataSet;
    }

    /**
     * Finds the currencies present in the data and builds one exchange-rate row for each, using
     * the rate table id from exchangeTabelId.
     */
    private DataSet getExChangeDs(DataSet dataSet, Map<String, Object> paramMap) {
        Long exChangetabelid = (Long) paramMap.get("exchangeTabelId");
        // Grouping a copy by currency gives each currency once and leaves the source DataSet free
        // for the later join.
        DataSet currencyDataSet = dataSet.copy().groupBy(new String[]{"currency"}).finish();
        return getExChangeDataSet(currencyDataSet, exChangetabelid, statCurrencyId);
    }

    /**
     * <p>功能描述： 根据查询条件，生成初步数据 </p>
     *
     * @param paramMap 查询参数
     * @return DataSet
     */
    private DataSet doQueryDataSet(Map<String, Object> paramMap) {
        // Start time for the duration log at the end of this method.
        long startTime = System.currentTimeMillis();
        QFilter qFilters = buildFilter(paramMap);

        // The subclass hook may add conditions to the filter before the data is fetched.
        buildExtQfilter(paramMap,qFilters);
        logger.info("qFilters: {}", qFilters.toString());
        // One interval, the whole period, is requested. Each entry is start date, end date and day
        // count.
        List<Object[]> dateList = new ArrayList<>();
        // 统计区间
        dateList.add(new Object[]{startDate, endDate, days});
        logger.info("select orgViewDOId:{}",orgViewDOId);
        // The target currency and organisation view go into the request together with the filter.
        // The shared finance-cost helper then returns the loan data for the interval.
        FinCostRequest finCostRequest = new FinCostRequest("cfm_loanbill", endDate, statCurrencyId, orgViewDOId,
                dateList, qFilters);
        // 获取放款单指定时间的数据集
        DataSet allViewData = FinanceCostCommonHelper.getAllViewData(finCostRequest);

        // When EmptyUtil treats the view id as empty, each row is left-joined to its currency's
        // rate. A currency with no rate fails earlier, inside getExChangeDataSet.
        if (EmptyUtil.isEmpty(orgViewDOId)) {
            // 未指定组织视图时，按币别取汇率折算为目标币
            // 1.先按币别分组取汇率
            DataSet exChangeDs = getExChangeDs(allViewData, paramMap);
            // 2.按币别关联汇率
            allViewData = allViewData.leftJoin(exChangeDs)
                    .on("currency", "currency")
                    .select(allViewData.getRowMeta().getFieldNames(), new String[]{"rate"})
                    .finish();
        }

        // Renames the helper's columns to report keys and derives the money columns. For example,
        // principal 1,000,000 at rate 1 with dayweight 0.5 gives avgamt 500,000, and at 4% gives
        // estimatedinterest 20,000. enddate is moved forward one day.
        allViewData = allViewData.select(
                "id", "loantype", "interesttype", "orgid", "companyname orgname",
                "finproductid", "finproductname finproduct",
                "drawamount", "contractbillno", "billno", "creditortype", "creditor",
                "textcreditor", "currency", "currencyname",
                "startintdate", "expiredate", "begindate startdate", "(DATEADD('Day', 1, enddate)) as enddate",
                "intrate as yearrate",
                "srcprinciple as balance",
                "rate exchangerate",
                // 借款余额折算币
                "srcprinciple*rate converamt",
                // 占用天数 = 天数
                "daynum day",
                "dayweight",
                "term", "residueterm",
                // 平均余额折算币
                "srcprinciple*rate*dayweight  avgamt",
                // 预计年利息折算币 = 平均余额折算币*年利率/100
                "srcprinciple*rate*dayweight*intrate/100 estimatedinterest");

        // 只保留预计年利息折算币和平均余额折算币大于0的数据
        allViewData = allViewData.filter("estimatedinterest>0")
                .filter("avgamt>0")
                .groupBy(new String[]{
                        "id", "loantype", "interesttype", "orgid", "orgname",
                        "finproductid", "finproduct",
                        "drawamount", "contractbillno", "billno", "creditortype", "creditor",
                        "textcreditor", "currency", "currencyname",
                        "startintdate", "expiredate", "startdate", "enddate", "yearrate","exchangerate",
                        "day", "dayweight"
                })
                .sum("balance").sum("converamt").sum("avgamt").sum("estimatedinterest")
                .finish();

        // Splitting runs after the amounts are computed, so each member row gets its share of the
        // converted and averaged amounts directly.
        if (splitBankCate) {
            long splitBankStartTime = System.currentTimeMillis();
            // 按银团成员份额拆分银团贷款
            allViewData = combineBizTypeData(allViewData, "cfm_loanbill", "sl", SL_FIELDS);
            // Logs the time in whole seconds, because integer division truncates.
            logger.info("银团取数耗时："+(System.currentTimeMillis()-splitBankStartTime)/1000);
        }
        if (splitBondCate) {
            long splitBondStartTime = System.currentTimeMillis();
            // 按投资人份额拆分发债
            allViewData = combineBizTypeData(allViewData, "cfm_loanbill_bond", "bond", BOND_FIELDS);
            logger.info("发债取数耗时："+(System.currentTimeMillis()-splitBondStartTime)/1000);
        }

        // 添加期限、贷款类型及平均利率等计算字段
        allViewData = addFieldDS(allViewData);

        long selectTime = System.currentTimeMillis();
        logger.info("doQueryDataSet()方法，总共执行时间：{}",(selectTime-startTime)/1000);

        // The last subclass hook; its default returns the data unchanged.
        allViewData = reCombineExtResult(allViewData);

        return allViewData;
    }

    /**
     * <p>功能描述： 按债权人份额拆分银团贷款或发债数据 </p>
     * @param result 所有数据，以单据id为单位
     * @param entityName 实体
     * @param loanType 类型
     * @param bizSelectFields 查询字段
     * @return DataSet
     */
    private static DataSet combineBizTypeData(DataSet result, String entityName, String loanType, String bizSelectFields) {
        // Collects the ids of bills of the given loan type. Only those bills are queried for
        // member entries.
        DataSet subResult = result.copy().filter(" loantype='" + loanType + "' ");
        Set<Long> billIds = new HashSet<>(16);
        // Iterates a copy so that subResult and result are not consumed.
        for (Row row : subResult.copy()) {
            Long loanBillid = row.getLong("id");
            billIds.add(loanBillid);
        }
        if (EmptyUtil.isNoEmpty(billIds)) {
            QFilter filter = new QFilter("id", "in", billIds);
            // The algo key carries the loan type, so the syndicated-loan and bond queries use
            // different keys.
            DataSet loanDataSet = getFinanceCostDataSet("FinanceCostDataHelper.queryDataSet" + loanType, entityName, filter, bizSelectFields);
            String[] fieldNames = result.getRowMeta().getFieldNames();
            // Left join on bill id: a bill with three member entries becomes three rows, and a
            // bill with no entries keeps a single row where edrawamount is null.
            result = result.leftJoin(loanDataSet).on("id", "id")
                    .select(fieldNames, new String[]{"ecreditor", "etextcreditor", "edrawamount"}).finish();
            // Each member row keeps its share of the amounts, edrawamount/drawamount, and takes
            // the member as creditor. For example, balance 1000 with share 2000 of 5000 becomes
            // 400. The select restores the column list used before the join.
            result = result.updateFields(new String[]{"balance", "converamt", "avgamt", "estimatedinterest", "creditor", "textcreditor"}, new String[]{
                    "case when edrawamount is null then balance else balance * (edrawamount / drawamount) end",
                    "case when edrawamount is null then converamt else converamt * (edrawamount / drawamount) end",
                    "case when edrawamount is null then avgamt else avgamt * (edrawamount / drawamount) end",
                    "case when edrawamount is null then estimatedinterest else estimatedinterest * (edrawamount / drawamount) end",
                    "case when edrawamount is null then creditor else ecreditor end",
                    "case when edrawamount is null then textcreditor else etextcreditor end"})
                    .select(new String[]{"id", "loantype" , "interesttype", "orgid", "orgname","finproductid", "finproduct","drawamount", "contractbillno", "billno", "creditortype", "creditor",
                            "textcreditor", "currency", "currencyname", "startintdate", "expiredate", "startdate", "enddate", "yearrate", "balance", "exchangerate","converamt", "day",
                            "dayweight", "avgamt", "estimatedinterest" });
        }
        // Rows whose share made avgamt zero or negative are dropped, whether or not any split
        // happened.
        return result.filter("avgamt>0");
    }

    /**
     * <p>功能描述： 获取银团贷款或债券发行 的数据集</p>
     *
     * @param algoKey 数据集缓存key
     * @param entityName 实体名称
     * @param filter 过滤条件
     * @param selectField 查询字段
     * @return DataSet
     */
    private static DataSet getFinanceCostDataSet(String algoKey, String entityName, QFilter filter, String selectField) {
        // Plain ORM query on the given entity; the algo key is extended with a fixed suffix.
        return QueryServiceHelper.queryDataSet(algoKey + "getFinanceDataSet",entityName, selectField, new QFilter[]{filter}, null);
    }

    /**
     * 添加排序、目标币、原始期限、剩余期限、贷款类型及平均利率字段
     */
    private DataSet addFieldDS(DataSet dataSet) {
        // sumlevel 0 marks detail rows, and queryenddate is the period end as a date constant so
        // DATEDIF can use it.
        return dataSet
                .addField("0", "sumlevel")
                .addField(String.valueOf(statCurrencyId), "tarcurrency")

                .addField("Cast('" + DateUtils.formatString(endDate, "yyyy-MM-dd") + "' as Date)", "queryenddate")
                .addField("DATEDIF(startintdate,expiredate,D)", "allday")
                .addField("DATEDIF(queryenddate,expiredate,D)", "remainingday")
                // 原始期限：按计息开始日到到期日的天数分档
                .addField("case when allday<=366 then '1' when allday>366 and allday <=1096 then '2' when allday>1096 and allday<=1826 then '3'" +
                        " when allday>1826 and allday<=3651 then '4' when allday>3651 then '5' end", "allterm")
                // 剩余期限：按查询结束日到到期日的天数分档，已到期的区分已结清和已逾期
                .addField("case when remainingday<=0 and startdate < expiredate then '1' when remainingday<=0 and startdate >= expiredate then '2' when remainingday>0 and remainingday<=366 then '3' when remainingday>366 and remainingday <=1096 then '4' when remainingday>1096 and remainingday<=1826 then '5'" +
                        " when remainingday>1826 and remainingday<=3651 then '6' when remainingday>3651 then '7' end", "remainingterm")
                // 计息开始日到到期日超过366天为长期借款，否则为短期借款
                .addField("case when DATEDIF(startintdate,expiredate,D)>366 then '" + getLongTypeMsg() + "' " +
                        " when DATEDIF(startintdate,expiredate,D)<=366 then '" + getShortTypeMsg() +"' end", "type")
                // 计算平均利率的字段
                .addField("estimatedinterest/avgamt*100", "avginterestrate");

    }

    /**
     * Label for loans whose interest start to expiry spans more than 366 days. addFieldDS writes
     * it into type, and getAmount later matches on the same text.
     */
    private String getLongTypeMsg() {
        return ResManager.loadKDString("长期借款", "AvgInterestRateDataRptPlugin_36", "tmc-cfm-report", new Object[0]);
    }

    /**
     * Label for loans of 366 days or less. Because type is compared as text, both labels must come
     * from these methods.
     */
    private String getShortTypeMsg() {
        return ResManager.loadKDString("短期借款", "AvgInterestRateDataRptPlugin_37", "tmc-cfm-report", new Object[0]);
    }


    /** 小计标识*/
    private String getSubTotalMsg() {
        // Text appended to orgname on org-dimension subtotal rows.
        return ResManager.loadKDString("小计", "AvgInterestRateDataRptPlugin_39", "tmc-cfm-report", new Object[0]);
    }

    /**
     * <p>功能描述： 获取缓存key值 </p>
     *
     * @param paramMap 查询参数
     * @return String
     */
    private String getCacheKey(Map<String, Object> paramMap) {
        // Builds a key from this class name, the selected organisation ids, any selected product
        // ids, and the start and end dates in milliseconds, joined with "-".
        List<String> finproductids = new ArrayList<>(16);
        Object orgParam = paramMap.get("filter_org_id");
        List<String> orgids = new ArrayList<>();
        if (orgParam instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgColls = (DynamicObjectCollection) orgParam;
            // 被选组织ids
            orgids = orgColls.stream().map(o -> String.valueOf(o.getLong("id"))).collect(Collectors.toList());
        }else if (orgParam instanceof List){
            for (Long orgId : (List<Long>) orgParam) {
                orgids.add(String.valueOf(orgId));
            }
        }

        // Organisations keep the order in which the parameter lists them, so the same set in a
        // different order gives a different key.
        String cacheKey = String.join("-", orgids);
        DynamicObjectCollection finproduct = (DynamicObjectCollection)paramMap.get("filter_finproduct");
        if (!CollectionUtils.isEmpty(finproduct)) {
            finproduct.forEach(c -> finproductids.add(c.getString("id")));
            cacheKey = cacheKey + "-" + String.join("-", finproductids);
        }
        // startDate and endDate are read from the fields, so query must have set them first.
        cacheKey = cacheKey + "-" + startDate.getTime() + "-" + endDate.getTime();
        return this.getClass().getName() + "-cachekey-" + cacheKey;
    }

    /**
     * <p>功能描述： 根据用户选择的维度汇总短期、长期平均余额及融资成本 </p>
     *
     * @param dataSet 返回的数据
     * @return DataSet
     */
    private DataSet querySumDataSet(DataSet dataSet) {
        // Works on a copy so the incoming detail DataSet stays usable.
        DataSet sumData = dataSet.copy();
        // Dimensions with no case here return the detail copy without grouping.
        switch (statDim) {
            case "org":
                sumData = getSumDataByOrgDim(sumData);
                break;
            case "creditor":
                sumData = getSumDataByCreditorDim(sumData);
                break;
            case "finproduct":
                sumData = getSumDataByFinproductDim(sumData);
                break;
            case "type":
                sumData = getSumDataByTypeDim(sumData);
                break;
            case "allterm":
                sumData = getSumDataByAlltermDim(sumData);
                break;
            case "remainingterm":
                sumData = getSumDataByRemainingtermDim(sumData);
                break;
            case "currency":
                sumData = getSumDataByCurrencyDim(sumData);
                break;
            default:
                break;
        }
        return sumData;
    }

    private DataSet getSumDataByOrgDim(DataSet sumData) {
        // First pass: sums per organisation and loan type, so each organisation has at most one
        // short row and one long row.
        DataSet orgGroup = sumData.copy().groupBy(new String[]{"orgid", "orgname", "type"}).sum("avgamt").sum("estimatedinterest").sum("avginterestrate").finish();
        // Second pass: one row per organisation, with the six short/long columns set to 0.0 as
        // placeholders that updateFields fills in.
        DataSet orgDS = orgGroup.copy().groupBy(new String[]{"orgid", "orgname"}).finish()
                .select(new String[]{"orgid", "orgname", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate",
                        "0.0 as longavg", "0.0 as longinterestsum", "0.0 as longavgrate"});
        // Fills the placeholders by looking up the organisation's short and long rows in orgGroup.
        return updateFields(orgDS, orgGroup, "orgid");
    }

    private DataSet getSumDataByCreditorDim(DataSet sumData) {
        // Same two-pass pattern keyed on creditor id; the creditor may be a syndicate member or
        // bond investor after splitting.
        DataSet creditorGroup = sumData.copy().groupBy(new String[]{"creditor", "textcreditor", "type"}).sum("avgamt").sum("estimatedinterest").sum("avginterestrate").finish();
        DataSet creditorDS = creditorGroup.copy().groupBy(new String[]{"creditor", "textcreditor"}).finish()
                .select(new String[]{"creditor", "textcreditor", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate",
                        "0.0 as longavg", "0.0 as longinterestsum", "0.0 as longavgrate"});
        return updateFields(creditorDS, creditorGroup, "creditor");
    }

    private DataSet getSumDataByFinproductDim(DataSet sumData) {
        // Same two-pass pattern keyed on financing product id.
        DataSet finproductGroup = sumData.copy().groupBy(new String[]{"finproductid", "finproduct", "type"}).sum("avgamt").sum("estimatedinterest").sum("avginterestrate").finish();
        DataSet finproductDS = finproductGroup.copy().groupBy(new String[]{"finproductid", "finproduct"}).finish()
                .select(new String[]{"finproductid", "finproduct", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate",
                        "0.0 as longavg", "0.0 as longinterestsum", "0.0 as longavgrate"});
        return updateFields(finproductDS, finproductGroup, "finproductid");
    }

    private DataSet getSumDataByTypeDim(DataSet sumData) {
        // Same two-pass pattern keyed on the short/long loan type.
        DataSet typeGroup = sumData.copy().groupBy(new String[]{"type"}).sum("avgamt").sum("estimatedinterest").sum("avginterestrate").finish();
        DataSet typeDS = typeGroup.copy().groupBy(new String[]{"type"}).finish()
                .select(new String[]{"type", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate",
                        "0.0 as longavg", "0.0 as longinterestsum", "0.0 as longavgrate"});
        return updateFields(typeDS, typeGroup, "type");
    }

    private DataSet getSumDataByAlltermDim(DataSet sumData) {
        // Same two-pass pattern keyed on the original-term code.
        DataSet alltermGroup = sumData.copy().groupBy(new String[]{"allterm", "type"}).sum("avgamt").sum("estimatedinterest").sum("avginterestrate").finish();
        DataSet alltermDS = alltermGroup.copy().groupBy(new String[]{"allterm"}).finish()
                .select(new String[]{"allterm", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate",
                        "0.0 as longavg", "0.0 as longinterestsum", "0.0 as longavgrate"});
        return updateFields(alltermDS, alltermGroup, "allterm");
    }

    private DataSet getSumDataByRemainingtermDim(DataSet sumData) {
        // Same two-pass pattern keyed on the remaining-term code.
        DataSet remainingtermGroup = sumData.copy().groupBy(new String[]{"remainingterm", "type"}).sum("avgamt").sum("estimatedinterest").sum("avginterestrate").finish();
        DataSet remainingtermDS = remainingtermGroup.copy().groupBy(new String[]{"remainingterm"}).finish()
                .select(new String[]{"remainingterm", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate",
                        "0.0 as longavg", "0.0 as longinterestsum", "0.0 as longavgrate"});
        return updateFields(remainingtermDS, remainingtermGroup, "remainingterm");
    }

    private DataSet getSumDataByCurrencyDim(DataSet sumData) {
        // Same two-pass pattern keyed on currency id, keeping the currency name for display.
        DataSet currencyGroup = sumData.copy().groupBy(new String[]{"currency", "currencyname", "type"}).sum("avgamt").sum("estimatedinterest").sum("avginterestrate").finish();
        DataSet currencyDS = currencyGroup.copy().groupBy(new String[]{"currency", "currencyname"}).finish()
                .select(new String[]{"currency", "currencyname", "0.0 as shortavg", "0.0 as shortinterestsum", "0.0 as shortavgrate",
                        "0.0 as longavg", "0.0 as longinterestsum", "0.0 as longavgrate"});
        return updateFields(currencyDS, currencyGroup, "currency");
    }

    /**
     * Copies each dimension row and replaces its four amount placeholders with the matching short
     * and long sums from the grouped data. The rate placeholders are left for
     * buildCalAllDataSetSum to recompute.
     */
    private DataSet updateFields(DataSet dimensionDS, DataSet dimensionGroup, String field) {
        RowMeta rowMeta = dimensionDS.getRowMeta();
        // The output keeps the input row meta, so values are added in the same field order.
        dimensionDS = dimensionDS.map(new MapFunction() {
            @Override
            public Object[] map(final Row row){
                        List<Object> rowInfo = new ArrayList<>();
                        // Each row runs two filtered scans over a fresh copy of the grouped data,
                        // so the cost grows with rows times groups.
                        Map<String,BigDecimal> amountMap = getAmount(dimensionGroup.copy(),field, row.get(field));
                        for (String fieldName : rowMeta.getFieldNames()) {
                            // When a dimension has no short rows or no long rows, the map has no
                            // key for them and the cell receives null.
                            if ("shortavg".equals(fieldName)){
                                rowInfo.add(amountMap.get("shortavg"));
                            }else if ("shortinterestsum".equals(fieldName)){
                                rowInfo.add(amountMap.get("shortinterestsum"));
                            }else if ("longavg".equals(fieldName)){
                                rowInfo.add(amountMap.get("longavg"));
                            }else if ("longinterestsum".equals(fieldName)){
                                rowInfo.add(amountMap.get("longinterestsum"));
                            }else {
                                rowInfo.add(row.get(fieldName));
                            }
                        }
                        return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta(){
                return rowMeta;
            }

            // Returns the short and long sums for one dimension value. If a filter matches more
            // than one row, the last row read wins.
            private Map<String, BigDecimal> getAmount(DataSet dataSet, String field, Object value) {
                Map<String, BigDecimal> amountMap = new HashMap<>(4);
                DataSet shortData;
                DataSet longData;
                // Term codes and the loan type are text and need quotes. Every other key is
                // compared unquoted, so its values must be numeric ids.
                if ("allterm".equals(field) || "remainingterm".equals(field) || "type".equals(field)) {
                    // 期限字段为文本，需加引号
                    shortData = dataSet.copy().where(field + "='" + value + "' and type = '" + getShortTypeMsg() + "'");
                    longData = dataSet.copy().where(field + "='" + value + "' and type = '" + getLongTypeMsg() + "' ");
                } else {
                    shortData = dataSet.copy().where(field + "=" + value + " and type = '" + getShortTypeMsg() + "' ");
                    longData = dataSet.copy().where(field + "=" + value + " and type = '" + getLongTypeMsg() + "' ");
                }
                // The short and long sets are read separately into the same map under different
                // keys.
                Iterator shortDataRow = shortData.iterator();
                while (shortDataRow.hasNext()) {
                    Row row = (Row) shortDataRow.next();
                    amountMap.put("shortavg", row.getBigDecimal("avgamt"));
                    amountMap.put("shortinterestsum", row.getBigDecimal("estimatedinterest"));
                }
                Iterator longDataRow = longData.iterator();
                while (longDataRow.hasNext()) {
                    Row row = (Row) longDataRow.next();
                    amountMap.put("longavg", row.getBigDecimal("avgamt"));
                    amountMap.put("longinterestsum", row.getBigDecimal("estimatedinterest"));
                }
                return amountMap;
            }
        });
        return dimensionDS;
    }


    /**
     *
     * <p>功能描述： 生成币别转换的汇率DS</p>
     * @param currencyDataSet 货币维度
     * @param exChangetabelid 取数的汇率表
     * @param tarCurrencyId   目标币
     * @return DataSet
     */
    private DataSet getExChangeDataSet(DataSet currencyDataSet, Long exChangetabelid, Long tarCurrencyId) {
        // Builds a small in-memory rate table with columns currency, tarcurrency and rate, one row
        // per source currency.
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("currency", DataType.LongType));
        field.add(new Field("tarcurrency", DataType.LongType));
        field.add(new Field("rate", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        // Creates a local Algo instance for the builder; the rows come from rateMap, not from a
        // query.
        Algo algo = Algo.create("");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        //<原币，汇率>
        Map<Long, BigDecimal> rateMap = new HashMap<>(16);
        BigDecimal exchangeRate;
        // rateMap skips repeated currencies, so each rate is looked up once.
        for (Row row : currencyDataSet) {
            Long currencyId = row.getLong("currency");
            if (rateMap.containsKey(currencyId)) {
                continue;
            } else {
                // The target currency itself gets rate 1 with no lookup.
                if (currencyId.equals(tarCurrencyId)) {
                    // 本币
                    rateMap.put(currencyId, BigDecimal.ONE);
                    continue;
                } else {
                    // Asks the rate table for the rate as of the current date, not the report
                    // period.
                    exchangeRate = BaseDataServiceHelper.getExchangeRate(exChangetabelid, currencyId, tarCurrencyId, new Date());
                    // 汇率表取不到汇率时，取汇率树中最新生效的汇率
                    if (EmptyUtil.isEmpty(exchangeRate)) {
                        // Fallback query: enabled rate-tree entries from this currency to the
                        // target, already in effect by today.
                        QFilter[] qf = new QFilter[]{
                                new QFilter("orgcur.id", "in", currencyId),
                                new QFilter("cur.id", "=", tarCurrencyId),
                                new QFilter("enable", "=", "1"),
                                new QFilter("effectdate", "<=", new Date())
                        };
                        DataSet rateDataSet = QueryServiceHelper.queryDataSet("BD_EXRATE_TREE", "bd_exrate_tree", "id,orgcur.id orgid,excval,effectdate", qf, "id");
                        // maxP keeps the excval of the latest effectdate for each source currency.
                        rateDataSet = rateDataSet.select("orgid,excval,effectdate")
                                .groupBy(new String[]{"orgid"})
                                .maxP("effectdate", "excval")
                                .finish();
                        // Checks a copy for a row so that next() on the original still returns
                        // that row.
                        if (rateDataSet.copy().hasNext()) {
                            exchangeRate = rateDataSet.next().getBigDecimal("excval");
                        }
                        // With no rate anywhere, the report stops with a message naming both
                        // currencies instead of returning unconverted amounts.
                        if (exchangeRate == null) {
                            // 币别没有汇率，报错
                            DynamicObject fromCurrency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency", "name");
                            DynamicObject toCurrency = BusinessDataServiceHelper.loadSingleFromCache(tarCurrencyId, "bd_currency", "name");
                            throw new KDBizException(String.format(ResManager.loadKDString("系统里没有%1$s兑%2$s的汇率。", "AvgInterestRateDataRptPlugin_38", "tmc-scf-report", new Object[0]),
                                    fromCurrency.getString("name"), toCurrency.getString("name")));
                        }
                    }
                    rateMap.put(currencyId, exchangeRate);
                }
            }
        }
        // Every source currency, the target included, gets exactly one row.
        for (Map.Entry<Long, BigDecimal> entry : rateMap.entrySet()) {
            Object[] obj = {entry.getKey(), tarCurrencyId, entry.getValue()};
            dsBuilder.append(obj);
        }
        return dsBuilder.build();
    }

    /**
     *
     * <p>功能描述： 单位转换</p>
     * @param origDS 前端实际界面展示的数据
     * @param unit 单位
     * @param changeFields 需要进行单位转换的字段
     * @return DataSet
     */
    private DataSet changeUnit(DataSet origDS, String unit, List<String> changeFields) {
        // Works on a copy so that the caller's DataSet is not consumed.
        DataSet ds = origDS.copy();
        String divisor = ReportUnitEnum.getValueByUnitKey(unit);
        for (String changeField : changeFields) {
            // Each field is divided by the unit's divisor. If the divisor were 10000, 250000 would
            // become 25.
            ds = ds.copy().updateField(changeField, String.format("%s/%s", changeField, divisor));
        }
        return ds;
    }

    /**
     * Extension hook: subclasses add triples of key, caption and type, which are appended as
     * detail columns.
     */
    public void addExtDetailColumList(List<Triple<String, String, String>> extDetailColumnsList) {
    }

    /**
     * Extension hook applied to the finished detail rows before subtotals or summary grouping.
     */
    public DataSet reCombineExtResult(DataSet dataSet) {
        return dataSet;
    }

    /**
     * Extension hook that may add conditions to the filter built by buildFilter before the data is
     * fetched.
     */
    public void buildExtQfilter(Map<String, Object> paramMap, QFilter qFilters) {
    }
}
