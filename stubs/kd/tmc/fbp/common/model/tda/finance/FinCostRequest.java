// Stand-in of the host platform's finance-cost request, written from this project's calls: the
// entity, end date, target currency, org view, statistic intervals and bill filter handed to
// FinanceCostCommonHelper.getAllViewData.
package kd.tmc.fbp.common.model.tda.finance;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FinCostRequest {

    private final String entityName;
    private final Date endDate;
    private final Long currencyId;
    private final Long orgViewId;
    private final List<Object[]> dateList;
    private final QFilter qFilter;

    // Each dateList entry is {start date, end date, day count}.
    public FinCostRequest(String entityName, Date endDate, Long currencyId, Long orgViewId,
            List<Object[]> dateList, QFilter qFilter) {
        this.entityName = entityName;
        this.endDate = endDate;
        this.currencyId = currencyId;
        this.orgViewId = orgViewId;
        this.dateList = dateList;
        this.qFilter = qFilter;
    }

    public String getEntityName() {
        return entityName;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public List<Object[]> getDateList() {
        return dateList;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
