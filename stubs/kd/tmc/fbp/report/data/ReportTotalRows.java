// Stand-in of the host platform's subtotal and grand-total rows of its report base classes, written
// from this project's calls: AbstractTmcListDataPlugin and AbstractTmcTreeReportDataPlugin share it.
package kd.tmc.fbp.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.resource.ResManager;

final class ReportTotalRows {

    static final String SUM_FIELD = "sumlevel";

    private ReportTotalRows() {
    }

    // One row per group of the detail rows (sumlevel 0), in the columns and column order of ds:
    // group and sum columns keep their values, nameField shows the subtotal label unless it is a
    // group column, sumlevel is 1 and every other column is null.
    static DataSet subTotal(DataSet ds, List<String> groupFields, List<String> sumFields, String nameField) {
        return totalRows(ds, groupFields, sumFields, nameField, label("小计", "AbstractTmcReport_0"), "1");
    }

    // The grand total of the detail rows (one row per group when groupFields are given), labelled
    // in nameField, with sumlevel 2. An empty nameField leaves the label out.
    static DataSet allTotal(DataSet ds, List<String> sumFields, List<String> groupFields, String nameField) {
        return totalRows(ds, groupFields == null ? Collections.<String>emptyList() : groupFields, sumFields,
                nameField, label("合计", "AbstractTmcReport_1"), "2");
    }

    // Groups ds by groupFields summing sumFields, then rebuilds ds's columns in ds's order: group and
    // sum columns keep their values, nameField takes nameExpr, the sumlevel column takes sortValue
    // and the rest is null.
    static DataSet groupRows(DataSet ds, List<String> groupFields, List<String> sumFields, String nameField,
            String nameExpr, String sortValue) {
        GroupbyDataSet grouped = ds.copy().groupBy(groupFields.toArray(new String[0]));
        for (String sum : sumFields) {
            grouped.sum(sum);
        }
        List<String> items = new ArrayList<>();
        for (String field : ds.getRowMeta().getFieldNames()) {
            if (contains(groupFields, field) || contains(sumFields, field)) {
                items.add(field);
            } else if (field.equalsIgnoreCase(nameField)) {
                items.add(nameExpr + " as " + alias(field));
            } else if (field.equalsIgnoreCase(SUM_FIELD)) {
                items.add(sortValue + " as " + alias(field));
            } else {
                items.add("NULL as " + alias(field));
            }
        }
        return grouped.finish().select(String.join(",", items));
    }

    private static DataSet totalRows(DataSet ds, List<String> groupFields, List<String> sumFields, String nameField,
            String label, String sumLevel) {
        DataSet details = ds.copy();
        if (contains(Arrays.asList(ds.getRowMeta().getFieldNames()), SUM_FIELD)) {
            // Subtotal rows already in ds are not counted again.
            details = details.filter(SUM_FIELD + " = null or " + SUM_FIELD + " = 0");
        }
        return groupRows(details, groupFields, sumFields, nameField, quote(label), sumLevel);
    }

    private static String label(String text, String key) {
        return ResManager.loadKDString(text, key, "tmc-fbp-report");
    }

    // A column name holding a dot (currency.name) is quoted as an alias.
    private static String alias(String field) {
        return field.indexOf('.') >= 0 ? '"' + field.toLowerCase(java.util.Locale.ROOT) + '"' : field;
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    private static boolean contains(List<String> names, String name) {
        for (String item : names) {
            if (item != null && item.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
