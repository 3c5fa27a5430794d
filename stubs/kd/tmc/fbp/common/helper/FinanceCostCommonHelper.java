// Stand-in of the host platform's finance-cost helper, written from this project's calls: for each
// statistic interval {start, end, days} of the request, one row per loan bill of the request's filter
// whose interest period meets the interval, with the principal outstanding (notrepayamount, else
// drawamount), the annual rate in force (latest rate-adjust entry up to the interval end, else
// loanrate) and the share of the interval's days the bill covers (dayweight). With an org view the
// rows also carry the rate into the request's currency.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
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
            for (Object[] interval : request.getDateList()) {
                Object[] row = row(loan, (Date) interval[0], (Date) interval[1], (Integer) interval[2],
                        withRate ? request.getCurrencyId() : null);
                if (row != null) {
                    Object[] values = new Object[width];
                    System.arraycopy(row, 0, values, 0, width);
                    builder.append(values);
                }
            }
        }
        return builder.build();
    }

    private static Object[] row(DynamicObject loan, Date start, Date end, int days, Long targetCurrencyId) {
        Date startIntDate = loan.getDate("startintdate");
        Date expireDate = loan.getDate("expiredate");
        Date begin = startIntDate != null && startIntDate.after(start) ? startIntDate : start;
        Date finish = expireDate != null && expireDate.before(end) ? expireDate : end;
        int dayNum = DateUtils.getDiffDays(begin, finish);
        if (dayNum <= 0 || days <= 0) {
            return null;
        }
        BigDecimal intRate = loan.getBigDecimal("loanrate");
        Date rateDate = null;
        for (DynamicObject entry : loan.getDynamicObjectCollection("rateadjust_entry")) {
            Date effectDate = entry.getDate("ra_effectdate");
            if (!effectDate.after(end) && (rateDate == null || effectDate.after(rateDate))) {
                rateDate = effectDate;
                intRate = entry.getBigDecimal("ra_yearrate");
            }
        }
        BigDecimal principle = loan.getBigDecimal("notrepayamount") != null ? loan.getBigDecimal("notrepayamount")
                : loan.getBigDecimal("drawamount");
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
