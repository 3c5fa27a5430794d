package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Interest of loan bills: the principal outstanding on a date (drawn amount less the audited
 * repayments, cfm_repaymentbill entries, before it) and the interest of a period on the bill's day
 * basis, cut at each audited repayment and rate-adjust entry inside it: each stretch at the principal
 * outstanding and the annual rate in force (the latest rate-adjust entry) at its start.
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
        for (DynamicObject repayment : getRepayments(loanBill, date)) {
            principle = principle.subtract(repayment.getBigDecimal("repayamount"));
        }
        return principle;
    }

    // The audited repayments of the bill dated before the given date, as the entries of cfm_repaymentbill.
    private static DynamicObjectCollection getRepayments(DynamicObject loanBill, Date before) {
        QFilter filter = new QFilter("loans.e_loanbill", "=", loanBill.getPkValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("bizdate", "<", before);
        return QueryServiceHelper.query("cfm_repaymentbill", "bizdate, loans.e_repayamount as repayamount",
                filter.toArray());
    }

    public static IntBillExtInfo callInt(DynamicObject loanBill, Date beginDate, Date endDate, BigDecimal principle) {
        Date startIntDate = loanBill.getDate("startintdate");
        Date begin = beginDate == null || startIntDate != null && startIntDate.after(beginDate) ? startIntDate : beginDate;
        int basis = loanBill.getString("basis") == null ? 360 : Integer.parseInt(loanBill.getString("basis"));
        // The period is cut at each repayment and each rate change inside it.
        TreeSet<Date> cuts = new TreeSet<>(Arrays.asList(begin, endDate));
        List<DynamicObject> repayments = new ArrayList<>();
        for (DynamicObject repayment : getRepayments(loanBill, endDate)) {
            if (!repayment.getDate("bizdate").before(begin)) {
                repayments.add(repayment);
                cuts.add(repayment.getDate("bizdate"));
            }
        }
        for (DynamicObject rateEntry : loanBill.getDynamicObjectCollection("rateadjust_entry")) {
            if (rateEntry.getDate("ra_effectdate").after(begin) && rateEntry.getDate("ra_effectdate").before(endDate)) {
                cuts.add(rateEntry.getDate("ra_effectdate"));
            }
        }
        IntBillExtInfo info = new IntBillExtInfo();
        info.setBeginDate(begin);
        info.setEndDate(endDate);
        Date from = null;
        for (Date to : cuts) {
            int days = from == null ? 0 : DateUtils.getDiffDays(from, to);
            if (days > 0) {
                BigDecimal stretchPrinciple = principle;
                for (DynamicObject repayment : repayments) {
                    if (!repayment.getDate("bizdate").after(from)) {
                        stretchPrinciple = stretchPrinciple.subtract(repayment.getBigDecimal("repayamount"));
                    }
                }
                BigDecimal rate = getRate(loanBill, from);
                IntBillExtInfo detail = new IntBillExtInfo();
                detail.setBeginDate(from);
                detail.setEndDate(to);
                detail.setPrinciple(stretchPrinciple);
                detail.setRate(rate);
                detail.setBasis(basis);
                detail.setDays(days);
                detail.setAmount(stretchPrinciple.multiply(rate).multiply(BigDecimal.valueOf(days))
                        .divide(BigDecimal.valueOf(100L * basis), 2, RoundingMode.HALF_UP));
                if (info.getDetails().isEmpty()) {
                    info.setPrinciple(stretchPrinciple);
                    info.setRate(rate);
                    info.setBasis(basis);
                }
                info.getDetails().add(detail);
                info.setDays(info.getDays() + days);
                info.setAmount(info.getAmount().add(detail.getAmount()));
            }
            from = to;
        }
        return info;
    }

    // The annual rate of the rate-adjust entry in force on the date.
    private static BigDecimal getRate(DynamicObject loanBill, Date date) {
        BigDecimal rate = BigDecimal.ZERO;
        Date rateDate = null;
        for (DynamicObject rateEntry : loanBill.getDynamicObjectCollection("rateadjust_entry")) {
            Date effectDate = rateEntry.getDate("ra_effectdate");
            if (!effectDate.after(date) && (rateDate == null || effectDate.after(rateDate))) {
                rateDate = effectDate;
                rate = rateEntry.getBigDecimal("ra_yearrate");
            }
        }
        return rate;
    }
}
