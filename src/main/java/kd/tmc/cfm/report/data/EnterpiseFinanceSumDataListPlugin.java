/*
 * Builds the summary version of the same loan report. It reads the same loan bills, then sums
 * drawn and repaid amounts per statistics dimension. transQueryParam swaps the org and creditor
 * filter values just as the detail report does, and getLoanBillDS and getCreditorFilter read those
 * swapped values. query optionally merges branch banks, converts each bill's amounts using an
 * exchange rate, adds the repaid amount, and changes the unit. It then groups and sums, adds
 * subtotals when there are more than two group fields, and adds a grand total.
 */
package kd.tmc.cfm.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.cfm.common.enums.QueryTypeEnum;
import kd.tmc.cfm.report.helper.TradeFinanceFilterHelper;
import kd.tmc.cfm.report.helper.TradeFinanceRptHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EnterpiseFinanceSumDataListPlugin extends TradeFinanceSumDataListPlugin {

	static private Log logger = LogFactory.getLog(EnterpiseFinanceSumDataListPlugin.class);

	/**
	 * rate is fixed at 1 on every row. The real exchange rate is joined later under the separate
	 * name exchrate.
	 */
	protected final static String  LOAN_FIELDS = "id, id loanbillid, org.id orgid, textdebtor orgname, finproduct.name finproductname" +
			", currency loancurrency, currency.name loancurrencyname, creditortype, creditor creditorid, drawamount, 1 rate, textcreditor creditorname";

	@Override
	protected Map<String, Object> transQueryParam(ReportQueryParam param) {
		// After snapshot conversion, filter_org receives the parsed creditor ids.
		// filter_creditorid receives the org ids joined by ";".
		Map<String, Object> queryParam = SnapDataHelper.transQueryParam(param);
		//查询组织
		Object filterOrg = queryParam.get("filter_org");
		//出借方id
		Object[] orgArray = TradeFinanceFilterHelper.toArrays(filterOrg);
		Object filterCreditorid  = queryParam.get("filter_creditorid");
		StringBuilder orgIdStr = null;
		List<Long> creditorIdList = TradeFinanceFilterHelper.parseLong(filterCreditorid);
		//出借方id
		queryParam.put("filter_org", creditorIdList);
		if (orgArray != null) {
			orgIdStr = new StringBuilder();
			for (Object orgId : orgArray) {
				orgIdStr.append(orgId instanceof DynamicObject ? ((DynamicObject) orgId).getPkValue() : orgId).append(";");
			}
		}
		queryParam.put("filter_creditorid", orgIdStr == null ? null : orgIdStr.toString());
		return queryParam;
	}

	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		Map<String, Object> queryParam = this.transQueryParam(param);
		QFilter qFilter = this.loanBillQFilter(queryParam);
		// 获取借款单信息
		DataSet ds = this.getLoanBillDS(param, queryParam, qFilter);
		if (ds.isEmpty()) return TradeFinanceRptHelper.createEmptyDS();
		// 总行和分行
		String bankLevel = (String) queryParam.get("filter_banklevel");
		// Level 1 means grouping by head bank, so branch rows are merged into their bank category.
		if ("1".equals(bankLevel)) {// 所属总行，合并所有分行数据
			ds = TradeFinanceRptHelper.transToBankCate(ds);
		}
		// 截止日期
		Date cutoffdate = (Date) queryParam.get("filter_cutoffdate");
		// A missing cutoff date falls back to today, truncated to the day.
		cutoffdate = DateUtils.truncateDate(cutoffdate == null ? DateUtils.getCurrentDate() : cutoffdate);
		
		DynamicObject statCurrency = (DynamicObject) queryParam.get("filter_statcurrency");
		// The statistics currency filter must be present, because getLong is called on it without
		// a null check.
		Long statCurrencyID = statCurrency.getLong("id");
	    //获取查询组织的根组织
	  	Long orgRootId = Long.parseLong(param.getCustomParam().get("orgid").toString());

		// 币种id列表
		List<Long> currencyIdList = new ArrayList<>(10);
		// The loop iterates a copy so that ds can still be read for the join below.
		ds.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("loancurrency")));
		String queryType = (String) param.getFilter().getFilterItem("filter_queryway").getValue();
		// 获取原币种和目标币种的汇率表 ，原始汇率
		DataSet exchrateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, statCurrencyID,orgRootId, cutoffdate,
		// 按单据查询时，汇率按单据汇率。按余额查询时，获取截止日期最新汇率
				!QueryTypeEnum.isCompview(queryType));
		// Renaming the rate column to exchrate avoids a clash with the constant rate column
		// already in ds.
		exchrateDS = exchrateDS.select("rate as exchrate, tarcurrency");
		RowMeta rowMeta = ds.getRowMeta();
		// Unlike the detail report, this is an inner join. Bills whose currency has no rate row
		// are dropped from the summary.
		ds = ds.join(exchrateDS).on("loancurrency", "tarcurrency").
				select(rowMeta.getFieldNames(), new String[]{"exchrate"}).finish();
		// 增加已还金额
		ds = TradeFinanceRptHelper.addPaidAmtField(ds, cutoffdate);
		// 币种金额单位
		String currencyUnit = (String) queryParam.get("filter_currencyunit");
		ds = this.changeUnit(ds, currencyUnit);
		// 统计维度
		String statdim = (String) queryParam.get("filter_statdim");
		List<String> groupFields = TradeFinanceRptHelper.getGroupFieldByDim(statdim);
		// After this step there is one row per distinct combination of group-field values, with
		// AMT_FIELDS summed.
		ds = TradeFinanceRptHelper.groupAndSumDataSet(ds, groupFields.toArray(new String[0]), AMT_FIELDS);
		// Every aggregated row is tagged sumlevel 0 so it sorts before the subtotal rows within
		// its group.
		ds = ds.addField("0", "sumlevel"); // 汇总级别，用于收拢行和排序
		// Subtotals group by all but the last two fields. For example, with four group fields, the
		// subtotals group by the first two.
		if (groupFields.size() > 2) {
			List<String> subGroupFields = groupFields.subList(0, groupFields.size()-2);
			DataSet subTotalDs = super.addSubTotalDataSet(ds.copy(), subGroupFields, Arrays.asList(AMOUNT_SUM_FIELDS), "loancurrencyname");
			List<String> orderbys = new ArrayList<>(4);
			orderbys.addAll(subGroupFields);
			orderbys.add("sumlevel");
			ds = ds.union(subTotalDs).orderBy(orderbys.toArray(new String[0]));
		}
		// The first group field is passed as the column for the grand total, so at least one group
		// field is required.
		DataSet allTotalDs = super.addAllTotalDataSet(ds.copy(), Arrays.asList(AMOUNT_SUM_FIELDS), groupFields.get(0));
		ds = ds.union(allTotalDs);
		// 记录一列统计币种
		ds = ds.addField(statCurrencyID.toString(), "statcurrency");
		return ds;
	}

	@Override
	protected DataSet getLoanBillDS(ReportQueryParam reportQueryParam, Map<String, Object> queryParam, QFilter qFilter) {
		String algoKey = this.getClass().getName();

		// Same base conditions as the detail report, plus two more: settlement-center creditors
		// are excluded, and the settlestatus addnew is excluded.
		QFilter qf = new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
		qf.and(new QFilter("creditorg", ">", 0L)).and(
				new QFilter("lendernature", "=", LenderNatureEnum.INGROUP.getValue()));
		qf.or(new QFilter("datasource", "=", DataSourceEnum.INVEST.getValue()));
		qf.and(new QFilter("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue()));
		qf.and(this.loanBillQFilter(queryParam));
		qf.and(this.getCreditorFilter(queryParam));
		qf.and(new QFilter("loantype", "in", Arrays.asList("entrust", "ec")));
		qf.and(new QFilter("settlestatus", "!=", "addnew"));

		logger.info("EnterpiseSum:query" + qf.toString());
		// The algorithm key gets a _queryloan suffix to name this query within the plugin class.
		return QueryServiceHelper.queryDataSet(algoKey + "_queryloan", "cim_invest_loanbill", LOAN_FIELDS,
				new QFilter[]{qf}, null);
	}


	/**
	 * 借款单过滤
	 */
	public static QFilter loanBillQFilter(Map<String, Object> queryParam) {
		QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		// 包含关闭金额
		Boolean includeClose = (Boolean) queryParam.get("filter_includecloseout");
		// The include-closeout filter must be present, because the Boolean is unboxed directly.
		// When it is false, closeout draws and fully repaid bills are removed.
		if (!includeClose) {// 不包含关闭金额
			// 排除关闭类型的数据
			 qFilter.and(new QFilter("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue()));
			qFilter.and(new QFilter("notrepayamount", ">", BigDecimal.ZERO));
		}
		//组织
		qFilter.and(TradeFinanceFilterHelper.orgFilter(queryParam, "cfm_epeloancollect_rpt"));
		//截止日期
		qFilter.and(TradeFinanceRptHelper.initBizdateFilter(queryParam));
		//币种
		qFilter.and(TradeFinanceRptHelper.initCurrencyFilter(queryParam));
		return qFilter;
	}

	public static QFilter getCreditorFilter(Map<String, Object> queryParam){
		// 查询组织id
		List creditorIds = (List<Long>) queryParam.get("filter_org_id");
		QFilter creditorFilter = new QFilter("creditorg", "in", creditorIds);
		QFilter typeFilter = null;
		String creditorType = (String) queryParam.get("filter_creditortype");
		// Only a single creditor type is accepted here, compared with =, unlike the split list in
		// the detail report.
		if(EmptyUtil.isNoEmpty(creditorType)){
			typeFilter = new QFilter("debtortype", "=", creditorType);
		}
		if(typeFilter!=null){
			String creditor = (String) queryParam.get("filter_creditor");
			// A debtor condition is added only when a creditor name is also given. Without one,
			// only the type condition applies.
			if (EmptyUtil.isNoEmpty(creditor)) {
				QFilter credFilter;
				if (CreditorTypeEnum.OTHER.getValue().equals(creditorType)) {
					credFilter = getLikeCreditorNameFilter(creditor);
				} else {
					// After transQueryParam, filter_org holds the parsed creditor ids, so debtor
					// is matched against those ids.
					List<Long> creditorId = (List<Long>) queryParam.get("filter_org");
					credFilter = new QFilter("debtor", "in", creditorId);
				}
				typeFilter.and(credFilter);
			}
			creditorFilter.and(typeFilter);
		}

		return creditorFilter;
	}
	private static QFilter getLikeCreditorNameFilter(String creditor){
		// The name is wrapped in % on both sides, so any debtor text containing it matches.
		String creditorName = "%" + creditor + "%";
		return new QFilter("textdebtor", "like", creditorName);
	}
}
