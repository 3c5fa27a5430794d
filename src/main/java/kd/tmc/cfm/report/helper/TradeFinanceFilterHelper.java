/*
 * Builds the QFilter conditions and grouped Algo data sets behind a trade-finance report, reading
 * its inputs from a report parameter map keyed by filter names. The filter builders turn
 * selections (organisations, creditors, products, currencies, business-date ranges) into
 * conditions; several return null when nothing is selected, and loanBillQFilter AND-combines
 * several of them for loan bills. The data set methods take a list of loan bill ids, query a
 * related entity and emit rows keyed by the shared "loanbillid" column, so callers can join them
 * back to loan bills. changeUnit later rescales the amount columns of such a joined data set.
 */
package kd.tmc.cfm.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeFinanceFilterHelper {

    /**
     * Alias given to the loan bill id in every data set built here, so all of them can be joined
     * or grouped on the same column.
     */
    public static final String LOANBILLID = "loanbillid";

    /**
     * 贷款单过滤过滤条件
     */
    public static QFilter loanBillQFilter(Map<String, Object> paramMap) {
        // Only audited and confirmed loan bills are reported.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and(new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue()));

        // The value is unboxed directly, so the map is expected to hold a Boolean under this key.
        Boolean includeClose = (Boolean) paramMap.get("filter_includecloseout");
        if (!includeClose) {
            // Excluding closed-out bills also drops any bill with nothing left unpaid.
            qFilter.and(new QFilter("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue()))
                    .and(new QFilter("notrepayamount", ">", BigDecimal.ZERO));
        }
        // The product and currency sub-filters are null when nothing is selected for them.
        qFilter.and(ReportFilterParamHelper.initOrgOrViewFilter(paramMap));
        qFilter.and(initBizdateFilter(paramMap));
        qFilter.and(initFinProductFilter(paramMap));
        qFilter.and(initCurrencyFilter(paramMap));
        return qFilter;
    }

    /**
     * Sums repaid principal per loan bill from audited, confirmed repayment entries dated up to
     * the cutoff day.
     */
    public static DataSet repaymentDS(List<Long> loanBillIds, Date cutoffDate, Class clazz) {
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Comparing with "before the next day" keeps the whole cutoff day, whatever time part the
        // cutoff date carries.
        qFilter.and(new QFilter("loans.e_loanbill", "in",loanBillIds)).
                and(new QFilter("bizdate","<",DateUtils.getNextDay(cutoffDate, 1)))
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        // The Algo name is the caller class name plus a suffix; each repayment entry line comes
        // back as one row.
        DataSet repaymentDS = QueryServiceHelper.queryDataSet(clazz.getName() + "_repayment", "cfm_repaymentbill",
                "loans.e_loanbill as loanbillid , loans.e_repayamount as paidamount", qFilter.toArray(),null);
        // Grouping folds the entry lines into one row per loan bill, with paidamount holding their
        // total.
        repaymentDS  = repaymentDS.groupBy(new String[]{LOANBILLID}).sum("paidamount", "paidamount").finish();

        return repaymentDS;
    }

    /**
     * Sums interestcalamount per loan bill over interest plan entries whose intstate is "0", with
     * no date limit.
     */
    public static DataSet interestplanDS(List<Long> loanBillIds, Class clazz) {
        QFilter qFilter = new QFilter("id", "in",loanBillIds);
        qFilter.and(new QFilter("interest_entry.intstate","=","0"));
        DataSet interestplanDS = QueryServiceHelper.queryDataSet(clazz.getName() + "_repayplan", "cfm_loanbill",
                "id as loanbillid , interest_entry.interestcalamount as interestcalamount", qFilter.toArray(),null);
        interestplanDS  = interestplanDS.groupBy(new String[]{LOANBILLID}).sum("interestcalamount", "interestcalamount").finish();

        return interestplanDS;
    }
    /**
     * 利息总额
     */
    public static DataSet interestallDS(List<Long> loanBillIds, Class clazz) {
        // Audited interest bills of any date are summed into totalpaidinstamt, unlike interestDS,
        // which stops at the cutoff day and names its sum paidintamt.
        QFilter intQFilter = new QFilter("sourcebillid", "in", loanBillIds);
        intQFilter.and(new QFilter("billstatus","=",BillStatusEnum.AUDIT.getValue()));
        DataSet interestDS = QueryServiceHelper.queryDataSet(clazz.getName() + "_interest", "cfm_interestbill",
                "sourcebillid as loanbillid , actualinstamt as actualinstamt", intQFilter.toArray(),null);
        interestDS = interestDS.groupBy(new String[]{LOANBILLID}).sum("actualinstamt", "totalpaidinstamt").finish();
        return interestDS;
    }

    /**
     * 还本利息单
     */
    public static DataSet interestDS(List<Long> loanBillIds, Date cutoffDate, Class clazz) {
        // Same source as interestallDS, but only bills dated up to and including the cutoff day
        // are summed, into paidintamt.
        QFilter qFilter = new QFilter("sourcebillid", "in", loanBillIds);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and(new QFilter("bizdate", "<", DateUtils.getNextDay(cutoffDate, 1)));

        DataSet interestDS = QueryServiceHelper.queryDataSet(clazz.getName() + "_interest", "cfm_interestbill",
                "sourcebillid as loanbillid , actualinstamt as actualinstamt", qFilter.toArray(),null);
        interestDS = interestDS.groupBy(new String[]{LOANBILLID}).sum("actualinstamt", "paidintamt").finish();
        return interestDS;
    }

    /**
     * Returns, per loan bill, the yearly rate of the rate adjustment entry with the latest confirm
     * date on or before the cutoff day.
     */
    public static DataSet interestRateDS(List<Long> loanBillIds, Date cutoffDate, Class clazz) {
        QFilter qFilter = new QFilter("id", "in", loanBillIds);
        qFilter.and(new QFilter("rateadjust_entry.ra_confirmdate", "<", DateUtils.getNextDay(cutoffDate, 1)));

        DataSet intRateDS = QueryServiceHelper.queryDataSet(clazz.getName() + "_interestrate", "cfm_loanbill",
                "id as loanbillid, rateadjust_entry.ra_yearrate as intrate , rateadjust_entry.ra_confirmdate as confirmdate", qFilter.toArray(),null);

        //取确定日期最大的利率
        DataSet maxDS = intRateDS.copy().groupBy(new String[]{LOANBILLID}).max("confirmdate", "maxconfirmdate").finish();
        // Joining the latest confirm date back to the entries picks that entry's rate; entries
        // confirmed on day 1 at 3.5 and day 5 at 4.0 yield 4.0. Two entries sharing the latest
        // confirm date both come through as separate rows.
        intRateDS = maxDS.leftJoin(intRateDS).on(LOANBILLID, LOANBILLID).on("maxconfirmdate", "confirmdate")
                .select(new String[]{LOANBILLID, "intrate"}).finish();

        return intRateDS;
    }

    /**
     * Builds one loanbillid/bondintrate row per bond-type loan; other loan types produce no row.
     */
    public static DataSet bondInterestRateDS(List<Long> loanBillIds, Date cutoffDate, Class clazz) {
        QFilter qFilter = new QFilter("id", "in", loanBillIds);

        DataSet intRateDS = QueryServiceHelper.queryDataSet(clazz.getName() + "_bondinterestrate", "cfm_loanbill_bond",
                "id as loanbillid, interesttype,loantype, loanrate, referencerate.number as referRate", qFilter.toArray(),null);
        List<Field> field = new ArrayList<>();
        field.add(new Field(LOANBILLID, DataType.LongType));
        field.add(new Field("bondintrate", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        // The output rows are built in memory rather than queried, because the rate depends on the
        // interest type of each row.
        Algo algo = Algo.create("");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        Iterator<Row> it = intRateDS.copy().iterator();
        while (it.hasNext()) {
            Row row = it.next();
            Long id = row.getLong(LOANBILLID);
            String loanType = row.getString("loantype");
            if (LoanTypeEnum.BOND.getValue().equals(loanType)) {
                String interestType = row.getString("interesttype");
                BigDecimal intRate = null;
                // Fixed and agreed interest use the loan's own rate; any other interest type looks
                // up the market reference rate by its number as of the cutoff date.
                if (InterestTypeEnum.FIXED.getValue().equals(interestType)
                        || InterestTypeEnum.AGREE.getValue().equals(interestType)) {
                    intRate = row.getBigDecimal("loanrate");
                } else {
                    String referRate = row.getString("referRate");
                    intRate = MarketDataServiceHelper.referRate(referRate, cutoffDate);
                }
                Object[] obj = {id, intRate};
                dsBuilder.append(obj);
            }
        }

        return dsBuilder.build();
    }


    /**
     * Returns a data set with one string column named "empty" and no rows.
     */
    public static DataSet createEmptyDS() {
        RowMeta rowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }

    /**
     * The divisor is spliced into each expression as text, so it must be a valid numeric
     * expression. The three _statccy columns are added first from the unscaled amounts times rate,
     * then divided; with drawamount 20000, rate 7 and divisor "10000", drawamount_statccy is 14
     * and drawamount becomes 2. The data set must hold a rate column and every listed amount
     * column.
     */
    public static DataSet changeUnit(DataSet origDS, String divisor) {
        return origDS.addField(String.format("%s*rate/%s", "drawamount", divisor), "drawamount_statccy")
                .addField(String.format("%s*rate/%s", "unpaidamt", divisor), "unpaidamt_statccy")
                .addField(String.format("%s*rate/%s", "unpaidintamt", divisor), "unpaidintamt_statccy")
                .updateField("paidamt", String.format("%s/%s", "paidamt", divisor))
                .updateField("estinterestamt", String.format("%s/%s", "estinterestamt", divisor))
                .updateField("paidintamt", String.format("%s/%s", "paidintamt", divisor))
                .updateField("contractamt", String.format("%s/%s", "contractamt", divisor))
                .updateField("drawamount", String.format("%s/%s", "drawamount", divisor))
                .updateField("unpaidintamt", String.format("%s/%s", "unpaidintamt", divisor))
                .updateField("unpaidamt", String.format("%s/%s", "unpaidamt", divisor));
    }

    /**
     * 出借方
     */
    public static QFilter initCreditorFilter(Map<String, Object> paramMap) {
        // Returns null when no creditor type is chosen, even if creditor ids are given.
        String creditorType = (String)paramMap.get("filter_creditortype");
        String creditorId = (String)paramMap.get("filter_creditorid");
        QFilter qFilter = null;
        if(EmptyUtil.isNoEmpty(creditorType)) {
            // The type parameter may list several types separated by semicolons.
            qFilter = new QFilter("creditortype", "in", Arrays.asList(creditorType.split(";")));
            // This compares the whole type string, so the name match only applies when exactly one
            // type, the "other" type, is chosen.
            if (CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
                String creditorStr = (String) paramMap.get("filter_creditor");
                qFilter.and("textcreditor", "like", "%" + creditorStr + "%");
            }
            if(EmptyUtil.isNoEmpty(creditorId)) {
                // Each semicolon-separated id is parsed as a long; a non-numeric part throws
                // NumberFormatException.
                long[] creditorIds = Arrays.asList(creditorId.split(";")).stream().mapToLong(Long::parseLong).toArray();
                qFilter.and("creditor", "in", creditorIds);
            }
        }
        return qFilter;
    }

    /**
     * 出借方 (关联债券计划)
     */
    public static QFilter initBondCreditorFilter(Map<String, Object> paramMap) {
        // Same rules as initCreditorFilter, applied to the investor entries of a bond plan: type,
        // typed investor name and investor id.
        String creditorType = (String)paramMap.get("filter_creditortype");
        String creditorId = (String)paramMap.get("filter_creditorid");
        QFilter qFilter = null;
        if(EmptyUtil.isNoEmpty(creditorType)) {
            qFilter = new QFilter("investor_entry.e_investortype", "in", Arrays.asList(creditorType.split(";")));
            if (CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
                String creditorStr = (String) paramMap.get("filter_creditor");
                qFilter.and("investor_entry.e_investorname", "like", "%" + creditorStr + "%");
            }
            if(EmptyUtil.isNoEmpty(creditorId)) {
                long[] creditorIds = Arrays.asList(creditorId.split(";")).stream().mapToLong(Long::parseLong).toArray();
                qFilter.and("investor_entry.e_investorid", "in", creditorIds);
            }
        }
        return qFilter;
    }

    /**
     * For syndicated loans the type must equal a single value, and the name and id conditions
     * apply to the banks of the syndicate entries.
     */
    public static QFilter initSlCreditorFilter(Map<String, Object> paramMap) {
        String creditorType = (String)paramMap.get("filter_creditortype");
        String creditorId = (String)paramMap.get("filter_creditorid");
        QFilter qFilter = null;
        if(EmptyUtil.isNoEmpty(creditorType)) {
            qFilter = new QFilter("creditortype", "=", creditorType);
            if (CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
                String creditorStr = (String) paramMap.get("filter_creditor");
                qFilter.and("banksyndicate_entry.e_bank.name", "like", "%" + creditorStr + "%");
            }
            if(EmptyUtil.isNoEmpty(creditorId)) {
                long[] creditorIds = Arrays.asList(creditorId.split(";")).stream().mapToLong(Long::parseLong).toArray();
                qFilter.and("banksyndicate_entry.e_bank.id", "in", creditorIds);
            }
        }
        return qFilter;
    }

    /**
     * Every result bounds bizdate by the cutoff day, which defaults to today and is truncated to a
     * date.
     */
    public static QFilter initBizdateFilter(Map<String, Object> paramMap) {
        String bizDate = (String) paramMap.get("bizdateranges") ;
        Date cutoffdate = (Date) paramMap.get("filter_cutoffdate");
        cutoffdate = DateUtils.truncateDate(cutoffdate == null ? DateUtils.getCurrentDate(): cutoffdate);

        QFilter filter = new QFilter("bizdate", "<", DateUtils.getNextDay(cutoffdate, 1));
        Date currentDate = DateUtils.getCurrentDate();
        if (!EmptyUtil.isEmpty(bizDate)) {
            // The preset ranges are measured from the current date, not from the cutoff, so both
            // bounds apply together; an unknown range key adds nothing.
            switch (bizDate){
                case "thismonth":
                    filter.and(new QFilter("bizdate", ">=", DateUtils.getFirstDayOfMonth(currentDate))
                            .and(new QFilter("bizdate", "<", DateUtils.getFirstDateOfNextMonth(currentDate))));
                    break;
                case "thisweek":
                    filter.and(new QFilter("bizdate", ">=", DateUtils.getFirstDayOfWeek(currentDate))
                            .and(new QFilter("bizdate", "<", DateUtils.getNextWeekMonday(currentDate))));
                    break;
                case "thisday":
                    filter.and(new QFilter("bizdate", ">=", currentDate)
                            .and(new QFilter("bizdate", "<", DateUtils.getNextDay(currentDate,1))));
                    break;
            }
        }
        // Kept outside the switch; equals on a null range is simply false. The custom range is
        // inclusive at both ends and only applies when both dates are given.
        if (RptDateRangeEnum.CUSTOM.getValue().equals(bizDate)) {
            Date bizDateStartDate = (Date) paramMap.get("bizdateranges_startdate");
            Date bizDateEndDate = (Date) paramMap.get("bizdateranges_enddate");
            if (!EmptyUtil.isEmpty(bizDateStartDate) && !EmptyUtil.isEmpty(bizDateEndDate)) {
                filter.and(new QFilter("bizdate", ">=", bizDateStartDate)
                        .and(new QFilter("bizdate", "<=", bizDateEndDate)));
            }
        }
        return filter;
    }


    /**
     * 贷款组织或单据归属组织过滤
     */
    public static QFilter initOrgFilter(Map<String, Object> paramMap) {
        // Selected organisations may arrive as a collection of DynamicObjects or as a list of ids.
        Set<Long> comList = new HashSet<>();
        Object org = paramMap.get("filter_org");
        if (org instanceof DynamicObjectCollection) {
            DynamicObjectCollection companys = (DynamicObjectCollection)org;
            if (EmptyUtil.isNoEmpty(companys)) {
                for(DynamicObject company : companys) {
                    comList.add(company.getLong("id"));
                }
            }
        } else if (org instanceof List) {
            comList.addAll((List) org);
        }

        if (comList.size() > 0) {
            return new QFilter("org.id", "in", comList);
        } else {
            // With no selection, the filter falls back to the organisations the current user is
            // authorized for on this report, using the app id "cfm" when none is passed.
            RequestContext context = RequestContext.get();
            String appid = (String)paramMap.get("appid");
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(context.getCurrUserId(), appid==null?"cfm":appid,
                    "cfm_tradefinancerpt", "47150e89000000ac");
            return new QFilter("org.id", "in", orgIds);
        }
    }

    /**
     * Returns null when no financial product is selected, so callers get no product condition.
     */
    private static QFilter initFinProductFilter(Map<String, Object> paramMap) {
        List<Object> finList = new ArrayList<>();
        DynamicObjectCollection finproducts = (DynamicObjectCollection)paramMap.get("filter_finproduct");
        if (!EmptyUtil.isEmpty(finproducts)) {
            for(DynamicObject finproduct : finproducts) {
                finList.add(finproduct.getLong("id"));
            }
        }
        QFilter qfilter = null;
       if(finList.size() > 0) {
           qfilter = new QFilter("finproduct.id", "in", finList);
       }
       return qfilter;

    }

    /**
     * Builds a creditor id condition from the selected creditor objects, or null when none are
     * selected.
     */
    private static QFilter initFinOrgFilter(Map<String, Object> paramMap) {
        List<Object> finList = new ArrayList<>();
        DynamicObjectCollection creditors = (DynamicObjectCollection)paramMap.get("filter_creditor");
        if (!EmptyUtil.isEmpty(creditors)) {
            for(DynamicObject creditor : creditors) {
                finList.add(creditor.getLong("id"));
            }
        }
        QFilter qfilter  = null;
        if (finList.size() > 0) {
            qfilter = new QFilter("creditor", "in", finList);
        }
        return qfilter;
    }

    /**
     * Returns null when no currency is selected.
     */
    public static QFilter initCurrencyFilter(Map<String, Object> paramMap) {
        List<Object> cnyList = new ArrayList<>();
        DynamicObjectCollection currencys = (DynamicObjectCollection)paramMap.get("filter_currencies");
        if (!EmptyUtil.isEmpty(currencys)) {
            for(DynamicObject currency : currencys) {
                cnyList.add(currency.getLong("id"));
            }
        }
        QFilter qfilter = null;
        if(cnyList.size() > 0) {
            qfilter = new QFilter("currency.id", "in", cnyList);
        }

        return  qfilter;
    }

    /**
     * Returns null for a non-String or empty input; "12;34" gives [12, 34]. Trailing empty parts
     * are dropped by split, but a leading or middle empty part makes Long.parseLong throw.
     */
    public static List<Long> parseLong(Object filterCreditorid) {
        List<Long> ids = null;
        if(filterCreditorid instanceof String){
            String creditorid = (String)filterCreditorid;
            String[] split = creditorid.split(";");
            if(StringUtils.isNotEmpty(creditorid)){
                ids = new ArrayList<Long>(split.length);
                for (String id: split){
                    ids.add(Long.parseLong(id));
                }
            }
        }
        return ids;
    }
    // 数组拷贝
    public static Object[] toArrays(Object filterOrg) {
        // Copies a list into a new Object array of the same size; any other input gives null.
        if(filterOrg instanceof List){
            List<Long> org = (List)filterOrg;
            return Arrays.copyOf(org.toArray(),org.size());
        }
        return null;
    }

    /**
     * Filters on lending organisation ids taken from the creditor id parameter, otherwise on the
     * organisations the user is authorized for on the given entity.
     */
    public static QFilter orgFilter(Map<String, Object> paramMap,String entityName) {
        Object org = paramMap.get("filter_creditorid");
        List<Long> creditorOrgIds = parseLong(org);
        if(creditorOrgIds!=null && creditorOrgIds.size() > 0){
            return new QFilter("creditorg.id", "in", creditorOrgIds);
        }else {
            RequestContext context = RequestContext.get();
            String appid = (String)paramMap.get("appid");
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(context.getCurrUserId(), appid==null?"cfm":appid,
                    entityName, "47150e89000000ac");
            return new QFilter("creditorg.id", "in", orgIds);
        }
    }
}
