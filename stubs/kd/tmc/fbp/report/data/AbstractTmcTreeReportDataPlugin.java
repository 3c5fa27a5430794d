// Stand-in of the host platform's tree report data plug-in base, written from this project's calls:
// query hands over to queryDataSet; filter items as a map, subtotal/total rows, exchange rates into
// the report currency and the organizations a query covers.
package kd.tmc.fbp.report.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

public abstract class AbstractTmcTreeReportDataPlugin extends AbstractReportListDataPlugin {

    // Column marking detail rows (0) and total rows (other values).
    protected String sumField = ReportTotalRows.SUM_FIELD;

    public abstract DataSet queryDataSet(ReportQueryParam param);

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        return queryDataSet(param);
    }

    // Every filter item's value under its full property name.
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> paramMap = new HashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        return paramMap;
    }

    // Rows of rowSet grouped by groupFields with sumFields summed, in rowSet's column order:
    // nameField takes the expression nameExpr, the sumField column takes sortValue and every other
    // column not grouped or summed is null.
    protected DataSet addTotalDataSet(DataSet rowSet, List<String> groupFields, List<String> sumFields,
            String nameField, String nameExpr, String sortValue) {
        return ReportTotalRows.groupRows(rowSet, groupFields, sumFields, nameField, nameExpr, sortValue);
    }

    // Subtotal rows per group of groupFields, in ds's columns; see ReportTotalRows.subTotal.
    protected DataSet addSubTotalDataSet(DataSet ds, List<String> groupFields, List<String> sumFields,
            String nameField) {
        return ReportTotalRows.subTotal(ds, groupFields, sumFields, nameField);
    }

    // One grand-total row per value of groupFields over the detail rows of ds.
    protected DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, List<String> groupFields,
            String nameField) {
        return ReportTotalRows.allTotal(ds, sumFields, groupFields, nameField);
    }

    // Column of the data holding each row's currency id.
    protected String getCurrencyField() {
        return "currency";
    }

    // Today's rate of every currency in ds into the report currency (filter_statcurrency, else
    // currency, in paramMap): columns tarcurrency (the row currency id) and rate.
    protected DataSet getExChangeRateDs(DataSet ds, Map<String, Object> paramMap) {
        Set<Long> currencyIds = new LinkedHashSet<>();
        for (Row row : ds.copy()) {
            Long currencyId = row.getLong(getCurrencyField());
            if (currencyId != null) {
                currencyIds.add(currencyId);
            }
        }
        DynamicObject target = (DynamicObject) paramMap.get("filter_statcurrency");
        if (target == null) {
            target = (DynamicObject) paramMap.get("currency");
        }
        Object orgId = paramMap.get("orgid");
        Long orgRootId = orgId == null ? Long.valueOf(RequestContext.get().getOrgId()) : Long.valueOf(orgId.toString());
        boolean orgView = ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(paramMap.get("filter_queryway"));
        Date today = DateUtils.getCurrentDate();
        return TmcBusinessBaseHelper.getExChangeDataSet(new ArrayList<>(currencyIds), target.getLong("id"),
                orgRootId, today, !orgView);
    }

    // The organizations of the chosen org view, else the chosen organizations, else those the
    // current user is authorized for.
    protected List<Long> getQueryOrgIds(ReportQueryParam param) {
        Map<String, Object> paramMap = transQueryParam(param);
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(paramMap.get("filter_queryway"))) {
            DynamicObject orgView = (DynamicObject) paramMap.get("filter_orgview");
            return orgView == null ? new ArrayList<>() : TmcOrgDataHelper.getOrgIds(orgView.getLong("id"));
        }
        List<Long> orgIds = new ArrayList<>();
        Object orgs = paramMap.get("filter_org");
        if (orgs instanceof List) {
            for (Object org : (List<?>) orgs) {
                if (org instanceof DynamicObject) {
                    DynamicObject value = (DynamicObject) org;
                    DynamicObject base = value.getDynamicObject("fbasedataid");
                    orgIds.add((Long) (base == null ? value : base).getPkValue());
                } else if (org != null) {
                    orgIds.add(Long.valueOf(org.toString()));
                }
            }
        }
        if (orgIds.isEmpty()) {
            Object appId = param.getCustomParam().get("appid");
            orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                    appId == null ? null : appId.toString(), null, "47150e89000000ac");
        }
        return orgIds;
    }
}
