/*
 * Drives the loan bill interest calculation report through ReportRunner. It checks per-bill
 * interest cut at repayments, bond interest split by investor, currency conversion and totals, the
 * query-check tips, bill picking from a list, and the interest-detail drill-down. The current
 * organization comes from the cfm.orgid system property, which run sets and which is cleared after
 * each test. The isfrom page parameter names the caller (cfm, ifm or bdim), and the tests show
 * each caller requiring different filters.
 */
package kd.tmc.cfm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportRunner;
import kd.bos.report.ReportView;

class LoanBillIntCalcTest {

    /**
     * Form plugin, data plugin, form id, app and fixture; run puts these ahead of every other
     * argument.
     */
    private static final String[] REPORT = {"kd.tmc.cfm.report.form.CfmLoanBillIntCalcFormPlugin",
            "kd.tmc.cfm.report.data.CfmLoanBillIntCalcDataPlugin", "cfm_loanbillintcalc", "cfm",
            "src/test/resources/loanbillintcalc.json"};
    // April 2026 for the bills of organization 101; filter_statdim last, as its change searches.
    private static final String[] APRIL = {"filter_begindate=2026-04-01", "filter_enddate=2026-04-30",
            "filter_queryway=org", "filter_org=100,101", "filter_statdim=org"};

    @AfterEach
    void clearOrg() {
        // Cleared after each test so that a later run with a null org sees no current
        // organization.
        System.clearProperty("cfm.orgid");
    }

    private static ReportView run(String orgId, String... args) throws Exception {
        // A null org leaves the property unset, which is the no-current-organization case.
        if (orgId != null) {
            System.setProperty("cfm.orgid", orgId);
        }
        List<String> all = new ArrayList<>(Arrays.asList(REPORT));
        all.addAll(Arrays.asList(args));
        return ReportRunner.run(all.toArray(new String[0]));
    }

    private static String[] with(String[] base, String... more) {
        // The extra arguments go first, so the base array, which ends with filter_statdim, stays
        // at the end.
        List<String> all = new ArrayList<>(Arrays.asList(more));
        all.addAll(Arrays.asList(base));
        return all.toArray(new String[0]);
    }

    private static List<Map<String, Object>> rows(ReportView view) {
        return ((ReportList) view.getControl("reportlistap")).getRows();
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void searchComputesInterestPerBillSplitsBondAndTotals() throws Exception {
        // Report currency defaults to the base currency (CNY) of the current organization 100.
        List<Map<String, Object>> rows = rows(run("100", with(APRIL, "--param", "isfrom=cfm",
                "filter_lendernature=outgroup", "filter_datasource=bankloan,bond")));
        // Seven rows: two loans, three bond investor rows, a subtotal and a total.
        assertEquals(7, rows.size());
        // LB-1: 1,000,000 less 200,000 repaid before April, 3.6% in force on 1 April, / 360: 9 days at
        // 800,000 (720), then 21 days at 700,000 after 100,000 repaid on 10 April (1,470).
        assertAmount("800000", rows.get(0).get("principle"));
        assertAmount("3.6", rows.get(0).get("yearrate"));
        // The two stretches add up: 720 + 1,470 = 2,190.
        assertAmount("2190", rows.get(0).get("origccy_intamt"));
        // intdetail holds the stretches as JSON, and the amounts carry scale 2.
        assertTrue(((String) rows.get(0).get("intdetail")).contains("\"amount\":1470.00"));
        // LB-2: USD 50,000 at 3.65% / 365 gives 150, at 7 into CNY 1,050.
        assertAmount("150", rows.get(1).get("origccy_intamt"));
        assertAmount("1050", rows.get(1).get("rptccy_intamt"));
        // BD-1: 3,000 split 60% / 30% and the unassigned 10% under the other label.
        assertEquals(Arrays.asList("甲基金", "乙基金", "其他"),
                rows.subList(2, 5).stream().map(r -> r.get("textcreditor")).collect(Collectors.toList()));
        // 3,000 × 60% = 1,800, and the 10% remainder gives 300.
        assertAmount("1800", rows.get(2).get("rptccy_intamt"));
        assertAmount("300", rows.get(4).get("rptccy_intamt"));
        // Subtotal of org 甲公司 in CNY, then the CNY grand total.
        assertEquals("小计", rows.get(5).get("textcreditor"));
        // Subtotal in report currency: 2,190 + 1,050 + 3,000 = 6,240.
        assertAmount("6240", rows.get(5).get("rptccy_intamt"));
        assertEquals("合计", rows.get(6).get("textcreditor"));
        // The total equals the subtotal because only one org's bills appear.
        assertAmount("6240", rows.get(6).get("rptccy_intamt"));
    }

    @Test
    void verifyQueryTipsAndPickedBillsFilter() throws Exception {
        // Without cfm.orgid there is no default report currency, so its tip appears.
        assertTrue(run(null, with(APRIL, "--param", "isfrom=cfm")).getMessages().contains("tip: 报告币条件不能为空。"));
        assertTrue(run("100", "--param", "isfrom=cfm", "filter_statdim=org").getMessages()
                .contains("tip: 计息结束日期条件不能为空。"));
        // No isfrom parameter here; a start date after the end date gives the date-order tip.
        assertTrue(run("100", "filter_begindate=2026-05-01", "filter_enddate=2026-04-30", "filter_statdim=org")
                .getMessages().contains("tip: 计息结束日期不能早于计息开始日期。"));
        // The cfm caller requires the lender nature and then the data source.
        assertTrue(run("100", with(APRIL, "--param", "isfrom=cfm")).getMessages().contains("tip: 债权人性质条件不能为空。"));
        assertTrue(run("100", with(APRIL, "--param", "isfrom=cfm", "filter_lendernature=outgroup")).getMessages()
                .contains("tip: 数据来源条件不能为空。"));
        // The ifm caller requires settlement centers instead.
        assertTrue(run("100", with(APRIL, "--param", "isfrom=ifm")).getMessages().contains("tip: 结算中心不能为空。"));
        // A missing statistic dimension gives its own tip.
        assertTrue(run("100", "--param", "isfrom=cfm", "filter_lendernature=outgroup", "filter_datasource=bankloan",
                "filter_enddate=2026-04-30").getMessages().contains("tip: 统计维度条件不能为空。"));

        // Bond interest (bdim): the bill picked from the list is the only one searched.
        ReportView view = run("100", with(APRIL, "--param", "isfrom=bdim", "--f7", "filter_loanbill", "--pick", "1003"));
        // The picked ids are stored as a bracketed list string.
        assertEquals("[1003]", view.getQueryParam().getFilter().getFilterItem("filter_loanbill").getValue());
        List<Map<String, Object>> rows = rows(view);
        // BD-1 split three ways, then a subtotal and a total; row 1 is the 30% investor: 3,000 ×
        // 30% = 900.
        assertEquals(5, rows.size());
        assertAmount("900", rows.get(1).get("origccy_intamt"));
        assertAmount("3000", rows.get(4).get("rptccy_intamt"));

        // A picked bill that is not audited (LB-X) gets no interest row.
        rows = rows(run("100", with(APRIL, "--param", "isfrom=cfm", "filter_lendernature=outgroup",
                "filter_datasource=bankloan,bond", "--f7", "filter_loanbill", "--pick", "1001,1004")));
        // Of the two picked bills only LB-1 yields a row, so its 2,190 becomes the whole total.
        assertEquals(Arrays.asList("LB-1", null, null), rows.stream().map(r -> r.get("billno")).collect(Collectors.toList()));
        assertAmount("2190", rows.get(2).get("rptccy_intamt"));
    }

    @Test
    void loanBillClickOpensAuditedListAndStoresPickedKeys() throws Exception {
        ReportView view = run("100", with(APRIL, "--param", "isfrom=bdim", "--f7", "filter_loanbill", "--pick", "1003"));
        // The report currency defaults to id 1, the base currency of org 100.
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("filter_reportcurrency")).getPkValue());
        FormShowParameter list = view.getShownForms().get(0);
        assertEquals("cfm_loanbill_bond", list.getFormId());
        // The list returns through a close callback keyed by the filter name.
        assertEquals("filter_loanbill", list.getCloseCallBack().getActionId());
        // The page cache keeps the picked keys while the field shows the bill number.
        assertEquals("[1003]", view.getPageCache().get("filter_loanbill"));
        assertEquals("BD-1", view.getModel().getValue("filter_loanbill"));

        // In org-view mode without a view the list does not open.
        view = run("100", "--param", "isfrom=cfm", "filter_lendernature=outgroup", "filter_datasource=bankloan",
                "filter_enddate=2026-04-30", "filter_queryway=orgview", "filter_statdim=org", "--f7", "filter_loanbill");
        assertTrue(view.getMessages().contains("tip: 请选择资金组织视图。"));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void interestAmountClickOpensDetail() throws Exception {
        // --click origccy_intamt:1 clicks LB-2's interest amount.
        ReportView view = run("100", with(APRIL, "--param", "isfrom=cfm", "filter_lendernature=outgroup",
                "filter_datasource=bankloan,bond", "--click", "origccy_intamt:1"));
        FormShowParameter detail = view.getShownForms().get(0);
        assertEquals("ifm_intbill_detail", detail.getFormId());
        assertEquals("Modal", String.valueOf(detail.getOpenStyle().getShowType()));
        // Currency id 2 is the bill's own currency, and the detail carries its 150.00 stretch.
        assertEquals(2L, detail.getCustomParams().get("currency"));
        assertTrue(((String) detail.getCustomParams().get("intdetail")).contains("\"amount\":150.00"));
    }
}
