/*
 * Builds ORM QFilter conditions for the financing reports from a report's filter parameter map. An
 * organization condition is built first, either from a list of ids or from a
 * DynamicObjectCollection. Finance product, currency, lender nature and the lending-date and
 * expiry-date ranges are then ANDed onto it. The draw-type variants also add audited status, a
 * positive org, a non-bond loan type and a draw-type condition. Most steps extend the filter they
 * receive and return that same object, so callers continue with the returned value. Date
 * conditions are computed against the current date or time from DateUtils.
 */
package kd.tmc.cfm.report.helper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 报表过滤条件帮助类
 */
public class ReportFilterParamHelper {

    /**
     * Reads the selected org ids from filter_org, or from filter_org_id if filter_org is empty. A
     * non-empty list gives org.id in the list. Otherwise the filter is org.id = -1, so an empty
     * selection narrows the query instead of leaving organization unrestricted.
     */
    public static QFilter initOrgFilter(Map<String, Object> paramMap) {
        QFilter ofilter;
        List<Long> comList = new ArrayList<>();
        // When both keys are filled, filter_org wins. The value is cast unchecked to List<Long>,
        // so any other stored type fails here with ClassCastException.
        if (!EmptyUtil.isEmpty(paramMap.get("filter_org"))) {
            // 融资机构
            comList = (List<Long>)paramMap.get("filter_org");
        }else if (!EmptyUtil.isEmpty(paramMap.get("filter_org_id"))) {
            // 融资机构
            comList = (List<Long>)paramMap.get("filter_org_id");
        }

        if (comList.size() > 0) {
            ofilter = new QFilter("org.id", "in", comList);
        } else {
            ofilter = new QFilter("org.id", "=", -1L);
        }
        return ofilter;
    }

    /**
     * Reads only filter_org_id, which may hold a DynamicObjectCollection (ids taken from each
     * object's id property) or a plain List. A null value or any other type leaves the id list
     * null and falls through to the -1 condition.
     */
    public static QFilter initOrgOrViewFilter(Map<String, Object> paramMap) {
        QFilter ofilter;

        Object orgParam = paramMap.get("filter_org_id");
        List<Long> comIdList = null;
        if (orgParam instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgColls  = (DynamicObjectCollection)orgParam;
            comIdList = orgColls.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }else if (orgParam instanceof List<?>) {
            comIdList = (List<Long>)orgParam;
        }

        // isNoEmpty covers both a null list and an empty one, and both end in the org.id = -1
        // condition.
        if (EmptyUtil.isNoEmpty(comIdList)){
            ofilter = new QFilter("org.id", "in", comIdList);
        } else {
            ofilter = new QFilter("org.id", "=", -1L);
        }
        return ofilter;
    }

    /**
     * Turns a DynamicObjectCollection stored under prop into field in (ids). For example, two
     * selected products with ids 10 and 20 under filter_finproduct give finproduct.id in [10, 20].
     * Returns null when nothing is selected, so every caller null-checks before ANDing.
     */
    public static QFilter getCollFilters(Map<String, Object> paramMap, String prop, String field) {
        List<Long> idList = new ArrayList<>();
        if (!EmptyUtil.isEmpty(paramMap.get(prop))) {
            DynamicObjectCollection selectedObjs = (DynamicObjectCollection)paramMap.get(prop);
            for (DynamicObject selectedObj : selectedObjs) {
                idList.add(selectedObj.getLong("id"));
            }
        }
        QFilter qFilter = null;
        if (idList.size() > 0) {
            qFilter = new QFilter(field, "in", idList);
        }

        return qFilter;
    }

    /**
     * filter_lendernature is a comma-separated string. Only the tokens outgroup and ingroup are
     * recognized, and each one becomes an equality condition. For example, "outgroup,ingroup" adds
     * (lendernature = outgroup OR lendernature = ingroup) to filter. If no token is recognized,
     * filter is returned unchanged.
     */
    public static QFilter initLenderNatureFilter(Map<String, Object> paramMap, QFilter filter) {
        List<QFilter> qfilters;
        String lendernature = (String)paramMap.get("filter_lendernature");
        if (!EmptyUtil.isEmpty(lendernature)) {
            String[] split = lendernature.split(",");
            qfilters = new ArrayList<>();
            for (int i = 0; i < split.length; i++) {
                String item = split[i];
                if (EmptyUtil.isNotEmpty(item)) {
                    if ("outgroup".equals(item)) {
                        qfilters.add(new QFilter("lendernature", "=", "outgroup"));
                    }
                    if ("ingroup".equals(item)) {
                        qfilters.add(new QFilter("lendernature", "=", "ingroup"));
                    }
                }
            }

            if (qfilters.size() > 0) {
                // The first sub-condition becomes the root that the rest are ORed onto. The
                // combined OR group is then ANDed as a single unit, so it does not loosen the
                // conditions already on filter.
                QFilter qf = qfilters.get(0);
                int len = qfilters.size();
                for (int i = 1; i < len; ++i) {
                    qf.or(qfilters.get(i));
                }
                filter.and(qf);
            }
        }
        return filter;
    }

    /**
     * Works like the lender-nature parsing, with tokens drawed and partpayment mapped to
     * DrawTypeEnum values. Unlike lender nature, an empty parameter or a string with no recognized
     * token falls back to drawtype in both values. The result is always restricted to these two
     * draw types.
     */
    public static QFilter initDrawTypeFilter(Map<String, Object> paramMap, QFilter filter) {
        List<QFilter> qfilters;
        String drawStatus = (String)paramMap.get("filter_drawtype");
        if (EmptyUtil.isNoEmpty(drawStatus)) {
            String[] split = drawStatus.split(",");
            qfilters = new ArrayList<>();
            for (int i = 0; i < split.length; i++) {
                String item = split[i];
                if (EmptyUtil.isNotEmpty(item)) {
                    if ("drawed".equals(item)) {
                        qfilters.add(new QFilter("drawtype", "=", DrawTypeEnum.DRAWED.getValue()));
                    }
                    if ("partpayment".equals(item)) {
                        qfilters.add(new QFilter("drawtype", "=", DrawTypeEnum.PARTPAYMENT.getValue()));
                    }
                }
            }

            if (qfilters.size() > 0) {
                QFilter qf = qfilters.get(0);
                int len = qfilters.size();
                for (int i = 1; i < len; ++i) {
                    qf.or(qfilters.get(i));
                }
                filter.and(qf);
            } else {
                filter.and(new QFilter("drawtype", "in", new String[] {DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue()}));
            }
        } else {
            filter.and(new QFilter("drawtype", "in", new String[] {DrawTypeEnum.DRAWED.getValue(), DrawTypeEnum.PARTPAYMENT.getValue()}));
        }
        return filter;
    }

    /**
     * Same chain as initCfmReportCommonFilter, but the starting org condition comes from
     * initOrgFilter (filter_org first, then filter_org_id as a List).
     */
    public static QFilter initCfmReportFilter(Map<String, Object> paramMap) {
        // 融资机构
        QFilter filter = ReportFilterParamHelper.initOrgFilter(paramMap);
        // 资金品种
        QFilter finProductfilter = ReportFilterParamHelper.getCollFilters(paramMap, "filter_finproduct", "finproduct.id");
        if (finProductfilter != null) {
            filter = filter.and(finProductfilter);
        }
        // 币种
        QFilter currencyfilter = ReportFilterParamHelper.getCollFilters(paramMap, "credit_currency", "currency.id");
        if (currencyfilter != null) {
            filter = filter.and(currencyfilter);
        }
        // 贷款性质
        filter = ReportFilterParamHelper.initLenderNatureFilter(paramMap, filter);

        // 放款日期
        String bizDateType = (String) paramMap.get("bizdateranges");
        QFilter bizDateFilter = getBizDateFilter(bizDateType, paramMap, "bizdate", "bizdateranges_startdate", "bizdateranges_enddate");
        if(null != bizDateFilter){
            filter.and(bizDateFilter);
        }

        // 到期日期
        String expireDateType = (String) paramMap.get("expiredateranges");
        QFilter expDateFilter = getBizDateFilter(expireDateType, paramMap, "expiredate", "expiredateranges_startdate", "expiredateranges_enddate");
        if(null != expDateFilter){
            filter.and(expDateFilter);
        }

        return filter;
    }

    /**
     * Variant whose org condition also accepts filter_org_id as a DynamicObjectCollection. The
     * remaining conditions come from the common builder.
     */
    public static QFilter initCfmReportFilterWithOrgView(Map<String, Object> paramMap) {
        QFilter filter = ReportFilterParamHelper.initOrgOrViewFilter(paramMap);
        return initCfmReportCommonFilter(paramMap, filter);
    }

    /**
     * filter must be non-null because every step calls its and method. Conditions are added in
     * this order: finance product, currency, lender nature, lending date, expiry date.
     */
    public static QFilter initCfmReportCommonFilter(Map<String, Object> paramMap, QFilter filter) {
        // 资金品种
        QFilter finProductfilter = ReportFilterParamHelper.getCollFilters(paramMap, "filter_finproduct", "finproduct.id");
        if (finProductfilter != null) {
            filter = filter.and(finProductfilter);
        }
        // 币种
        QFilter currencyfilter = ReportFilterParamHelper.getCollFilters(paramMap, "credit_currency", "currency.id");
        if (currencyfilter != null) {
            filter = filter.and(currencyfilter);
        }
        // 贷款性质
        filter = ReportFilterParamHelper.initLenderNatureFilter(paramMap, filter);

        // 放款日期
        String bizDateType = (String) paramMap.get("bizdateranges");
        QFilter bizDateFilter = getBizDateFilter(bizDateType, paramMap, "bizdate", "bizdateranges_startdate", "bizdateranges_enddate");
        if(null != bizDateFilter){
            filter.and(bizDateFilter);
        }

        // 到期日期
        String expireDateType = (String) paramMap.get("expiredateranges");
        QFilter expDateFilter = getBizDateFilter(expireDateType, paramMap, "expiredate", "expiredateranges_startdate", "expiredateranges_enddate");
        if(null != expDateFilter){
            filter.and(expDateFilter);
        }

        return filter;
    }

    /**
     * 放款日期/到期日期--过滤
     */
    private static QFilter getBizDateFilter(String bizDateType, Map<String, Object> paramMap, String filterProp,  String startDateProp, String endDateProp){
        // The time is taken once, so the three-month, six-month and one-year windows all end at
        // the same instant. thismonth instead uses the calendar month of the current date.
        Timestamp currentTime = DateUtils.getCurrentTime();
        QFilter filter = null;
        // A null code returns null before the switch, because switching on a null String would
        // throw NullPointerException.
        if(null == bizDateType){
            return filter;
        }
        switch (bizDateType) {
            // 当月
            case "thismonth":
                filter = new QFilter(filterProp, ">=", DateUtils.getMinMonthDate(DateUtils.getCurrentDate()))
                        .and(new QFilter(filterProp, "<=", DateUtils.getMaxMonthDate(DateUtils.getCurrentDate())));
                break;
            // 近三个月
            case "threemonth":
                // The window is rolling: the lower bound is DateUtils.getLastMonth(now, 3) and the
                // upper bound is the current time itself, not the end of the day or month.
                filter = new QFilter(filterProp, ">=", DateUtils.getLastMonth(currentTime, 3))
                        .and(new QFilter(filterProp, "<=", currentTime));
                break;
            // 近六个月
            case "sixmonth":
                filter = new QFilter(filterProp, ">=", DateUtils.getLastMonth(currentTime, 6))
                        .and(new QFilter(filterProp, "<=", currentTime));
                break;
            // 近一年
            case "oneyear":
                filter = new QFilter(filterProp, ">=", DateUtils.getLastYear(currentTime, 1))
                        .and(new QFilter(filterProp, "<=", currentTime));
                break;
            // 自定义
            case "custom":
                // The custom bounds are read from the keys the caller passes, for example
                // bizdateranges_startdate and bizdateranges_enddate. Both are cast to Date.
                Date bizDateStartDate = (Date)paramMap.get(startDateProp);
                Date bizDateEndDate = (Date)paramMap.get(endDateProp);
                filter = new QFilter(filterProp, ">=", bizDateStartDate)
                        .and(new QFilter(filterProp, "<=", bizDateEndDate));
                break;
            default:
                break;
        }
        return filter;
    }


    /**
     * Starts from the org-view filter. Then it adds audited bill status, org > 0 and loan type
     * other than bond, and finally applies the draw-type condition.
     */
    public static QFilter initCfmReportFilterIncludeDrawType(Map<String, Object> paramMap) {
        QFilter filter = ReportFilterParamHelper.initCfmReportFilterWithOrgView(paramMap);

        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
              .and(new QFilter("org", ">", 0)) //去掉默认组织
              .and(new QFilter("loantype", "!=", BizTypeEnum.BOND.getValue()));

        // 放款状态 已放款 部分放款
        filter = ReportFilterParamHelper.initDrawTypeFilter(paramMap, filter);

        return filter;
    }

    /**
     * Turns every map entry whose key ends in _exflt into a condition on the field named by the
     * key without that suffix. For example, creditor_exflt becomes creditor. The value type picks
     * the operator. A DynamicObject gives = on its primary key. A collection gives in on the
     * primary keys. A comma string gives in on its non-blank parts. A plain non-blank string gives
     * =.
     */
    public static QFilter addExtFilter(Map<String, Object> paramMap, QFilter filter) {
        for(Map.Entry<String, Object> entry:paramMap.entrySet()) {
            if (!entry.getKey().endsWith("_exflt")) {
                continue;
            }

            String key = entry.getKey();
            // lastIndexOf cuts at the final occurrence of _exflt. The endsWith check above
            // guarantees that occurrence is the suffix.
            String fieldName = key.substring(0, key.lastIndexOf("_exflt"));

            Object value = entry.getValue();

            if (EmptyUtil.isEmpty(value)) {
                continue;
            }

            if (value instanceof DynamicObject) {
                DynamicObject dynamicObject = (DynamicObject) value;
                if (EmptyUtil.isNoEmpty(dynamicObject)) {
                    filter.and(fieldName, "=", dynamicObject.getPkValue());
                }
                continue;
            }

            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection doc = (DynamicObjectCollection) value;
                if (EmptyUtil.isNoEmpty(doc)) {
                    filter.and(fieldName, "in", doc.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
                }
                continue;
            }

            // Values of other types, such as numbers or dates, fall through and add no condition.
            if (value instanceof String) {

                String string = (String) value;
                // For example, "a,,b" gives fieldName in [a, b]. A string such as " , " has no
                // non-blank parts and adds nothing.
                if (string.contains(",")) {
                    List<String> collect = Arrays.stream(string.split(","))
                            .filter(StringUtils::isNotBlank)
                            .collect(Collectors.toList());
                    if (!collect.isEmpty()) {
                        filter.and(fieldName, "in", collect);

                    }
                    continue;
                }

                if (EmptyUtil.isNotBlank(string)) {
                    filter.and(fieldName, "=", string);
                }
            }
        }
        return filter;
    }

    /**
     * Same as initCfmReportFilterIncludeDrawType, except that the base filter comes from
     * initOrgFilter rather than the org-view builder.
     */
    public static QFilter initCfmReportFilterIncludeDrawType1(Map<String, Object> paramMap) {
        QFilter filter = ReportFilterParamHelper.initCfmReportFilter(paramMap);

        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                .and(new QFilter("org", ">", 0)) //去掉默认组织
                .and(new QFilter("loantype", "!=", BizTypeEnum.BOND.getValue()));

        // 放款状态 已放款 部分放款
        filter = ReportFilterParamHelper.initDrawTypeFilter(paramMap, filter);

        return filter;
    }

    /**
     *
     * @param rangeVal 范围
     * @param datefield 日期字段
     * @param rangeId 日期范围控件标识
     * @param paramMap 过滤参数
     * @return 日期范围过滤条件，无匹配范围时为null
     */
    public static QFilter buildDateRangesFilter(String rangeVal, String datefield, String rangeId, Map<String, Object> paramMap){
        // Every range except custom is computed from the current date. An empty rangeVal or an
        // unknown code returns null.
        Date currentDate = DateUtils.getCurrentDate();
        QFilter qfilter = null;
        if(EmptyUtil.isNoEmpty(rangeVal)){
            switch (rangeVal) {
                case "thismonth":// 当月
                    qfilter = new QFilter(datefield, ">=", DateUtils.getMinMonthDate(currentDate))
                            .and(new QFilter( datefield, "<=", DateUtils.getMaxMonthDate(currentDate)));
                    break;

                case "thisquarter": // 当季
                    qfilter = new QFilter(datefield, ">=", DateUtils.getFirstSeasonDate(currentDate))
                            .and(new QFilter(datefield, "<=", DateUtils.getLastSeasonDate(currentDate)));
                    break;

                case "thisyear": // 当年
                    qfilter = new QFilter(datefield, ">=", DateUtils.getFirstDayOfCurYear())
                            .and(new QFilter(datefield, "<=", DateUtils.getLastDayOfCurYear()));
                    break;

                case "nextmonth": // 下月
                    qfilter = new QFilter(datefield, ">=", DateUtils.getFirstDateOfNextMonth(currentDate))
                            .and(new QFilter(datefield, "<=", DateUtils.getLastDateOfNextMonth(currentDate)));
                    break;

                // Covers next Monday through six days after it, both ends inclusive: a seven-day
                // span.
                case "nextweek": // 下周
                    Date nextMonday = DateUtils.getNextWeekMonday(currentDate);
                    qfilter = new QFilter(datefield, ">=", nextMonday)
                            .and(new QFilter(datefield, "<=", DateUtils.getNextDay(nextMonday,6)));
                    break;

                // The upper bound is exclusive (< next Monday). The other ranges here use
                // inclusive <= bounds.
                case "thisweek": // 本周
                    qfilter = new QFilter(datefield, ">=", DateUtils.getFirstDayOfWeek(currentDate))
                            .and(new QFilter(datefield, "<", DateUtils.getNextWeekMonday(currentDate)));
                    break;
                // Either custom bound is optional. Only an end date gives just datefield <= end.
                // Only a start date gives just datefield >= start. Neither gives null.
                case "custom":// 自定义
                    Date startDate = (Date)paramMap.get(rangeId + "_startdate");
                    if (startDate != null) {
                        qfilter = new QFilter(datefield, ">=", startDate);
                    }
                    Date endDate = (Date)paramMap.get(rangeId + "_enddate");
                    if (endDate != null) {
                        QFilter filter = new QFilter(datefield, "<=", endDate);
                        // When a start bound already exists, the end bound is ANDed onto it.
                        // Otherwise the end bound becomes the whole filter.
                        qfilter = qfilter == null?filter:qfilter.and(filter);
                    }
                    break;
                default:
                    break;
            }
        }
        return qfilter;
    }

    /**
     * 获取过滤条件，针对不同融资类型
     */
    public static QFilter getLoanTypeFilter(String loanType){
        // A banks-loan code also requires a non-zero banksyndicate_entry.id. A bond code filters
        // on loan type alone. Any other value, including null, falls back to loantype in loan,
        // entrust and ec.
        if(LoanTypeEnum.BANKSLOAN.getValue().equals(loanType)){
            return new QFilter("loantype", "=", loanType)
                        .and(new QFilter("banksyndicate_entry.id", "!=", 0));
        } else if(LoanTypeEnum.BOND.getValue().equals(loanType)) {
            return new QFilter("loantype", "=", loanType);
        } else {
            return new QFilter("loantype", "in", new String[]{"loan", "entrust", "ec"});
        }
    }

    /**
     * 数据源过滤
     * @param dataSource 逗号分隔的数据源
     * @param filter 待追加的过滤条件
     * @return 追加融资类型条件后的过滤条件
     */
    public static QFilter getDataSourceFilter(String dataSource, QFilter filter){
        // Each comma-separated source token maps to a group of loan types. bankloan gives BANKLOAN
        // and BANKSLOAN, entrustloan gives ENTRUSTLOAN and LINKLEND, and bond gives BOND. For
        // example, "bankloan,bond" gives loantype in three values. Unrecognized tokens are
        // skipped, and if none match, filter is returned unchanged.
        if (!EmptyUtil.isEmpty(dataSource)){
            String[] split = dataSource.split(",");
            // The capacity of 4 is only an initial size. A repeated token adds its values again,
            // which only repeats entries in the in list.
            List<String> loanTypes = new ArrayList<>(4);
            for (int i = 0; i < split.length; i++) {
                String item = split[i];
                if (EmptyUtil.isNotEmpty(item)) {

                    if ("bankloan".equals(item)) {
                        loanTypes.add(LoanTypeEnum.BANKLOAN.getValue());
                        loanTypes.add(LoanTypeEnum.BANKSLOAN.getValue());
                        continue;
                    }
                    if ("entrustloan".equals(item)) {
                        loanTypes.add(LoanTypeEnum.ENTRUSTLOAN.getValue());
                        loanTypes.add(LoanTypeEnum.LINKLEND.getValue());
                        continue;
                    }
                    if ("bond".equals(item)){
                        loanTypes.add(LoanTypeEnum.BOND.getValue());
                    }
                }
            }
            if (loanTypes.size() > 0) {
                filter.and(new QFilter("loantype", "in", loanTypes));
            }
        }
        return filter;
    }
}
