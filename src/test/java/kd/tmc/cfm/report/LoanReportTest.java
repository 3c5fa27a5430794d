/*
 * Runs the loan summary and loan detail reports over loans.json through ReportRunner. The tests
 * check pivoted creditor columns, subtotal and total rows, quarter and year subtotal rows,
 * division by the currency unit, the single credit-currency default and the missing-unit tip.
 * Creditor columns are found by caption through key, because their field keys start with p_ rather
 * than being fixed names.
 */
package kd.tmc.cfm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.report.ReportList;
import kd.bos.report.ReportRunner;
import kd.bos.report.ReportView;

class LoanReportTest {

    // loans.json: audited bills L1 (甲, bank 200 of category 工商银行, CNY 1,000,000), L2 (乙, trust 201,
    // USD 100,000 at 7), L4 (乙, bank 202 without category, CNY 300,000); L3 is not audited.
    private static ReportView run(String form, String data, String unit, String dim) throws Exception {
        // Positional order: form plugin, data plugin, form id, app, fixture, then the filters;
        // unit values are passed quoted, like '10000'.
        return ReportRunner.run("kd.tmc.cfm.report.form." + form, "kd.tmc.cfm.report.data." + data, "cfm_rpt", "cfm",
                "src/test/resources/loans.json", "filter_statcurrency=1", "filter_currencyunit=" + unit,
                "filter_queryway=org", "filter_org=101,102", "filter_statdim=" + dim);
    }

    private static List<Map<String, Object>> rows(ReportView view) {
        return ((ReportList) view.getControl("reportlistap")).getRows();
    }

    private static String key(ReportView view, String caption) {
        // Returns the field key of the first column whose caption matches, or null if none does.
        for (AbstractReportColumn column : view.getColumns()) {
            if (caption.equals(column.getCaption().toString())) {
                return ((ReportColumn) column).getFieldKey();
            }
        }
        return null;
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " != " + actual);
    }

    @Test
    void loanSumPivotsCreditorsWithSubtotalAndTotal() throws Exception {
        // In units of 10,000, L1's 1,000,000 shows as 100.
        ReportView view = run("LoanSumFormListPlugin", "LoanSumDataListPlugin", "'10000'", "companyfinproduct");
        List<Map<String, Object>> rows = rows(view);
        assertEquals(6, rows.size());
        String bank = key(view, "工商银行");
        String trust = key(view, "某信托");
        assertTrue(bank.startsWith("p_"));
        Map<String, Object> subtotal = rows.get(4);
        assertEquals("小计", subtotal.get("finproductname"));
        // L2's USD 100,000 at 7 is 700,000, shown as 70; adding L4's 300,000, shown as 30, makes
        // the subtotal 100.
        assertAmount("70", subtotal.get(trust));
        assertAmount("100", subtotal.get("billedtotal"));
        Map<String, Object> total = rows.get(5);
        assertEquals("合计", total.get("companyname"));
        assertAmount("100", total.get(bank));
        // Total is 100 (L1) + 100 = 200, with the unaudited L3 left out.
        assertAmount("200", total.get("billedtotal"));
        // The org query way hides the org-view filter but keeps the org filter.
        assertTrue(view.getHidden().contains("filter_orgview"));
        assertTrue(!view.getHidden().contains("filter_org"));
    }

    @Test
    void loanDetailAddsMonthSeasonAndYearRows() throws Exception {
        ReportView view = run("LoanDetailFormListPlugin", "LoanDetailDataListPlugin", "'1'", "finproductcompany");
        List<Map<String, Object>> rows = rows(view);
        // Row 8 is a quarter subtotal, and unit '1' keeps amounts whole.
        assertEquals("2026年2季度小计", rows.get(8).get("bizdate"));
        assertAmount("700000", rows.get(8).get(key(view, "某信托")));
        assertAmount("300000", rows.get(8).get(key(view, "招商银行上海分行")));
        assertAmount("1000000", rows.get(9).get("totalamt"));
        assertEquals("2026年合计", rows.get(9).get("bizdate"));
    }

    @Test
    void oneCreditCurrencySetsStatisticCurrencyAndSearches() throws Exception {
        // No statistic currency filter is given; the single credit currency 2 becomes the
        // statistic currency and the search runs.
        ReportView view = ReportRunner.run("kd.tmc.cfm.report.form.LoanSumFormListPlugin",
                "kd.tmc.cfm.report.data.LoanSumDataListPlugin", "cfm_rpt", "cfm", "src/test/resources/loans.json",
                "filter_currencyunit='10000'", "filter_queryway=org", "filter_org=101,102",
                "filter_statdim=companyfinproduct", "credit_currency=2,");
        Map<String, Object> total = rows(view).get(2);
        assertEquals(2L, ((Number) total.get("currency")).longValue());
        // 10 in units of 10,000 matches L2's 100,000 in its own currency.
        assertAmount("10", total.get("billedtotal"));
    }

    @Test
    void missingUnitShowsTipAndNoRows() throws Exception {
        ReportView view = ReportRunner.run("kd.tmc.cfm.report.form.LoanSumFormListPlugin",
                "kd.tmc.cfm.report.data.LoanSumDataListPlugin", "cfm_rpt", "cfm", "src/test/resources/loans.json",
                "filter_statdim=finproductcompany", "filter_statcurrency=1");
        // Without a currency unit the last message is the unit tip and no rows load.
        assertEquals("tip: 请选择货币单位", view.getMessages().get(view.getMessages().size() - 1));
        assertTrue(rows(view).isEmpty());
    }
}
