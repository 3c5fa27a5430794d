// Stand-in of the host platform's extended interest result, written from this project's calls: an
// interest result (or one detail line of it) with the principal, annual rate, day basis and days
// it was worked out from.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;

public class IntBillExtInfo extends IntBillInfo {

    private BigDecimal principle;
    private BigDecimal rate;
    private int basis;
    private int days;

    public BigDecimal getPrinciple() {
        return principle;
    }

    public void setPrinciple(BigDecimal principle) {
        this.principle = principle;
    }

    // Annual rate in percent.
    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    // Days of the interest year, e.g. 360 or 365.
    public int getBasis() {
        return basis;
    }

    public void setBasis(int basis) {
        this.basis = basis;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }
}
