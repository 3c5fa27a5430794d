// Stand-in of the host platform's DataSet, written from this project's calls. Each DataSet is an
// H2 table with a hidden row-order column; every operation runs one SELECT over it into a new table.
package kd.bos.algo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet implements Iterable<Row> {

    private static final String ORDER = H2Store.ORDER_COLUMN;
    private static final Pattern NOT_NULL = Pattern.compile("\\s*!=\\s*null\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern IS_NULL = Pattern.compile("(?<![!<>])\\s*=\\s*null\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATEDIF = Pattern.compile("\\bDATEDIF\\s*\\(([^,()]+),([^,()]+),\\s*D\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_PART_ALIAS = Pattern.compile("(\\bas)?\\s+(day|month|year)\\s*$",
            Pattern.CASE_INSENSITIVE);

    final String table;
    private final RowMeta rowMeta;
    private Iterator<Row> cursor;

    DataSet(String table, RowMeta rowMeta) {
        this.table = table;
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSet select(String fields) {
        return query(sql(fields), null);
    }

    public DataSet select(String... fields) {
        // An item aliased to a date-part word ("daynum day", "x as year") would read as an H2 interval.
        String[] items = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            items[i] = DATE_PART_ALIAS.matcher(fields[i]).replaceAll(" AS \"$2\"");
        }
        return select(String.join(",", items));
    }

    public DataSet filter(String condition) {
        return query(columns(null), sql(condition));
    }

    public DataSet where(String condition) {
        return filter(condition);
    }

    public DataSet addField(String expression, String name) {
        return query(columns(null) + ", (" + sql(expression) + ") AS " + H2Store.quote(name), null);
    }

    public DataSet addNullField(String name) {
        return query(columns(null) + ", CAST(NULL AS VARCHAR) AS " + H2Store.quote(name), null);
    }

    public DataSet updateField(String name, String expression) {
        List<String> items = new ArrayList<>();
        for (String field : rowMeta.getFieldNames()) {
            items.add(field.equalsIgnoreCase(name)
                    ? "(" + sql(expression) + ") AS " + H2Store.quote(field) : H2Store.quote(field));
        }
        return query(String.join(", ", items), null);
    }

    public DataSet updateFields(String[] names, String[] expressions) {
        List<String> items = new ArrayList<>();
        for (String field : rowMeta.getFieldNames()) {
            String item = H2Store.quote(field);
            for (int i = 0; i < names.length; i++) {
                if (field.equalsIgnoreCase(names[i])) {
                    item = "(" + sql(expressions[i]) + ") AS " + H2Store.quote(field);
                }
            }
            items.add(item);
        }
        return query(String.join(", ", items), null);
    }

    public DataSet removeFields(String[] names) {
        return query(columns(names), null);
    }

    public DataSet orderBy(String[] fields) {
        return H2Store.query("SELECT " + columns(null) + " FROM " + table + " ORDER BY "
                + sql(String.join(", ", fields)) + ", " + ORDER, null);
    }

    public DataSet union(DataSet other) {
        String sql = "SELECT " + columns(null) + " FROM (SELECT 1 AS src__, " + ORDER + ", " + columns(null)
                + " FROM " + table + " UNION ALL SELECT 2, " + ORDER + ", " + other.columns(null)
                + " FROM " + other.table + ") ORDER BY src__, " + ORDER;
        return H2Store.query(sql, null);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }

    public DataSet executeSql(String sql) {
        return H2Store.query(withFrom(sql(sql)), null);
    }

    public DataSet map(MapFunction function) {
        List<Object[]> rows = new ArrayList<>();
        for (Row row : this) {
            rows.add(function.map(row));
        }
        return H2Store.store(function.getResultRowMeta(), rows);
    }

    public DataSet copy() {
        return new DataSet(table, rowMeta);
    }

    public boolean isEmpty() {
        return !iterator().hasNext();
    }

    public void close() {
    }

    // Reading the set itself uses it up; a copy has its own position.
    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    public Row next() {
        hasNext();
        return cursor.next();
    }

    @Override
    public Iterator<Row> iterator() {
        List<Row> rows = new ArrayList<>();
        String sql = "SELECT " + columns(null) + " FROM " + table + " ORDER BY " + ORDER;
        try (PreparedStatement ps = H2Store.connection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            int n = rowMeta.getFieldCount();
            while (rs.next()) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.add(new Row(rowMeta, values));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
        return rows.iterator();
    }

    private DataSet query(String items, String condition) {
        return H2Store.query("SELECT " + items + " FROM " + table + (condition == null ? "" : " WHERE " + condition)
                + " ORDER BY " + ORDER, null);
    }

    // The reports test nulls with "= null" and "!= null" and count days with DATEDIF(start, end, D);
    // these become their SQL forms, field names holding a dot are quoted and division is decimal.
    // Quoted text is left as it is.
    String sql(String expression) {
        String[] parts = expression.split("'", -1);
        for (int i = 0; i < parts.length; i += 2) {
            parts[i] = NOT_NULL.matcher(parts[i]).replaceAll(" IS NOT NULL");
            parts[i] = IS_NULL.matcher(parts[i]).replaceAll(" IS NULL");
            parts[i] = DATEDIF.matcher(parts[i]).replaceAll("DATEDIFF('DAY', $1, $2)");
            for (String field : rowMeta.getFieldNames()) {
                if (field.indexOf('.') >= 0) {
                    Pattern name = Pattern.compile("(?<![\\w.\"])" + Pattern.quote(field) + "(?![\\w\"])",
                            Pattern.CASE_INSENSITIVE);
                    parts[i] = name.matcher(parts[i]).replaceAll(Matcher.quoteReplacement(H2Store.quote(field)));
                }
            }
        }
        return H2Store.decimalDivision(String.join("'", parts));
    }

    // The quoted column list, leaving out the given names.
    String columns(String[] without) {
        List<String> items = new ArrayList<>();
        for (String field : rowMeta.getFieldNames()) {
            boolean keep = true;
            for (int i = 0; without != null && i < without.length; i++) {
                keep &= !field.equalsIgnoreCase(without[i].trim());
            }
            if (keep) {
                items.add(H2Store.quote(field));
            }
        }
        return String.join(", ", items);
    }

    boolean hasField(String name) {
        for (String field : rowMeta.getFieldNames()) {
            if (field.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    // The given statement has no FROM clause; it goes before the first top-level clause keyword.
    private String withFrom(String sql) {
        String lower = sql.toLowerCase(Locale.ROOT);
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && Character.isWhitespace(c)) {
                String rest = lower.substring(i + 1);
                if (rest.startsWith("where ") || rest.startsWith("group by ") || rest.startsWith("order by ")
                        || rest.startsWith("having ")) {
                    return sql.substring(0, i) + " FROM " + table + sql.substring(i);
                }
            }
        }
        return sql + " FROM " + table;
    }
}
