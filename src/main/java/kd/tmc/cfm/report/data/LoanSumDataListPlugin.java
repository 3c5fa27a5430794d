/*
 * Builds a loan summary report that totals drawn loan amounts per pair of statistic dimensions
 * (financial product and company, in either order) with one amount column per creditor. getDataSet
 * queries loan bills, converts amounts into the chosen currency and unit, resolves creditor names,
 * groups them and records a key-to-name map. query then pivots creditors into p_ prefixed columns,
 * fixes their order and appends a total column, subtotal rows and a grand total row. getColumns
 * runs on the instance state that query filled (dimension order, dynamic column list, name map),
 * so query must run first on the same instance.
 */
package kd.tmc.cfm.report.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.QueryTypeEnum;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

/**
 * 借款报表——借款汇总表报表数据提供类
 */
public class LoanSumDataListPlugin extends AbstractTmcListDataPlugin {

	/**
	 * Pivoted creditor column keys, sorted descending; addRowAndCol appends billedtotal, so
	 * getColumns also renders it as the last amount column.
	 */
	private List<String> dynamicColList = new ArrayList<>(10);

	/**
	 * Maps the key built from a creditor name to that name, so a p_ column key can be shown with
	 * the creditor's name as its caption.
	 */
	private Map<String, String> creditorKeyToNameMap = new HashMap<>(10);

	/**
	 * The two dimension orders; index 0 is the outer grouping used for subtotals and index 1 is
	 * the inner one.
	 */
	private static final String[] FINPRODUCT_COMPANY = { "finproductname", "companyname" };

	private static final String[] COMPANY_FINPRODUCT = { "companyname", "finproductname" };

	/**
	 * Set only by setStatdim; every dataset step and column reads it through getStatdim.
	 */
	private String[] statdim;
	
	/**
	 * Target currency id; it is written into each output row's currency column.
	 */
	private Long currencyID;
	 
	
	private Long getCurrencyID() {
		return currencyID;
	}

	 
	private void setCurrencyID(Long currencyID) {
		this.currencyID = currencyID;
	}
    //统计维度
	private String[] getStatdim() {
		return statdim;
	}

	/**
	 * Only "finproductcompany" and "companyfinproduct" are mapped; any other value leaves the
	 * field unchanged.
	 */
	private void setStatdim(String statdim) {
		if ("finproductcompany".equals(statdim)) {
			this.statdim = FINPRODUCT_COMPANY;
		} else if ("companyfinproduct".equals(statdim)) {
			this.statdim = COMPANY_FINPRODUCT;
		}
	}

	/**
	 * Steps run in order: query and group, pivot creditors into columns, collect and sort those
	 * columns, then add totals.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Exception {
		// 构建数据集
		DataSet data = getDataSet(param);
		// With no loan rows, a one-column "empty" dataset is returned and no dynamic columns are
		// collected.
		if (data.isEmpty()) {
			RowMeta rowMeta = new RowMeta(new String[] {"empty"},
					new DataType[] {DataType.StringType});
			DataSet emptyDataSet =
					Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
			data.close();
			return emptyDataSet;
		}
		//行转列，prefix 为新建的动态列前缀 
		DataSet rows = super.ChangeRowToColDataSet(data.copy(), "creditor",
				getStatdim()[0] + "," + getStatdim()[1], "p_");
		//保存动态列原始数据
		DataSet sortDataSet = saveDynamicColList(rows);
		//添加合计、小计
		DataSet rData = addRowAndCol(sortDataSet);
		// 释放
		data.close();
		rows.close();
		sortDataSet.close();
		return rData;
	}

	/**
	 * Returns both dimension names and every dynamic column, each followed by a comma, so callers
	 * either cut the last comma or append more fields.
	 */
	private StringBuilder getDataSetSort() {
		StringBuilder sb = new StringBuilder();
		sb.append(getStatdim()[0]).append(',').append(getStatdim()[1]).append(',');
		for (String dynamicCol : dynamicColList) {
			sb.append(dynamicCol).append(',');
		}
		return sb;
	}

	/**
	 * @description 添加小计、合计、对动态列固定排序
	 */
	private DataSet addRowAndCol(DataSet rows) {
		StringBuilder sb = new StringBuilder();
		// Builds a sum expression over the pivoted columns, e.g. p_a+p_b, after which the trailing
		// plus is cut; this needs at least one dynamic column.
		for (String colName : dynamicColList) {
			sb.append(colName).append('+');
		}
		// 添加合计列 billedtotal
		rows = rows.copy().addField(sb.substring(0, sb.length() - 1), "billedtotal");
		// billedtotal is added to the list so the subtotal and grand total sums below also cover
		// it.
		dynamicColList.add("billedtotal");
		// 添加小计
		GroupbyDataSet subTotalDataSet = rows.copy().groupBy(new String[] {getStatdim()[0]});
		for (String colName : dynamicColList) {
			subTotalDataSet.sum(colName);
		}
		String subTotalStr = ResManager.loadKDString("小计", "LoanSumDataListPlugin_4", "tmc-cfm-report");
		// The inner dimension column carries the localized subtotal label so the subtotal row
		// lines up with the detail rows.
		DataSet subTotalDs = subTotalDataSet.finish().addNullField(getStatdim()[1])
				.select(getStatdim()[0] + ",'" + subTotalStr + "' as " + getStatdim()[1] + "," + String.join(",", dynamicColList));
		// 添加合计
		GroupbyDataSet allTotalDataSet = subTotalDs.copy().groupBy(new String[] {});
		// Grouping by no field over the subtotal rows gives a single row with the sums over all
		// data.
		for (String colName : dynamicColList) {
			allTotalDataSet.sum(colName);
		}
		String totalStr = ResManager.loadKDString("合计", "LoanSumDataListPlugin_3", "tmc-cfm-report");
		DataSet allTotalDs = allTotalDataSet.finish().addNullField(getStatdim()[0])
				.addNullField(getStatdim()[1]).select("'" + totalStr + "' as " + getStatdim()[0] + "," + getStatdim()[1] + "," + String.join(",", dynamicColList));
		// 数据集排序：每组明细后接小计，合计在最后
		rows = rows.addField("0", "sort").addField("0", "sort1");
		// Detail rows get sort 0/0, subtotals 0/1 and the grand total 1/2.
		subTotalDs = subTotalDs.addField("0", "sort").addField("1", "sort1");
		allTotalDs = allTotalDs.addField("1", "sort").addField("2", "sort1");
		// Example with outer values B and A: B details, B subtotal, A details, A subtotal, then
		// the grand total, because the outer value sorts descending and sort1 puts each subtotal
		// after its details.
		DataSet union = rows.union(subTotalDs).union(allTotalDs).orderBy(new String[] {"sort", getStatdim()[0] + " desc", "sort1"});
		String sort = getDataSetSort().append("sort").append(',').append("sort1").append(',').toString();
		// Fixes the output column order and adds the target currency id as a constant currency
		// column, e.g. "...,billedtotal,sort,sort1,123 as currency".
		union = union.select(sort + getCurrencyID() + " as currency");
		//释放数据集
		if (EmptyUtil.isNoEmpty(rows)) {
			rows.close();
		}
		if (EmptyUtil.isNoEmpty(rows)) {
			subTotalDs.close();
		}
		if (EmptyUtil.isNoEmpty(rows)) {
			allTotalDs.close();
		}
		return union;
	}

	/**
	 * Collects the p_ columns made by the pivot into dynamicColList and keeps only the dimension
	 * and dynamic columns.
	 */
	private DataSet saveDynamicColList(DataSet rows) {
		RowMeta rowMetas = rows.copy().getRowMeta();
		String[] fieldNames = rowMetas.getFieldNames();
		// 收集以 p_ 为前缀的动态列
		for (String colName : fieldNames) {
			if (colName.startsWith("p_")) {
				dynamicColList.add(colName);
			}
		}
		// 动态列排序,降序
		Collections.sort(dynamicColList, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o2.compareTo(o1);
			}
		});
		// After the descending string sort, p_9 comes before p_10 because the character 9 is
		// greater than 1.
		StringBuilder sort = getDataSetSort();
		return rows.copy().select(sort.substring(0, sort.length() - 1));
	}

	/**
	 * @description 记录hash码与借款人名称的对应关系
	 */
	private DataSet recordCreditorKeyNames(DataSet union) throws Exception {
		// Records, for every grouped row, the key from getHashCode for its creditor; the rows pass
		// through unchanged.
		if (union.isEmpty()) {
			return union;
		}
		Iterator<Row> creditorIter = union.copy().iterator();
		Set<Integer> hashCodes = new HashSet<>(32);
		while (creditorIter.hasNext()) {
			Row row = creditorIter.next();
			String creditor = row.getString("creditor");
			// The shared hashCodes set is passed along for each creditor in this pass.
			String creditorHash = String.valueOf(getHashCode(hashCodes, creditor));
			creditorKeyToNameMap.put(creditorHash, creditor);
		}
		return union;
	}

	/**
	 * Returns rows grouped by both dimensions and creditor, holding the converted, summed amount.
	 */
	private DataSet getDataSet(ReportQueryParam param) throws Exception {
		Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(param);
		// Custom parameters are merged last and so override same-named converted ones.
		paramMap.putAll(param.getCustomParam());

		setStatdim(String.valueOf(paramMap.get("statdim")));// 统计维度
		String select = "id,billno, finproduct.name finproductname,org as company,org.name as companyname,creditortype, textcreditor, creditor as creditorid, drawamount as amount,currency,currency.name currencyname";
		// 使用包含提款状态的过滤条件
		QFilter filter = ReportFilterParamHelper.initCfmReportFilterIncludeDrawType(paramMap);

		DataSet loanBillDS =
				QueryServiceHelper.queryDataSet("cfmLoanBill", "cfm_loanbill", select, new QFilter[] {filter}, null);
		// 货币转换
		DynamicObject currency = (DynamicObject) paramMap.get("currency");
		// The currency chosen in the filter becomes the target for every exchange rate.
		Long currencyID = currency.getLong("id");
		setCurrencyID(currencyID);
		Long orgRootId = Long.parseLong(paramMap.get("orgid").toString());
		// Holds the source currency of each loan bill, so it can hold duplicates.
		List<Long> currencyIdList = new ArrayList<>(10);
		// 收集币种ID，用于获取汇率
		loanBillDS.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));
		String queryWay = (String) paramMap.get("filter_queryway");
		// The last argument is true unless the query way is the company view.
		DataSet rateDataSet = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, currencyID,
				orgRootId, DateUtils.getCurrentDate(), !QueryTypeEnum.isCompview(queryWay));
		rateDataSet = rateDataSet.select("rate as exchgRate, tarcurrency");
		// 获取币种单位和汇率兑换
		String currencyUnitNum = String.valueOf(paramMap.get("currencyunit"));
		// Left join on source currency; e.g. 1,000,000 at rate 0.5 with currency unit 10000 gives
		// 50.
		loanBillDS = loanBillDS.join(rateDataSet, JoinType.LEFT).on("currency", "tarcurrency")
				.select(new String[] {"id", "finproductname", "companyname", "creditortype",
						"textcreditor", "creditorid", "amount"}, new String[] {"exchgRate"})
				.finish()
				.select(
						"id,  finproductname,companyname,creditortype,textcreditor, creditorid, amount*exchgRate/"
								+ currencyUnitNum + " as amount ");
		// 银行类债权人取金融机构名称，没有名称则取textcreditor
		DataSet bankDS = loanBillDS.copy().filter("creditortype='" + CreditorTypeEnum.BANK.getValue() + "'")
				.select(new String[] {"finproductname", "companyname", "textcreditor", "creditorid", "amount"});
		// 金融机构id集合
		Set<Long> finIdSet = getCreditorIds(bankDS);
		// Looks up bank-type creditors, using the bank category name when present and otherwise
		// the institution's own name.
		QFilter finIdQFilter = new QFilter("id", "in", finIdSet);
		DataSet finorgDS = QueryServiceHelper.queryDataSet("finorg", CreditorTypeEnum.BANK.getFormId(),
				"id creditorid, case when bank_cate.name is null then name else bank_cate.name end  as creditorname",
				finIdQFilter.toArray(), null);
		// A bank creditor without a found name falls back to its text creditor.
		bankDS = bankDS.leftJoin(finorgDS).on("creditorid", "creditorid")
				.select(new String[] {"finproductname", "companyname", "textcreditor", "amount"},
						new String[] {"creditorname"})
				.finish()
				.select(
						" finproductname,companyname,"
								+ " case when creditorname is null then textcreditor "
								+ " else creditorname" + " end as creditor, amount");
		// 非银行
		DataSet nonBankDS = loanBillDS.copy()
				.filter("creditortype !='bank'")
				.select(new String[] {"finproductname", "companyname",
						"textcreditor  as creditor", "amount"});

		// Bank rows now carry resolved names and the rest use their text creditor under the same
		// creditor column.
		loanBillDS = bankDS.union(nonBankDS);

		// Sums amount into a field named count for each dimension pair and creditor.
		loanBillDS = loanBillDS
				.groupBy((String[])ArrayUtils.addAll(getStatdim(), new String[] {"creditor"}))
				.sum("amount", "count").finish();
		return recordCreditorKeyNames(loanBillDS);
	}

	/**
	 * @description 金融机构id集合
	 * @return java.util.Set<java.lang.Long>
	 */
	private Set<Long> getCreditorIds(DataSet data) {
		// The set drops repeated creditor ids, so each institution is queried once.
		Set<Long> finIdSet = new HashSet<>();
		Iterator<Row> iter = data.copy().iterator();
		while (iter.hasNext()) {
			Row r = iter.next();
			finIdSet.add(r.getLong("creditorid"));
		}
		return finIdSet;
	}

	/**
	 * Two text dimension columns, then one amount column per entry in dynamicColList.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns)
			throws Throwable {
		ReportColumn col = new ReportColumn();
		col.setFieldKey(getStatdim()[0]);
		col.setFieldType("text");
		col.setZeroShow(true);
		setCaption(col, getStatdim()[0]);
		columns.add(col);

		ReportColumn col1 = new ReportColumn();
		col1.setFieldKey(getStatdim()[1]);
		col1.setFieldType("text");
		col1.setZeroShow(true);
		setCaption(col1, getStatdim()[1]);
		columns.add(col1);


		// Zero amounts are hidden here, while the dimension columns show them.
		for (String dynamicCol : dynamicColList) {
			ReportColumn cols = new ReportColumn();
			cols.setFieldKey(dynamicCol);
			cols.setFieldType("amount");
			cols.setZeroShow(false);
			// Links each amount to the currency column added in addRowAndCol.
			cols.setCurrencyField("currency");
			setCaption(cols, dynamicCol, Boolean.TRUE);
			columns.add(cols);
		}
		return columns;
	}

	/**
	 * "finproductname" gets the bond type caption; any other dimension, including companyname,
	 * gets the borrower caption.
	 */
	private void setCaption(ReportColumn cols, String col) {
		if ("finproductname".equals(col)) {
			cols.setCaption(new LocaleString(ResManager.loadKDString("债券类型", "LoanSumDataListPlugin_1", "tmc-cfm-report")));
		} else {
			cols.setCaption(new LocaleString(ResManager.loadKDString("借款人", "LoanSumDataListPlugin_2", "tmc-cfm-report")));
		}
		// Passing FALSE makes the three-argument overload return at once, so only the caption
		// above is kept.
		setCaption(cols, col, Boolean.FALSE);
	}

	/**
	 * Only acts when isBilledtotal is TRUE, which getColumns passes for the dynamic columns.
	 */
	private void setCaption(ReportColumn cols, String col, Boolean isBilledtotal) {
		if (!isBilledtotal) {
			return;
		}
		if ("billedtotal".equals(col)) {
			cols.setCaption(
					new LocaleString(ResManager.loadKDString("合计", "LoanSumDataListPlugin_3", "tmc-cfm-report")));
		} else {
			// 去掉前缀 p_ 得到hash码，再转为借款人名称
			String colName = creditorKeyToNameMap.get(col.substring(2, col.length()));
			// The key after the two-character prefix is looked up in creditorKeyToNameMap, and the
			// raw column key is used when no name is found.
			cols.setCaption(new LocaleString(colName == null ? col : colName));
		}
	}

}
