/*
 * Runs the enterprise loan reports and the internal settlement-center loan reports, each in detail
 * and summary form, through ReportRunner on one fixture. The tests check bill filtering, subtotal
 * and total rows, division by the currency unit, filter tips, the clearing of dependent filters
 * and the forms opened by drill-through. run puts the form plugin, data plugin, form id, app and
 * fixture first, then the shared COMMON filters, then each test's own arguments.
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

import kd.bos.report.ReportList;
import kd.bos.report.ReportRunner;
import kd.bos.report.ReportView;

class EnterpriseLoanTest {

    private static final String DATA = "src/test/resources/enterpriseloan.json";
    private static final String FORM = "kd.tmc.cfm.report.form.EnterpriseLoanFromListPlugin";
    private static final String SUM_FORM = "kd.tmc.cfm.report.form.EnterpriseLoanSumFromListPlugin";
    /**
     * Shared filters: cutoff 2026-06-30, statistic currency 1 in unit '1', org query over 101 and
     * 102, close-out and bond bills excluded. A test may pass its own unit after these, and that
     * later unit takes effect, as the millions test shows.
     */
    private static final String[] COMMON = {"filter_cutoffdate=2026-06-30", "filter_statcurrency=1",
            "filter_currencyunit='1'", "filter_queryway=org", "filter_includecloseout=false",
            "filter_includebond=false", "filter_org=101,102"};

    private static ReportView run(String form, String data, String formId, String... more) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(form, data, formId, "cfm", DATA));
        args.addAll(Arrays.asList(COMMON));
        args.addAll(Arrays.asList(more));
        return ReportRunner.run(args.toArray(new String[0]));
    }

    private static List<Map<String, Object>> rows(ReportView view) {
        return ((ReportList) view.getControl("reportlistap")).getRows();
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares with compareTo so that a difference in scale alone does not fail the test.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void enterpriseDetailFiltersByLenderOrgAndBorrowerAndTotals() throws Exception {
        // Filters to an in-group lender and inner-unit creditor 103, grouped by finance company
        // name; --click loanbillno:0 clicks the first bill number.
        ReportView view = run(FORM, "kd.tmc.cfm.report.data.EnterpiseFinanceDataListPlugin", "cfm_epeloandetail_rpt",
                "filter_lendernature=ingroup", "filter_creditortype=innerunit", "filter_creditor='丙公司'",
                "filter_creditorid='103'", "filter_statdim=fincompanyname", "--click", "loanbillno:0");
        List<Map<String, Object>> rows = rows(view);
        // EL3 (borrower 丁公司) and EL4 (loan type loan) are left out
        assertEquals(Arrays.asList("EL1", "EL2", null, null),
                rows.stream().map(r -> r.get("loanbillno")).collect(Collectors.toList()));
        Map<String, Object> el1 = rows.get(0);
        assertAmount("700000", el1.get("unpaidamt"));
        assertAmount("55000", el1.get("estinterestamt"));
        assertAmount("35000", el1.get("unpaidintamt"));
        assertAmount("4", el1.get("intrate"));
        // The subtotal label sits in the contract-number column, while the total label sits in the
        // finance-company column.
        assertEquals("小计", rows.get(2).get("contractno"));
        assertAmount("1400000", rows.get(2).get("drawamount_statccy"));
        assertEquals("合计", rows.get(3).get("fincompanyname"));
        assertAmount("1100000", rows.get(3).get("unpaidamt_statccy"));
        assertAmount("35000", rows.get(3).get("unpaidintamt_statccy"));
        // The total row carries statistic currency id 1, taken from COMMON.
        assertEquals("1", String.valueOf(rows.get(3).get("statcurrency")));
        assertEquals("cim_invest_loanbill", view.getShownForms().get(0).getFormId());
        // The clicked bill opens as an investment loan bill with pkId 1101.
        assertTrue(view.getShownForms().get(0).toString().endsWith("pkId=1101"));
    }

    @Test
    void enterpriseSummaryMergesBranchBanksWithSubtotalsAndOpensDetail() throws Exception {
        // Bank level '1' groups creditors by their bank category; the dimensions are org then
        // creditor; --item trackdetail presses the drill-down item.
        ReportView view = run(SUM_FORM, "kd.tmc.cfm.report.data.EnterpiseFinanceSumDataListPlugin",
                "cfm_epeloancollect_rpt", "filter_lendernature=ingroup", "filter_banklevel='1'",
                "filter_statdim=orgname,creditorname", "--item", "trackdetail");
        List<Map<String, Object>> rows = rows(view);
        // both 工行 branches of 丙公司 merge into their bank category 工商银行
        assertEquals(Arrays.asList("丁公司|甲公司|0", "丁公司|null|1", "丙公司|工商银行|0", "丙公司|null|1", "合计|null|2"),
                rows.stream().map(r -> r.get("orgname") + "|" + r.get("creditorname") + "|" + r.get("sumlevel"))
                        .collect(Collectors.toList()));
        assertAmount("700000", rows.get(1).get("drawamount_statccy"));
        assertAmount("420000", rows.get(1).get("unpaidamt_statccy"));
        assertAmount("1400000", rows.get(2).get("drawamount_statccy"));
        assertAmount("1100000", rows.get(2).get("unpaidamt_statccy"));
        // The total is the sum of the two subtotals: 700,000 + 1,400,000 = 2,100,000 drawn, and
        // 420,000 + 1,100,000 = 1,520,000 unpaid.
        assertAmount("2100000", rows.get(4).get("drawamount_statccy"));
        assertAmount("1520000", rows.get(4).get("unpaidamt_statccy"));
        // Tracking the detail opens the detail report form.
        assertEquals("cfm_epeloandetail_rpt", view.getShownForms().get(0).getFormId());
    }

    @Test
    void enterpriseSummaryInMillionsKeepsFractions() throws Exception {
        // This later unit of '1000000' replaces the one set in COMMON.
        ReportView view = run(SUM_FORM, "kd.tmc.cfm.report.data.EnterpiseFinanceSumDataListPlugin",
                "cfm_epeloancollect_rpt", "filter_lendernature=ingroup", "filter_currencyunit='1000000'",
                "filter_statdim=orgname,creditorname");
        // EL3: USD 100,000 at 7
        assertAmount("0.1", rows(view).get(0).get("drawamount"));
        // 100,000 / 1,000,000 = 0.1 and 700,000 / 1,000,000 = 0.7, so amounts keep their decimals
        // after division by the unit.
        assertAmount("0.7", rows(view).get(0).get("drawamount_statccy"));
    }

    @Test
    void enterpriseSummaryWithoutCreditorNatureShowsTip() throws Exception {
        ReportView view = run(SUM_FORM, "kd.tmc.cfm.report.data.EnterpiseFinanceSumDataListPlugin",
                "cfm_epeloancollect_rpt", "filter_statdim=creditorname");
        // Grouping by creditor without a lender nature stops the search and leaves a tip.
        assertFalse(view.isSearched());
        assertTrue(view.getMessages().contains("tip: 请选择债权人性质。"), view.getMessages().toString());
    }

    @Test
    void clearedCreditorTypeResetsCreditor() throws Exception {
        ReportView detail = run(FORM, "kd.tmc.cfm.report.data.EnterpiseFinanceDataListPlugin", "cfm_epeloandetail_rpt",
                "filter_statdim=fincompanyname", "filter_creditortype=innerunit", "filter_creditor='丙公司'",
                "filter_creditorid='103'");
        ReportView summary = run(SUM_FORM, "kd.tmc.cfm.report.data.EnterpiseFinanceSumDataListPlugin",
                "cfm_epeloancollect_rpt", "filter_statdim=orgname,creditorname", "filter_creditortype=innerunit",
                "filter_creditor='丙公司'", "filter_creditorid='103'");
        // On both reports, clearing the creditor type must also empty the creditor name and id
        // fields.
        for (ReportView view : Arrays.asList(detail, summary)) {
            view.getModel().setValue("filter_creditortype", null);
            assertNull(view.getModel().getValue("filter_creditor"));
            assertNull(view.getModel().getValue("filter_creditorid"));
        }
    }

    @Test
    void internalDetailKeepsChosenSettlementCenters() throws Exception {
        // The internal reports take the lender nature as a comma-wrapped list, with settlement
        // centers 400 and 401.
        ReportView view = run("kd.tmc.cfm.report.form.TradeFinanceFromListPlugin",
                "kd.tmc.cfm.report.data.InternalFinanceDataListPlugin", "ifm_internalloan_dtl_rpt",
                "filter_lendernature=,ingroup,", "filter_settlecenter=400,401", "filter_statdim=fincreditorname",
                "--click", "loanbillno:0");
        List<Map<String, Object>> rows = rows(view);
        // Each creditor group here holds one bill, so bill rows alternate with subtotals, followed
        // by the grand total.
        assertEquals(Arrays.asList("IL1", null, "IL2", null, null),
                rows.stream().map(r -> r.get("loanbillno")).collect(Collectors.toList()));
        assertAmount("1500000", rows.get(0).get("unpaidamt"));
        assertEquals("合计", rows.get(4).get("fincreditorname"));
        assertAmount("2800000", rows.get(4).get("drawamount_statccy"));
        assertAmount("2300000", rows.get(4).get("unpaidamt_statccy"));
        // Clicking the bill opens the settlement-center loan bill form.
        assertEquals("ifm_loanbill", view.getShownForms().get(0).getFormId());
    }

    @Test
    void internalSummarySumsPerOrgWithTotal() throws Exception {
        // Internal summary with the same filters as the internal detail test, grouped by org.
        ReportView view = run("kd.tmc.cfm.report.form.TradeFinanceSumFromListPlugin",
                "kd.tmc.cfm.report.data.InternalFinanceSumDataListPlugin", "ifm_internalloan_clt_rpt",
                "filter_lendernature=,ingroup,", "filter_settlecenter=400,401", "filter_statdim=orgname",
                "--item", "trackdetail");
        List<Map<String, Object>> rows = rows(view);
        assertEquals(Arrays.asList("甲公司", "乙公司", "合计"),
                rows.stream().map(r -> r.get("orgname")).collect(Collectors.toList()));
        assertAmount("1500000", rows.get(0).get("unpaidamt_statccy"));
        assertAmount("800000", rows.get(1).get("drawamount_statccy"));
        // Total drawn 2,800,000 and unpaid 2,300,000 match the internal detail report's totals.
        assertAmount("2800000", rows.get(2).get("drawamount_statccy"));
        assertAmount("2300000", rows.get(2).get("unpaidamt_statccy"));
        // Tracking the detail opens the internal detail report.
        assertEquals("ifm_internalloan_dtl_rpt", view.getShownForms().get(0).getFormId());
    }
}
