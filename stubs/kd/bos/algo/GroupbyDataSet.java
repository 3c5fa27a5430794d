// Stand-in of the host platform's GroupbyDataSet, written from this project's calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {

    private final DataSet source;
    private final List<String> groups = new ArrayList<>();
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        for (int i = 0; fields != null && i < fields.length; i++) {
            if (!fields[i].trim().isEmpty()) {
                groups.add(source.sql(fields[i].trim()));
            }
        }
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    // A sum is decimal, also over a field that no row of the data file holds (a text column).
    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add("SUM(CAST(" + source.sql(field) + " AS DECIMAL(38,10))) AS " + H2Store.quote(alias));
        return this;
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return aggregate("MAX", field, alias);
    }

    // Per group, the value of valueField on the first row holding the greatest maxField.
    public GroupbyDataSet maxP(String maxField, String valueField) {
        aggregates.add("ARRAY_GET(ARRAY_AGG(" + source.sql(valueField) + " ORDER BY " + source.sql(maxField)
                + " DESC, " + H2Store.ORDER_COLUMN + "), 1) AS " + H2Store.quote(valueField));
        return this;
    }

    public GroupbyDataSet min(String field) {
        return aggregate("MIN", field, field);
    }

    public DataSet finish() {
        List<String> items = new ArrayList<>(groups);
        items.addAll(aggregates);
        String sql = "SELECT " + String.join(", ", items) + " FROM " + source.table
                + (groups.isEmpty() ? "" : " GROUP BY " + String.join(", ", groups))
                + " ORDER BY MIN(" + H2Store.ORDER_COLUMN + ")";
        return H2Store.query(sql, null);
    }

    private GroupbyDataSet aggregate(String function, String field, String alias) {
        aggregates.add(function + "(" + source.sql(field) + ") AS " + H2Store.quote(alias));
        return this;
    }
}
