/*
 * Restricts the inherited financing-detail report to internal loans taken from a settlement
 * center. queryLoanBillDS builds one ifm_loanbill query from three filters, all derived from the
 * report parameter map. loanBillQFilter covers audit status, close-out handling, org, business
 * date and currency; a fixed confirmation and group filter comes next; and getCreditorFilter
 * limits the rows to the chosen settlement centers. The selected fields are the fixed list below
 * plus any extended columns of the report.
 */
package kd.tmc.cfm.report.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.cfm.report.helper.TradeFinanceFilterHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/***
 * 内部-融资单-融资明细表
 */
public class InternalFinanceDataListPlugin extends TradeFinanceDataListPlugin {
	// 内部/外部融资明细，借款单查询的字段
	protected static final String LOANBILL_FORM_PROPS = "id,0 as sumlevel, id as loanbillid, '' as summarycol,org.id as orgid, org.name as fincompanyname,"
			+ "bizdate as drawdate,case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate, billno as loanbillno, finproduct.name as finproductname, settlecenter.name as fincreditorname, loantype,amount, 0 as findebtslevel,creditortype,creditor as creditorid, currency as loancurrency, currency.name as loancurrencyname, drawamount, drawamount as drawamount1, interesttype, "
			+ "loancontractbill.contractno as contractno, loancontractbill.guarantee as guaranteeway, loancontractbill.amount as contractamt, settleintmode, repaymentway";

	@Override
	protected DataSet queryLoanBillDS(ReportQueryParam queryParam, Map<String, Object> paramMap) {
		// 获取扩展字段
		List<String> extendedColumnKeys = getExtendedColumnKeys(queryParam);
		// Empty when the report has no extended columns, in which case the fixed field list is
		// used on its own.
		String extendedColumnSelectStr = createExtendedColumnSelectStr(extendedColumnKeys);
		// 借款单过滤条件
		QFilter loanBillQFilter = loanBillQFilter(paramMap);
		// 添加扩展过滤
		ReportFilterParamHelper.addExtFilter(paramMap, loanBillQFilter);
		// Kept as its own filter instead of being and-ed into loanBillQFilter, because every
		// element of the filter array given to the query must hold.
		QFilter inGroupQFilter = new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
		inGroupQFilter.and(new QFilter("org", ">", Long.valueOf(0l))).and(new QFilter("lendernature", "=", LenderNatureEnum.INGROUP.getValue()));
		inGroupQFilter.or(new QFilter("datasource", "!=", DataSourceEnum.INVEST.getValue()));
		// Both conditions are added after the extension filter, so they apply on top of whatever
		// the user chose.
		loanBillQFilter.and(new QFilter("settlestatus", "in", Arrays.asList(new String[] { "addnew", "accept" })));
		loanBillQFilter.and(new QFilter("creditortype", "=", CreditorTypeEnum.SETTLECENTER.getValue())); // 只内部
		QFilter creditorQFilter = getCreditorFilter(paramMap);
		String loanBillSelectPros = EmptyUtil.isEmpty(extendedColumnSelectStr) ? LOANBILL_FORM_PROPS : LOANBILL_FORM_PROPS + ", " + extendedColumnSelectStr;
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "ifm_loanbill", loanBillSelectPros, new QFilter[] { inGroupQFilter, loanBillQFilter, creditorQFilter }, null);
	}

	/**
	 * Starts from audited bills, then narrows by the filter_includecloseout flag and by the org,
	 * business-date and currency filters that TradeFinanceFilterHelper builds from the same map.
	 */
	public static QFilter loanBillQFilter(Map<String, Object> paramMap) {
		QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		// 不含结清时，排除结清类提款，且只取未还金额大于0的借款单
		Boolean includeClose = (Boolean) paramMap.get("filter_includecloseout");
		// When close-outs are excluded, a bill survives only if its draw type is not close-out and
		// notrepayamount is above zero, so a fully repaid bill with 0 outstanding drops out.
		if (!includeClose) {
			qFilter.and(new QFilter("drawtype", "!=", DrawTypeEnum.CLOSEOUT.getValue()));
			qFilter.and(new QFilter("notrepayamount", ">", BigDecimal.ZERO));
		}
		qFilter.and(TradeFinanceFilterHelper.initOrgFilter(paramMap));
		qFilter.and(TradeFinanceFilterHelper.initBizdateFilter(paramMap));
		qFilter.and(TradeFinanceFilterHelper.initCurrencyFilter(paramMap));
		return qFilter;
	}

	/**
	 * Turns the semicolon-separated filter_creditorid text into Long ids, e.g. "101;202" becomes
	 * [101, 202] and the filter settlecenter.id in (101, 202); StringUtils.split drops empty
	 * tokens, and a non-numeric token makes Long.valueOf throw NumberFormatException.
	 */
	public static QFilter getCreditorFilter(Map<String, Object> paramMap) {
		QFilter qFilter = null;
		String creditoridStr = (String) paramMap.get("filter_creditorid");
		String[] creditoridList = StringUtils.split(creditoridStr, ";");
		List<Long> creditorIds = Arrays.stream(creditoridList).map(Long::valueOf).collect(Collectors.toList());
		// An empty id text yields no tokens, and the method then returns null instead of a filter.
		if (creditorIds.size() > 0) {
			qFilter = new QFilter("settlecenter.id", "in", creditorIds);
		}
		return qFilter;
	}
}
