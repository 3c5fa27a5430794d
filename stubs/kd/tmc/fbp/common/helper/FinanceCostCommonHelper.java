// Stand-in of the host platform's finance-cost helper, written from this project's calls: for each
// statistic interval {start, end, days} of the request, the part of each loan bill of the request's
// filter whose interest period meets the interval, cut at the bill's audited repayments (cfm_repaymentbill
// entries) and rate-adjust entries inside it: one row per piece, with the principal outstanding at its
// start (drawamount less the repayments up to then), the annual rate in force then (latest rate-adjust
// entry, else loanrate), its days and their share of the interval's days (dayweight). With an org view
// the rows also carry the rate into the request's currency.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.tda.finance.FinCostRequest;
import kd.tmc.fbp.common.util.DateUtils;

public class FinanceCostCommonHelper {

    private static final String[] FIELDS = {"id", "loantype", "interesttype", "orgid", "companyname",
            "finproductid", "finproductname", "drawamount", "contractbillno", "billno", "creditortype", "creditor",
            "textcreditor", "currency", "currencyname", "startintdate", "expiredate", "begindate", "enddate",
            "intrate", "srcprinciple", "daynum", "dayweight", "term", "residueterm", "rate"};

    private static final DataType[] TYPES = {DataType.LongType, DataType.StringType, DataType.StringType,
            DataType.LongType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.BigDecimalType,
            DataType.StringType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.StringType,
            DataType.LongType, DataType.StringType, DataType.DateType, DataType.DateType, DataType.DateType,
            DataType.DateType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.IntegerType,
            DataType.BigDecimalType, DataType.IntegerType, DataType.IntegerType, DataType.BigDecimalType};

    public static DataSet getAllViewData(FinCostRequest request) {
        boolean withRate = request.getOrgViewId() != null && request.getOrgViewId() != 0L;
        int width = withRate ? FIELDS.length : FIELDS.length - 1;
        String[] names = new String[width];
        DataType[] types = new DataType[width];
        System.arraycopy(FIELDS, 0, names, 0, width);
        System.arraycopy(TYPES, 0, types, 0, width);
        DataSetBuilder builder = Algo.create("finCost").createDataSetBuilder(new RowMeta(names, types));
        QFilter[] filters = request.getQFilter() == null ? null : request.getQFilter().toArray();
        for (DynamicObject bill : QueryServiceHelper.query(request.getEntityName(), "id", filters)) {
            DynamicObject loan = BusinessDataServiceHelper.loadSingleFromCache(bill.getLong("id"), request.getEntityName());
            DynamicObjectCollection repayments = QueryServiceHelper.query("cfm_repaymentbill",
                    "bizdate, loans.e_repayamount as repayamount", new QFilter[] {new QFilter("loans.e_loanbill", "=",
                            loan.getPkValue()).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
            for (Object[] interval : request.getDateList()) {
                for (Object[] row : rows(loan, repayments, (Date) interval[0], (Date) interval[1], (Integer) interval[2],
                        withRate ? request.getCurrencyId() : null)) {
                    Object[] values = new Object[width];
                    System.arraycopy(row, 0, values, 0, width);
                    builder.append(values);
                }
            }
        }
        return builder.build();
    }

    private static List<Object[]> rows(DynamicObject loan, DynamicObjectCollection repayments, Date start, Date end,
            int days, Long targetCurrencyId) {
        List<Object[]> rows = new ArrayList<>();
        Date startIntDate = loan.getDate("startintdate");
        Date expireDate = loan.getDate("expiredate");
        Date begin = startIntDate != null && startIntDate.after(start) ? startIntDate : start;
        Date finish = expireDate != null && expireDate.before(end) ? expireDate : end;
        if (!begin.before(finish) || days <= 0) {
            return rows;
        }
        TreeSet<Date> cuts = new TreeSet<>(Arrays.asList(begin, finish));
        for (DynamicObject repayment : repayments) {
            cuts.add(repayment.getDate("bizdate"));
        }
        for (DynamicObject entry : loan.getDynamicObjectCollection("rateadjust_entry")) {
            cuts.add(entry.getDate("ra_effectdate"));
        }
        Date from = null;
        for (Date to : cuts.subSet(begin, true, finish, true)) {
            if (from != null) {
                rows.add(row(loan, repayments, startIntDate, expireDate, from, to, end, days, targetCurrencyId));
            }
            from = to;
        }
        return rows;
    }

    private static Object[] row(DynamicObject loan, DynamicObjectCollection repayments, Date startIntDate,
            Date expireDate, Date begin, Date finish, Date end, int days, Long targetCurrencyId) {
        int dayNum = DateUtils.getDiffDays(begin, finish);
        BigDecimal intRate = loan.getBigDecimal("loanrate");
        Date rateDate = null;
        for (DynamicObject entry : loan.getDynamicObjectCollection("rateadjust_entry")) {
            Date effectDate = entry.getDate("ra_effectdate");
            if (!effectDate.after(begin) && (rateDate == null || effectDate.after(rateDate))) {
                rateDate = effectDate;
                intRate = entry.getBigDecimal("ra_yearrate");
            }
        }
        BigDecimal principle = loan.getBigDecimal("drawamount");
        for (DynamicObject repayment : repayments) {
            if (!repayment.getDate("bizdate").after(begin)) {
                principle = principle.subtract(repayment.getBigDecimal("repayamount"));
            }
        }
        DynamicObject org = loan.getDynamicObject("org");
        DynamicObject finProduct = loan.getDynamicObject("finproduct");
        DynamicObject currency = loan.getDynamicObject("currency");
        BigDecimal rate = null;
        if (targetCurrencyId != null && org != null && currency != null) {
            rate = BaseDataServiceHelper.getExchangeRate(TmcBusinessBaseHelper.getExchageTableId((Long) org.getPkValue()),
                    (Long) currency.getPkValue(), targetCurrencyId, end);
        }
        return new Object[] {loan.getPkValue(), loan.getString("loantype"), loan.getString("interesttype"),
                org == null ? null : org.getPkValue(), org == null ? null : org.getString("name"),
                finProduct == null ? null : finProduct.getPkValue(), finProduct == null ? null : finProduct.getString("name"),
                loan.getBigDecimal("drawamount"), loan.getString("contractbillno"), loan.getString("billno"),
                loan.getString("creditortype"), loan.getLong("creditor"), loan.getString("textcreditor"),
                currency == null ? null : currency.getPkValue(), currency == null ? null : currency.getString("name"),
                startIntDate, expireDate, begin, finish, intRate, principle, dayNum,
                BigDecimal.valueOf(dayNum).divide(BigDecimal.valueOf(days), 10, RoundingMode.HALF_UP),
                startIntDate == null || expireDate == null ? null : DateUtils.getDiffDays(startIntDate, expireDate),
                expireDate == null ? null : DateUtils.getDiffDays(end, expireDate), rate};
    }
}
