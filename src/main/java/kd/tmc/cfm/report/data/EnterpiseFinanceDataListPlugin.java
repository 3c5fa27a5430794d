/*
 * Builds the detail rows of a loan report over cim_invest_loanbill records of loan type entrust or
 * ec. query first swaps the org and creditor filter values, because the filters built later read
 * the swapped keys. It then loads the bills and left-joins, by loanbillid, the exchange rates,
 * repaid amounts, paid, planned and total interest, and the interest rates. From these it derives
 * the unpaid principal and unpaid interest. Finally it converts amounts to the chosen unit and
 * adds subtotal rows per statistics dimension, a grand total row and a constant statcurrency
 * column.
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
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.cfm.report.helper.TradeFinanceFilterHelper;
import kd.tmc.cfm.report.helper.TradeFinanceRptHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 企业间应付款项-借款明细表 插件类
 */
public class EnterpiseFinanceDataListPlugin extends TradeFinanceDataListPlugin{

	static private Log logger = LogFactory.getLog(EnterpiseFinanceDataListPlugin.class);

	/**
	 * Every bill row gets sumlevel 0 and a blank summarycol. expiredate is the renewal expiry date
	 * when one exists, otherwise the original expiry date. drawamount is selected a second time as
	 * drawamount1, which is later the denominator when scaling bond and sl amounts.
	 */
	protected final static String LOANBILL_FORM_PROPS = "id,0 as sumlevel, id as loanbillid, '' as summarycol,org.id as orgid," +
			"textdebtor as fincompanyname,bizdate as drawdate, case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate, "
			+ " billno as loanbillno, finproduct.name as finproductname, textcreditor as fincreditorname, loantype,amount, 0 as findebtslevel," +
			"creditortype,creditor as creditorid, currency as loancurrency, currency.name as loancurrencyname, drawamount, drawamount as drawamount1, interesttype, loancontractbill.contractno as contractno," +
			" loancontractbill.guarantee as guaranteeway, loancontractbill.amount as contractamt, settleintmode, repaymentway";


	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		// 转换查询参数的关键字
		Map<String, Object> queryParam = ReportCommonHelper.transQueryParam(param);

		// This must run before queryLoanBillDS, because loanBillQFilter and initCreditorFilter
		// read the swapped filter_org and filter_creditorid values.
		replaceOrg(queryParam);
		// 截止日期
		Date cutoffdate = (Date) queryParam.get("filter_cutoffdate");
		// A missing cutoff date falls back to today. The date is truncated so that a time of day
		// does not change the date comparisons in the helper queries.
		cutoffdate = DateUtils.truncateDate(cutoffdate == null ? DateUtils.getCurrentDate() : cutoffdate);

		// 统计维度
		String statdim = (String) queryParam.get("filter_statdim");
		// 统计币种
		DynamicObject statCurrency = (DynamicObject) queryParam.get("filter_statcurrency");
		// The statistics currency filter must be present, because getLong is called on it without
		// a null check.
		Long statCurrencyID = statCurrency.getLong("id");
		// 币种金额单位
		String currencyUnit = (String) queryParam.get("filter_currencyunit");
		// 查询借款单据
		DataSet loanBillDS = this.queryLoanBillDS(param, queryParam);
		// Returning early here also skips groupFields.get(0) and the joins, which would otherwise
		// run on an empty set.
		if (loanBillDS.isEmpty()) return TradeFinanceFilterHelper.createEmptyDS();
		//获取查询组织的根组织
		Long orgRootId = Long.parseLong(param.getCustomParam().get("orgid").toString());
		// 币种id列表
		List<Long> currencyIdList = new ArrayList<>(10);
		// The loop iterates a copy so that loanBillDS can still be read for the joins below. Each
		// row adds its currency, so the list can hold repeated ids.
		loanBillDS.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("loancurrency")));
		// For queries that are not the comparative view, true is passed so the rate follows the
		// bill. Otherwise the latest rate as of the cutoff date is used.
		String queryType = (String) param.getFilter().getFilterItem("filter_queryway").getValue();
		// 获取原币种和目标币种的汇率表
		DataSet exchrateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, statCurrencyID,orgRootId, cutoffdate,
		// 按单据查询时，汇率按单据汇率。按余额查询时，获取截止日期最新汇率
				!QueryTypeEnum.isCompview(queryType));
		// The column list is taken before the join so that select keeps every existing column and
		// adds only rate. Each later join repeats this step.
		RowMeta rowMeta = loanBillDS.getRowMeta();
		// A left join keeps bills that have no matching rate row, and rate is null for them.
		loanBillDS = loanBillDS.leftJoin(exchrateDS).on("loancurrency", "tarcurrency").
				select(rowMeta.getFieldNames(), new String[]{"rate"}).finish();

		//获取借款单列表
		List<Long> loanBillIds = getloanBillIds(loanBillDS);
		//已还金额
		DataSet repaymentDS = TradeFinanceFilterHelper.repaymentDS(loanBillIds, cutoffdate,this.getClass());
		rowMeta = loanBillDS.getRowMeta();
		loanBillDS = loanBillDS.leftJoin(repaymentDS).on("loanbillid", "loanbillid").
				select(rowMeta.getFieldNames(), new String[]{"paidamount as paidamt"}).finish();
		// A missing repayment becomes 0. For bond and sl loans the repaid amount is scaled by
		// drawamount/drawamount1. For example, 100 paid with drawamount 50 and drawamount1 100
		// gives 50.
		loanBillDS = loanBillDS.updateField("paidamt", "case when paidamt is null then 0 "
				+ "  when loantype = 'bond' then paidamt*(drawamount/drawamount1) when loantype = 'sl' then paidamt*(drawamount/drawamount1) else paidamt end");
		// This runs after paidamt is defaulted to 0, so a bill with no repayments gets unpaidamt
		// equal to drawamount. For example, 1000 - 300 = 700.
		loanBillDS = loanBillDS.addField("drawamount-paidamt", "unpaidamt");// 未还金额=发放金额-已还金额

		// 已付利息
		DataSet interestDS = TradeFinanceFilterHelper.interestDS(loanBillIds, cutoffdate,this.getClass());
		rowMeta = loanBillDS.getRowMeta();
		loanBillDS = loanBillDS.leftJoin(interestDS).on("loanbillid", "loanbillid").
				select(rowMeta.getFieldNames(), new String[]{"paidintamt"}).finish();
		// Zeroing nulls here keeps the later estinterestamt-paidintamt arithmetic from producing
		// nulls.
		loanBillDS = loanBillDS.updateField("paidintamt", "case when paidintamt is null then 0 else paidintamt" + " end");
		// 计划利息
		DataSet interestplanDS = TradeFinanceFilterHelper.interestplanDS(loanBillIds,this.getClass());
		rowMeta = loanBillDS.getRowMeta();
		loanBillDS = loanBillDS.leftJoin(interestplanDS).on("loanbillid", "loanbillid").
				select(rowMeta.getFieldNames(), new String[]{"interestcalamount as planintamt"}).finish();//计划利息
		//带来源参数时，计划利息按照发放比例折算
		if(param.getCustomParam().containsKey("from")){
			// With the from custom parameter, planned interest is prorated by the drawn share. For
			// example, a plan of 60 with drawamount 500 and amount 1000 gives 30.
			loanBillDS = loanBillDS.updateField("planintamt", "case when planintamt is null then 0 else planintamt*(drawamount/amount)" + " end");
		}else {
			loanBillDS = loanBillDS.updateField("planintamt", "case when planintamt is null then 0 else planintamt" + " end");
		}

		//已付利息+应付利息  即总预计利息
		DataSet allPaidInterestDS = TradeFinanceFilterHelper.interestallDS(loanBillIds,this.getClass());
		rowMeta = loanBillDS.getRowMeta();
		loanBillDS = loanBillDS.leftJoin(allPaidInterestDS).on("loanbillid", "loanbillid").
				select(rowMeta.getFieldNames(), new String[]{"totalpaidinstamt"}).finish();
		// Zeroing nulls before the addition below makes estinterestamt a plain sum, even for bills
		// with no interest records.
		loanBillDS = loanBillDS.updateField("totalpaidinstamt", "case when totalpaidinstamt is null then 0 else totalpaidinstamt"
				+ " end");
		// Both operands are already non-null here, so estinterestamt is always numeric.
		loanBillDS = loanBillDS.addField("totalpaidinstamt+planintamt", "estinterestamt");//预计利息金额

		//债券已付利息按照发放比例折算
		loanBillDS = loanBillDS.updateField("paidintamt", "case when loantype = 'bond' then paidintamt*(drawamount/drawamount1) when "
				+ "loantype = 'bond' then paidintamt*(drawamount/drawamount1) else paidintamt"
				+ " end");
		// For example, an estimated 80 minus 50 paid gives 30 unpaid.
		loanBillDS = loanBillDS.addField("estinterestamt-paidintamt", "unpaidintamt");// 未付利息=预计利息-已付利息
		// This column list is captured before the interest-rate join that follows.
		rowMeta = loanBillDS.getRowMeta();
		// 利率
		DataSet interestRateDS = TradeFinanceFilterHelper.interestRateDS(loanBillIds, cutoffdate,this.getClass());
		loanBillDS = loanBillDS.leftJoin(interestRateDS).on("loanbillid", "loanbillid").
				select(rowMeta.getFieldNames(), new String[]{"intrate"}).finish();
		//债券利率
		DataSet bondRateDS = TradeFinanceFilterHelper.bondInterestRateDS(loanBillIds, cutoffdate,this.getClass());
		rowMeta = loanBillDS.getRowMeta();
		loanBillDS = loanBillDS.leftJoin(bondRateDS).on("loanbillid", "loanbillid").
				select(rowMeta.getFieldNames(), new String[]{"bondintrate"}).finish();
		// Bond rows take their rate from the bond rate join. All other rows keep intrate.
		loanBillDS = loanBillDS.updateField("intrate", "case when loantype = 'bond' then bondintrate else intrate end");//根据借款类型，取利率
		//币种金额折算
		loanBillDS = TradeFinanceFilterHelper.changeUnit(loanBillDS, currencyUnit);
		List<String> groupFields = getGroupFieldByDim(statdim);
		// Subtotals are built from a copy, because resultDS still needs loanBillDS for the union.
		DataSet subTotalDs = super.addSubTotalDataSet(loanBillDS.copy(), groupFields, Arrays.asList(AMOUNT_SUM_FIELDS),
				"contractno");
		DataSet resultDS = loanBillDS.union(subTotalDs);
		List<String> orderbys = new ArrayList<>(5);
		orderbys.addAll(groupFields);
		orderbys.add("sumlevel");
		orderbys.add("drawdate");
		// Sorting by the group fields, then sumlevel, then drawdate keeps each group's detail rows
		// and its subtotal row together, with details in draw-date order.
		resultDS = resultDS.orderBy(orderbys.toArray(new String[0]));
		// The first group field is passed as the column for the grand total, so getGroupFieldByDim
		// must return at least one field.
		DataSet allTotalDs = super.addAllTotalDataSet(resultDS.copy(), Arrays.asList(AMOUNT_SUM_FIELDS), groupFields.get(0));
		loanBillDS = resultDS.union(allTotalDs);
		// 记录一列统计币种
		loanBillDS = loanBillDS.addField(statCurrencyID.toString(), "statcurrency");
		return loanBillDS;
	}
	/*
	 *查询组织和出借方组织处理
	 */
	private void replaceOrg(Map<String, Object> queryParam) {
		//查询组织
		Object filterOrg = queryParam.get("filter_org");
		//出借方id
		Object[] orgArray = TradeFinanceFilterHelper.toArrays(filterOrg);
		// This value is parsed into a list of Long ids and stored under filter_org.
		Object filterCreditorid  = queryParam.get("filter_creditorid");
		StringBuilder orgIdStr = null;
		List<Long> creditorIdList = TradeFinanceFilterHelper.parseLong(filterCreditorid);
		//出借方id
		queryParam.put("filter_org", creditorIdList);
		// The org ids (of the selected org rows) are joined with a trailing separator. For example,
		// [1, 2] becomes "1;2;". When no org filter is set, filter_creditorid becomes null.
		if (orgArray != null) {
			orgIdStr = new StringBuilder();
			for (Object orgId : orgArray) {
				orgIdStr.append(orgId instanceof DynamicObject ? ((DynamicObject) orgId).getPkValue() : orgId).append(";");
			}
		}
		queryParam.put("filter_creditorid", orgIdStr == null ? null : orgIdStr.toString());
	}

	@Override
	public DataSet queryLoanBillDS(ReportQueryParam param, Map<String, Object> queryParam) {
		// 取扩展列key
		List<String> extendedColumns = getExtendedColumnKeys(param);
		// 组装扩展列
		String extendSelectProps = createExtendedColumnSelectStr(extendedColumns);

		// The confirmation, creditor-org and in-group conditions are joined by AND. The datasource
		// = INVEST condition is then OR-ed onto them.
		QFilter qf = new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
		qf.and(new QFilter("creditorg", ">", 0L)).and(
				new QFilter("lendernature", "=", LenderNatureEnum.INGROUP.getValue()));
		qf.or(new QFilter("datasource", "=", DataSourceEnum.INVEST.getValue()));
		// 确定借款单信息
		qf.and(loanBillQFilter(queryParam));
		// 出借方过滤
		qf.and(this.initCreditorFilter(queryParam));
		//借款类型
		qf.and( new QFilter("loantype", "in", Arrays.asList("entrust", "ec")));
		//增加扩展过滤
		ReportFilterParamHelper.addExtFilter(queryParam,qf);
		logger.info("Enterpise:query" + qf.toString());
		// Extended columns are appended only when at least one is configured.
		String selectProps= EmptyUtil.isEmpty(extendSelectProps)? LOANBILL_FORM_PROPS:LOANBILL_FORM_PROPS + ", " +extendSelectProps;

		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cim_invest_loanbill",selectProps,
				qf.toArray(), null);
	}
	/**
	 * 借款单过滤
	 */
	public static QFilter loanBillQFilter(Map<String, Object> queryParam) {
		// Only audited bills are included.
		QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		// 包含关闭金额
		Boolean includeClose = (Boolean) queryParam.get("filter_includecloseout");
		// The include-closeout filter must be present, because the Boolean is unboxed directly.
		// When it is false, closeout draws and bills with no unpaid amount left are removed.
		if (!includeClose) {// 不包含关闭金额
			// 排除关闭类型的数据
			 qFilter.and(new QFilter("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue()));
			qFilter.and(new QFilter("notrepayamount", ">", BigDecimal.ZERO));
		}
		//组织
		qFilter.and(TradeFinanceFilterHelper.orgFilter(queryParam, "cfm_epeloandetail_rpt"));
		//截止日期
		qFilter.and(TradeFinanceRptHelper.initBizdateFilter(queryParam));
		//币种
		qFilter.and(TradeFinanceRptHelper.initCurrencyFilter(queryParam));
		//排除结算中心
		qFilter.and(new QFilter("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue()));
		return qFilter;
	}
	/*
	 *查询组织和出借方组织过滤
	 */
	public static QFilter initCreditorFilter(Map<String, Object> queryParam) {
		// 查询组织id
		List creditorIds = (List<Long>) queryParam.get("filter_org_id");
		// Bills are restricted to creditor orgs in filter_org_id.
		QFilter creditorFilter = new QFilter("creditorg", "in", creditorIds);
		//出借方类型
		String debtorType = (String) queryParam.get("filter_creditortype");
		//出借方: after replaceOrg, filter_org holds the chosen creditor ids
		List<Long> debtorIds = (List<Long>) queryParam.get("filter_org");
		// Debtor conditions apply only when a creditor type is chosen. Several types can be given,
		// separated by ";".
		if(EmptyUtil.isNoEmpty(debtorType)){
			creditorFilter.and(new QFilter("debtortype", "in",  Arrays.asList(debtorType.split(";"))));
			// For the OTHER type, the debtor text is matched as a substring of filter_creditor.
			if ( CreditorTypeEnum.OTHER.getValue().equals(debtorType)) {
				String debtorStr = (String) queryParam.get("filter_creditor");
				creditorFilter.and("textdebtor", "like", "%" + debtorStr + "%");
			}
			if(EmptyUtil.isNoEmpty(debtorIds)){
				creditorFilter.and("debtor", "in", debtorIds);
			}
		}
		return creditorFilter;
	}
}
