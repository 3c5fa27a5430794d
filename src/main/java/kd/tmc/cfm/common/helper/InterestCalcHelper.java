package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Interest of loan bills: the principal outstanding on a date (drawn amount less the audited
 * repayments, cfm_repaymentbill, before it) and the interest of a period at the bill's annual rate
 * (the rate-adjust entry in force at the period start) on its day basis.
 */
public class InterestCalcHelper {

    public static List<DynamicObject> getLoanBills(List<Long> loanBillIds) {
        List<DynamicObject> loanBills = new ArrayList<>(loanBillIds.size());
        for (Long loanBillId : loanBillIds) {
            DynamicObject loanBill = BusinessDataServiceHelper.loadSingleFromCache(loanBillId, "cfm_loanbill");
            if (loanBill == null) {
                // Bills of a settlement center (isfrom ifm) are ifm_loanbill rows.
                loanBill = BusinessDataServiceHelper.loadSingleFromCache(loanBillId, "ifm_loanbill");
            }
            if (loanBill != null) {
                loanBills.add(loanBill);
            }
        }
        return loanBills;
    }

    public static BigDecimal getPrinciple(DynamicObject loanBill, Date date) {
        BigDecimal principle = loanBill.getBigDecimal("drawamount");
        if (date == null) {
            // No period start: interest runs from the start of interest, before any repayment.
            return principle;
        }
        QFilter filter = new QFilter("loanbill", "=", loanBill.getPkValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("repaymentdate", "<", date);
        for (DynamicObject repayment : QueryServiceHelper.query("cfm_repaymentbill", "repayamount", filter.toArray())) {
            principle = principle.subtract(repayment.getBigDecimal("repayamount"));
        }
        return principle;
    }

    public static IntBillExtInfo callInt(DynamicObject loanBill, Date beginDate, Date endDate, BigDecimal principle) {
        Date startIntDate = loanBill.getDate("startintdate");
        Date begin = beginDate == null || startIntDate != null && startIntDate.after(beginDate) ? startIntDate : beginDate;
        BigDecimal rate = BigDecimal.ZERO;
        Date rateDate = null;
        for (DynamicObject rateEntry : loanBill.getDynamicObjectCollection("rateadjust_entry")) {
            Date effectDate = rateEntry.getDate("ra_effectdate");
            if (!effectDate.after(begin) && (rateDate == null || effectDate.after(rateDate))) {
                rateDate = effectDate;
                rate = rateEntry.getBigDecimal("ra_yearrate");
            }
        }
        int basis = loanBill.getString("basis") == null ? 360 : Integer.parseInt(loanBill.getString("basis"));
        int days = DateUtils.getDiffDays(begin, endDate);
        IntBillExtInfo info = new IntBillExtInfo();
        info.setBeginDate(begin);
        info.setEndDate(endDate);
        if (days > 0) {
            IntBillExtInfo detail = new IntBillExtInfo();
            detail.setBeginDate(begin);
            detail.setEndDate(endDate);
            detail.setPrinciple(principle);
            detail.setRate(rate);
            detail.setBasis(basis);
            detail.setDays(days);
            detail.setAmount(principle.multiply(rate).multiply(BigDecimal.valueOf(days))
                    .divide(BigDecimal.valueOf(100L * basis), 2, RoundingMode.HALF_UP));
            info.getDetails().add(detail);
            info.setPrinciple(principle);
            info.setRate(rate);
            info.setBasis(basis);
            info.setDays(days);
            info.setAmount(detail.getAmount());
        }
        return info;
    }
}
