// Stand-in of the host platform's list report data plug-in base, written from this project's calls:
// the query contract, filter items as a map, the creditor pivot and subtotal/total rows.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.SnapDataHelper;

public abstract class AbstractTmcListDataPlugin extends AbstractReportListDataPlugin {

    // Column marking detail rows (0), subtotal rows (1) and grand-total rows (2).
    protected String sumField = ReportTotalRows.SUM_FIELD;

    @Override
    public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;

    // Every filter item's value under its full property name.
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        return SnapDataHelper.transQueryParam(param);
    }

    // Pivots the rows of ds: one row per distinct value combination of the comma-separated
    // groupFields, and for each distinct value of pivotField a column named prefix + getHashCode of
    // that value, holding the sum of the remaining value column over the group's rows with that
    // value (0 where the group has none).
    protected DataSet ChangeRowToColDataSet(DataSet ds, String pivotField, String groupFields, String prefix) {
        List<String> groups = new ArrayList<>();
        for (String field : groupFields.split(",")) {
            if (!field.trim().isEmpty()) {
                groups.add(field.trim());
            }
        }
        String valueField = null;
        for (String field : ds.getRowMeta().getFieldNames()) {
            if (valueField == null && !field.equalsIgnoreCase(pivotField) && !containsIgnoreCase(groups, field)) {
                valueField = field;
            }
        }
        Set<Integer> hashCodes = new HashSet<>();
        Map<String, Integer> columnIndex = new LinkedHashMap<>();
        Map<List<Object>, BigDecimal[]> sums = new LinkedHashMap<>();
        List<Row> rows = new ArrayList<>();
        for (Row row : ds.copy()) {
            rows.add(row);
            String column = prefix + getHashCode(hashCodes, row.getString(pivotField));
            if (!columnIndex.containsKey(column)) {
                columnIndex.put(column, columnIndex.size());
            }
        }
        DataType[] groupTypes = new DataType[groups.size()];
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (int i = 0; i < groups.size(); i++) {
                Object value = row.get(groups.get(i));
                key.add(value);
                if (groupTypes[i] == null && value != null) {
                    groupTypes[i] = typeOf(value);
                }
            }
            BigDecimal[] line = sums.get(key);
            if (line == null) {
                line = new BigDecimal[columnIndex.size()];
                Arrays.fill(line, BigDecimal.ZERO);
                sums.put(key, line);
            }
            BigDecimal value = valueField == null ? null : row.getBigDecimal(valueField);
            if (value != null) {
                int index = columnIndex.get(prefix + getHashCode(hashCodes, row.getString(pivotField)));
                line[index] = line[index].add(value);
            }
        }
        int width = groups.size() + columnIndex.size();
        String[] names = new String[width];
        DataType[] types = new DataType[width];
        for (int i = 0; i < groups.size(); i++) {
            names[i] = groups.get(i);
            types[i] = groupTypes[i] == null ? DataType.StringType : groupTypes[i];
        }
        int i = groups.size();
        for (String column : columnIndex.keySet()) {
            names[i] = column;
            types[i++] = DataType.BigDecimalType;
        }
        List<Object[]> result = new ArrayList<>();
        for (Map.Entry<List<Object>, BigDecimal[]> entry : sums.entrySet()) {
            Object[] values = new Object[width];
            for (int g = 0; g < groups.size(); g++) {
                values[g] = entry.getKey().get(g);
            }
            System.arraycopy(entry.getValue(), 0, values, groups.size(), entry.getValue().length);
            result.add(values);
        }
        return Algo.create("ChangeRowToColDataSet").createDataSet(result, new RowMeta(names, types));
    }

    // The pivot column key of a value: the same non-negative number for the same text every time;
    // the key is also added to hashCodes.
    protected int getHashCode(Set<Integer> hashCodes, String value) {
        int hash = Objects.hashCode(value) & Integer.MAX_VALUE;
        hashCodes.add(hash);
        return hash;
    }

    // Subtotal rows per group of groupFields, in ds's columns; see ReportTotalRows.subTotal.
    protected DataSet addSubTotalDataSet(DataSet ds, List<String> groupFields, List<String> sumFields,
            String nameField) {
        return ReportTotalRows.subTotal(ds, groupFields, sumFields, nameField);
    }

    // One grand-total row over the detail rows of ds.
    protected DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, String nameField) {
        return ReportTotalRows.allTotal(ds, sumFields, null, nameField);
    }

    // One grand-total row per value of groupFields over the detail rows of ds.
    protected DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, List<String> groupFields,
            String nameField) {
        return ReportTotalRows.allTotal(ds, sumFields, groupFields, nameField);
    }

    private static boolean containsIgnoreCase(List<String> names, String name) {
        for (String item : names) {
            if (item.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static DataType typeOf(Object value) {
        if (value instanceof Long) {
            return DataType.LongType;
        } else if (value instanceof Integer) {
            return DataType.IntegerType;
        } else if (value instanceof Number) {
            return DataType.BigDecimalType;
        } else if (value instanceof java.util.Date) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }
}
