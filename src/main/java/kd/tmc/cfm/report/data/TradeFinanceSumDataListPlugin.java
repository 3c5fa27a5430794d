/*
 * Builds the trade finance summary report as one data set. query first gathers one row per
 * creditor share of each matching loan bill: plain loans, bank syndicate entries and outside bond
 * investors. When no creditor type is filtered, it adds a remainder row for any part of a bill's
 * drawn amount not covered by those shares. It then joins exchange rates into the stat currency,
 * adds paid amounts, and scales by the currency unit. Finally it groups by the chosen dimension
 * and appends subtotal and grand total rows.
 */
package kd.tmc.cfm.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.enums.QueryTypeEnum;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.cfm.report.helper.TradeFinanceFilterHelper;
import kd.tmc.cfm.report.helper.TradeFinanceRptHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

import org.apache.commons.lang3.StringUtils;

public class TradeFinanceSumDataListPlugin extends AbstractTmcListDataPlugin {

	private static final String fromBondissue = "bondissue";

	/**
	 * Plain loans give one row per bill, with the whole drawn amount credited to the bill's own
	 * creditor, so rate is 1 and drawamount equals drawamount1.
	 */
	protected static final String LOAN_FIELDS = "id, id loanbillid, org.id orgid, org.name orgname, finproduct.name finproductname, currency loancurrency, currency.name loancurrencyname, "
			+ "creditortype, creditor creditorid, drawamount, drawamount drawamount1, 1 rate, textcreditor creditorname";
	/**
	 * Syndicated loans give one row per syndicate bank entry; rate is that bank's share of the
	 * bill's drawn amount, e.g. share 300 of 1000 gives 0.3.
	 */
	protected static final String SL_FIELDS = "banksyndicate_entry.id id, id loanbillid, org.id orgid, org.name orgname, finproduct.name finproductname, "
			+ "currency loancurrency, currency.name loancurrencyname, creditortype, banksyndicate_entry.e_bank creditorid, banksyndicate_entry.e_shareamount drawamount, "
			+ "drawamount drawamount1,banksyndicate_entry.e_shareamount/drawamount rate, banksyndicate_entry.e_bank.name creditorname";
	/**
	 * Bond bills give one row per investor entry, with the invested amount as drawamount and its
	 * share of the bill as rate.
	 */
	protected static final String BOND_FIELDS = "investor_entry.id id, id loanbillid, org.id orgid, org.name orgname, finproduct.name finproductname, "
			+ "currency loancurrency, currency.name loancurrencyname, investor_entry.e_investortype creditortype, investor_entry.e_investorid creditorid, "
			+ "investor_entry.e_investamount drawamount, drawamount drawamount1, investor_entry.e_investamount/drawamount rate, investor_entry.e_investorname creditorname";
	/**
	 * Per-bill columns used to collapse creditor rows back to one row per bill when working out
	 * the uncovered remainder.
	 */
	protected static final String[] COMMON_GROUP_PROPS = {"loanbillid","orgid","orgname", "finproductname","loancurrency","loancurrencyname","drawamount1"};
	/**
	 * changeUnit relies on this order: indexes 0 and 2 hold bill-currency amounts, and 1 and 3
	 * hold the matching stat-currency amounts.
	 */
	protected static final String[] AMT_FIELDS = new String[]{"drawamount", "drawamount_statccy", "unpaidamt", "unpaidamt_statccy"};
	protected static final String[] AMOUNT_SUM_FIELDS = new String[]{"drawamount_statccy", "unpaidamt_statccy"};
	
	@Override
	public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
		Map<String, Object> paramMap = transQueryParam(queryParam);

		QFilter qFilter = TradeFinanceRptHelper.loanBillQFilter(paramMap, "cfm_tradefinancesumrpt");
		DataSet loanBillDS = getLoanBillDS(queryParam,paramMap, qFilter);
		// The remainder rows carry no creditor type, so they are only added when the report is not
		// limited by creditor type.
		if (!paramMap.containsKey("filter_creditortype") || EmptyUtil.isEmpty(paramMap.get("filter_creditortype"))) {
			//处理债券未确认部分，只有在查询全部信息时才需查询未确认部分信息
			DataSet extraLoanBillDs = this.addExtraLoanBillDs(loanBillDS,queryParam, paramMap, qFilter);
			loanBillDS = loanBillDS.union(extraLoanBillDs);
		}
		if (loanBillDS.isEmpty()) {
			return TradeFinanceRptHelper.createEmptyDS();
		}
		//银行分类为分组
		String bankLevel = (String) paramMap.get("filter_banklevel");
		if ("1".equals(bankLevel)) {
			loanBillDS = TradeFinanceRptHelper.transToBankCate(loanBillDS);
		}
		Date cutoffdate = (Date) paramMap.get("filter_cutoffdate");
		// A missing cutoff date falls back to today; the time part is dropped either way.
		cutoffdate = DateUtils.truncateDate(cutoffdate == null ? DateUtils.getCurrentDate() : cutoffdate);
		DynamicObject statCurrency = (DynamicObject)paramMap.get("filter_statcurrency");
		// The stat currency filter value is read without a null check, so the query parameters
		// must supply it.
		Long statCurrencyID = statCurrency.getLong("id");

		Long orgRootId = Long.parseLong(queryParam.getCustomParam().get("orgid").toString());
		//获取汇率信息
		List<Long> currencyIdList = new ArrayList<Long>(10);
		// Collects the currency id of every row from a copy, leaving loanBillDS itself available
		// for the join below.
		loanBillDS.copy().iterator().forEachRemaining(v->{currencyIdList.add(v.getLong("loancurrency"));});
		String queryType = (String)queryParam.getFilter().getFilterItem("filter_queryway").getValue();
		DataSet exchrateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, statCurrencyID, orgRootId, cutoffdate, !QueryTypeEnum.isCompview(queryType));
		exchrateDS = exchrateDS.select("rate as exchrate, tarcurrency");

		RowMeta rowMeta = loanBillDS.getRowMeta();
		// A left join keeps rows whose currency has no rate; their exchrate is null. The select
		// keeps the original columns in their order and adds exchrate.
		loanBillDS = loanBillDS.leftJoin(exchrateDS).on("loancurrency", "tarcurrency")
									 .select(rowMeta.getFieldNames(),
											 new String[]{"exchrate"}).finish();
		//加入已还本金字段
		loanBillDS = TradeFinanceRptHelper.addPaidAmtField(loanBillDS, cutoffdate);
		String currencyUnit = (String)paramMap.get("filter_currencyunit");
		// This must follow addPaidAmtField, because changeUnit also converts unpaidamt.
		loanBillDS = changeUnit(loanBillDS, currencyUnit);
		//按维度分组汇总
		String statdim =(String) paramMap.get("filter_statdim");
		List<String> groupFields = TradeFinanceRptHelper.getGroupFieldByDim(statdim);
		loanBillDS = TradeFinanceRptHelper.groupAndSumDataSet(loanBillDS, groupFields.toArray(new String[]{}), AMT_FIELDS);
		loanBillDS = loanBillDS.addField("0", "sumlevel");
		// With more than two group fields, subtotals group by all but the last two. For example,
		// four fields give subtotals on the first two. Ordering by those fields and then sumlevel
		// places each subtotal against its detail rows.
		if(groupFields.size()>2) {
			//添加按最明细的维度的合计数
			List<String> subGroupFields = groupFields.subList(0, groupFields.size()-2);
			DataSet subTotalDs = super.addSubTotalDataSet(loanBillDS.copy(), subGroupFields, Arrays.asList(AMOUNT_SUM_FIELDS), "loancurrencyname");
			List<String> orderbys = new ArrayList<>(4);
			orderbys.addAll(subGroupFields);
			orderbys.add("sumlevel");
			loanBillDS = loanBillDS.union(subTotalDs).orderBy(orderbys.toArray(new String[] {}));
		}
		
		DataSet allTotalDs = super.addAllTotalDataSet(loanBillDS.copy(), Arrays.asList(AMOUNT_SUM_FIELDS), groupFields.get(0));
		loanBillDS = loanBillDS.union(allTotalDs);
		loanBillDS = loanBillDS.addField(statCurrencyID.toString(), "statcurrency");
		return loanBillDS;
	}

	/**
	 * 查询符合条件的贷款单，债权人可能存在多个，可能是贷款单信息，也可能是银团信息、债券投资信息等
	 * @param queryParam
	 * @param paramMap
	 * @param qFilter
	 * @return
	 */
	protected DataSet getLoanBillDS(ReportQueryParam queryParam,Map<String, Object> paramMap, QFilter qFilter) {
		String algoKey = this.getClass().getName();
		// The lender nature filter goes on a copy, so the bond query below still uses the base
		// qFilter without it or the debtor type exclusion.
		QFilter loanQFilter = ReportFilterParamHelper.initLenderNatureFilter(paramMap, qFilter.copy());
		loanQFilter.and(new QFilter("debtortype", "not in", Arrays.asList("custom", "other")));
		QFilter loanTypeFilter = TradeFinanceRptHelper.getLoanTypeFilter("");
		QFilter credFilter = TradeFinanceRptHelper.getCreditorFilter(paramMap, "");
		DataSet loanBillDS = TradeFinanceFilterHelper.createEmptyDS();
		// Plain and syndicated loans are queried only when no "from" custom parameter is present.
		if (!queryParam.getCustomParam().containsKey("from")) {
			loanBillDS = QueryServiceHelper.queryDataSet(algoKey + "_queryloan", "cfm_loanbill", LOAN_FIELDS, new QFilter[] {loanQFilter,loanTypeFilter,credFilter},null);
			QFilter slTypeFilter = TradeFinanceRptHelper.getLoanTypeFilter(LoanTypeEnum.BANKSLOAN.getValue());
			QFilter slCredFilter = TradeFinanceRptHelper.getCreditorFilter(paramMap, LoanTypeEnum.BANKSLOAN.getValue());
			DataSet slLoanDS = QueryServiceHelper.queryDataSet(algoKey + "_queryloansl", "cfm_loanbill", SL_FIELDS, new QFilter[] {loanQFilter,slTypeFilter,slCredFilter},null);
			loanBillDS = loanBillDS.union(slLoanDS);
		}
		String lenderNature =(String) paramMap.get("filter_lendernature");
		// filter_includebond must be present in paramMap, since toString is called on it directly.
		Boolean includebond = Boolean.parseBoolean(paramMap.get("filter_includebond").toString());
		//外部债权单
		if (StringUtils.contains(lenderNature, LenderNatureEnum.OUTGROUP.getValue())) {
			QFilter investortypeFilter = new QFilter("investor_entry.e_investortype", "in", TradeFinanceRptHelper.OUTGROUP_CREDITOR_TYPES);
			QFilter bondTypeFilter = TradeFinanceRptHelper.getLoanTypeFilter(LoanTypeEnum.BOND.getValue());
			QFilter bondCredFilter = TradeFinanceRptHelper.getCreditorFilter(paramMap, LoanTypeEnum.BOND.getValue());
			QFilter finsourceFilter = null;
			// When bonds are not included, bills whose product finance source is bond are
			// excluded. Otherwise the null filter is passed in the array.
			if(!includebond) {
				finsourceFilter= new QFilter("finproduct.finsource", "!=", "bond");
			}
			DataSet bondLoanDS = QueryServiceHelper.queryDataSet(algoKey + "_queryloanbond", "cfm_loanbill_bond", BOND_FIELDS, new QFilter[] {qFilter,investortypeFilter,bondTypeFilter,bondCredFilter, finsourceFilter},null);
			// With "from" present, only bond rows are returned. That is an empty set if lender
			// nature does not include the out-group value.
			loanBillDS = queryParam.getCustomParam().containsKey("from") ? bondLoanDS : loanBillDS.union(bondLoanDS);
		}
		return loanBillDS;
	}
	/**
	 * Returns bond bills that match the filters but have no rows in dataSet, with drawamount 0 and
	 * the full drawamount1. The remainder step then reports each whole bill as uncovered. Its
	 * column order matches the grouped per-bill set so the two can be unioned. If the out-group
	 * branch is skipped, it returns a single-column empty set, which the caller detects with
	 * isEmpty.
	 */
	protected DataSet getNoInvestorBondBill(DataSet dataSet, ReportQueryParam queryParam, Map<String, Object> paramMap, QFilter qFilter) {
		RowMeta emptyRowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
		DataSet loanBillDS = Algo.create("EmptyDataSet").createDataSetBuilder(emptyRowMeta).build();
		String lenderNature =(String) paramMap.get("filter_lendernature");
		Boolean includebond = Boolean.parseBoolean(paramMap.get("filter_includebond").toString());
		//外部债权单
		if (StringUtils.contains(lenderNature, LenderNatureEnum.OUTGROUP.getValue())) {
			QFilter bondFilter = new QFilter("id", "not in", TradeFinanceRptHelper.getBondIds(dataSet));
			QFilter bondTypeFilter = new QFilter("loantype", "=", "bond");
			QFilter bondCredFilter = TradeFinanceRptHelper.getCreditorFilter(paramMap, LoanTypeEnum.BOND.getValue());
			QFilter finsourceFilter = null;
			if(!includebond) {
				finsourceFilter= new QFilter("finproduct.finsource", "!=", "bond");
			}
			loanBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_queryloanbond", "cfm_loanbill_bond",
				"id loanbillid, org.id orgid, org.name orgname,finproduct.name finproductname, currency loancurrency, currency.name loancurrencyname,drawamount drawamount1,0 as drawamount",
				new QFilter[] {qFilter,bondFilter,bondTypeFilter,bondCredFilter, finsourceFilter},null);
		}
		return loanBillDS;
	}
	/**
	 * 放款金额、未还本金金额按金额单位换算，并计算统计币金额
	 * @param origDS
	 * @param currencyUnit
	 * @return
	 */
	protected DataSet changeUnit(DataSet origDS,String currencyUnit) {
		// The stat-currency amounts are computed before the original amounts are divided, so the
		// unit is applied once to each. Example: drawamount 1,000,000, exchrate 0.5, unit 10000
		// gives drawamount_statccy 50 and drawamount 100. currencyUnit is spliced into the
		// expression as text, so it must be a non-zero numeric literal.
		return origDS.addField(String.format("%s*exchrate/%s", AMT_FIELDS[0],currencyUnit),AMT_FIELDS[1])
					  					.addField(String.format("%s*exchrate/%s", AMT_FIELDS[2],currencyUnit),AMT_FIELDS[3])
					  					.updateField(AMT_FIELDS[0],String.format("%s/%s", AMT_FIELDS[0],currencyUnit))
					  					.updateField(AMT_FIELDS[2],String.format("%s/%s", AMT_FIELDS[2],currencyUnit));
	}
	/**
	 * 增加额外的债券数据集（过滤投资方类型，放款方式后的投资金额与实际放款金额的差另作一行显示，在债券投资中未生成投资合同的额外金额）
	 * @param loanBillDS
	 * @param queryParam
	 * @param paramMap
	 * @param qFilter
	 * @return
	 */
	protected DataSet addExtraLoanBillDs(DataSet loanBillDS,ReportQueryParam queryParam, Map<String, Object> paramMap, QFilter qFilter) {
		DataSet dsTemp = loanBillDS.copy();
		// Sums creditor shares per bill. Syndicate shares of 600 and 300 on a bill drawn for 1000
		// give drawamount 900 and drawamount1 1000.
		DataSet ds  = dsTemp.groupBy(COMMON_GROUP_PROPS).sum("drawamount").finish();
		DataSet noInvestords =getNoInvestorBondBill(loanBillDS.copy(),queryParam, paramMap, qFilter);
		if(!noInvestords.isEmpty()) {
			ds = ds.union(noInvestords);
		}
		List<String> selectField = new LinkedList<String>();
		// Walks loanBillDS's own fields in order so the resulting columns line up with it for the
		// union in query.
		Field[] fields = loanBillDS.getRowMeta().getFields();
		for(Field field : fields) {
			if(Arrays.asList(COMMON_GROUP_PROPS).contains(field.getName())) {
				selectField.add(field.getName());
			} else if("drawamount".equals(field.getName())) {
				// The uncovered remainder; for the example above, 1000 - 900 = 100.
				selectField.add("drawamount1-drawamount as "+field.getName());
			} else if(field.getName().equals("creditorname")){
				// The remainder row is labelled with the localized "other" creditor name.
				selectField.add(String.format(ResManager.loadKDString("'其它' as %s", "TradeFinancePlugin_0", "tmc-cfm-report", new Object[0]), field.getName()));
			} else if(field.getName().equals("rate")){
				// Share of the bill left uncovered, e.g. 100 / 1000 = 0.1.
				selectField.add("(drawamount1-drawamount)/drawamount1 as rate");
			} else if(field.getName().equals("id")){
				selectField.add("loanbillid as id");
			} else {
				// Creditor type, creditor id and any other per-creditor columns have no value on a
				// remainder row.
				selectField.add("NULL as "+field.getName());
			}
		}
		// Rows with no remainder are dropped. Plain loans, where drawamount equals drawamount1,
		// therefore never produce an extra row.
		return TradeFinanceRptHelper.genId(Arrays.asList("id","creditorid"), ds.select(String.join(",", selectField))).where("drawamount > 0");
	}

}
