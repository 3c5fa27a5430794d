/*
 * Builds a loan repayment and interest summary report that totals what each company or creditor
 * still owes within a chosen plan-date range, in a single target currency. query() reads the
 * filter panel, and queryDataSet() with getBillAndEntryDs() pulls one row per unpaid
 * repayment-plan or interest-plan entry from ordinary, syndicated and bond loan bills. Each row's
 * amount is split by the creditor's share. The rows are then joined to exchange rates, grouped by
 * the chosen statistics dimension and divided by the amount unit. Subtotal and grand-total rows
 * are built by addTotalDataSet() and merged in before sorting.
 */
package kd.tmc.cfm.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.cfm.report.helper.TradeFinanceRptHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * 借款还款汇总表-数据取数
 */
public class RepaymentSumDataListPlugin extends AbstractTmcTreeReportDataPlugin {
	//公共字段
	private static final String LOAN_BASE_FIELDS = "id, org.id as companyid, org.name as company, finproduct.id finproductid, finproduct.name finproduct, billno, bizdate, expiredate, "
			+ "currency.id currencyid, currency.name currency, currency currencyobj, 0 sumlevel, loancontractbill, lastrepaydate,loantype,";
	//流贷
	private static final String LOAN_FIELDS = LOAN_BASE_FIELDS + "drawamount,textcreditor as creditorname, creditor as creditorid, 1 rate, creditortype";
	//银团
	private static final String LOAN_SL_FIELDS = LOAN_BASE_FIELDS +"banksyndicate_entry.e_shareamount drawamount, banksyndicate_entry.e_bank.name as creditorname, "
			+ "case when banksyndicate_entry.e_bank >0  then banksyndicate_entry.e_bank else banksyndicate_entry.id end creditorid, "
			+ "banksyndicate_entry.e_shareamount/drawamount rate, "
			+ "creditortype";
	//债券
	private static final String LOAN_BOND_FIELDS = LOAN_BASE_FIELDS + "drawamount as sumdrawamount, investor_entry.e_investamount drawamount, investor_entry.e_investorname as creditorname, "
			+ "case when investor_entry.e_investorid >0 then investor_entry.e_investorid else investor_entry.id end creditorid, investor_entry.e_investamount/drawamount rate, "
			+ "investor_entry.e_investortype creditortype";
	//还款计划
	private static final String AMOUNT_REPAY_FIELDS = ",repayplan_entry.exrepaymentdate as exrepaydate, repayplan_entry.enotrepayamount as examount, 'repay' paymenttype";
	//利息计划
	private static final String AMOUNT_INTEREST_FIELDS = ",interest_entry.interesdate as exrepaydate, interest_entry.interestcalamount as examount,'interest' paymenttype";
	//小计按公司币种分组
	private static final String[] SUBTOTALGROUPBYFIELDS_COM = new String[] { "company", "currency" };
	//小计按债权人币种分组
	private static final String[] SUBTOTALGROUPBYFIELDS_CRE = new String[] { "creditorname", "currency" };
	//小计按融资产品、债权人、币种分组
	private static final String[] SUBTOTALGROUPBYFIELDS_FIN = new String[] { "finproductid", "creditorname", "currency" };
	//小计按融资产品、债权人、公司、币种分组
	private static final String[] SUBTOTALGROUPBYFIELDS_FINCRECOM = new String[] { "finproductid", "creditorname","company", "currency" };
	//分组字段
	private static final String GROUPFIELDS = "id, companyid, company, finproductid, finproduct, billno, bizdate, expiredate, currencyid, currency, currencyobj, sumlevel, loancontractbill, lastrepaydate, "
			+ "loantype, exrepaydate, examount, paymenttype, sumdrawamount";
	//查询字段
	private static final String SELECTFIELDS = "id, companyid, company, finproductid, finproduct, billno, bizdate, expiredate, currencyid, currency, currencyobj, sumlevel, loancontractbill, lastrepaydate, "
			+ "loantype, drawamount, creditorname, creditorid, rate, creditortype, exrepaydate, examount, paymenttype";

	public DataSet queryDataSet(ReportQueryParam queryParam) {
		return null;
	}

	/**
	 * Entry point of the report; the statdim value picks the grouping, the sort order and the
	 * column that carries the subtotal or total label.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {
		//获取过滤框参数
		Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(param);
		// This must run before the data query, because getBillAndEntryDs() reads
		// isloanbillbondonly from paramMap.
		setCustomParam(param, paramMap);
		//借款单过滤条件
		QFilter baseFilter = getBaseFilter();
		// Loan bills must be in a drawn or partly repaid state, and must also match the panel's
		// own conditions.
		QFilter filter = baseFilter.and(ReportFilterParamHelper.initCfmReportFilter(paramMap));
		//统计维度
		String statdim = (String)paramMap.get("statdim");
        //币别
		DynamicObject currency = (DynamicObject) paramMap.get("currency");
		// The id of the chosen target currency is kept so that it can be stamped on every output
		// row as the "cny" column.
		Long currencyID = currency.getLong("id");
		//排序字段
		String[] orderByField = getOrderByField(statdim);
		//获取源数据
		DataSet initDataSet = queryDataSet(paramMap, filter, orderByField);
		if (initDataSet == null) {
			return ReportCommonHelper.createEmptyDataSet();
		}
		//处理银行大类
		String bankLevel = (String)paramMap.get("banklevel");
		// Creditors are mapped to bank categories only when the bank-level option is "1", and
		// never for the company dimension.
		if ("1".equals(bankLevel) && !"companycny".equals(statdim)) {
			initDataSet = TradeFinanceRptHelper.transToBankCate(initDataSet);
		}
		//币别转换
		DataSet rateDataSet = getExChangeRateDs(initDataSet, paramMap);
		// A left join keeps rows whose currency has no rate entry; for those rows exchgRate is
		// empty.
		DataSet dataSetjoin = initDataSet.copy().join(rateDataSet, JoinType.LEFT)
				.on("currencyid", "tarcurrency")
				.select(new String[]{"companyid", "company", "examount", "creditorname", "creditorid", "finproductid", "finproduct", "currency", "sumlevel", "currencyid", "rate as exchgRate"}).finish();
		// exchgRate is one of the grouping keys, so rows that share a currency but have different
		// rates stay apart.
		DataSet sumDataSet = getSumDataSet(dataSetjoin, statdim);
		//处理金额单位
		String currencyUnit = (String)paramMap.get("currencyunit");
		// amount keeps the summed original-currency figure, while examount is converted by
		// getRateUnitDataSet().
		sumDataSet = sumDataSet.addField("examount", "amount");
		DataSet dataSet = getRateUnitDataSet(sumDataSet, currencyUnit);
		//分组合计字段
		List<String> sumFields = new ArrayList(4);
		sumFields.add("examount");
		String sumNameField = null;
		String[] orderBys = null;
		String[] subTotalGroupByFields = null;
	    // In each case the sort keys end with the same columns used to build the subtotals, so
	    // each subtotal row sorts next to its group.
	    switch(statdim){
	        case "companycny":{
	        	sumNameField = "creditorname";
	        	subTotalGroupByFields = SUBTOTALGROUPBYFIELDS_COM;
	           	orderBys = new String[]{"sort", "company desc", "currency", sumField};
	            break;
	        }
	        case "creditorcny":{
	            sumNameField = "company";
	            subTotalGroupByFields = SUBTOTALGROUPBYFIELDS_CRE;
	            orderBys = new String[]{"creditorname desc", "currency", sumField};
	            break;
	        }
	        case "finprocreditorcny":{
	            sumNameField = "currency";
	            subTotalGroupByFields = SUBTOTALGROUPBYFIELDS_FIN;
	            orderBys = new String[]{"finproductid desc", "creditorname", "currency", sumField};
	            break;
	        }
	        case "finprocreditorcompcny":{
	        	 sumNameField = "currency";
	        	 subTotalGroupByFields = SUBTOTALGROUPBYFIELDS_FINCRECOM;
		         orderBys = new String[]{"finproductid desc", "creditorname", "company", "currency", sumField};
		         break;
	        }
	    }
		//小计与总计
		DataSet subTotalDs = addTotalDataSet(dataSet, subTotalGroupByFields, sumFields, sumNameField, "'" + getSubTotalMsg() + "'", "1");
		// The grand total groups only on the sumField column, so it sums every detail row that
		// shares that column's value.
		DataSet allTotalDs = addTotalDataSet(dataSet, new String[] {sumField}, sumFields, sumNameField, "'" + getTotalMsg() + "'", "1");
		// Detail and subtotal rows get sort 0 and total rows get sort 1. Only the companycny order
		// uses sort as its first key, which puts totals last there.
		dataSet = dataSet.addField("0", "sort");
		subTotalDs = subTotalDs.addField("0", "sort");
		allTotalDs = allTotalDs.addField("1", "sort");
		// After the union the intermediate data sets are closed, because only the sorted union is
		// returned.
		dataSet = dataSet.union(subTotalDs).union(allTotalDs).orderBy(orderBys);
		initDataSet.close();
		rateDataSet.close();
		dataSetjoin.close();
		sumDataSet.close();
		subTotalDs.close();
		allTotalDs.close();
		return dataSet.addField(currencyID.toString(), "cny");
	}

	/**
	 * 获取排序字段
	 * @param statdim
	 * @return
	 */
	private String[] getOrderByField(String statdim) {
		// Returns the sort columns that queryDataSet() applies to the source rows, and returns
		// null for a statdim it does not know.
		String[] orderByField = null;
		switch(statdim){
	        case "companycny":{
	            orderByField = new String[]{"company"};
	            break;
	        }
	        case "creditorcny":{
	            orderByField = new String[]{"creditorname"};
	            break;
	        }
	        case "finprocreditorcny":{
	            orderByField = new String[]{"finproduct", "creditorname"};
	            break;
	        }
	        case "finprocreditorcompcny":{
	        	orderByField = new String[]{"finproduct", "creditorname", "company"};
	        	break;
	        }
	    }
		return orderByField;
	}

	/**
	 * 金额除以单位
	 * @param sumDataSet
	 * @param currencyUnit
	 * @return
	 */
	private DataSet getRateUnitDataSet(DataSet sumDataSet, String currencyUnit) {
		// currencyunit must be numeric text, or the BigDecimal constructor throws. For example,
		// with unit 10000 an examount of 50000 and an exchgRate of 1 becomes 5.
		BigDecimal unit = new BigDecimal(currencyUnit);
		return sumDataSet.updateField("examount", String.format("examount * exchgRate/%s", unit))
		.updateField("amount", String.format("amount / %s", unit));
	}

	/**
	 * Returns the combined repayment and interest plan rows, or an empty data set when both kinds
	 * are excluded by the warnings setting.
	 */
	private DataSet queryDataSet(Map<String, Object> paramMap, QFilter filter, String[] orderByField) {
		DataSet loanBillRepayDs = null;
		DataSet loanBillInterestDs = null;
		//过滤框是否存在"是否包括还款"
		if (isNeedWarn(paramMap, "payprincipal")) {
			//按还款计划日期过滤
			QFilter repayFilter = filter.copy().and(queryPlanQFilter(paramMap, "repayplan_entry.exrepaymentdate"));
			// Only repayment-plan entries that still have an unpaid amount above zero are kept.
			repayFilter.and(new QFilter("repayplan_entry.enotrepayamount", ">", 0));
			loanBillRepayDs = getBillAndEntryDs(paramMap, repayFilter, AMOUNT_REPAY_FIELDS);
		} 
		//过滤框是否存在"是否包括付息"
		if (isNeedWarn(paramMap, "payinterest")) {
			//按付息日期过滤
			filter = filter.and(queryPlanQFilter(paramMap, "interest_entry.interesdate"));
			// Only interest-plan entries whose intstate is "0" are kept.
			filter.and(new QFilter("interest_entry.intstate", "=", "0"));
			loanBillInterestDs = getBillAndEntryDs(paramMap, filter, AMOUNT_INTEREST_FIELDS);
		}
		// When only one kind of plan was queried it is used as it is; a union is made only when
		// both exist.
		DataSet repayAndInterestDs;
		if (loanBillRepayDs == null) {
			repayAndInterestDs = loanBillInterestDs;
		} else if (loanBillInterestDs == null) {
			repayAndInterestDs = loanBillRepayDs;
		} else {
			repayAndInterestDs = loanBillRepayDs.union(loanBillInterestDs);
		}
		if (repayAndInterestDs == null) {
			return ReportCommonHelper.createEmptyDataSet();
		}
		// examount is scaled by the creditor's share. For example, a plan amount of 500 with a
		// rate of 0.2 gives 100. The internal 'repay' and 'interest' markers are replaced by
		// localized labels.
		DataSet ds = repayAndInterestDs.select(new String[]{"id", "companyid", "company", "creditorname", "creditorid", "finproductid", "finproduct",
				"currencyid", "currency", "currencyobj ", "billno", "bizdate", "expiredate", "sumlevel", "loancontractbill", "exrepaydate", 
				"examount*rate as examount", "( case when paymenttype='repay' then '" + getRepaymentMsg() + "' else '" + getInterestMsg() + "' end ) as paymenttype", "creditortype"})
				.orderBy(orderByField);
		// The source data sets are closed once the selection has been built from their union.
		if (loanBillRepayDs != null) {
			loanBillRepayDs.close();
		}
		if (loanBillInterestDs !=  null) {
			loanBillInterestDs.close();
		}
		repayAndInterestDs.close();
		return ds;
	}

	/**
	 * 获取单据和分录源数据
	 * @param paramMap
	 * @param filter
	 * @param fields 计划分录字段
	 * @return
	 */
	private DataSet getBillAndEntryDs(Map<String, Object> paramMap, QFilter filter, String fields) {
		// The class name is used as the prefix for each query key.
		String algoKey = this.getClass().getName();
		// Bond bills are read first and get one row per investor entry. Their rate is the
		// investor's amount divided by the bill's draw amount.
		QFilter loanTypeFilter = ReportFilterParamHelper.getLoanTypeFilter(LoanTypeEnum.BOND.getValue());
		QFilter bondCredFilter = TradeFinanceRptHelper.getCreditorFilter(paramMap, LoanTypeEnum.BOND.getValue());
		//债券
		DataSet bondBillDs = QueryServiceHelper.queryDataSet(algoKey + "_queryloanbond", "cfm_loanbill_bond",
				LOAN_BOND_FIELDS + fields,
				new QFilter[] { filter, loanTypeFilter, bondCredFilter }, null);
		// "其他" is the localized label for the part of a bond that no listed investor holds, and
		// also for rows whose investor name is empty.
		String otherName = ResManager.loadKDString("其他", "RepaymentFormListPlugin_29", "tmc-cfm-report", new Object[0]);
		// An empty rate falls back to 1 and an empty or blank creditor name falls back to the "其他"
		// label.
		String SELECTS = "id, companyid, company, finproductid, finproduct, billno, bizdate, expiredate, "
	            + "currencyid, currency, currencyobj, sumlevel, loancontractbill, lastrepaydate, loantype, sumdrawamount, drawamount, creditorid, "
	    		+ "creditortype, exrepaydate, examount, paymenttype, "
	    		+ "case when rate=null then 1 else rate end as rate, case when creditorname=null then '" + otherName +"' " 
	    		+ "when creditorname=' ' then '" + otherName +"' else creditorname end as creditorname";
		bondBillDs = bondBillDs.select(SELECTS.split(","));
		//投资人份额未满的部分归入"其他"
		DataSet otherDS = bondBillDs.copy().filter("rate!=1").groupBy(GROUPFIELDS.split(",")).sum("drawamount").sum("rate").finish().filter("rate!=1");
		// Rows with rate 1 are dropped, and the remaining investor rows for the same bill and plan
		// entry are summed. Groups that still total 1 are dropped too. The rest become the
		// uncovered share. For example, investors at 0.3 and 0.5 of 1000 leave rate 0.2 and
		// drawamount 1000-800=200.
		otherDS = otherDS.updateField("rate", "1-rate").updateField("drawamount", "sumdrawamount-drawamount");
		// The uncovered share gets creditor id 0 and no creditor type.
		otherDS = otherDS.addField("'" + otherName + "'", "creditorname").addField("0", "creditorid").addField("null", "creditortype");
		otherDS = otherDS.select(SELECTS.split(","));
		// After the union, bond rows are narrowed to SELECTFIELDS, so they share one column layout
		// with the loan queries.
		bondBillDs = bondBillDs.union(otherDS);
		bondBillDs = bondBillDs.select(SELECTFIELDS.split(","));
		// When the caller sets isloanbillbondonly to TRUE, only bond rows are returned and the
		// loan queries are skipped.
		if (Boolean.TRUE.equals(paramMap.get("isloanbillbondonly"))) {
            return bondBillDs;
        }
		loanTypeFilter = ReportFilterParamHelper.getLoanTypeFilter(LoanTypeEnum.BANKLOAN.getValue());
		QFilter credFilter = TradeFinanceRptHelper.getCreditorFilter(paramMap, "");
		//流贷
		DataSet loanBillDs = QueryServiceHelper.queryDataSet(algoKey + "_queryloan", "cfm_loanbill",
				LOAN_FIELDS + fields,
				new QFilter[] { filter, loanTypeFilter, credFilter }, null);
		//银团
		loanTypeFilter = ReportFilterParamHelper.getLoanTypeFilter(LoanTypeEnum.BANKSLOAN.getValue());
		QFilter slCredFilter = TradeFinanceRptHelper.getCreditorFilter(paramMap, LoanTypeEnum.BANKSLOAN.getValue());
		DataSet slBillDs = QueryServiceHelper.queryDataSet(algoKey + "_queryloansl", "cfm_loanbill",
				LOAN_SL_FIELDS + fields,
				new QFilter[] { filter, loanTypeFilter, slCredFilter }, null);
		// Syndicated rows get one row per bank entry. When the bank id is not above 0 the entry id
		// stands in as creditorid.
		if (!slBillDs.isEmpty()) {
        	loanBillDs = loanBillDs.union(slBillDs);
        }
		// The bond rows are appended only when they are not empty.
		if (!bondBillDs.isEmpty()) {
        	loanBillDs = loanBillDs.union(bondBillDs);
        }
		return loanBillDs;
	}

	/**
	 * 判断字段是否在过滤框内
	 * @param paramMap
	 * @param key
	 * @return
	 */
	private boolean isNeedWarn(Map<String, Object> paramMap, String key) {
		// When no warnings value is set, both repayments and interest are included. Otherwise a
		// key is included when it occurs anywhere in the warnings text.
		String warnings = (String)paramMap.get("warnings");
		if (EmptyUtil.isEmpty(warnings)) {
			return true;
		}
		if (warnings.contains(key)) {
			return true;
		}
		return false;
	}

	/**
	 * 分组合计
	 * @param dataSet
	 * @param statdim
	 * @return
	 */
	private DataSet getSumDataSet(DataSet dataSet, String statdim) {
	   // The grouping keys follow statdim. Only the two financing-product dimensions keep the
	   // product columns, and finprocreditorcny drops the company columns.
	   if ("finprocreditorcny".equals(statdim)) {
		    dataSet = dataSet.copy().groupBy(new String[] {"currencyid", "currency", "creditorname", "creditorid", "finproductid", "finproduct", "sumlevel", "exchgRate"})
		    .sum("examount").finish();
	   } else if ("finprocreditorcompcny".equals(statdim)) {
		   dataSet = dataSet.copy().groupBy(new String[] {"companyid", "company", "currencyid", "currency", "creditorname", "creditorid", "finproductid", "finproduct", "sumlevel", "exchgRate"})
		    .sum("examount").finish();
	   } else {
		    dataSet = dataSet.copy().groupBy(new String[] {"companyid", "company", "currencyid", "currency", "creditorname", "creditorid", "sumlevel", "exchgRate"})
		    .sum("examount").finish();
	   }
		return dataSet;
	}
	
	/**
	 * 分组合计
	 * @param rowSet
	 * @param groupFields 分组字段
	 * @param sumFields 聚合字段
	 * @param sumNameField 合计字段
	 * @param season 分组合计描述
	 * @param order_str 汇总字段取值
	 * @return
	 */
	protected DataSet addTotalDataSet(DataSet rowSet, String[] groupFields, List<String> sumFields, String sumNameField, String season, String order_str) {
		// The rowSet is still read afterwards for its field layout, so grouping is done on a copy.
		DataSet dsTemp = rowSet.copy();
		GroupbyDataSet gdsTemp = dsTemp.groupBy(groupFields);
		for (String sumField : sumFields) {
			gdsTemp.sum(sumField);
		}
		DataSet ds = gdsTemp.finish();

		List<String> selectField = new LinkedList();
		// Each output column follows rowSet's field order, so the total rows can be unioned with
		// the detail rows.
		Field[] fields = rowSet.getRowMeta().getFields();
		for (Field field : fields) {
			if ((Arrays.asList(groupFields).contains(field.getName()))
					|| (sumFields.contains(field.getName()))) {
				// Group and sum columns keep their values.
				selectField.add(field.getName());
			} else if (field.getName().equals(sumNameField)) {
				// The label column takes the quoted label text passed in as season.
				selectField.add(season + " as " + field.getName());
			} else if (field.getName().equals(sumField)) {
				// The column named by sumField takes order_str; this check runs only for a field
				// that is neither a group nor a sum field nor the label column.
				selectField.add(order_str + " as " + sumField);
			} else {
				// Every other column is NULL on a total row.
				selectField.add("NULL as " + field.getName());
			}
		}
		return ds.select(String.join(",", selectField));
	}
	
	/**
	 * 获取过滤框日期区间和账号，贷款计划过滤条件
	 * @param paramMap 过滤参数
	 * @param datefield 日期字段
	 * @return 过滤条件
	 */
	public static QFilter queryPlanQFilter(Map<String, Object> paramMap, String datefield) {
		QFilter actfilter = null;
		// An account is matched only when accountbank is set and its int value is not 0. The
		// date-range condition is always added on top.
		Long actId = (Long)paramMap.get("accountbank");
		if (actId != null && actId.intValue() != 0) {
			actfilter = new QFilter("accountbank", "=", actId);
		}
		QFilter repayDateFilter = ReportFilterParamHelper.buildDateRangesFilter((String)paramMap.get("repaydateranges"), datefield, "repaydateranges", paramMap);
		return actfilter == null ? repayDateFilter :  actfilter.and(repayDateFilter);
	}
	
	public static QFilter getBaseFilter() {
		// Drawn and partly repaid bills are both accepted; any other drawtype is left out.
		return new QFilter("drawtype", "=", DrawTypeEnum.DRAWED.getValue()).or(new QFilter("drawtype", "=", DrawTypeEnum.PARTPAYMENT.getValue()));
	}

	private String getRepaymentMsg() {
		return ResManager.loadKDString("偿还本金", "RepaymentSumDataListPlugin_1", "tmc-cfm-report", new Object[0]);
	}

	private String getInterestMsg() {
		return ResManager.loadKDString("付利息", "RepaymentSumDataListPlugin_2", "tmc-cfm-report", new Object[0]);
	}
	
	private String getSubTotalMsg() {
		return ResManager.loadKDString("小计", "RepaymentSumDataListPlugin_3", "tmc-cfm-report", new Object[0]);
	}
   
	private String getTotalMsg() {
		return ResManager.loadKDString("合计", "RepaymentSumDataListPlugin_4", "tmc-cfm-report", new Object[0]);
	}
	
	private void setCustomParam(ReportQueryParam param, Map<String, Object> paramMap) {
        Map<String, Object> customParam = param.getCustomParam();
        // Only isloanbillbondonly is copied from the custom parameters, and only when that key is
        // present.
        if (customParam.containsKey("isloanbillbondonly")) {
        	paramMap.put("isloanbillbondonly", customParam.get("isloanbillbondonly"));
        }
    }
	
	/**
	 * currencyobj is the alias given to the bill's currency in the shared query fields.
	 */
	@Override
    protected String getCurrencyField() {
        return "currencyobj";
    }
}
