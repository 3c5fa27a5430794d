// Stand-in of the host platform's market data service, written from this project's calls: the
// reference rate of a number in force on a date, from the md_referrate rows (number, effectdate,
// rate) of the data file.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class MarketDataServiceHelper {

    public static BigDecimal referRate(String referRateNumber, Date date) {
        QFilter filter = new QFilter("number", "=", referRateNumber).and("effectdate", "<=", date);
        DataSet ds = QueryServiceHelper.queryDataSet("referRate", "md_referrate", "rate", new QFilter[]{filter}, "effectdate desc");
        for (Row row : ds) {
            return row.getBigDecimal("rate");
        }
        return null;
    }
}
