// Stand-in of the host platform's join builder, written from this project's calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {

    private static final String LEFT = "l__";
    private static final String RIGHT = "r__";

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String> conditions = new ArrayList<>();
    private final List<String> items = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        conditions.add(LEFT + "." + H2Store.quote(leftField.trim()) + " = "
                + RIGHT + "." + H2Store.quote(rightField.trim()));
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String field : leftFields) {
            items.add(item(LEFT, field));
        }
        for (String field : rightFields) {
            items.add(item(RIGHT, field));
        }
        return this;
    }

    // Each field is taken from the left set when it has it, otherwise from the right set.
    public JoinDataSet select(String[] fields) {
        for (String field : fields) {
            items.add(item(left.hasField(field.trim().split("\\s+")[0]) ? LEFT : RIGHT, field));
        }
        return this;
    }

    public DataSet finish() {
        String sql = "SELECT " + String.join(", ", items) + " FROM " + left.table + " " + LEFT + " " + type.sql
                + " " + right.table + " " + RIGHT + " ON " + String.join(" AND ", conditions)
                + " ORDER BY " + LEFT + "." + H2Store.ORDER_COLUMN + ", " + RIGHT + "." + H2Store.ORDER_COLUMN;
        return H2Store.query(sql, null);
    }

    // A field as "name", "name alias" or "name as alias".
    private static String item(String side, String field) {
        String[] parts = field.trim().split("\\s+", 2);
        String column = side + "." + H2Store.quote(parts[0]);
        return parts.length == 1 ? column + " AS " + H2Store.quote(parts[0]) : column + " " + parts[1];
    }
}
