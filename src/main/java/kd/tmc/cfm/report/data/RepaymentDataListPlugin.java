/*
 * Builds a repayment schedule report of loan principal and interest due, as detail rows mixed with
 * subtotal and total rows. query turns the report parameters into a filter, getBillAndEntryDs
 * reads bond, bank loan and syndicated loan bills with their plan entries and splits shared bills
 * by each creditor's share, and queryDataSet merges principal and interest rows and adds year,
 * quarter and month labels. The rows are then joined to exchange rates and scaled by the chosen
 * currency unit. getEndDataSet unions in the subtotals for the selected repayment date range, and
 * a final sort on seasonsort, monthsort and the inherited sumField column places them among the
 * detail rows.
 */
package kd.tmc.cfm.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class RepaymentDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Columns shared by every loan query: the expiry date falls back from the renewal expiry to
     * the original one, and sumlevel is a constant 0 on detail rows. The trailing comma lets each
     * variant append its own drawamount, finorginfo and rate columns.
     */
    private final static String LOAN_BASE_FIELDS = "id, org.id as companyid, org.name as company,finproduct.id finproductid, finproduct finproduct, " +
            "billno, bizdate, case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate, " +
            "currency.id currencyid, currency.name currency, currency currencyobj, 0 sumlevel, loancontractbill, " +
            "lastrepaydate, loantype, notrepayamount notrepayamt, ";
    /**
     * Plain bank loans keep the whole draw amount and the text creditor, with a share rate of 1.
     */
    private final static String LOAN_FIELDS = LOAN_BASE_FIELDS + "drawamount,textcreditor as finorginfo, 1 rate";

    /**
     * Syndicated loans yield one row per participating bank entry, and rate is that bank's share
     * of the total draw. For example, 300 of 1000 gives 0.3, which queryDataSet later applies to
     * the plan amounts.
     */
    private final static String LOAN_SL_FIELDS = LOAN_BASE_FIELDS + "banksyndicate_entry.e_shareamount drawamount, " +
            "banksyndicate_entry.e_bank.name as finorginfo, banksyndicate_entry.e_shareamount/drawamount rate";

    /**
     * Bonds yield one row per investor entry and keep the bill total as sumdrawamount, so
     * getBillAndEntryDs can compute the part that no investor covers.
     */
    private final static String LOAN_BOND_FIELDS = LOAN_BASE_FIELDS + "drawamount as sumdrawamount, investor_entry.e_investamount drawamount, " +
            "investor_entry.e_investorname as finorginfo, investor_entry.e_investamount/drawamount rate";
    /**
     * Plan columns are appended to a loan column list, and the leading comma joins them. The
     * paymenttype literal is mapped to a localized label in queryDataSet.
     */
    private final static String AMOUNT_REPAY_FIELDS = ",repayplan_entry.exrepaymentdate as exrepaydate, repayplan_entry.enotrepayamount as examount, 'repay' paymenttype";
    /**
     * Interest plan dates and amounts use the same aliases as the principal plan, so both sets can
     * be unioned.
     */
    private final static String AMOUNT_INTEREST_FIELDS = ",interest_entry.interesdate as exrepaydate, interest_entry.interestcalamount as examount,'interest' paymenttype";
    /**
     * Every bond column except drawamount, finorginfo and rate, so grouping on it gathers all
     * investor rows of one bill plan entry into a single row.
     */
    private final static String GROUPFIELDS = "id, companyid, company, finproductid, finproduct, "
            + "billno, bizdate, expiredate, currencyid, currency, currencyobj, sumlevel, "
            + "loancontractbill, lastrepaydate, loantype, notrepayamt, "
            + "exrepaydate, examount, paymenttype, sumdrawamount";

    /**
     * Common column order that the bond, bank loan and syndicated sets are reduced to before they
     * are unioned.
     */
    private final static String SELECTFIELDS = "id, companyid, company, finproductid, finproduct, "
            + "billno, bizdate, expiredate, currencyid, currency, currencyobj, sumlevel, loancontractbill, "
            + "lastrepaydate, loantype, notrepayamt, drawamount, finorginfo, rate, "
            + "exrepaydate, examount, paymenttype";

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }

    /**
     * Each stage returns a new data set. The empty result is returned when no plan kind is
     * selected or when the date range matches no case in getEndDataSet.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(param);
        // Must run before the bill queries, because getBillAndEntryDs reads isloanbillbondonly
        // from the map.
        setCustomParam(param, paramMap);
        QFilter baseFilter = getBaseFilter();
        QFilter filter = baseFilter.and(ReportFilterParamHelper.initCfmReportFilter(paramMap));
        //初始化本位币
        DynamicObject currency = (DynamicObject) paramMap.get("currency");
        // Id of the reporting currency, which becomes the constant cny column on every output row.
        Long currencyID = currency.getLong("id");
        String statdim = (String) paramMap.get("statdim");
        // Null for a statistic dimension outside the four handled values.
        String[] orderByField = this.getOrderByField(statdim);
        List<String> sumFields = new ArrayList<>();
        // Only the plan amount is summed into subtotals, so other amount columns are null on
        // subtotal rows.
        sumFields.add("examount");

        // 获取款项明细dataset
        DataSet initDataSet = this.queryDataSet(paramMap, filter, orderByField);

        // Null here means the warnings parameter switched off both principal and interest.
        if (initDataSet == null) {
            return ReportCommonHelper.createEmptyDataSet();
        }

        // 获取汇率dataset
        DataSet rateDataSet = this.getExChangeRateDs(initDataSet, paramMap);

        // The left join keeps plan rows even when no rate row matches their currency. The rate is
        // renamed exchgRate for the unit conversion that follows.
        DataSet dataSetjoin = initDataSet.copy().join(rateDataSet, JoinType.LEFT).on("currencyid", "tarcurrency")
                .select(new String[]{"companyid", "company", "exrepaydate", "year", "season", "month", "examount", "paymenttype",
                        "finorginfo", "finproductid", "finproduct", "currency", "billno", "drawamount", "notrepayamt", "bizdate", "expiredate",
                        "sumlevel", "currencyid", "rate as exchgRate"}).finish();

        // Must be a numeric string, because getRateUnitDataSet parses it with new BigDecimal.
        String currencyUnit = (String) paramMap.get("currencyunit");
        //按单位组织dataset
        DataSet dataSet = this.getRateUnitDataSet(dataSetjoin, currencyUnit);

        //按期间查询条件汇总组织dataset
        String repayDate = (String) paramMap.get("repaydateranges");
        DataSet endDataSet = this.getEndDataSet(repayDate, dataSet, sumFields, statdim);

        // Null when repaydateranges is not one of the range codes handled in getEndDataSet.
        if (endDataSet == null) {
            return ReportCommonHelper.createEmptyDataSet();
        }
        // Sort keys run from the grouping dimension (product descending) down to year, the
        // inherited sumField, season, seasonsort, month, monthsort, then date and bill number.
        // This lets the sort columns written by getEndDataSet rank subtotals within their period.
        if (statdim.equals("finproductfinorginfo")) {
            endDataSet = endDataSet.orderBy(new String[]{"finproduct desc", "finorginfo", "year", this.sumField, "season", "seasonsort", "month", "monthsort", "exrepaydate", "billno"});
        } else if (statdim.equals("finproductfinorgcomp")) {
            endDataSet = endDataSet.orderBy(new String[]{"finproduct desc", "finorginfo", "company", "year", this.sumField, "season", "seasonsort", "month", "monthsort", "exrepaydate", "billno"});
        } else {
            // For company, the company name leads the sort; for any other value, including
            // finorginfo, the creditor name does.
            String groupFields = "company".equals(statdim) ? "company" : "finorginfo";
            endDataSet = endDataSet.orderBy(new String[]{groupFields + " desc", "year", this.sumField, "season", "seasonsort", "month", "monthsort", "exrepaydate", "billno"});
        }

        // cny carries the reporting currency id for the converted amounts, and cny_original
        // carries each row's own currency id for the _original amounts.
        return endDataSet.addField(currencyID.toString(), "cny").addField("currencyid", "cny_original");
    }

    /**
     * Gives the sort order used when plan rows are first read, and null for an unknown dimension.
     */
    private String[] getOrderByField(String statdim) {
        String[] orderByField = null;
        switch (statdim) {
            case "finproductfinorginfo":
                orderByField = new String[]{"finproduct", "finorginfo"};
                break;
            case "finproductfinorgcomp":
                orderByField = new String[]{"finproduct", "finorginfo", "company"};
                break;
            case "company":
                orderByField = new String[]{"company"};
                break;
            case "finorginfo":
                orderByField = new String[]{"finorginfo"};
                break;
            default:
                break;
        }
        return orderByField;
    }

    /**
     * Adds subtotal rows by range: custom adds quarter subtotals, and both week ranges add only
     * the grand total. nextmonth and thismonth add month subtotals, thisquarter adds quarter and
     * month subtotals, and thisyear adds year and quarter subtotals. Every handled range gets a
     * grand total, and any other value returns null.
     */
    private DataSet getEndDataSet(String repayDate, DataSet dataSet, List<String> sumFields, String statdim) {

        List<String> yearGroupFields = null;
        List<String> seasonGroupFields = null;
        List<String> monthGroupFields = null;
        // Grouping keys nest from the dimension down to year, season and month, so each subtotal
        // level sums inside its parent.
        if ("finproductfinorginfo".equals(statdim)) {
            yearGroupFields = Arrays.asList(new String[]{"finproduct", "finorginfo", "year"});
            seasonGroupFields = Arrays.asList(new String[]{"finproduct", "finorginfo", "year", "season"});
            monthGroupFields = Arrays.asList(new String[]{"finproduct", "finorginfo", "year", "season", "month"});
        } else if ("finproductfinorgcomp".equals(statdim)) {
            yearGroupFields = Arrays.asList(new String[]{"finproduct", "finorginfo", "company", "year"});
            seasonGroupFields = Arrays.asList(new String[]{"finproduct", "finorginfo", "company", "year", "season"});
            monthGroupFields = Arrays.asList(new String[]{"finproduct", "finorginfo", "company", "year", "season", "month"});

        } else {
            // Any dimension other than the two product combinations groups by a single column:
            // company, or otherwise the creditor.
            String groupFields = "company".equals(statdim) ? "company" : "finorginfo";
            yearGroupFields = Arrays.asList(new String[]{groupFields, "year"});
            seasonGroupFields = Arrays.asList(new String[]{groupFields, "year", "season"});
            monthGroupFields = Arrays.asList(new String[]{groupFields, "year", "season", "month"});
        }

        DataSet endDataSet = null;
        switch (repayDate) {
            case "custom":
                // Quarter subtotals are taken before dataSet gets its sort columns, so they
                // receive them afterwards in the same order to keep the union columns aligned.
                // Their seasonsort of 2, against 0 on detail rows, ranks them later when the
                // higher sort keys are equal.
                DataSet dataSetSeason = this.addTotalDataSet(dataSet, seasonGroupFields, sumFields, "paymenttype", "season", "0");
                dataSetSeason = dataSetSeason.addField("2", "seasonsort").addField("0", "monthsort");
                dataSet = dataSet.addField("0", "seasonsort").addField("0", "monthsort");
                // The grand total is taken after the sort columns exist, so its rows get them as
                // null. Grouping only on sumField gives one total row per distinct sumField value,
                // and the quoted label fills paymenttype.
                DataSet dataSetSum = this.addTotalDataSet(dataSet, Collections.singletonList(this.sumField), sumFields, "paymenttype", "'" + this.getTotalMsg() + "'", "4");
                endDataSet = dataSet.union(dataSetSeason).union(dataSetSum);
                break;
            case "thisweek":
            case "nextweek":
                dataSet = dataSet.addField("0", "seasonsort").addField("0", "monthsort");
                dataSetSum = this.addTotalDataSet(dataSet, Collections.singletonList(this.sumField), sumFields, "paymenttype", "'" + this.getTotalMsg() + "'", "4");
                endDataSet = dataSet.union(dataSetSum);
                break;
            case "nextmonth":
                // Month subtotals get monthsort 1, against 0 on detail rows.
                DataSet dataSetMonth = this.addTotalDataSet(dataSet, monthGroupFields, sumFields, "paymenttype", "month", "0");
                dataSetMonth = dataSetMonth.addField("0", "seasonsort").addField("1", "monthsort");
                dataSet = dataSet.addField("0", "seasonsort").addField("0", "monthsort");
                dataSetSum = this.addTotalDataSet(dataSet, Collections.singletonList(this.sumField), sumFields, "paymenttype", "'" + this.getTotalMsg() + "'", "4");
                endDataSet = dataSet.union(dataSetMonth).union(dataSetSum);
                break;
            case "thisyear":
                // Year subtotals carry 3 in the sumField column, while quarter subtotals carry 0.
                DataSet dataSetYear = this.addTotalDataSet(dataSet, yearGroupFields, sumFields, "paymenttype", "year", "3");
                dataSetSeason = this.addTotalDataSet(dataSet, seasonGroupFields, sumFields, "paymenttype", "season", "0");
                dataSetYear = dataSetYear.addField("0", "seasonsort").addField("0", "monthsort");
                dataSetSeason = dataSetSeason.addField("2", "seasonsort").addField("0", "monthsort");
                dataSet = dataSet.addField("0", "seasonsort").addField("0", "monthsort");
                dataSetSum = this.addTotalDataSet(dataSet, Collections.singletonList(this.sumField), sumFields, "paymenttype", "'" + this.getTotalMsg() + "'", "4");
                endDataSet = dataSet.union(dataSetYear).union(dataSetSeason).union(dataSetSum);
                break;
            case "thisquarter":
                dataSetSeason = this.addTotalDataSet(dataSet, seasonGroupFields, sumFields, "paymenttype", "season", "0");
                dataSetMonth = this.addTotalDataSet(dataSet, monthGroupFields, sumFields, "paymenttype", "month", "0");
                dataSetSeason = dataSetSeason.addField("2", "seasonsort").addField("0", "monthsort");
                dataSetMonth = dataSetMonth.addField("0", "seasonsort").addField("1", "monthsort");
                dataSet = dataSet.addField("0", "seasonsort").addField("0", "monthsort");
                dataSetSum = this.addTotalDataSet(dataSet, Collections.singletonList(this.sumField), sumFields, "paymenttype", "'" + this.getTotalMsg() + "'", "4");
                endDataSet = dataSet.union(dataSetSeason).union(dataSetMonth).union(dataSetSum);
                break;
            case "thismonth":
                dataSetMonth = this.addTotalDataSet(dataSet, monthGroupFields, sumFields, "paymenttype", "month", "0");
                dataSetMonth = dataSetMonth.addField("0", "seasonsort").addField("1", "monthsort");
                dataSet = dataSet.addField("0", "seasonsort").addField("0", "monthsort");
                dataSetSum = this.addTotalDataSet(dataSet, Collections.singletonList(this.sumField), sumFields, "paymenttype", "'" + this.getTotalMsg() + "'", "4");
                endDataSet = dataSet.union(dataSetMonth).union(dataSetSum);
                break;
        }
        return endDataSet;
    }

    /**
     * Keeps a pre-conversion copy of each amount, converts the source column to the reporting
     * currency with exchgRate, and divides both by the unit. Example: examount 50000, exchgRate 7
     * and unit 10000 give examount 35 and examount_original 5. The copies are added before the
     * updates overwrite the source columns.
     */
    private DataSet getRateUnitDataSet(DataSet dataSet, String currencyUnit) {
        BigDecimal unit = new BigDecimal(currencyUnit);
        return dataSet.addField("examount", "examount_original")
                .addField("drawamount", "drawamount_original")
                .addField("notrepayamt", "notrepayamt_original")
                .updateField("examount", String.format("examount * exchgRate/%s", unit))
                .updateField("examount_original", String.format("examount_original/%s", unit))
                .updateField("drawamount", String.format("drawamount * exchgRate/%s", unit))
                .updateField("drawamount_original", String.format("drawamount_original/%s", unit))
                .updateField("notrepayamt", String.format("notrepayamt * exchgRate/%s", unit))
                .updateField("notrepayamt_original", String.format("notrepayamt_original/%s", unit));
    }

    /**
     * Returns null when the warnings parameter switches off both plan kinds.
     */
    private DataSet queryDataSet(Map<String, Object> paramMap, QFilter filter, String[] orderByField) {

        DataSet loanBillRepayDs = null;
        DataSet loanBillInterestDs = null;

        if (this.isNeedWarn(paramMap, "payprincipal")) {
            // copy() keeps the principal date and unpaid-amount conditions off the shared filter,
            // which the interest branch extends next. Only plan entries with an unpaid amount
            // above zero are kept.
            QFilter repayFilter = filter.copy().and(queryPlanQFilter(paramMap, "repayplan_entry.exrepaymentdate"));
            repayFilter.and(new QFilter("repayplan_entry.enotrepayamount", ">", 0));
            loanBillRepayDs = this.getBillAndEntryDs(paramMap, repayFilter, AMOUNT_REPAY_FIELDS);
        }
        if (this.isNeedWarn(paramMap, "payinterest")) {
            // The interest branch extends the caller's filter itself, so later code must not
            // expect filter to hold only its original conditions.
            filter = filter.and(queryPlanQFilter(paramMap, "interest_entry.interesdate"));
            filter.and(new QFilter("interest_entry.intstate", "=", "0"));
            loanBillInterestDs = this.getBillAndEntryDs(paramMap, filter, AMOUNT_INTEREST_FIELDS);
        }
        DataSet repayAndInterestDs = null;
        // The two sets are unioned only when both kinds were queried; otherwise whichever set
        // exists, or null, passes on.
        if (loanBillRepayDs == null) {
            repayAndInterestDs = loanBillInterestDs;
        } else if (loanBillInterestDs == null) {
            repayAndInterestDs = loanBillRepayDs;
        } else {
            repayAndInterestDs = loanBillRepayDs.union(loanBillInterestDs);
        }

        if (repayAndInterestDs != null) {
            // Builds labels from the plan date. season is the year text plus the quarter label
            // chosen by month 1-3, 4-6, 7-9 or otherwise; year adds the year subtotal label; month
            // joins the year, the two-digit month and the month subtotal label. Plan and unpaid
            // amounts are scaled by rate to the creditor's share, e.g. 1000 at 0.3 gives 300,
            // while drawamount is already the share.
            repayAndInterestDs = repayAndInterestDs.select(
                    new String[]{
                            "concat(concat(TO_CHAR(exrepaydate,'yyyy'),'" + this.getYearstrMsg() + "'),"
                                    + "case when MONTH(exrepaydate) >= 1 and MONTH(exrepaydate) <= 3 then '" + this.getQuarterFirstMsg() + "'"
                                    + "when MONTH(exrepaydate) >= 4 and MONTH(exrepaydate) <= 6 then '" + this.getQuarterSecMsg() + "'"
                                    + "when MONTH(exrepaydate) >= 7 and MONTH(exrepaydate) <= 9 then'" + this.getQuarterThirdMsg() + "'"
                                    + "else'" + this.getQuarterFourthMsg() + "' end) as season",
                            "concat( TO_CHAR(exrepaydate,'yyyy'),'" + this.getYearTotalMsg() + "')as year",
                            "concat( TO_CHAR(exrepaydate,'yyyy'),'" + this.getYearstrMsg() + "',TO_CHAR(exrepaydate,'MM'),'" + this.getMonthTotalMsg() + "') as month",
                            "id", "companyid", "company", "finorginfo", "finproductid", "finproduct", "currencyid", "currency", "currencyobj", "billno", "drawamount",
                            "bizdate", "expiredate", "sumlevel", "loancontractbill",
                            "exrepaydate", "examount*rate as examount", "notrepayamt*rate notrepayamt",
                            "( case when paymenttype='repay' then '" + this.getRepaymentMsg() + "' else '" + this.getInterestMsg() + "' end ) as paymenttype"
                    })
                    .orderBy(orderByField);
        }

        return repayAndInterestDs;
    }

    /**
     * Reads bond bills and then, unless the bond-only flag is true, bank loans and syndicated
     * loans. Each query uses the same filter plus a loan type condition and the given plan
     * columns, and the non-empty sets are unioned in one column layout.
     */
    private DataSet getBillAndEntryDs(Map<String, Object> paramMap, QFilter filter, String fields) {

        QFilter loanTypeFilter = ReportFilterParamHelper.getLoanTypeFilter(LoanTypeEnum.BOND.getValue());
        DataSet bondBillDs = QueryServiceHelper.queryDataSet("cfmLoanBill", "cfm_loanbill_bond", LOAN_BOND_FIELDS + fields, new QFilter[]{filter, loanTypeFilter}, null);
        String otherName = ResManager.loadKDString("其他", "RepaymentFormListPlugin_29", "tmc-cfm-report", new Object[0]);
        // Fills in missing investor data: a bond with no investor row keeps its whole amount at
        // rate 1 under the localized "other" creditor label. The list is split on commas, so
        // neither its expressions nor that label may contain a comma.
        final String SELECTS = "id, companyid, company, finproductid, finproduct, "
                + "billno, bizdate, expiredate, currencyid, currency, currencyobj, sumlevel, loancontractbill, "
                + "lastrepaydate, loantype, notrepayamt, sumdrawamount, "
                + "exrepaydate, examount, paymenttype,"
                + "case when drawamount=null then sumdrawamount else drawamount end as drawamount,"
                + " case when rate=null then 1 else rate end as rate,"
                + " case when finorginfo=null then '" + otherName + "' else finorginfo end as finorginfo";
        bondBillDs = bondBillDs.select(SELECTS.split(","));

        //投资人份额合计不足借款金额时，剩余部分补一行"其他"
        DataSet otherDS = bondBillDs.copy().filter("rate!=1")
                .groupBy(GROUPFIELDS.split(","))
                .sum("drawamount")
                .sum("rate")
                .finish()
                .filter("rate!=1"); //此处再过滤下
        // The gap becomes a row for the remaining share: in the example, rate is 1 - 0.9 = 0.1 and
        // drawamount is 1000 - 900 = 100.
        otherDS = otherDS.updateField("rate", "1-rate")
                .updateField("drawamount", "sumdrawamount-drawamount")
                .addField("'" + otherName + "'", "finorginfo");
        otherDS = otherDS.select(SELECTS.split(","));
        bondBillDs = bondBillDs.union(otherDS);
        // Drops sumdrawamount, so the bond set matches the bank loan column layout for the later
        // union.
        bondBillDs = bondBillDs.select(SELECTFIELDS.split(","));
        // 只查询杠杆
        if (Boolean.TRUE.equals(paramMap.get("isloanbillbondonly"))) {
            return bondBillDs;
        }

        // 查询借款贷款
        loanTypeFilter = ReportFilterParamHelper.getLoanTypeFilter(LoanTypeEnum.BANKLOAN.getValue());
        DataSet loanBillDs = QueryServiceHelper.queryDataSet("cfmLoanBill", "cfm_loanbill", LOAN_FIELDS + fields, new QFilter[]{filter, loanTypeFilter}, null);

        // 银团贷款按参贷行及份额比例拆分
        loanTypeFilter = ReportFilterParamHelper.getLoanTypeFilter(LoanTypeEnum.BANKSLOAN.getValue());
        // Each syndicated bill yields one row per bank share entry.
        DataSet slBillDs = QueryServiceHelper.queryDataSet("cfmLoanBill", "cfm_loanbill", LOAN_SL_FIELDS + fields, new QFilter[]{filter, loanTypeFilter}, null);

        // Empty sets are left out of the union.
        if (!slBillDs.isEmpty()) {
            loanBillDs = loanBillDs.union(slBillDs);
        }
        if (!bondBillDs.isEmpty()) {
            loanBillDs = loanBillDs.union(bondBillDs);
        }

        return loanBillDs;
    }

    /**
     * With no warnings value, both principal and interest are included. Otherwise a kind is
     * included when its key occurs anywhere in the string.
     */
    private boolean isNeedWarn(Map<String, Object> paramMap, String key) {
        String warnings = (String) paramMap.get("warnings");
        if (EmptyUtil.isEmpty(warnings)) {
            return true;
        } else if (warnings.contains(key)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Groups a copy of rowSet by groupFields and sums sumFields, then rebuilds rowSet's full
     * column list in rowSet's order. Grouping and summed columns keep their values, sumNameField
     * takes the season expression as its label, the sumField column (when not a grouping key)
     * takes order_str, and every other column is null. Keeping rowSet's column order lets callers
     * union the result with rowSet.
     */
    protected DataSet addTotalDataSet(DataSet rowSet, List<String> groupFields, List<String> sumFields, String sumNameField, String season, String order_str) {
        DataSet dsTemp = rowSet.copy();
        GroupbyDataSet gdsTemp = dsTemp.groupBy(groupFields.toArray(new String[groupFields.size()]));

        for (String sum : sumFields) {
            gdsTemp.sum(sum);
        }

        DataSet ds = gdsTemp.finish();
        List<String> selectField = new LinkedList<>();
        Field[] fields = rowSet.getRowMeta().getFields();

        for (Field field : fields) {
            if (groupFields.contains(field.getName()) || sumFields.contains(field.getName())) {
                selectField.add(field.getName());
            } else if (field.getName().equals(sumNameField)) {
                selectField.add(season + " as " + field.getName());
            } else if (field.getName().equals(this.sumField)) {
                selectField.add(order_str + " as " + this.sumField);
            } else {
                selectField.add("NULL as " + field.getName());
            }
        }

        return ds.select(String.join(",", selectField));
    }

    /**
     * Combines an optional account bank condition, used only when the id is set and non-zero, with
     * the repayment date range filter on the given plan date field.
     */
    public static QFilter queryPlanQFilter(Map<String, Object> paramMap, String datefield) {
        QFilter actfilter = null;
        Long actId = (Long) paramMap.get("accountbank");
        if (actId != null && actId.intValue() != 0) {
            actfilter = new QFilter("accountbank", "=", actId);
        }
        QFilter repayDateFilter = ReportFilterParamHelper.buildDateRangesFilter((String) paramMap.get("repaydateranges"), datefield, "repaydateranges", paramMap);
        return actfilter == null ? repayDateFilter : actfilter.and(repayDateFilter);
    }

    /**
     * Limits bills to those drawn or partly repaid that have an organization set.
     */
    public static QFilter getBaseFilter() {
        return new QFilter("drawtype", "in", Arrays.asList(DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue()))
                .and("org", "!=", 0);
    }

    /**
     * The localized labels below fill the paymenttype column on detail rows and form the year,
     * quarter, month and total texts on labels and subtotal rows.
     */
    private String getRepaymentMsg() {
        return ResManager.loadKDString("偿还本金", "RepaymentDataListPlugin_8", "tmc-cfm-report", new Object[0]);
    }

    private String getYearstrMsg() {
        return ResManager.loadKDString("年", "RepaymentDataListPlugin_11", "tmc-cfm-report", new Object[0]);
    }

    private String getInterestMsg() {
        return ResManager.loadKDString("付利息", "RepaymentDataListPlugin_9", "tmc-cfm-report", new Object[0]);
    }

    private String getQuarterFirstMsg() {
        return ResManager.loadKDString("1季度小计", "RepaymentDataListPlugin_12", "tmc-cfm-report", new Object[0]);
    }

    private String getQuarterSecMsg() {
        return ResManager.loadKDString("2季度小计", "RepaymentDataListPlugin_13", "tmc-cfm-report", new Object[0]);
    }

    private String getQuarterThirdMsg() {
        return ResManager.loadKDString("3季度小计", "RepaymentDataListPlugin_14", "tmc-cfm-report", new Object[0]);
    }

    private String getQuarterFourthMsg() {
        return ResManager.loadKDString("4季度小计", "RepaymentDataListPlugin_21", "tmc-cfm-report", new Object[0]);
    }

    private String getYearTotalMsg() {
        return ResManager.loadKDString("年小计", "RepaymentDataListPlugin_16", "tmc-cfm-report", new Object[0]);
    }

    private String getMonthTotalMsg() {
        return ResManager.loadKDString("月小计", "RepaymentDataListPlugin_18", "tmc-cfm-report", new Object[0]);
    }

    private String getTotalMsg() {
        return ResManager.loadKDString("合计", "RepaymentDataListPlugin_10", "tmc-cfm-report", new Object[0]);
    }

    /**
     * Only isloanbillbondonly is copied from the custom parameters into the query map, where
     * getBillAndEntryDs looks it up.
     */
    private void setCustomParam(ReportQueryParam param, Map<String, Object> paramMap) {
        Map<String, Object> customParam = param.getCustomParam();
        if (customParam.containsKey("isloanbillbondonly")) {
            paramMap.put("isloanbillbondonly", customParam.get("isloanbillbondonly"));
        }
    }


    /**
     * Names the currency column that LOAN_BASE_FIELDS selects as currencyobj.
     */
    @Override
    protected String getCurrencyField() {
        return "currencyobj";
    }

}
