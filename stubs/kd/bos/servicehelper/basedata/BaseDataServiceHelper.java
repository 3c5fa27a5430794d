// Stand-in of the host platform's base data service, written from this project's calls: exchange
// rates read from the bd_exrate_tree rows of the data file.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The rate of the table from one currency into another, latest effective on the date; null if none. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        if (sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = rate(exRateTableId, sourceCurrencyId, targetCurrencyId, date);
        if (rate != null) {
            return rate;
        }
        BigDecimal inverse = rate(exRateTableId, targetCurrencyId, sourceCurrencyId, date);
        return inverse == null || inverse.signum() == 0 ? null : BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(Long tableId, Long from, Long to, Date date) {
        QFilter filter = new QFilter("orgcur", "=", from).and("cur", "=", to).and("effectdate", "<=", date)
                .and("enable", "=", "1");
        if (tableId != null) {
            filter.and("exratetable", "=", tableId);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate_tree", "excval, effectdate",
                new QFilter[] {filter});
        DynamicObject latest = null;
        for (DynamicObject row : rows) {
            if (latest == null || row.getDate("effectdate").after(latest.getDate("effectdate"))) {
                latest = row;
            }
        }
        return latest == null ? null : latest.getBigDecimal("excval");
    }
}
