/*
 * Builds a batch loan-interest report from audited loan bills that match the query filters. Each
 * bill gets the annual rate in force at the period start, its interest for the period is computed
 * through InterestCalcHelper, and that interest is converted into the report currency. Bond-type
 * bills are then split into one row per investor, with interest scaled by each investor's share of
 * the drawn amount and any unassigned rest shown under a localized "other" label. Subtotals per
 * statistics dimension and report currency, then grand totals per report currency, are appended.
 * query drives the flow, and the parameter map from transQueryParam carries the filters through
 * the private steps.
 */
package kd.tmc.cfm.report.data;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * @desc:   <description desc="贷款利息计算批量表" />
 */
public class CfmLoanBillIntCalcDataPlugin extends AbstractTmcTreeReportDataPlugin {
    private static final Log logger = LogFactory.getLog(CfmLoanBillIntCalcDataPlugin.class);
    /**
     * Detail columns for cfm_loanbill; the constant column gives every fetched bill a sumlevel of
     * 0, and getBondDataSet repeats this list before adding the investor columns.
     */
    private static final String SELECT_LOAN_FIELDS = "id, billno, org.id orgid, org.name org, currency, currency.name, finproduct.name finproduct, " +
            " creditor, textcreditor, startintdate, expiredate, drawamount, 0 sumlevel, loantype";
    /**
     * The rate-entry effect date is selected twice: effectdate stays per entry, while loandate is
     * a working copy that dealRateDS overwrites with each bill's earliest effect date.
     */
    private static final String SELECT_LOANRATE_FIELDS = "id, rateadjust_entry.ra_effectdate effectdate, rateadjust_entry.ra_yearrate yearrate, rateadjust_entry.ra_effectdate loandate";
    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        return null;
    }


    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) {
        /*绑定参数处理*/
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        // Bills are loaded with a filter built from the same query parameters; with no rows the
        // report returns a one-column empty set and nothing else is queried.
        DataSet loanBillDS = getLoanBillDataSet(queryParam);
        // 增加债券
        if (loanBillDS == null || loanBillDS.isEmpty()) { //没有数据直接返回
            return createEmptyDs();
        }
        // Only bills whose loantype BizTypeEnum reports as a bond are collected; the set may be
        // empty, and then the bond query finds no rows.
        Set<Long> bondIds = getBondIds(loanBillDS);
        DataSet bondDataSet = getBondDataSet(bondIds);
        bondDataSet = dealBondDataSet(bondDataSet);
        // 查询债券结束
        Set<Long> ids = getDataSetIds(loanBillDS);
        // Only rate entries effective on or before the end date are fetched, so dealRateDS picks
        // among those.
        DataSet loanRateDS = getLoanRateDataSet(ids, paramMap);
        //计算出当前业务区间内的有效日期内的利率
        loanRateDS = dealRateDS(loanRateDS, paramMap);
        //关联得到利率
        loanBillDS = loanBillDS.leftJoin(loanRateDS).on("id", "id")
                .select(loanBillDS.getRowMeta().getFieldNames(), new String[]{"yearrate"}).finish();

        //获取币种的汇率
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_reportcurrency");
        // The exchange-rate set is joined below on currency = tarcurrency, and its rate multiplies
        // the original interest, e.g. 1,000 at rate 0.9 gives rptccy_intamt 900; the report
        // currency is stored under filter_statcurrency in the map handed to getExChangeRateDs.
        paramMap.put("filter_statcurrency", reportCurrency);
        DataSet rateDataSet = getExChangeRateDs(loanBillDS, paramMap);
        // Interest rows come back keyed by id, and the join below keeps only rows with positive
        // interestdays, so a bill with no principal, a failed calculation or no detail lines does
        // not appear.
        DataSet intBillSet = callInterest(paramMap, loanBillDS);
        //关联得到利息、计息起始日、计息结束日、计息天数
        DataSet resultSet = loanBillDS
                .leftJoin(intBillSet).on("id", "id")
                .select(loanBillDS.getRowMeta().getFieldNames(), new String[]{"begindate", "enddate", "interestdays", "origccy_intamt", "principle", "intdetail"}).finish()
                .filter("interestdays > 0");
        //本币利息=原币利息 * 汇率
        resultSet = resultSet.leftJoin(rateDataSet).on("currency", "tarcurrency")
                .select(resultSet.getRowMeta().getFieldNames(), new String[]{"rate"}).finish()
                .addField("origccy_intamt * rate", "rptccy_intamt")
                .addField("currency", "src_currency")
                .addField(reportCurrency.getPkValue().toString(), "rpt_currency");
        // Bond rows replace their bill's single row with per-investor rows only when the bond
        // query returned data.
        if(bondDataSet != null && ! bondDataSet.isEmpty()){
            resultSet = dealBond(resultSet, bondDataSet);
        }
        //债券处理结束
        return getReturnDataSet(paramMap, resultSet);
    }

    /**
     * Adds a subtotal per group and a grand total per report currency to the detail rows; the
     * grouping comes from filter_statdim unless the query comes from ifm.
     */
    private DataSet getReturnDataSet(Map<String, Object> paramMap, DataSet resultSet) {
        String statdim = (String) paramMap.get("filter_statdim");
        List<String> groupFields = Arrays.asList(new String[]{statdim, "rpt_currency"});
        List<String> sumFields = Collections.singletonList("rptccy_intamt");
        // The name field passed to the subtotal helpers is the column not used for grouping:
        // textcreditor when grouping by org, otherwise org.
        String sumNameField = "org".equals(statdim) ? "textcreditor" : "org";
        // For ifm queries the grouping is fixed to org and the settlement-center name column,
        // which only the ifm query selects, becomes the name field.
        if ("ifm".equals(paramMap.get("isfrom"))) {
            groupFields = Arrays.asList(new String[]{"org", "rpt_currency"});
            sumNameField = "settlecenter";
        }

        DataSet subTotalDs = this.addSubTotalDataSet(resultSet, groupFields, sumFields, sumNameField);
        // Sorting the union on the group fields brings each group's details and subtotal together
        // before the per-currency grand totals are built from it.
        DataSet bizDs = resultSet.union(subTotalDs).orderBy(groupFields.toArray(new String[groupFields.size()]));
        DataSet totalDs = this.addAllTotalDataSet(bizDs, sumFields, Collections.singletonList("rpt_currency"), sumNameField);
        return bizDs.union(totalDs);
    }

    /**
     * Turns bond rows into one row per investor entry and adds an "other" row for any part of
     * drawamount no investor covers.
     */
    private DataSet dealBondDataSet(DataSet bondDataSet) {
        String otherName = ResManager.loadKDString("其他", "RepaymentFormListPlugin_29", "tmc-cfm-report", new Object[0]);
        String selects = "id, billno, orgid, org, currency, currency.name, finproduct, creditor, textcreditor," +
                " startintdate, expiredate, drawamount, sumlevel, loantype, investor_entry, case when investorname=null then '" + otherName + "' else investorname end as investorname, investorid," +
                " case when investamount=null then drawamount else investamount end as investamount";
        // A null investor name becomes the localized other label and a null investamount takes the
        // full drawamount, so a bond without investor entries keeps one row for its whole amount.
        bondDataSet = bondDataSet.select(selects.split(","));
        String groupFields = "id, billno, orgid, org, currency, currency.name, finproduct, creditor, textcreditor," +
                " startintdate, expiredate, drawamount, sumlevel, loantype";
        // The sum covers only investor rows whose own amount differs from drawamount, and a bill
        // is kept only if that sum still differs; e.g. drawamount 100 with investors 60 and 30
        // sums to 90 and yields an other row of 100 - 90 = 10.
        DataSet otherDS = bondDataSet.copy().filter("investamount!=drawamount")
                .groupBy(groupFields.split(",")).sum("investamount").finish().filter("investamount!=drawamount");
        otherDS = otherDS.updateField("investamount", "drawamount-investamount")
                .addField("'" + otherName + "'", "investorname")
                .addField("0", "investor_entry")
                .addField("0", "investorid");
        // Reselecting the same column list gives otherDS the field order of bondDataSet, which the
        // union needs.
        otherDS = otherDS.select(selects.split(","));
        return bondDataSet.union(otherDS);
    }

    /**
     * Replaces each bond bill's result row with one row per investor, sharing the interest by
     * investamount / drawamount.
     */
    private DataSet dealBond(DataSet resultSet, DataSet bondDataSet) {
        List<String> bondIds = new ArrayList<>(16); // 保存本币有债券信息的list
        bondDataSet.copy().forEach(o -> bondIds.add(o.getString("id")));
        if(bondIds.size()>0) {
            // The join puts the investor fields in front of all result columns; bonds with no
            // result row get a null drawamount and are dropped, so only bills that survived the
            // interest filter are split.
            bondDataSet = bondDataSet.leftJoin(resultSet.copy()).on("id", "id").
                    select(new String[]{"investorname", "investorid", "investamount"}, resultSet.getRowMeta().getFieldNames()).finish()
                    .filter("drawamount != null");
            // e.g. drawamount 100, investamount 40 and origccy_intamt 5 give 0.4 * 5 = 2 for that
            // investor; the report-currency amount is scaled the same way and the investor name
            // becomes the creditor text.
            bondDataSet = bondDataSet.updateField("origccy_intamt", "(investamount/drawamount)*origccy_intamt")
                    .updateField("rptccy_intamt", "(investamount/drawamount)*rptccy_intamt")
                    .updateField("textcreditor", "investorname");
            bondDataSet = bondDataSet.removeFields(new String[]{"investorname", "investorid", "investamount"});

            // The original single rows of every split bond are removed by id before the
            // per-investor rows are added back, so no interest is counted twice.
            resultSet = resultSet.filter("id not in (" + String.join(",", bondIds) + ")").union(bondDataSet);
        }
        return resultSet;
    }

    /**
     * Computes each bill's interest over the filter period and returns rows in the layout of
     * getRowMeta.
     */
    private DataSet callInterest(Map<String, Object> paramMap, DataSet loanBillDS) {
        Date beginDate = (Date)paramMap.get("filter_begindate");
        Date endDate = (Date)paramMap.get("filter_enddate");
        DataSetBuilder datasetBuilder = Algo.create("intBill").createDataSetBuilder(this.getRowMeta());
        // Maps bill id to the year rate chosen by dealRateDS; duplicate ids collapse to one entry,
        // the last row read winning.
        Map<Long, BigDecimal> loanBillIdMap = new HashMap<>(10);
        for (Row loanBillRow : loanBillDS.copy()) {
            loanBillIdMap.put(loanBillRow.getLong("id"), loanBillRow.getBigDecimal("yearrate"));
        }

        // Bills are loaded through InterestCalcHelper in batches of at most 100 ids.
        List<List<Long>> loanBillIdLists = ListUtils.splitList(new ArrayList<>(loanBillIdMap.keySet()), 100L);
        for (List<Long> loanBillIdList : loanBillIdLists) {
            List<DynamicObject> loanBills = InterestCalcHelper.getLoanBills(loanBillIdList);
            for (DynamicObject loanBill : loanBills) {
                long loanBillId = loanBill.getLong("id");
                // Principal is taken as of the begin date, and a bill with an empty principal gets
                // no interest row.
                BigDecimal principle = InterestCalcHelper.getPrinciple(loanBill, beginDate);
                if (!EmptyUtil.isEmpty(principle)) {
                    BigDecimal yearrate = loanBillIdMap.get(loanBillId);
                    IntBillExtInfo info;
                    try {
                        // The day after the end date is passed as the end argument; a
                        // TmcBizException for one bill is logged and that bill skipped, so one
                        // failure does not stop the report.
                        info = InterestCalcHelper.callInt(loanBill, beginDate, DateUtils.getNextDay(endDate, 1), principle);
                    } catch (TmcBizException e) {
                        logger.error("计算利息失败: loanBillId={}, error: {}", loanBillId, e.getMessage());
                        continue;
                    }
                    // A result without detail lines adds no row, which later drops the bill
                    // through the interestdays filter.
                    if (EmptyUtil.isNoEmpty(info) && EmptyUtil.isNoEmpty(info.getDetails())) {
                        Date intStartDate = info.getBeginDate();
                        Date intEndDate = info.getEndDate();
                        int interestDays = DateUtils.getDiffDays(intStartDate, intEndDate);
                        BigDecimal intAmt = info.getAmount();
                        // Values must stay in the same order and types as the fields in
                        // getRowMeta; the full calculation result is kept as JSON in intdetail.
                        Object[] row = new Object[]{loanBillId, intStartDate, intEndDate, interestDays, intAmt, principle, yearrate, JSON.toJSONString(info)};
                        datasetBuilder.append(row);
                    }
                }
            }
        }

        DataSet intBillSet = datasetBuilder.build();
        // Zero-interest rows are removed only when the flag is explicitly false; a missing flag
        // keeps them.
        Boolean isDisplayZore = (Boolean)paramMap.get("filter_isplayzore");
        if (isDisplayZore != null && !isDisplayZore) {
            intBillSet = intBillSet.filter("origccy_intamt <> 0");
        }

        return intBillSet;
    }

    /**
     * Schema of the interest rows built in callInterest; the field order must match the row arrays
     * appended there.
     */
    private RowMeta getRowMeta() {
        List<Field> field = new ArrayList<>();
        field.add(new Field("id", DataType.LongType));
        field.add(new Field("begindate", DataType.DateType));
        field.add(new Field("enddate", DataType.DateType));
        field.add(new Field("interestdays", DataType.IntegerType));
        field.add(new Field("origccy_intamt", DataType.BigDecimalType));
        field.add(new Field("principle", DataType.BigDecimalType));
        field.add(new Field("yearrate", DataType.BigDecimalType));
        field.add(new Field("intdetail", DataType.StringType));
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * Same selection as dealRateDS applied to balance rows keyed by accountbank and bizdate: with
     * a begin date, each account keeps the last bizdate on or before it, or its first bizdate if
     * all start later.
     */
    private DataSet getRealBalDS(DataSet loanBalDS, Map<String, Object> paramMap) {
        Date beginDate = (Date)paramMap.get("filter_begindate");
        DataSet dataSet = loanBalDS.copy().groupBy(new String[]{"accountbank"}).min("loandate").finish();
        String joinDateField = "loandate";
        if (EmptyUtil.isNoEmpty(beginDate)) {
            DataSet loanDS = loanBalDS.removeFields(new String[]{"loandate"});
            loanBalDS = loanDS.leftJoin(dataSet).on("accountbank", "accountbank").select(loanDS.getRowMeta().getFieldNames(), new String[]{"loandate"}).finish();
            DataSet lessDS = loanBalDS.copy().filter("to_char(loandate, 'yyyyMMdd') >= " + DateUtils.formatString(beginDate, "yyyyMMdd")).groupBy(new String[]{"accountbank"}).min("bizdate").finish();
            DataSet largeDS = loanBalDS.copy().filter("to_char(loandate, 'yyyyMMdd') < " + DateUtils.formatString(beginDate, "yyyyMMdd")).filter("to_char(bizdate, 'yyyyMMdd') <= " + DateUtils.formatString(beginDate, "yyyyMMdd")).groupBy(new String[]{"accountbank"}).max("bizdate").finish();
            dataSet = lessDS.union(largeDS);
            joinDateField = "bizdate";
        }

        dataSet = dataSet.leftJoin(loanBalDS).on("accountbank", "accountbank").on(joinDateField, "bizdate").select(loanBalDS.getRowMeta().getFieldNames()).finish();
        return dataSet;
    }

    /**
     * Picks one rate entry per bill: without a begin date the earliest effective one; with a begin
     * date the last one effective on or before it, or the first one if the bill's earliest entry
     * is after it. E.g. entries on days 1 and 10 with begin day 5 choose day 1; entries on days 8
     * and 10 choose day 8.
     */
    private DataSet dealRateDS(DataSet loanRateDS, Map<String, Object> paramMap) {
        Date beginDate = (Date)paramMap.get("filter_begindate");
        DataSet dataSet = loanRateDS.copy().groupBy(new String[]{"id"}).min("loandate").finish();
        String joinDateField = "loandate";
        if (EmptyUtil.isNoEmpty(beginDate)) {
            DataSet loanDS = loanRateDS.removeFields(new String[]{"loandate"});
            loanRateDS = loanDS.leftJoin(dataSet).on("id", "id").select(loanDS.getRowMeta().getFieldNames(), new String[]{"loandate"}).finish();
            // Bills whose earliest entry is on or after the begin date take their first effect
            // date.
            DataSet lessDS = loanRateDS.copy().filter("to_char(loandate, 'yyyyMMdd') >= " + DateUtils.formatString(beginDate, "yyyyMMdd")).groupBy(new String[]{"id"}).min("effectdate").finish();
            // Bills starting before the begin date take the latest effect date not after it; the
            // dates are compared as yyyyMMdd text, which keeps date order.
            DataSet largeDS = loanRateDS.copy().filter("to_char(loandate, 'yyyyMMdd') < " + DateUtils.formatString(beginDate, "yyyyMMdd")).filter("to_char(effectdate, 'yyyyMMdd') <= " + DateUtils.formatString(beginDate, "yyyyMMdd")).groupBy(new String[]{"id"}).max("effectdate").finish();
            dataSet = lessDS.union(largeDS);
            joinDateField = "effectdate";
        }

        // Joining back on id and the chosen date restores the yearrate of the selected entry.
        dataSet = dataSet.leftJoin(loanRateDS).on("id", "id").on(joinDateField, "effectdate").select(loanRateDS.getRowMeta().getFieldNames()).finish();
        return dataSet;
    }

    /**
     * Reads the rate-adjustment entries of the given bills, one row per entry, limited to effect
     * dates up to the end date.
     */
    private DataSet getLoanRateDataSet(Set<Long> ids, Map<String, Object> paramMap) {
        QFilter filter = new QFilter("id", "in", ids);
        Date endDate = (Date)paramMap.get("filter_enddate");
        filter.and(new QFilter("rateadjust_entry.ra_effectdate", "<=", endDate));
        return QueryServiceHelper.queryDataSet("loanBillRate", "cfm_loanbill", SELECT_LOANRATE_FIELDS, filter.toArray(), null);
    }

    /**
     * Chooses between the ifm bill and cfm bill queries based on the isfrom parameter.
     */
    private DataSet getLoanBillDataSet(ReportQueryParam queryParam) {
        QFilter qFilter = this.getQFilter(queryParam);
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        String selectFields;
        DataSet loanBillDS;
        if ("ifm".equals(paramMap.get("isfrom"))) {
            DynamicObject settleCenter = (DynamicObject)paramMap.get("filter_settlecenter");
            // The ifm query is limited to the selected settlement center and adds its name column
            // for grouping.
            qFilter.and(new QFilter("settlecenter.id", "=", settleCenter.getPkValue()));
            selectFields = "id, billno, org.id orgid, org.name org, currency, currency.name, finproduct.name finproduct,  creditor, textcreditor, startintdate, expiredate, drawamount, 0 sumlevel, loantype, settlecenter.name settlecenter";
            loanBillDS = QueryServiceHelper.queryDataSet("IFM_LoanBill", "ifm_loanbill", selectFields, qFilter.toArray(), null);
        } else {
            loanBillDS = QueryServiceHelper.queryDataSet("LoanBill", "cfm_loanbill", SELECT_LOAN_FIELDS, qFilter.toArray(), null);
        }

        return loanBillDS;
    }
    private DataSet getBondDataSet(Set<Long> bondIds) {
        QFilter filter = new QFilter("id", "in", bondIds);
        String selectFields = "id, billno, org.id orgid, org.name org, currency, currency.name, finproduct.name finproduct, " +
                " creditor, textcreditor, startintdate, expiredate, drawamount, 0 sumlevel, loantype," +
                "investor_entry, investor_entry.e_investorname investorname, investor_entry.e_investorid investorid, investor_entry.e_investamount investamount";
        return QueryServiceHelper.queryDataSet("bond","cfm_loanbill_bond", selectFields , filter.toArray(), null);
    }

    /**
     * Builds the bill filter: audited status with the queried organizations or an explicit bill
     * list, then the data source, start of interest by the end date and lender nature.
     */
    private QFilter getQFilter(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        /*状态的过滤*/
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        /*贷款合同*/
        String loanBillIds = (String)paramMap.get("filter_loanbill");
        if (EmptyUtil.isEmpty(loanBillIds)) {
            filter.and(new QFilter("org.id", "in", this.getQueryOrgIds(queryParam)));
        } else {
            // With bills chosen explicitly, those ids take the place of the organization filter;
            // the status filter stays.
            Set<Long> idSet = SerializationUtils.fromJsonString(loanBillIds, Set.class);
            filter.and(new QFilter("id", "in", idSet));
        }
        /*数据来源*/
        String dataSource = (String)paramMap.get("filter_datasource");
        filter = ReportFilterParamHelper.getDataSourceFilter(dataSource, filter);
        Date endDate = (Date)paramMap.get("filter_enddate");
        filter.and(new QFilter("startintdate", "<=", endDate));
        return ReportFilterParamHelper.initLenderNatureFilter(paramMap, filter);
    }

    /**
     * Collects ids of rows whose loantype is a bond; a copy is iterated so the caller's DataSet
     * can still be read.
     */
    private Set<Long> getBondIds(DataSet dataSet){
        Set<Long> ids = new HashSet<>(16);
        dataSet.copy().forEach(o ->{
            if(BizTypeEnum.isBond(o.getString("loantype"))){
                ids.add(o.getLong("id"));
            }
        });
        return ids;
    }
    private Set<Long> getDataSetIds(DataSet dataSet){
        Set<Long> ids = new HashSet<>(16);
        dataSet.copy().forEach(o ->{
            ids.add(o.getLong("id"));
        });
        return ids;
    }
    /**
     * Returns a zero-row set with a single orgname string column.
     */
    public static DataSet createEmptyDs() {
        RowMeta rowMeta = new RowMeta(new String[]{"orgname"}, new DataType[]{DataType.StringType});
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }
}
