// Stand-in of the host platform's business helper, written from this project's calls: exchange rates
// into a target currency and an organization's currencies, from the data file.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class TmcBusinessBaseHelper {

    /** One row per source currency: tarcurrency (the source currency id) and the rate into the target. */
    public static DataSet getExChangeDataSet(List<Long> srcCurrencyIds, Long targetCurrencyId, Long orgId, Date date,
            boolean isOrg) {
        RowMeta meta = new RowMeta(new String[] {"tarcurrency", "rate"},
                new DataType[] {DataType.LongType, DataType.BigDecimalType});
        DataSetBuilder builder = Algo.create("exchangeRate").createDataSetBuilder(meta);
        Long tableId = getExchageTableId(orgId);
        for (Long src : new LinkedHashSet<>(srcCurrencyIds)) {
            BigDecimal rate = BaseDataServiceHelper.getExchangeRate(tableId, src, targetCurrencyId, date);
            builder.append(new Object[] {src, rate});
        }
        return builder.build();
    }

    public static Long getExchageTableId(Long orgId) {
        DynamicObject table = SystemStatusCtrolHelper.getStandardExRateTable(orgId);
        return table == null ? null : (Long) table.getPkValue();
    }

    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("currency");
    }

    public static DynamicObject getCasBaseCurrency(long orgId) {
        return getBaseCurrency(orgId);
    }
}
