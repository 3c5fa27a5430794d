/*
 * Restricts the inherited financing summary report to internal loans from settlement centers and
 * supplies the loan rows that it aggregates. getLoanBillDS takes the caller's base filter and adds
 * the confirmation and group, settle-status and creditor-type conditions to it in place. It then
 * queries ifm_loanbill with that filter and the settlement-center filter from getCreditorFilter.
 */
package kd.tmc.cfm.report.data;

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
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

import org.apache.commons.lang3.StringUtils;

/***
 * 内部-融资单-融资汇总表
 */
public class InternalFinanceSumDataListPlugin extends TradeFinanceSumDataListPlugin {

	// 借款单的内部融资信息
	protected static final String LOAN_FIELDS = "id, id loanbillid, org.id orgid, org.name orgname, finproduct.name finproductname, currency loancurrency, currency.name loancurrencyname, creditortype, creditor creditorid, drawamount, drawamount drawamount1, 1 rate, settlecenter.name creditorname";

	@Override
	protected DataSet getLoanBillDS(ReportQueryParam queryParam, Map<String, Object> paramMap, QFilter loanFromQFilter) {
		String algoKey = this.getClass().getName();
		QFilter inGroupQFilter = new QFilter("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
		// 只是内部融资
		inGroupQFilter.and(new QFilter("org", ">", Long.valueOf(0l))).and(new QFilter("lendernature", "=", LenderNatureEnum.INGROUP.getValue()));
		inGroupQFilter.or(new QFilter("datasource", "!=", DataSourceEnum.INVEST.getValue()));
		// This and-ing changes the passed loanFromQFilter itself, so the caller's filter object
		// still carries these conditions after the call.
		loanFromQFilter.and(inGroupQFilter);
		loanFromQFilter.and(new QFilter("settlestatus", "in", Arrays.asList(new String[] { "addnew", "accept" })));
		loanFromQFilter.and(new QFilter("creditortype", "=", CreditorTypeEnum.SETTLECENTER.getValue())); // 只内部
		QFilter creditorQFilter = getCreditorFilter(paramMap);
		// The _queryloan suffix gives this query its own algo key, and every row gets a constant
		// rate of 1.
		return QueryServiceHelper.queryDataSet(algoKey + "_queryloan", "ifm_loanbill", LOAN_FIELDS, new QFilter[] { loanFromQFilter, creditorQFilter }, null);
	}

	/**
	 * Parses the same way as the detail report: "7;8" gives settlecenter.id in (7, 8), an empty
	 * text gives null, and a non-numeric token throws NumberFormatException.
	 */
	public static QFilter getCreditorFilter(Map<String, Object> paramMap) {
		QFilter qFilter = null;
		String creditoridStr = (String) paramMap.get("filter_creditorid");
		String[] creditoridList = StringUtils.split(creditoridStr, ";");
		List<Long> creditorIds = Arrays.stream(creditoridList).map(Long::valueOf).collect(Collectors.toList());
		if (creditorIds.size() > 0) {
			qFilter = new QFilter("settlecenter.id", "in", creditorIds);
		}
		return qFilter;
	}
}
