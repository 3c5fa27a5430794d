/*
 * Provides static helpers for the cfm reports: flattening filter items into a map, validating
 * custom date ranges, reordering list columns by caption, and building a placeholder DataSet. It
 * also has exchange-rate lookups and message loading. Its main job is resolving the organizations
 * a report may query. That depends on the query way and the org view, on any explicit org
 * selection, and otherwise on the organizations the current user is authorized for. The result
 * comes back as a ReportQueryInfo holding a root org id and an org id list.
 */
package kd.tmc.cfm.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.cfm.common.enums.QueryTypeEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.errorcode.RptQingErrorCode;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReportCommonHelper extends AbstractReportFormPlugin {

    private static final Log logger = LogFactory.getLog(ReportCommonHelper.class);

    public static Map<String, Object> transQueryParam(ReportQueryParam param) {
        // The map is sized to the number of filter items. If two items share a property name, the
        // later one wins.
        int size = param.getFilter().getFilterItems().size();
        Map<String, Object> paramMap = new HashMap<>(size);
        for (FilterItemInfo filterItem : param.getFilter().getFilterItems()) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        // The app id from the custom params goes in last, so it overrides any filter item named
        // "appid".
        paramMap.put("appid", param.getCustomParam().get("appid"));
        return paramMap;
    }

    public static boolean verifyQueryFilter(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        // 时间区间段--时间类型字段校验
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            // ranges后缀, 判断为时间区间段
            if (key.endsWith("ranges")
                    // 自定义时间校验
                    && RptDateRangeEnum.CUSTOM.getValue().equals(entry.getValue())) {
                // ranges_startdate/ranges_enddate
                if (EmptyUtil.isEmpty(paramMap.get(key
                        + "_startdate")) || EmptyUtil.isEmpty(paramMap.get(key + "_enddate"))) {
                    throw new TmcBizException(new RptQingErrorCode().DEFINEDATE_NULL());
                }
            }
        }
        return true;
    }

    public static void rebuildColumn(String[] fields, ReportList listTable) {
         List<AbstractReportColumn> columns = listTable.getColumns();
        List<AbstractReportColumn> rebuildColumns = new ArrayList<>();
        // The new column order follows fields, with captions compared after trimming and ignoring
        // case. For example, fields {" B","a"} over captions A,B,C gives B,A. C is dropped, and a
        // caption matched by two entries is added twice.
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i].trim();
            for (AbstractReportColumn column : columns) {
                logger.info("rebuildColumn field:(" + field + "),rebuildColumn column :" + column.getCaption().toString());
                if (column.getCaption().toString().equalsIgnoreCase(field)) {
                    rebuildColumns.add(column);
                }
            }
        }
        // The list's own column list is cleared and refilled in place, so the ReportList itself
        // changes.
        columns.clear();
        columns.addAll(rebuildColumns);
    }

    public static DataSet createEmptyDataSet() {
        /** 仅用于放置一个占位的rowMeta */
        RowMeta rowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
        // The result has one string column named "empty" and no rows.
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }

    public static DynamicObject getExRateTable(Long orgId) {
        return SystemStatusCtrolHelper.getStandardExRateTable(orgId);
    }

    public static BigDecimal getExchangeRate(DynamicObject standardExRateTable, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        // The rate is looked up by the rate table's primary key, so standardExRateTable must not
        // be null.
        return BaseDataServiceHelper.getExchangeRate((Long) standardExRateTable.getPkValue(), sourceCurrencyId, targetCurrencyId, date);
    }

    public static ReportQueryInfo getReportQueryInfo(ReportQueryParam queryParam, String appId, String entityName, boolean isThrowException) {
        // The query way decides the source of the organizations: the org view, or else the org
        // filter and then the user's authorizations.
        String queryType = (String) queryParam.getFilter().getFilterItem("filter_queryway").getValue();
        long currUserId = RequestContext.get().getCurrUserId();
        /* 获取查询组织 */
        if (QueryTypeEnum.isCompview(queryType)) {
            DynamicObject companyView = (DynamicObject) queryParam.getFilter().getFilterItem("filter_orgview").getValue();
            String companyViewNum = companyView.getString("number");
            String orgRootId = TradeFinanceRptHelper.getOrgRootId(companyViewNum);
            // 视图编码为08时按授权的资金组织查询
            if ("08".equals(companyViewNum)) {
                List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, entityName, "47150e89000000ac");
                if (isThrowException && EmptyUtil.isEmpty(orgIds)) {
                    throw new TmcBizException(TmcErrorCode.COMMON, loadKDString("当前用户没有该报表查询权限的资金组织。", "CfmReportCommon_2"));
                }
                return ReportQueryInfo.build(orgRootId, orgIds);
            } else {
                // A null root id is passed to the permission check as 0.
                TmcOrgDataHelper.checkFunctionPermission(appId, currUserId, Long.parseLong(orgRootId == null ? "0" : orgRootId), entityName, "47150e89000000ac");
                List<Long> orgIds = OrgUnitServiceHelper.getAllOrg(companyViewNum);
                if (isThrowException && EmptyUtil.isEmpty(orgIds)) {
                    throw new TmcBizException(TmcErrorCode.COMMON, loadKDString("资金组织视图对应的组织为空。", "CfmReportCommon_1"));
                } else {
                    return ReportQueryInfo.build(orgRootId, orgIds);
                }
            }
        } else {
            // Outside the org-view mode, the root is the organization in the current request
            // context.
            String orgRootId = String.valueOf(RequestContext.get().getOrgId());
            FilterInfo filter = queryParam.getFilter();
            List<Long> orgIds = (List<Long>) filter.getFilterItem("filter_org").getValue();
            // An explicit org selection is used as it is; only an empty or null selection falls
            // back to the authorized organizations.
            if (orgIds != null && orgIds.size() > 0) {
                return ReportQueryInfo.build(orgRootId, orgIds);
            } else {
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, entityName, "47150e89000000ac");
                // With isThrowException false, an empty list is returned instead of an error.
                if (isThrowException && EmptyUtil.isEmpty(orgIds)) {
                    throw new TmcBizException(TmcErrorCode.COMMON, loadKDString("当前用户没有该报表查询权限的资金组织。", "CfmReportCommon_2"));
                }
                return ReportQueryInfo.build(orgRootId, orgIds);
            }
        }
    }

    /**
     * 获取报表查询的资金组织信息，组织为空时抛出异常
     * */
    public static ReportQueryInfo getReportQueryInfo(ReportQueryParam queryParam, String appId, String entityName) {
        // The three-argument form always throws when no organizations resolve.
        return getReportQueryInfo(queryParam, appId , entityName, true);
    }

    public static String loadKDString(String description, String resourceID, Object... args) {
        // Every message here is loaded from the "tmc-cfm-report" resource group.
        return ResManager.loadKDString(description, resourceID, "tmc-cfm-report", args);
    }
}
