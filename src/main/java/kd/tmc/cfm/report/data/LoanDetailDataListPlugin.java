/*
 * Builds a loan detail report that pivots draw amounts per creditor into dynamic columns and adds
 * month, quarter and year subtotal rows. query reads cfm_loanbill, converts each amount into the
 * chosen currency, and replaces bank and financial-org creditor ids with names. It then gives
 * every distinct creditor name a column key in sortDataSetMetaData. The pivot SQL, the subtotal
 * builders and getColumns all read that map, so query must run before getColumns on the same
 * instance for the creditor columns to appear. Amounts are divided by the chosen currency unit as
 * they are summed.
 */
package kd.tmc.cfm.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.QueryTypeEnum;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

public class LoanDetailDataListPlugin extends AbstractTmcListDataPlugin {

	/**
	 * Maps each creditor name to its generated column key; being a TreeMap, it iterates in sorted
	 * name order in both the SQL and the columns.
	 */
	private TreeMap<String, String> sortDataSetMetaData = new TreeMap<>();

	/**
	 * Prefix of the generated column keys, followed by a counter that starts at 1.
	 */
	private static String BASE_STR = "dynamicColumon_";

	@Override
	public DataSet query(ReportQueryParam queryParam, Object object) {

		Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
		paramMap.putAll(queryParam.getCustomParam());

		QFilter filter = ReportFilterParamHelper.initCfmReportFilterIncludeDrawType(paramMap);
		String selectFields = "id,org as company,org.name as companyname,bizdate as oribizdate, TO_CHAR(bizdate,'yyyy-MM-dd') as bizdate,textcreditor," + "creditortype,creditor,currency,currency.name as currencyname, drawamount as totalamt";
		// Rows with a null draw amount are dropped before any conversion.
		DataSet oriDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cfm_loanbill", selectFields, new QFilter[] { filter }, null).filter("totalamt !=null");

		if (oriDs.isEmpty()) {
			// An empty result keeps the source row meta and registers no creditor columns.
			return Algo.create("LoanDetailDataListPlugin.emptyDs").createDataSetBuilder(oriDs.getRowMeta()).build();
		}

		DynamicObject currency = (DynamicObject) paramMap.get("currency");
		Long currencyID = currency.getLong("id");
		String currencyName = currency.getString("name");

		// The root org id is read from its string form, so the parameter may be a Long or numeric
		// text.
		Long orgRootId = Long.parseLong(paramMap.get("orgid").toString());

		// 汇率转换
		List<Long> currencyIdList = new ArrayList<>(10);
		// Iterates a copy so that oriDs is still available for the join below; every row adds its
		// currency id, duplicates included.
		oriDs.copy().iterator().forEachRemaining(p -> {
			currencyIdList.add(p.getLong("currency"));
		});

		String queryWay = (String) paramMap.get("filter_queryway");
		// Fetches a rate from each listed currency to the chosen report currency as of today; the
		// last flag is the negation of QueryTypeEnum.isCompview for the filter_queryway value.
		DataSet exchrateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, currencyID, orgRootId, DateUtils.getCurrentDate(), !QueryTypeEnum.isCompview(queryWay));

		exchrateDS = exchrateDS.select("rate as exchgRate, tarcurrency");
		RowMeta rowMeta = oriDs.getRowMeta();
		// This is an inner join on currency = tarcurrency, so a row whose currency has no rate is
		// dropped.
		DataSet afterExchangeDs = oriDs.join(exchrateDS).on("currency", "tarcurrency").select(rowMeta.getFieldNames(), new String[] { "exchgRate" }).finish();

		// Every row is relabelled with the report currency and its amount is converted, e.g. 1000
		// at exchgRate 0.5 becomes 500.
		afterExchangeDs = afterExchangeDs.select("id,company,companyname,oribizdate, bizdate,textcreditor," + "creditortype,creditor," + currencyID + " as currency,'" + currencyName + "' as currencyname,totalamt*exchgRate as totalamt");

		DataSet midDs = dealTextcreditor(afterExchangeDs);
		// Collapses the data to one amount per company, date, currency and creditor name.
		DataSet baseDs = midDs.groupBy(getGroupStr().split(",", -1)).sum("totalamt").finish().select(getGroupStr() + ",totalamt");

		// Distinct creditor names, one for each future column.
		DataSet groupNameDs = baseDs.copy().groupBy(new String[] { "textcreditor" }).finish().select("textcreditor");
		RowMeta columnKeyMeta = groupNameDs.copy().select("textcreditor, textcreditor as creditorcolumn").getRowMeta();
		DataSetBuilder columnKeyBuilder = Algo.create("LoanDetailDataListPlugin.columnKeyDs").createDataSetBuilder(columnKeyMeta);

		// Numbers the names in iteration order: with names A and B, A maps to dynamicColumon_1 and
		// B to dynamicColumon_2, and the same pairs are appended to the key dataset.
		Iterator<Row> iterator = groupNameDs.iterator();
		int i = 1;
		while (iterator.hasNext()) {
			Row row = iterator.next();
			String creditorName = row.getString("textcreditor");
			sortDataSetMetaData.put(creditorName, BASE_STR + i);
			columnKeyBuilder.append(new Object[] { creditorName, BASE_STR + i });
			i++;
		}
		DataSet columnKeyDs = columnKeyBuilder.build();
		// Attaches each row's column key by matching on creditor name.
		DataSet keyedDs = baseDs.join(columnKeyDs).on("textcreditor", "textcreditor").select(baseDs.getRowMeta().getFieldNames(), new String[] { "creditorcolumn" }).finish();

		// 金额币种单位，直接作为除数
		String currencyUnit = (String) paramMap.get("currencyunit");
		// toPlainString keeps the divisor free of exponent notation inside the SQL text, e.g. a
		// unit of 10000 stays "10000".
		String dividefactor = new BigDecimal(currencyUnit).toPlainString();
		// Each creditor column sums only its own rows. A row for creditor B with 25000 and a unit
		// of 10000 adds 2.5 to dynamicColumon_2 and 0 to the other columns, while totalamt sums
		// all rows of the group.
		String sql = "select company,oribizdate, bizdate,currency," + buildSqlStr(sortDataSetMetaData, dividefactor, "creditorcolumn", "totalamt") + " sum(totalamt/" + dividefactor + ") as totalamt group by company,oribizdate,bizdate,currency order by company,bizdate";
		DataSet resultDs = keyedDs.executeSql(sql);
		// Derives the year, the quarter (1 to 4) and the month from the original date, and flags
		// these detail rows with 'N'.
		resultDs = resultDs.select("company,year(oribizdate) as entryyear,case when month(oribizdate) in (1,2,3) then 1 when month(oribizdate) in (4,5,6) then 2 when month(oribizdate) in (7,8,9) then 3 when month(oribizdate) "
				+ "in (10,11,12) then 4 else 0 end as entryseason,  month(oribizdate) as entrymonth, bizdate," + "currency," + String.join(",", sortDataSetMetaData.values()) + ",totalamt,'N' as rowflag");
		// Subtotals cascade: quarters are summed from month rows and years from quarter rows,
		// which gives the same totals as summing the details directly.
		DataSet monthGroupDs = buildMonthSumDataSet(resultDs);
		DataSet seasonGroupDs = buildSeasonSumDataSet(monthGroupDs);
		DataSet yearGroupDs = buildYearSumDataSet(seasonGroupDs);
		// 排序
		return resultDs.union(monthGroupDs).union(seasonGroupDs).union(yearGroupDs).orderBy(new String[] { "company", "entryyear", "entryseason", "entrymonth" });
	}

	/**
	 * 处理资金的显示字段,从字典字段名转为实际名称
	 */
	private DataSet dealTextcreditor(DataSet dataSet) {
		// Passed in empty; generateKindDataSet clears it and fills it with the creditor ids it
		// looks up.
		Set<Long> set = new HashSet<>();
		String entity = "bd_finorginfo";
		// Uses bank_cate.name when finorgtype.type is '0', and the org's own name otherwise.
		String selectField = "id as creditor,case when finorgtype.type='0' then bank_cate.name else name end as creditorname";
		DataSet finOrgDs = generateKindDataSet(dataSet, entity, set, selectField);
		// Rows of other creditor types keep their text name, while bank and finorg rows come back
		// with resolved names; the union works because both sides have the same columns.
		return dataSet.filter("creditortype !='bank' and creditortype !='finorg'").union(finOrgDs);
	}


	/**
	 * 按不同creditortype,查找资金方
	 *
	 * @param dataSet     原始数据
	 * @param entity      资金方 form
	 * @param set         资金方id
	 * @param selectField 查询字段
	 * @return 按creditortype查找的资金方dataset
	 */
	private DataSet generateKindDataSet(DataSet dataSet, String entity, Set<Long> set, String selectField) {
		// For bd_finorginfo, takes the rows whose creditor type is bank or finorg; any other
		// entity value selects rows whose creditortype equals that value.
		DataSet filterDs = null;
		set.clear();
		if ("bd_finorginfo".equals(entity)) {
			filterDs = dataSet.copy().filter("creditortype='bank' or creditortype='finorg'");
		} else {
			filterDs = dataSet.copy().filter(String.format("creditortype='%s'", entity));
		}
		if (filterDs.isEmpty()) {
			// With no matching rows, returns an empty dataset with the same row meta, so the
			// caller's union still lines up.
			return Algo.create("LoanDetailDataListPlugin.generateKindDataSet").createDataSetBuilder(filterDs.getRowMeta()).build();
		}
		DataSet copyDs = filterDs.copy();

		// Drains a copy so that filterDs can still be joined.
		while (copyDs.hasNext()) {
			Row row = copyDs.next();
			set.add(row.getLong("creditor"));
		}

		QFilter qFilter = new QFilter("id", "in", set);
		DataSet entityDs = QueryServiceHelper.queryDataSet("LoanDetailDataListPlugin.generateKindDataSet", entity, selectField, qFilter.toArray(), null);
		// The left join keeps rows whose creditor id has no match, and those rows fall back to
		// their original textcreditor; the final select restores the input column list.
		return filterDs.leftJoin(entityDs).on("creditor", "creditor").select(filterDs.getRowMeta().getFieldNames(), new String[] { "creditorname" }).finish()
				.select("id,company,companyname,oribizdate, bizdate,case when creditorname !=null then creditorname else textcreditor end " + "as textcreditor,creditortype,creditor,currency,currencyname,totalamt");
	}

	/**
	 * Sums totalamt and every creditor column per company, year, quarter, month and currency. The
	 * bizdate label joins the year, the localized year word, the two-digit month and the
	 * month-subtotal text, and the rows are flagged 'Y'.
	 */
	private DataSet buildMonthSumDataSet(DataSet dataSet) {
		GroupbyDataSet groupbyDataSet = dataSet.copy().groupBy(buildMonthGroupStr().split(",", -1)).sum("totalamt");
		Iterator<String> iterator = sortDataSetMetaData.values().iterator();
		while (iterator.hasNext()) {
			String next = iterator.next();
			groupbyDataSet = groupbyDataSet.sum(next);
		}
		return groupbyDataSet.finish().select("company,entryyear,entryseason,entrymonth," + "CONCAT(CAST(entryyear as String),'" + getYear() + "', TO_CHAR(DATE(entryyear,entrymonth,1),'MM'),'" + getMonthStr() + "') as bizdate" +
				",currency," + String.join(",", sortDataSetMetaData.values()) + ",totalamt,'Y' as rowflag");
	}

	/**
	 * Rolls the month subtotals up per quarter, with entrymonth fixed at 99 and a label that names
	 * the year and the quarter number.
	 */
	private DataSet buildSeasonSumDataSet(DataSet dataSet) {
		GroupbyDataSet groupbyDataSet = dataSet.copy().groupBy(buildSeasonGroupStr().split(",", -1)).sum("totalamt");
		Iterator<String> iterator = sortDataSetMetaData.values().iterator();
		while (iterator.hasNext()) {
			String next = iterator.next();
			groupbyDataSet = groupbyDataSet.sum(next);
		}
		return groupbyDataSet.finish().select("company,entryyear,entryseason,99 as entrymonth," + "CONCAT(CAST(entryyear as String),'" + getYear() + "',CAST(entryseason as String),'" + getSeasonStr() + "') as bizdate" +
				",currency," + String.join(",", sortDataSetMetaData.values()) + ",totalamt,'Y' as rowflag");
	}

	/**
	 * Rolls the quarter subtotals up per year, with entryseason 9 and entrymonth 99.
	 */
	private DataSet buildYearSumDataSet(DataSet dataSet) {
		GroupbyDataSet groupbyDataSet = dataSet.copy().groupBy(buildYearGroupStr().split(",", -1)).sum("totalamt");
		Iterator<String> iterator = sortDataSetMetaData.values().iterator();
		while (iterator.hasNext()) {
			String next = iterator.next();
			groupbyDataSet = groupbyDataSet.sum(next);
		}
		return groupbyDataSet.finish().select("company,entryyear,9 as entryseason,99 as entrymonth," + "CONCAT(CAST(entryyear as String),'" + getYearStr() + "') as bizdate" +
				",currency," + String.join(",", sortDataSetMetaData.values()) + ",totalamt,'Y' as rowflag");
	}

	private String buildMonthGroupStr() {
		return "company,entryyear,entryseason,entrymonth,currency";
	}

	private String buildSeasonGroupStr() {
		return "company,entryyear,entryseason,currency";
	}

	private String buildYearGroupStr() {
		return "company,entryyear,currency";
	}

	private String getGroupStr() {
		return "company,oribizdate,bizdate,currency,textcreditor";
	}

	/**
	 * Adds one amount column per entry of sortDataSetMetaData, captioned with the creditor name
	 * in sorted name order, keyed by the dynamicColumon_ key query gave that name. Each column hides zeros and
	 * takes its currency from the currency field.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

		Set<String> keySet = sortDataSetMetaData.keySet();
		Iterator<String> ite = keySet.iterator();
		while (ite.hasNext()) {
			String key = ite.next();
			ReportColumn column = new ReportColumn();
			column.setFieldKey(sortDataSetMetaData.get(key));
			column.setFieldType("amount");
			column.setZeroShow(false);
			column.setCurrencyField("currency");
			column.setCaption(new LocaleString(key));
			columns.add(column);
		}

		return columns;
	}

	/**
	 * Each entry yields sum(case when creditorcolumn='key' then totalamt/divisor else 0 end) as
	 * key, followed by a comma that the caller's next sum term needs. An empty map yields an empty
	 * string, leaving only the total column.
	 */
	private String buildSqlStr(Map<String, String> map, String divideFactor, String baseStr, String amtStr) {

		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, String> entry : map.entrySet()) {
			sb.append("sum(case when ");
			sb.append(baseStr);
			sb.append("='");
			sb.append(entry.getValue());
			sb.append("' then ");
			sb.append(amtStr);
			sb.append('/');
			sb.append(divideFactor);
			sb.append(" else 0 end) as ");
			sb.append(entry.getValue());
			sb.append(',');
		}

		return sb.toString();
	}

	/**
	 * Localized labels used in the bizdate text of the subtotal rows.
	 */
	private String getMonthStr() {
		return ResManager.loadKDString("月小计", "LoanDetailDataListPlugin_1", "tmc-cfm-report");
	}

	private String getSeasonStr() {
		return ResManager.loadKDString("季度小计", "LoanDetailDataListPlugin_2", "tmc-cfm-report");
	}

	private String getYearStr() {
		return ResManager.loadKDString("年合计", "LoanDetailDataListPlugin_3", "tmc-cfm-report");
	}

	private String getYear() {
		return ResManager.loadKDString("年", "LoanDetailDataListPlugin_4", "tmc-cfm-report");
	}

}
