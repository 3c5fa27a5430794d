/*
 * Runs the average-interest-rate report end to end through ReportRunner on fixture data and checks
 * the detail rows, the summaries by organization and by loan type, the date-order tip and the bond
 * bill link. Every test goes through run, which builds the same filter set and varies only the
 * summary flag, the statistic dimension, the end date and any extra runner arguments.
 */
package kd.tmc.cfm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.report.ReportList;
import kd.bos.report.ReportRunner;
import kd.bos.report.ReportView;

class AvgInterestRateTest {

    // Four audited bills of orgs 101/102 over 2026-01-01..2026-04-12 (100 days, each covers them all):
    // L1 CNY 1,000,000 at 4% short, 400,000 repaid on 20 Feb, 5% from 22 Mar; L2 USD 100,000 at 5% (rate 7) long; L3 syndicated CNY 2,000,000
    // at 6% (shares 1.2M/0.8M) long; L4 bond CNY 500,000 at 3% (investors 0.3M/0.2M) long.
    private static ReportView run(String summary, String dim, String end, String... extra) throws Exception {
        // Positional order: form plugin, data plugin, form id, app and fixture, then the filters:
        // org query over 101 and 102, subtotal and total rows on, statistic currency 1 in unit
        // '1'.
        List<String> args = new ArrayList<>(Arrays.asList(
                "kd.tmc.cfm.report.form.AvgInterestRateFormRptPlugin",
                "kd.tmc.cfm.report.data.AvgInterestRateDataRptPlugin", "cfm_avginterestrate_rpt", "cfm",
                "src/test/resources/avginterestrate.json", "filter_queryway=org", "filter_org=101,102",
                "filter_dateranges_startdate=2026-01-01", "filter_dateranges_enddate=" + end,
                "filter_isshowsubtotal=true", "filter_isshowtotal=true", "filter_settlecenter=true",
                "filter_summary=" + summary, "filter_statdim=" + dim, "filter_statcurrency=1",
                "filter_currencyunit='1'"));
        // Extra arguments go after the filters, for example a --click on a list cell.
        args.addAll(Arrays.asList(extra));
        return ReportRunner.run(args.toArray(new String[0]));
    }

    private static List<Map<String, Object>> rows(ReportView view) {
        return ((ReportList) view.getControl("reportlistap")).getRows();
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares with compareTo, not equals, so scale is ignored and 5.08 matches 5.0800000000.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void detailSplitsSharesConvertsAndTotals() throws Exception {
        List<Map<String, Object>> rows = rows(run("false", "org", "2026-04-12"));
        assertEquals(11, rows.size());
        Map<String, Object> usd = rows.get(0);
        assertEquals("L2", usd.get("billno"));
        assertEquals("长期借款", usd.get("type"));
        // L2's USD 100,000 at rate 7 converts to 700,000.
        assertAmount("700000", usd.get("converamt"));
        // L1 cut in three: 1,000,000 for 50 days, 600,000 for 30 days at 4%, then 20 days at 5%.
        assertAmount("500000", rows.get(4).get("avgamt"));
        // Second piece: 600,000 × 30/100 days gives an average of 180,000.
        assertAmount("180000", rows.get(5).get("avgamt"));
        // Third piece: 600,000 × 20/100 gives an average of 120,000, and × 5% gives 6,000;
        // estimated interest is the average amount times the rate.
        assertAmount("6000", rows.get(6).get("estimatedinterest"));
        Map<String, Object> member = rows.get(8);
        assertEquals("建行", member.get("textcreditor"));
        // L3's 0.8M share held for all 100 days averages 800,000, and × 6% gives 48,000.
        assertAmount("800000", member.get("avgamt"));
        assertAmount("48000", member.get("estimatedinterest"));
        assertEquals("甲公司小计", rows.get(9).get("orgname"));
        // This subtotal covers L1 and L3: (33,200 + 120,000) / 2,800,000 = 5.4714285714%.
        assertAmount("5.4714285714", rows.get(9).get("avginterestrate"));
        Map<String, Object> total = rows.get(10);
        // Averages: 800,000 (L1) + 700,000 + 2,000,000 + 500,000 = 4,000,000. Interest: 33,200 +
        // 35,000 + 120,000 + 15,000 = 203,200, which is 5.08%.
        assertAmount("4000000", total.get("avgamt"));
        assertAmount("203200", total.get("estimatedinterest"));
        assertAmount("5.08", total.get("avginterestrate"));
    }

    @Test
    void summaryGroupsShortAndLongWithTotal() throws Exception {
        List<Map<String, Object>> rows = rows(run("true", "org", "2026-04-12"));
        assertEquals(3, rows.size());
        Map<String, Object> orgB = rows.get(1);
        // The second org has no short-term bill, so its short average is null rather than zero.
        assertEquals(null, orgB.get("shortavg"));
        assertAmount("1200000", orgB.get("occupancysum"));
        // L2 and L4 together: 50,000 / 1,200,000 = 4.1666666667%.
        assertAmount("4.1666666667", orgB.get("totalavgrate"));
        Map<String, Object> total = rows.get(2);
        assertAmount("800000", total.get("shortavg"));
        // Short-term is L1 alone at 33,200 / 800,000 = 4.15%; long-term is 170,000 / 3,200,000 =
        // 5.3125%.
        assertAmount("4.15", total.get("shortavgrate"));
        assertAmount("5.3125", total.get("longavgrate"));
        assertAmount("4000000", total.get("occupancysum"));
        assertAmount("5.08", total.get("totalavgrate"));
    }

    @Test
    void summaryByLoanTypeGivesShortAndLongRows() throws Exception {
        // The same figures are grouped by loan type: a short row, a long row, then the total.
        List<Map<String, Object>> rows = rows(run("true", "type", "2026-04-12"));
        assertEquals(3, rows.size());
        assertEquals("短期借款", rows.get(0).get("type"));
        assertAmount("800000", rows.get(0).get("occupancysum"));
        assertAmount("5.3125", rows.get(1).get("totalavgrate"));
        assertEquals("合计", rows.get(2).get("type"));
        assertAmount("5.08", rows.get(2).get("totalavgrate"));
    }

    @Test
    void endBeforeStartShowsTip() throws Exception {
        ReportView view = run("false", "org", "2025-12-01");
        // With the end date before the start, the tip is the last message; only its ending text is
        // checked.
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).endsWith("查询日期结束日必须大于查询日期开始日。"));
    }

    @Test
    void bondLinkOpensBondBill() throws Exception {
        // Clicking the bill number in row 1 must open the bond bill form.
        ReportView view = run("false", "org", "2026-04-12", "--click", "billno:1");
        assertEquals("cfm_loanbill_bond", view.getShownForms().get(0).getFormId());
    }
}
