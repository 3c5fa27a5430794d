// Stand-in of the host platform's interest result, written from this project's calls: the period,
// the interest amount and the detail lines of one interest calculation.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IntBillInfo {

    private Date beginDate;
    private Date endDate;
    private BigDecimal amount = BigDecimal.ZERO;
    private List<IntBillExtInfo> details = new ArrayList<>();

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    // One line per stretch of the period with its own principal and rate.
    public List<IntBillExtInfo> getDetails() {
        return details;
    }

    public void setDetails(List<IntBillExtInfo> details) {
        this.details = details;
    }
}
