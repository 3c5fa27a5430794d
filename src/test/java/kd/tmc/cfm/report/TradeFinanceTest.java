/*
 * Runs the trade finance balance detail and summary reports through ReportRunner over one fixture
 * and checks balances as of the 2026-06-30 cutoff. It covers drawn, repaid and unpaid principal
 * and interest per loan, syndicate share and bond investor, their statistic-currency values and
 * totals. It also checks the forms and filters each report passes on. The shared BASE pairs fix
 * the fixture, cutoff, lender nature, orgs 101 and 102 and the two check boxes. run puts the
 * plugin classes and form id before BASE and the test's own pairs after it. rows and amount read
 * results back from the reportlistap list.
 */
package kd.tmc.cfm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportRunner;
import kd.bos.report.ReportView;

class TradeFinanceTest {

    // tradefinance.json, cutoff 2026-06-30: L1 (甲, loan from bank 200, CNY 1,000,000, repaid 200,000
    // before and 100,000 after the cutoff, interest paid 10,000 before and 5,000 after, 20,000 planned,
    // rates 3.5/4.0/4.5), L2 (乙, syndicate USD 100,000 at 7: shares 60,000 and 30,000, repaid 20,000),
    // B1 (甲, bond CNY 500,000: one investor of 300,000, interest paid 15,000, rate 5).
    private static final String[] BASE = {"src/test/resources/tradefinance.json", "filter_cutoffdate=2026-06-30",
        "filter_lendernature=,outgroup,", "filter_queryway=org", "filter_org=101,102",
        "filter_includecloseout=false", "filter_includebond=true"};

    /**
     * Shortcut for the detail report; run completes its plugin names with their packages.
     */
    private static ReportView detail(String... more) throws Exception {
        return run("TradeFinanceFromListPlugin", "TradeFinanceDataListPlugin", "cfm_tradefinancerpt", more);
    }

    private static ReportView run(String form, String data, String formId, String... more) throws Exception {
        // Only short class names are passed: form plugins are looked for under report.form and
        // data plugins under report.data.
        List<String> args = new ArrayList<>(Arrays.asList("kd.tmc.cfm.report.form." + form,
                "kd.tmc.cfm.report.data." + data, formId, "cfm"));
        // BASE goes before the test's own pairs, so a test's pair for a base filter comes after
        // the base value.
        args.addAll(Arrays.asList(BASE));
        args.addAll(Arrays.asList(more));
        return ReportRunner.run(args.toArray(new String[0]));
    }

    private static List<Map<String, Object>> rows(ReportView view) {
        return ((ReportList) view.getControl("reportlistap")).getRows();
    }

    private static void amount(String expected, Map<String, Object> row, String key) {
        // The value is turned into text first, so any numeric type compares by value with scale
        // ignored. A missing value becomes "null" and fails with NumberFormatException instead of
        // this message.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(row.get(key)))),
                key + " of " + row);
    }

    @Test
    void detailBalancesAsOfCutoff() throws Exception {
        // Grouped by company, in units of 1, with statistic currency 11. --click loanbillno:4
        // clicks the bill number on row 4, which is L1.
        ReportView view = detail("filter_statdim=fincompanyname", "filter_currencyunit='1'",
                "filter_statcurrency=11", "--click", "loanbillno:4");
        List<Map<String, Object>> rows = rows(view);
        assertEquals(9, rows.size());
        Map<String, Object> share = rows.get(0);
        // L2's 60,000 share converted at 7: 420,000.
        amount("420000", share, "drawamount_statccy");
        // The share bears its part of the 20,000 repaid: 60,000 − 20,000 × 60,000 / 100,000 =
        // 48,000.
        amount("48000", share, "unpaidamt");
        assertEquals("其它", rows.get(2).get("fincreditorname"));
        // The syndicate's unassigned rest, 100,000 − 60,000 − 30,000 = 10,000, appears under 其它.
        amount("10000", rows.get(2), "drawamount");
        // L2 as a whole: 100,000 × 7 = 700,000.
        amount("700000", rows.get(3), "drawamount_statccy");
        Map<String, Object> loan = rows.get(4);
        assertEquals("L1", loan.get("loanbillno"));
        // Only the 200,000 repaid before the cutoff counts; the 100,000 repaid after it stays
        // unpaid, so 1,000,000 − 200,000 = 800,000.
        amount("200000", loan, "paidamt");
        amount("800000", loan, "unpaidamt");
        // Interest works the same way: 10,000 is paid before the cutoff, and 25,000 is unpaid, the
        // 20,000 planned plus the 5,000 paid after the cutoff.
        amount("10000", loan, "paidintamt");
        amount("25000", loan, "unpaidintamt");
        amount("4.0", loan, "intrate");
        // B1's investor holds 300,000 of 500,000, so it gets 0.6 × 15,000 = 9,000 of the interest
        // paid, at rate 5.
        amount("9000", rows.get(5), "paidintamt");
        amount("5.0", rows.get(5), "intrate");
        // The bond's rest without an investor: 500,000 − 300,000 = 200,000.
        amount("200000", rows.get(6), "drawamount");
        Map<String, Object> total = rows.get(8);
        assertEquals("合计", total.get("fincompanyname"));
        // 2,200,000 = L2's 700,000 + L1's 1,000,000 + B1's 500,000.
        amount("2200000", total, "drawamount_statccy");
        // 1,860,000 = L2's (100,000 − 20,000) × 7 = 560,000 + L1's 800,000 + B1's 500,000; unpaid
        // interest comes from L1 alone.
        amount("1860000", total, "unpaidamt_statccy");
        amount("25000", total, "unpaidintamt_statccy");
        FormShowParameter bill = view.getShownForms().get(0);
        assertEquals("cfm_loanbill_b_l", bill.getFormId());
        // The opened bill's parameter text carries pkId=1001, the id expected for L1.
        assertTrue(bill.toString().contains("pkId=1001"));
    }

    @Test
    void summaryTotalsAndTrackDetail() throws Exception {
        // Summary by org and creditor. --item trackdetail opens the detail report with the
        // summary's filters.
        ReportView view = run("TradeFinanceSumFromListPlugin", "TradeFinanceSumDataListPlugin",
                "cfm_tradefinancesumrpt", "filter_statdim=orgname,creditorname", "filter_currencyunit='1'",
                "filter_statcurrency=11", "--item", "trackdetail");
        List<Map<String, Object>> rows = rows(view);
        assertEquals(9, rows.size());
        amount("48000", rows.get(0), "unpaidamt");
        amount("700000", rows.get(3), "drawamount_statccy");
        // L2's unpaid 80,000 USD at 7 gives 560,000.
        amount("560000", rows.get(3), "unpaidamt_statccy");
        assertEquals("合计", rows.get(8).get("orgname"));
        amount("2200000", rows.get(8), "drawamount_statccy");
        amount("1860000", rows.get(8), "unpaidamt_statccy");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cfm_tradefinancerpt", shown.getFormId());
        // The filters arrive as a Base64 serialized map of filter keys to values. The summary's
        // dimension is passed on as fincreditorname, and the lender nature text keeps its
        // surrounding commas.
        Map<?, ?> filters = (Map<?, ?>) SerializationUtils.deSerializeFromBase64(
                (String) shown.getCustomParams().get("filters"));
        assertEquals("fincreditorname", filters.get("filter_statdim"));
        assertEquals(",outgroup,", filters.get("filter_lendernature"));
        // The detail opened with them searches with the summary's orgs and dimension.
        ReportView opened = ReportRunner.run("kd.tmc.cfm.report.form.TradeFinanceFromListPlugin",
                "kd.tmc.cfm.report.data.TradeFinanceDataListPlugin", "cfm_tradefinancerpt", "cfm", BASE[0],
                "--param", "filters=" + shown.getCustomParams().get("filters"));
        // The opened detail has 11 rows with the total last, and its drawn total equals the
        // summary's 2,200,000.
        assertEquals("合计", rows(opened).get(10).get("fincreditorname"));
        amount("2200000", rows(opened).get(10), "drawamount_statccy");
    }

    @Test
    void unsetOrgAndCheckBoxesReadAsAllOrgsAndFalse() throws Exception {
        // No org: all authorized orgs; the check boxes unset: bonds (B1) are left out.
        ReportView view = ReportRunner.run("kd.tmc.cfm.report.form.TradeFinanceFromListPlugin",
                "kd.tmc.cfm.report.data.TradeFinanceDataListPlugin", "cfm_tradefinancerpt", "cfm", BASE[0],
                "filter_cutoffdate=2026-06-30", "filter_lendernature=,outgroup,", "filter_queryway=org",
                "filter_statdim=fincompanyname", "filter_currencyunit='1'", "filter_statcurrency=11");
        // With B1 left out, the drawn total is 2,200,000 − 500,000 = 1,700,000.
        assertEquals(7, rows(view).size());
        amount("1700000", rows(view).get(6), "drawamount_statccy");
    }

    @Test
    void creditorPickerWritesBackAndFilters() throws Exception {
        ReportView noType = detail("filter_statdim=fincompanyname", "filter_currencyunit='1'",
                "filter_statcurrency=11", "--f7", "filter_creditor");
        // Opening the creditor picker before a creditor type is chosen shows only a tip.
        assertTrue(noType.getMessages().contains("tip: 请先选择债权人类型。"));

        // --pick 200,201 selects two banks in the picker opened by --f7.
        ReportView view = detail("filter_creditortype=bank", "filter_statdim=fincompanyname",
                "filter_currencyunit='1'", "filter_statcurrency=11", "--f7", "filter_creditor", "--pick", "200,201");
        List<Map<String, Object>> rows = rows(view);
        assertEquals(6, rows.size());
        // 1,630,000 = L1's 1,000,000 plus L2's 60,000 and 30,000 shares at 7, which is 630,000.
        // The 其它 rest and B1 drop out.
        amount("1630000", rows.get(5), "drawamount_statccy");
        assertEquals("bd_finorginfo", view.getShownForms().get(0).getFormId());
        // Names and ids are written back as text, with a semicolon after each item, the last one
        // included.
        assertEquals("工行北京分行;建行上海分行;", view.getModel().getValue("filter_creditor"));
        assertEquals("200;201;", view.getModel().getValue("filter_creditorid"));
    }

    @Test
    void missingStatCurrencyShowsTip() throws Exception {
        // No filter_statcurrency is passed: a tip is shown and no form is opened.
        ReportView view = detail("filter_statdim=fincompanyname", "filter_currencyunit='1'");
        assertTrue(view.getMessages().contains("tip: 请选择统计币别。"));
        assertEquals(0, view.getShownForms().size());
        // Without a statistic dimension: a tip, no search.
        view = detail("filter_currencyunit='1'", "filter_statcurrency=11");
        assertEquals("tip: 请选择统计维度。", view.getMessages().get(view.getMessages().size() - 1));
        assertFalse(view.isSearched());
    }
}
