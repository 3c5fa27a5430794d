/*
 * Builds the rows of a trade financing balance report as of a cutoff date. Loan bills are read in
 * up to three shapes: one row per ordinary loan bill, one per bank share in a syndicated loan, and
 * one per bond investor entry. Unless a creditor type filter is set, an "other" row per bill
 * carries any drawn amount that no listed creditor covers. Each step of query reassigns loanBillDS
 * after left-joining rates, repayments, interest and interest rates on loanbillid and then
 * deriving unpaid amounts, so later steps rely on columns added earlier. Subtotals per statistics
 * dimension and a grand total are appended at the end. Columns whose keys end with "_ek" are
 * carried through every query and grouping.
 */
package kd.tmc.cfm.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.QueryTypeEnum;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.cfm.report.helper.ReportFilterParamHelper;
import kd.tmc.cfm.report.helper.TradeFinanceFilterHelper;
import kd.tmc.cfm.report.helper.TradeFinanceRptHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

public class TradeFinanceDataListPlugin extends AbstractTmcListDataPlugin {
    /**
     * Select list for ordinary loan bills, one row per bill: id and loanbillid are both the bill
     * id, drawamount is copied into drawamount1 so later steps can compare a creditor's share with
     * the bill total, and expiredate prefers renewalexpiredate when it is set.
     */
    protected static final String LOANBILL_FORM_PROPS = "id,0 as sumlevel, id as loanbillid, '' as summarycol, 0 as findebtslevel,org.id as orgid, org.name as fincompanyname,bizdate as drawdate, case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate, billno as loanbillno, finproduct.name as finproductname, textcreditor as fincreditorname, loantype,amount,creditortype,creditor as creditorid, currency as loancurrency, currency.name as loancurrencyname, drawamount, drawamount as drawamount1, interesttype, loancontractbill.contractno as contractno, loancontractbill.guarantee as guaranteeway, loancontractbill.amount as contractamt, settleintmode, repaymentway";
    /**
     * Select list for bond bills, one row per investor entry: drawamount is the investor's amount
     * while drawamount1 keeps the bill's whole drawn amount, contractno is blank, and contractamt
     * is the drawn amount.
     */
    protected static final String BOND_FORM_PROPS = "investor_entry.id as id,0 as sumlevel, id as loanbillid, '' as summarycol, 0 as findebtslevel, org.id as orgid, org.name as fincompanyname, bizdate as drawdate, case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate, billno as loanbillno,finproduct.name as finproductname, investor_entry.e_investorname as fincreditorname, loantype,amount,'' as creditortype, investor_entry.e_investorid as creditorid, currency as loancurrency,currency.name as loancurrencyname,investor_entry.e_investamount as drawamount,drawamount as drawamount1, interesttype, '' as contractno, loancontractbill.guarantee as guaranteeway, drawamount as contractamt,settleintmode, repaymentway";
    /**
     * Select list for syndicated loans, one row per bank entry: creditortype is fixed to 'bank'
     * and drawamount is that bank's share, with drawamount1 holding the bill total.
     */
    protected static final String BANK_TEAM_PROPS = "banksyndicate_entry.id as id,0 as sumlevel, id as loanbillid, '' as summarycol, 0 as findebtslevel,org.id as orgid, org.name as fincompanyname,bizdate as drawdate,case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate, billno as loanbillno, finproduct.name as finproductname,banksyndicate_entry.e_bank.name as fincreditorname, loantype,amount,'bank' as creditortype,banksyndicate_entry.e_bank.id as creditorid, currency as loancurrency, currency.name as loancurrencyname, banksyndicate_entry.e_shareamount as drawamount, drawamount as drawamount1, interesttype, loancontractbill.contractno as contractno, loancontractbill.guarantee as guaranteeway, loancontractbill.amount as contractamt, settleintmode, repaymentway";
    /**
     * Bill-level columns. They carry no creditor-specific column, so grouping on them folds all
     * creditor rows of one bill into a single row, and they are copied unchanged into the "other"
     * rows.
     */
    protected static final String[] COMMON_GROUP_PROPS = new String[]{"loanbillid", "summarycol", "orgid", "fincompanyname", "drawdate", "expiredate", "loanbillno", "finproductname", "loantype", "amount", "creditortype", "loancurrency", "loancurrencyname", "drawamount1", "interesttype", "contractno", "guaranteeway", "contractamt", "settleintmode", "repaymentway"};
    /**
     * Amount columns that are summed into the subtotal and grand total rows.
     */
    protected static final String[] AMOUNT_SUM_FIELDS = new String[]{"drawamount_statccy", "unpaidamt_statccy", "unpaidintamt_statccy"};
    private static final String CUST_FIELD_SUFFIX = "_ek";

    /**
     * Reads the comma-separated "columnkeys" custom parameter and keeps, in order, only keys
     * ending in "_ek". For example, "a_ek,b,c_ek" gives [a_ek, c_ek]. A missing or empty parameter
     * gives an empty list. Parts are not trimmed.
     */
    protected List<String> getExtendedColumnKeys(ReportQueryParam param) {
        String columnkeyStr = (String)param.getCustomParam().get("columnkeys");
        if (EmptyUtil.isEmpty(columnkeyStr)) {
            return Collections.emptyList();
        } else {
            String[] columns = columnkeyStr.split(",");
            List<String> keys = new ArrayList(columns.length);
            for (String column : columns) {
                if (column.endsWith(CUST_FIELD_SUFFIX)) {
                    keys.add(column);
                }
            }

            return keys;
        }
    }

    /**
     * Turns each key into "<field> as <key>" by cutting at the last "_ek", so "remark_ek" becomes
     * "remark as remark_ek". Every key must contain "_ek", or substring gets -1 and throws; keys
     * from getExtendedColumnKeys always do. An empty list gives "", which callers test before
     * appending.
     */
    protected String createExtendedColumnSelectStr(List<String> keys) {
        List<String> sel = new ArrayList(keys.size());
        Iterator keyIterator = keys.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            sel.add(key.substring(0, key.lastIndexOf(CUST_FIELD_SUFFIX)) + " as " + key);
        }

        return String.join(",", sel);
    }

    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
        Date cutoffdate = (Date)paramMap.get("filter_cutoffdate");
        // With no cutoff date the current date is used. Either way the time part is dropped, so
        // the cutoff is a whole day.
        cutoffdate = DateUtils.truncateDate(cutoffdate == null ? DateUtils.getCurrentDate() : cutoffdate);
        String statdim = (String)paramMap.get("filter_statdim");
        DynamicObject statCurrency = (DynamicObject)paramMap.get("filter_statcurrency");
        // The statistics currency filter must be set; its id is the target of the exchange rates
        // and fills the statcurrency column at the end.
        Long statCurrencyID = statCurrency.getLong("id");
        String currencyUnit = (String)paramMap.get("filter_currencyunit");
        DataSet loanBillDS = this.queryLoanBillDS(queryParam, paramMap);
        // The "other" creditor rows are added only when no creditor type filter is given.
        if (!paramMap.containsKey("filter_creditortype") || EmptyUtil.isEmpty(paramMap.get("filter_creditortype"))) {
            DataSet extraLoanBillDs = this.addExtraLoanBillDs(loanBillDS, queryParam, paramMap);
            loanBillDS = loanBillDS.union(extraLoanBillDs);
        }

        // If nothing matched, the helper's empty dataset is returned and no joins run.
        if (loanBillDS.isEmpty()) {
            return TradeFinanceRptHelper.createEmptyDS();
        } else {
            // The root org from the custom parameter "orgid" is passed to the exchange rate
            // lookup.
            Long orgRootId = Long.parseLong(queryParam.getCustomParam().get("orgid").toString());
            List<Long> currencyIdList = new ArrayList(10);
            // Iterating consumes a DataSet, so a copy is read. The list holds one currency per
            // row, duplicates included.
            loanBillDS.copy().iterator().forEachRemaining((v) -> {
                currencyIdList.add(v.getLong("loancurrency"));
            });
            String queryType = (String)queryParam.getFilter().getFilterItem("filter_queryway").getValue();
            // The final flag is true unless the query type is compview.
            DataSet exchrateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, statCurrencyID, orgRootId, cutoffdate, !QueryTypeEnum.isCompview(queryType));
            RowMeta rowMeta = loanBillDS.getRowMeta();
            // Each row gains the rate from its loan currency to the statistics currency. Rows with
            // no matching rate get a null rate.
            loanBillDS = loanBillDS.leftJoin(exchrateDS).on("loancurrency", "tarcurrency").select(rowMeta.getFieldNames(), new String[]{"rate"}).finish();
            // One id per row, so a bill split across several creditors appears several times.
            List<Long> loanBillIds = this.getloanBillIds(loanBillDS);
            DataSet repaymentDS = TradeFinanceFilterHelper.repaymentDS(loanBillIds, cutoffdate, this.getClass());
            rowMeta = loanBillDS.getRowMeta();
            // The joined repayment amount is renamed paidamt. Bills with no repayment get null,
            // which the next step turns into 0.
            loanBillDS = loanBillDS.leftJoin(repaymentDS).on("loanbillid", "loanbillid").select(rowMeta.getFieldNames(), new String[]{"paidamount as paidamt"}).finish();
            // Repayments are recorded per bill, so bond and syndicate rows take their share. For
            // example, with paid 400, bill total 1000 and share 250, the row gets 400*250/1000 =
            // 100. Other loan types keep the full amount.
            loanBillDS = loanBillDS.updateField("paidamt", "case when paidamt is null then 0 " + "  when loantype = 'bond' then paidamt*(drawamount/drawamount1) " + "when loantype = 'sl' then paidamt*(drawamount/drawamount1) " + "else paidamt end");
            // Unpaid principal per row; with the numbers above, 250 - 100 = 150.
            loanBillDS = loanBillDS.addField("drawamount-paidamt", "unpaidamt");
            DataSet interestDS = TradeFinanceFilterHelper.interestDS(loanBillIds, cutoffdate, this.getClass());
            rowMeta = loanBillDS.getRowMeta();
            loanBillDS = loanBillDS.leftJoin(interestDS).on("loanbillid", "loanbillid").select(rowMeta.getFieldNames(), new String[]{"paidintamt"}).finish();
            // Nulls become 0 here, before the proration below uses paidintamt.
            loanBillDS = loanBillDS.updateField("paidintamt", "case when paidintamt is null then 0 else paidintamt end");
            DataSet interestplanDS = TradeFinanceFilterHelper.interestplanDS(loanBillIds, this.getClass());
            rowMeta = loanBillDS.getRowMeta();
            loanBillDS = loanBillDS.leftJoin(interestplanDS).on("loanbillid", "loanbillid").select(rowMeta.getFieldNames(), new String[]{"interestcalamount as planintamt"}).finish();
            // The "from" custom parameter also limits queryLoanBillDS to bond rows. In that case
            // planned interest is scaled by drawamount/amount; otherwise it is taken whole.
            if (queryParam.getCustomParam().containsKey("from")) {
                loanBillDS = loanBillDS.updateField("planintamt", "case when planintamt is null then 0 else planintamt*(drawamount/amount) end");
            } else {
                loanBillDS = loanBillDS.updateField("planintamt", "case when planintamt is null then 0 else planintamt end");
            }

            // Unlike the earlier interest queries, this lookup is not passed the cutoff date.
            DataSet allPaidInterestDS = TradeFinanceFilterHelper.interestallDS(loanBillIds, this.getClass());
            rowMeta = loanBillDS.getRowMeta();
            loanBillDS = loanBillDS.leftJoin(allPaidInterestDS).on("loanbillid", "loanbillid").select(rowMeta.getFieldNames(), new String[]{"totalpaidinstamt"}).finish();
            loanBillDS = loanBillDS.updateField("totalpaidinstamt", "case when totalpaidinstamt is null then 0 when loantype = 'bond' then totalpaidinstamt*(drawamount/drawamount1) when loantype = 'sl' then totalpaidinstamt*(drawamount/drawamount1) else totalpaidinstamt end");
            // Estimated total interest is all interest paid so far (prorated for bond and syndicate
            // rows) plus the planned interest; both were null-filled to 0 first.
            loanBillDS = loanBillDS.addField("totalpaidinstamt+planintamt", "estinterestamt");
            // Paid interest up to the cutoff is prorated for bond and syndicate rows, as paidamt
            // was.
            loanBillDS = loanBillDS.updateField("paidintamt", "case when loantype = 'bond' then paidintamt*(drawamount/drawamount1) when loantype = 'sl' then paidintamt*(drawamount/drawamount1) else paidintamt end");
            // Unpaid interest; for example, an estimate of 80 with 30 paid leaves 50.
            loanBillDS = loanBillDS.addField("estinterestamt-paidintamt", "unpaidintamt");
            rowMeta = loanBillDS.getRowMeta();
            DataSet interestRateDS = TradeFinanceFilterHelper.interestRateDS(loanBillIds, cutoffdate, this.getClass());
            loanBillDS = loanBillDS.leftJoin(interestRateDS).on("loanbillid", "loanbillid").select(rowMeta.getFieldNames(), new String[]{"intrate"}).finish();
            DataSet bondRateDS = TradeFinanceFilterHelper.bondInterestRateDS(loanBillIds, cutoffdate, this.getClass());
            rowMeta = loanBillDS.getRowMeta();
            loanBillDS = loanBillDS.leftJoin(bondRateDS).on("loanbillid", "loanbillid").select(rowMeta.getFieldNames(), new String[]{"bondintrate"}).finish();
            // Bond rows take their rate from the bond rate query; all other rows keep intrate.
            loanBillDS = loanBillDS.updateField("intrate", "case when loantype = 'bond' then bondintrate else intrate end");
            // The helper applies the chosen currency unit before any totals are built.
            loanBillDS = TradeFinanceFilterHelper.changeUnit(loanBillDS, currencyUnit);
            // statdim lists the dimension columns; the first one is also the key for the grand
            // total.
            List<String> groupFields = this.getGroupFieldByDim(statdim);
            // Subtotal rows are built by the base class from a copy, grouped by the dimension
            // columns and summing AMOUNT_SUM_FIELDS.
            DataSet subTotalDs = super.addSubTotalDataSet(loanBillDS.copy(), groupFields, Arrays.asList(AMOUNT_SUM_FIELDS), "contractno");
            DataSet resultDS = loanBillDS.union(subTotalDs);
            // Rows sort by dimension, then sumlevel, then creditor rows (findebtslevel 0) ahead of
            // "other" rows (1), then draw date.
            List<String> orderbys = new ArrayList(5);
            orderbys.addAll(groupFields);
            orderbys.add("sumlevel");
            orderbys.add("findebtslevel");
            orderbys.add("drawdate");
            resultDS = resultDS.orderBy(orderbys.toArray(new String[0]));
            // The grand total is built from a copy of the sorted rows and unioned after them.
            DataSet allTotalDs = super.addAllTotalDataSet(resultDS.copy(), Arrays.asList(AMOUNT_SUM_FIELDS), groupFields.get(0));
            loanBillDS = resultDS.union(allTotalDs);
            // The statistics currency id is added to every row as a constant column.
            loanBillDS = loanBillDS.addField(statCurrencyID.toString(), "statcurrency");
            return loanBillDS;
        }
    }

    /**
     * Builds filters for three branches from one base filter and unions their results; with the
     * "from" parameter, only bond rows are returned.
     */
    protected DataSet queryLoanBillDS(ReportQueryParam queryParam, Map<String, Object> paramMap) {
        List<String> extendedColumns = this.getExtendedColumnKeys(queryParam);
        String extendSelectProps = this.createExtendedColumnSelectStr(extendedColumns);
        QFilter loanBillQFilter = TradeFinanceFilterHelper.loanBillQFilter(paramMap);
        ReportFilterParamHelper.addExtFilter(paramMap, loanBillQFilter);
        // Bills whose debtor type is custom or other are left out of every branch, because the
        // copies below are taken after this clause.
        loanBillQFilter.and(new QFilter("debtortype", "not in", Arrays.asList("custom", "other")));
        // The syndicate and bond filters are copied here, before the creditor and loan type
        // clauses, so they do not inherit them.
        QFilter slQFilter = loanBillQFilter.copy();
        QFilter bondQFilter = loanBillQFilter.copy();
        loanBillQFilter.and(TradeFinanceFilterHelper.initCreditorFilter(paramMap));
        loanBillQFilter.and(new QFilter("loantype", "in", Arrays.asList("loan", "entrust", "ec")));
        loanBillQFilter = ReportFilterParamHelper.initLenderNatureFilter(paramMap, loanBillQFilter);
        String selectProps = "";
        DataSet loanBillDS = TradeFinanceFilterHelper.createEmptyDS();
        // Without "from", ordinary loans (loan, entrust, ec) and syndicate rows are queried.
        if (!queryParam.getCustomParam().containsKey("from")) {
            // Extended columns go after the fixed list, joined with ", ".
            selectProps = EmptyUtil.isEmpty(extendSelectProps) ? LOANBILL_FORM_PROPS : LOANBILL_FORM_PROPS + ", " + extendSelectProps;
            loanBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cfm_loanbill", selectProps, loanBillQFilter.toArray(), null);
            // Only syndicated bills with at least one bank entry produce rows.
            slQFilter.and(new QFilter("loantype", "=", "sl").and(new QFilter("banksyndicate_entry.id", "!=", 0)));
            slQFilter.and(TradeFinanceFilterHelper.initSlCreditorFilter(paramMap));
            slQFilter = ReportFilterParamHelper.initLenderNatureFilter(paramMap, slQFilter);
            selectProps = EmptyUtil.isEmpty(extendSelectProps) ? BANK_TEAM_PROPS : BANK_TEAM_PROPS + ", " + extendSelectProps;
            DataSet bankTeamDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cfm_loanbill", selectProps, slQFilter.toArray(), null);
            loanBillDS = loanBillDS.union(bankTeamDS);
        }

        String lenderNature = (String)paramMap.get("filter_lendernature");
        // filter_includebond must be present, since toString is called on it.
        Boolean includebond = Boolean.parseBoolean(paramMap.get("filter_includebond").toString());
        // Bonds are queried only when the lender nature filter contains "outgroup". This value
        // must not be null.
        if (lenderNature.contains("outgroup")) {
            bondQFilter.and(new QFilter("loantype", "=", "bond").and(new QFilter("investor_entry.id", "!=", 0)));
            bondQFilter.and(TradeFinanceFilterHelper.initBondCreditorFilter(paramMap));
            // Only investor entries of type bank, finorg, custom or other are listed.
            bondQFilter.and(new QFilter("investor_entry.e_investortype", "in", "bank,finorg,custom,other".split(",")));
            // Unless bonds are included, bills whose financing product source is bond are
            // excluded.
            if (!includebond) {
                bondQFilter.and(new QFilter("finproduct.finsource", "!=", "bond"));
            }

            selectProps = EmptyUtil.isEmpty(extendSelectProps) ? BOND_FORM_PROPS : BOND_FORM_PROPS + ", " + extendSelectProps;
            DataSet bondDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cfm_loanbill_bond", selectProps, bondQFilter.toArray(), null);
            // With "from", the bond rows replace the empty set built earlier. If "from" is set but
            // "outgroup" is not, that empty set is returned.
            if (queryParam.getCustomParam().containsKey("from")) {
                loanBillDS = bondDS;
            } else {
                loanBillDS = loanBillDS.union(bondDS);
            }
        }

        return loanBillDS;
    }

    /**
     * Splits the dimension string on commas with no trimming; the order of the parts becomes the
     * sort and grouping order.
     */
    protected List<String> getGroupFieldByDim(String statdim) {
        String[] groupFields = statdim.split(",");
        return Arrays.asList(groupFields);
    }

    /**
     * Reads a copy so loanBillDS can still be used; one id per row, duplicates kept.
     */
    protected List<Long> getloanBillIds(DataSet loanBillDS) {
        List<Long> ids = new ArrayList(10);
        Iterator rowIterator = loanBillDS.copy().iterator();

        while(rowIterator.hasNext()) {
            Row row = (Row)rowIterator.next();
            ids.add(row.getLong("loanbillid"));
        }

        return ids;
    }

    /**
     * Finds outgroup bond bills missing from dataSet, that is bonds that produced no investor
     * rows, and returns them with drawamount 0 so their whole drawn amount goes to the "other"
     * row.
     */
    protected DataSet getNoInvestorBondBill(DataSet dataSet, ReportQueryParam queryParam, Map<String, Object> paramMap) {
        List<String> extendedColumns = this.getExtendedColumnKeys(queryParam);
        String extendSelectProps = this.createExtendedColumnSelectStr(extendedColumns);
        QFilter loanBillQFilter = TradeFinanceFilterHelper.loanBillQFilter(paramMap);
        ReportFilterParamHelper.addExtFilter(paramMap, loanBillQFilter);
        QFilter bondQFilter = loanBillQFilter.copy();
        loanBillQFilter.and(TradeFinanceFilterHelper.initCreditorFilter(paramMap));
        loanBillQFilter.and(new QFilter("loantype", "in", Arrays.asList("loan", "entrust", "ec")));
        String selectProps = "";
        // Placeholder with a single string column, returned when "outgroup" is not requested; the
        // caller checks isEmpty before using it.
        RowMeta emptyRowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
        DataSet loanBillDS = Algo.create("EmptyDataSet").createDataSetBuilder(emptyRowMeta).build();
        String lenderNature = (String)paramMap.get("filter_lendernature");
        Boolean includebond = Boolean.parseBoolean(paramMap.get("filter_includebond").toString());
        if (lenderNature.contains("outgroup")) {
            // Excludes the bond bills already in the main rows.
            bondQFilter.and(new QFilter("id", "not in", TradeFinanceRptHelper.getBondIds(dataSet)));
            bondQFilter.and(new QFilter("loantype", "=", "bond"));
            bondQFilter.and(TradeFinanceFilterHelper.initBondCreditorFilter(paramMap));
            if (!includebond) {
                bondQFilter.and(new QFilter("finproduct.finsource", "!=", "bond"));
            }

            // Columns match COMMON_GROUP_PROPS in the same order, with drawamount last as a
            // constant 0, so these rows can be unioned with the grouped rows.
            String fields = "id loanbillid,'' as summarycol,org.id as orgid,org.name as fincompanyname,bizdate as drawdate, case when renewalexpiredate is null then expiredate else renewalexpiredate end expiredate,billno as loanbillno,finproduct.name as finproductname,loantype,amount,'' as creditortype,currency as loancurrency,currency.name as loancurrencyname,drawamount as drawamount1,interesttype, '' as contractno,loancontractbill.guarantee as guaranteeway,drawamount as contractamt,settleintmode,repaymentway,0 as drawamount";
            selectProps = EmptyUtil.isEmpty(extendSelectProps) ? fields : fields + ", " + extendSelectProps;
            loanBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cfm_loanbill_bond", selectProps, bondQFilter.toArray(), null);
        }

        return loanBillDS;
    }

    // Builds an "other" creditor row per loan bill holding the draw amount not covered by listed creditors.
    protected DataSet addExtraLoanBillDs(DataSet loanBillDS, ReportQueryParam queryParam, Map<String, Object> paramMap) {
        // Grouping runs on a copy so loanBillDS can still be read for its row meta below.
        DataSet dsTemp = loanBillDS.copy();
        String[] selectProps = COMMON_GROUP_PROPS;
        List<String> extendedColumns = this.getExtendedColumnKeys(queryParam);
        // Extended columns join the group keys so they survive the grouping.
        if (!EmptyUtil.isEmpty(extendedColumns)) {
            List<String> groupProps = new ArrayList(Arrays.asList(COMMON_GROUP_PROPS));
            groupProps.addAll(extendedColumns);
            selectProps = groupProps.toArray(new String[0]);
        }

        // One row per bill with the creditors' shares summed. For example, a bill with drawamount1
        // 1000 and investors of 300 and 500 gives drawamount 800.
        DataSet ds = dsTemp.groupBy(selectProps).sum("drawamount").finish();
        DataSet noInvestords = this.getNoInvestorBondBill(loanBillDS.copy(), queryParam, paramMap);
        if (!noInvestords.isEmpty()) {
            // The grouped rows are reordered to the bond rows' column order before the union.
            ds = ds.select(noInvestords.getRowMeta().getFieldNames());
            ds = ds.union(noInvestords);
        }

        // Each column of loanBillDS is rebuilt in order so the result can be unioned back with it.
        List<String> selectField = new LinkedList();
        Field[] fields = loanBillDS.getRowMeta().getFields();

        for (Field field : fields) {
            if (Arrays.asList(COMMON_GROUP_PROPS).contains(field.getName())) {
                selectField.add(field.getName());
            } else if ("drawamount".equals(field.getName())) {
                // The uncovered remainder; with the example above, 1000 - 800 = 200.
                selectField.add("drawamount1-drawamount as " + field.getName());
            } else if (field.getName().equals("fincreditorname")) {
                // The creditor name is a localized label taken from the resource file.
                selectField.add(String.format(ResManager.loadKDString("'其它' as %s", "TradeFinancePlugin_0", "tmc-cfm-report", new Object[0]), field.getName()));
            } else if (field.getName().equals("findebtslevel")) {
                // Level 1 sorts these rows after the real creditor rows of the same bill.
                selectField.add("1 as " + "findebtslevel");
            } else if (field.getName().equals("id")) {
                // The bill id is used for now; the ids are then rebuilt by the helper from id and
                // creditorid.
                selectField.add("loanbillid as id");
            } else if (field.getName().equals(sumField)) {
                selectField.add("0 as " + sumField);
            } else if (field.getName().endsWith(CUST_FIELD_SUFFIX)) {
                selectField.add(field.getName());
            } else {
                // Any other column, such as creditorid, is null on these rows.
                selectField.add("NULL as " + field.getName());
            }
        }

        // Rows with no remainder are dropped. An ordinary loan has drawamount equal to
        // drawamount1, so it never gets an "other" row, and neither does a fully split bill.
        return TradeFinanceRptHelper.genId(Arrays.asList("id", "creditorid"), ds.select(String.join(",", selectField))).where("drawamount > 0");
    }

}
