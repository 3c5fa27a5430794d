/*
 * Runs the repayment warning detail and summary reports, each a form plugin paired with a data
 * plugin, through ReportRunner over JSON fixtures. It checks the rows, the converted and split
 * amounts, the subtotal and total rows, the forms the reports open and the tips they show. Each
 * test builds one argument list: plugin classes, form id, app cfm, fixture and filter pairs, then
 * optional actions such as --click, --item or --param. The helpers rows, last, find and
 * assertAmount all read back the same ReportView. find matches a row by a field value and by its
 * paymenttype label, since one creditor has many rows.
 */
package kd.tmc.cfm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.FieldProperty;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportRunner;
import kd.bos.report.ReportView;

class RepaymentTest {

    /**
     * Fully qualified plugin class names, passed form plugin first and data plugin second; the
     * same detail pair serves both the cfm_ and bdim_ form ids below.
     */
    private static final String DETAIL = "kd.tmc.cfm.report.form.RepaymentFormListPlugin";
    private static final String DETAIL_DATA = "kd.tmc.cfm.report.data.RepaymentDataListPlugin";
    private static final String SUM = "kd.tmc.cfm.report.form.RepaymentSumFormListPlugin";
    private static final String SUM_DATA = "kd.tmc.cfm.report.data.RepaymentSumDataListPlugin";

    // repayment.json: L1 (甲, bank 200, CNY: 800,000 due 2027-03-10, interest 10,000 unpaid, 9,000 paid),
    // L2 (乙, trust, USD at 7: 60,000 and 2,000 due 2027-02-01), S1 (syndicated, banks 200/202 at 0.6/0.4:
    // 500,000 and 30,000), B1 (bond, investors 0.6/0.3, the rest "其他": 1,000,000 and 40,000).
    // Unpaid plans from 2026-01-01 to 2027-12-31 total 2,814,000; the bond alone 1,040,000.
    private static ReportView run(String form, String data, String formId, String... more) throws Exception {
        // The fixed filters select orgs 101 and 102 and a custom repayment range of 2026-01-01 to
        // 2027-12-31. The fixture totals quoted above hold for exactly this range, so changing it
        // changes every expected amount.
        List<String> args = new ArrayList<>(Arrays.asList(form, data, formId, "cfm", "src/test/resources/repayment.json",
                "filter_queryway=org", "filter_org=101,102", "repaydateranges=custom",
                "repaydateranges_startdate=2026-01-01", "repaydateranges_enddate=2027-12-31"));
        // Extra filter pairs and action flags come after the fixed ones, so a test adds only its
        // dimension, unit, currency and actions.
        args.addAll(Arrays.asList(more));
        return ReportRunner.run(args.toArray(new String[0]));
    }

    private static List<Map<String, Object>> rows(ReportView view) {
        // The list is read by its control key reportlistap; the cast throws if another kind of
        // control sits under that key.
        return ((ReportList) view.getControl("reportlistap")).getRows();
    }

    private static Map<String, Object> last(ReportView view) {
        // Takes the final row, which in these reports is the grand total; on an empty list the
        // index -1 throws.
        return rows(view).get(rows(view).size() - 1);
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "2.4" matches 2.40; an amount that is not a BigDecimal fails
        // on the cast rather than with this message.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " != " + actual);
    }

    private static Map<String, Object> find(ReportView view, String field, Object value, String label) {
        for (Map<String, Object> row : rows(view)) {
            // equals is called on the expected value, so a row whose field is null simply does not
            // match; the first row matching both field and label wins.
            if (value.equals(row.get(field)) && label.equals(row.get("paymenttype"))) {
                return row;
            }
        }
        throw new AssertionError("no row " + field + "=" + value + " " + label);
    }

    @Test
    void scheduleSplitsSharesConvertsAndAddsQuarterAndTotalRows() throws Exception {
        // Grouped by creditor (finorginfo), in units of 1, with statistic currency 1. --click
        // billno:0 clicks the bill number of the first row, which the asserts expect to be L2 and
        // to open cfm_loanbill_b_l.
        ReportView view = run(DETAIL, DETAIL_DATA, "cfm_repaymentwarnrpt", "filter_statdim=finorginfo",
                "filter_currencyunit='1'", "filter_statcurrency=1", "--click", "billno:0");
        Map<String, Object> usd = rows(view).get(0);
        assertEquals("L2", usd.get("billno"));
        // L2's 60,000 USD at rate 7 gives 420,000 in the statistic currency, while
        // examount_original keeps the 60,000.
        assertAmount("420000", usd.get("examount"));
        assertAmount("60000", usd.get("examount_original"));
        // The trust's Q1 2027 subtotal is L2's principal and interest converted: (60,000 + 2,000)
        // × 7 = 434,000.
        assertAmount("434000", find(view, "finorginfo", "某信托", "2027年1季度小计").get("examount"));
        // 1,100,000 = L1's 800,000 principal plus bank 200's 0.6 share of S1's 500,000 principal.
        assertAmount("1100000", find(view, "finorginfo", "工行北京分行", "2027年1季度小计").get("examount"));
        // Bank 202's 0.4 share of S1's 30,000 interest: 0.4 × 30,000 = 12,000.
        assertAmount("12000", find(view, "finorginfo", "招行上海分行", "付利息").get("examount"));
        // The bond share not held by the two investors is 1 − 0.6 − 0.3 = 0.1, so 其他 repays 0.1 ×
        // 1,000,000 = 100,000.
        assertAmount("100000", find(view, "finorginfo", "其他", "偿还本金").get("examount"));
        assertEquals("合计", last(view).get("paymenttype"));
        // The grand total equals the fixture's unpaid plans in range, so splitting by share and
        // converting currency lose nothing.
        assertAmount("2814000", last(view).get("examount"));
        // The count covers plan rows, quarter subtotals and the one total row; adding a plan or
        // changing the range moves it.
        assertEquals(27, rows(view).size());
        assertEquals("cfm_loanbill_b_l", view.getShownForms().get(0).getFormId());
    }

    @Test
    void bondScheduleInUnitsAndTotalRowClickShowsTip() throws Exception {
        // Bond form id, grouped by company, in units of 10,000. Row 8 is the last of the 9 rows,
        // the total.
        ReportView view = run(DETAIL, DETAIL_DATA, "bdim_repaymentwarnrpt", "filter_statdim=company",
                "filter_currencyunit='10000'", "filter_statcurrency=1", "--click", "billno:8");
        assertEquals(9, rows(view).size());
        // 投资人甲's 0.6 of the 40,000 bond interest, in units of 10,000: 24,000 / 10,000 = 2.4.
        assertAmount("2.4", find(view, "finorginfo", "投资人甲", "付利息").get("examount"));
        // The 1,000,000 bond principal in units of 10,000 gives 100 in 甲公司's Q2 2027 subtotal.
        assertAmount("100", find(view, "company", "甲公司", "2027年2季度小计").get("examount"));
        // Only the bond is listed on this form: 1,040,000 / 10,000 = 104.
        assertAmount("104", last(view).get("examount"));
        // Clicking the total row opens no form; the tip is the last message instead.
        assertTrue(view.getShownForms().isEmpty());
        assertEquals("tip: 您所查询的数据不存在，请检查后再进行操作。", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    void scheduleByProductCreditorAndCompanyKeepsEachCompanyWithItsSubtotal() throws Exception {
        // repaymentcompany.json: 甲 (L1, 300,000 on 2026-03-20) and 乙 (L2, 400,000 on 2026-03-10) share
        // product and creditor.
        ReportView view = ReportRunner.run(DETAIL, DETAIL_DATA, "cfm_repaymentwarnrpt", "cfm",
                "src/test/resources/repaymentcompany.json", "filter_queryway=org", "filter_org=101,102",
                "repaydateranges=custom", "repaydateranges_startdate=2026-01-01", "repaydateranges_enddate=2026-12-31",
                "filter_statdim=finproductfinorgcomp", "filter_currencyunit='1'", "filter_statcurrency=1");
        // In the expected order each company's plan row sits directly above its own subtotal
        // (billno null), followed by one grand total with neither company nor bill.
        assertEquals(Arrays.asList("乙公司|L2", "乙公司|null", "甲公司|L1", "甲公司|null", "null|null"),
                rows(view).stream().map(r -> r.get("company") + "|" + r.get("billno")).collect(Collectors.toList()));
        // Row 3 is 甲's subtotal; it holds only L1's 300,000 and none of 乙's 400,000.
        assertAmount("300000", rows(view).get(3).get("examount"));
    }

    @Test
    void summaryTotalsPerCreditorAndOpensDetailWithoutOrg() throws Exception {
        // Summary by creditor and currency. --item querydetail triggers the item that opens the
        // detail report, which is checked further down.
        ReportView view = run(SUM, SUM_DATA, "cfm_repaymentwarnsumrpt", "filter_statdim=creditorcny",
                "filter_currencyunit='1'", "filter_statcurrency=1", "--item", "querydetail");
        assertEquals(13, rows(view).size());
        Map<String, Object> trust = rows(view).get(0);
        assertEquals("某信托", trust.get("creditorname"));
        // examount is converted, (60,000 + 2,000) × 7 = 434,000, while amount keeps the original
        // 62,000 USD.
        assertAmount("434000", trust.get("examount"));
        assertAmount("62000", trust.get("amount"));
        Map<String, Object> bankSubtotal = rows(view).get(9);
        assertEquals("小计", bankSubtotal.get("company"));
        assertEquals("工行北京分行", bankSubtotal.get("creditorname"));
        // L1 brings 2,814,000 − 434,000 − 530,000 − 1,040,000 = 810,000, and its 0.6 share of S1
        // brings 0.6 × 530,000 = 318,000, so bank 200's subtotal is 1,128,000.
        assertAmount("1128000", bankSubtotal.get("examount"));
        assertEquals("合计", last(view).get("company"));
        assertAmount("2814000", last(view).get("examount"));

        FormShowParameter detail = view.getShownForms().get(0);
        assertEquals("cfm_repaymentwarnrpt", detail.getFormId());
        String filter = (String) detail.getCustomParams().get("filter");
        // The detail form receives the query as a Base64 serialized ReportQueryParam under the
        // custom param filter.
        ReportQueryParam query = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(filter);
        // The org filter is left out of the passed query.
        assertNull(query.getFilter().getFilterItem("filter_org"));
        // Run with only that param and no filter pairs, the detail must take its dimension and
        // range from the passed query alone to reach the same total.
        ReportView opened = ReportRunner.run(DETAIL, DETAIL_DATA, "cfm_repaymentwarnrpt", "cfm",
                "src/test/resources/repayment.json", "--param", "filter=" + filter);
        assertEquals("finorginfo", opened.getModel().getValue("filter_statdim"));
        assertAmount("2814000", last(opened).get("examount"));

        BasedataEdit org = (BasedataEdit) view.getControl("filter_org");
        ListShowParameter picker = new ListShowParameter();
        // Fires every before-F7 listener of the org field on a fresh picker, so whatever they set
        // lands in picker's custom params.
        org.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(
                new BeforeF7SelectEvent(org, new FieldProperty("filter_org"), picker)));
        // The picker is limited to the filter's orgs 101 and 102, given as Long ids.
        assertEquals(Arrays.asList(101L, 102L), picker.getCustomParams().get("range"));
    }

    @Test
    void bondSummaryByProductWithBankLevelOpensAnalysis() throws Exception {
        // Bond summary by product, creditor and currency, with bank level '1' and units of 10,000.
        // --item qinganalysis opens the analysis form.
        ReportView view = run(SUM, SUM_DATA, "bdim_repaymentwarnsumrpt", "filter_statdim=finprocreditorcny",
                "filter_banklevel='1'", "filter_currencyunit='10000'", "filter_statcurrency=1", "--item", "qinganalysis");
        assertEquals(7, rows(view).size());
        assertEquals("其他", rows(view).get(0).get("creditorname"));
        // 其他's 0.1 of the bond's 1,040,000 is 104,000, or 10.4 in units of 10,000.
        assertAmount("10.4", rows(view).get(0).get("examount"));
        // On this dimension the total label sits in the currency column, not in company.
        assertEquals("合计", last(view).get("currency"));
        assertAmount("104", last(view).get("examount"));
        assertEquals("cfm_repaymentwarnsqing", view.getShownForms().get(0).getFormId());
    }

    @Test
    void missingStatisticCurrencyShowsTip() throws Exception {
        // No filter_statcurrency is passed, so the search is refused with a tip and the list stays
        // empty.
        ReportView view = run(SUM, SUM_DATA, "cfm_repaymentwarnsumrpt", "filter_statdim=companycny",
                "filter_currencyunit='1'");
        assertFalse(view.isSearched());
        assertEquals("tip: 请选择统计币别。", view.getMessages().get(view.getMessages().size() - 1));
        assertTrue(rows(view).isEmpty());
        // Without a statistic dimension both forms show a tip instead of searching.
        view = run(SUM, SUM_DATA, "cfm_repaymentwarnsumrpt", "filter_statcurrency=1", "filter_currencyunit='1'");
        assertFalse(view.isSearched());
        assertEquals("tip: 请选择统计维度。", view.getMessages().get(view.getMessages().size() - 1));
        view = run(DETAIL, DETAIL_DATA, "cfm_repaymentwarnrpt", "filter_statcurrency=1", "filter_currencyunit='1'");
        assertFalse(view.isSearched());
        // The detail form's tip ends without the full stop (。) that the summary's tip has; the
        // asserts compare the exact text.
        assertEquals("tip: 请选择统计维度", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    void homeLinkOpensSummaryInItsCurrencyAndShowsDateErrors() throws Exception {
        // showtype=homelink and filter_currency=1 go in as form params, ahead of the filter pairs.
        ReportView view = ReportRunner.run(SUM, SUM_DATA, "cfm_repaymentwarnsumrpt", "cfm",
                "src/test/resources/repayment.json", "--param", "showtype=homelink", "--param", "filter_currency=1",
                "filter_queryway=org", "filter_org=101,102", "repaydateranges=custom", "filter_statdim=creditorcny",
                "filter_currencyunit='1'", "repaydateranges_startdate=2026-01-01", "repaydateranges_enddate=2027-12-31");
        // The searches before the range is complete show the code's error; the last one computes.
        assertTrue(view.getMessages().contains("error: The custom date range is empty."));
        // Once both dates are set, the summary totals the same 2,814,000 as the other tests.
        assertAmount("2814000", last(view).get("examount"));
    }
}
