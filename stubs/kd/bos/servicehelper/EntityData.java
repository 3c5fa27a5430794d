// Stand-in of the host platform's entity storage, written from this project's calls: the entity rows
// come from one JSON data file (system property cfm.data) and are queried in the in-memory H2.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.H2Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class EntityData {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static final Pattern PATH = Pattern.compile("(?<![\\w.\"'])([A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)+)(?![\\w\"'(])");

    private static JSONObject data;

    private EntityData() {
    }

    /** Loads (or reloads) the data file; later queries read its rows. */
    public static synchronized void load(String path) {
        try {
            data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read data file " + path, e);
        }
    }

    static synchronized JSONObject data() {
        // With no loaded file and no cfm.data property, the data stays empty: every entity has no
        // rows, find gives null and queries return nothing, where the platform would read its
        // database.
        if (data == null) {
            String path = System.getProperty("cfm.data");
            if (path == null) {
                data = new JSONObject();
            } else {
                load(path);
            }
        }
        return data;
    }

    static List<JSONObject> rows(String entity) {
        JSONArray rows = data().getJSONArray(entity);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            list.add(rows.getJSONObject(i));
        }
        return list;
    }

    /** The row with this id, of the given entity or, when it is null, of any entity. */
    static DynamicObject find(Object pk, String entity) {
        // The id is compared as text with each row's id in file order, so with no entity given,
        // the first entity holding that id wins; the platform's loader is told which entity to
        // read.
        for (String name : entity == null ? data().keySet() : Collections.singleton(entity)) {
            for (JSONObject row : rows(name)) {
                if (String.valueOf(pk).equals(String.valueOf(row.get("id")))) {
                    return toObject(name, row);
                }
            }
        }
        return null;
    }

    static DynamicObject toObject(String entity, JSONObject row) {
        DynamicObject object = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            object.set(e.getKey(), toValue(e.getKey(), e.getValue()));
        }
        return object;
    }

    private static Object toValue(String name, Object value) {
        if (value instanceof JSONObject) {
            return toObject(name, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object item : (JSONArray) value) {
                rows.add(toObject(name, (JSONObject) item));
            }
            return rows;
        }
        return plain(value);
    }

    private static Object plain(Object value) {
        if (value instanceof String && DATE.matcher((String) value).matches()) {
            String text = (String) value;
            return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        return value;
    }

    /** Runs a select over the entity's rows, one row per entry row when an entry field is named. */
    static DataSet query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> items = split(selectFields);
        Set<String> paths = new LinkedHashSet<>();
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.collectProperties(paths);
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(filter.toSql(params));
            }
        }
        List<String> select = new ArrayList<>();
        for (String item : items) {
            String[] exprAlias = alias(item);
            collectPaths(exprAlias[0], paths);
            select.add(H2Store.decimalDivision(quotePaths(exprAlias[0])) + " AS \"" + exprAlias[1].toLowerCase(Locale.ROOT) + "\"");
        }
        if (orderBy != null) {
            collectPaths(orderBy, paths);
        }
        String table = flatten(entity, paths);
        String sql = "SELECT " + String.join(", ", select) + " FROM " + table + where
                + (orderBy == null || orderBy.trim().isEmpty() ? "" : " ORDER BY " + quotePaths(orderBy));
        return H2Store.query(sql, params);
    }

    private static void collectPaths(String expr, Set<String> paths) {
        Matcher m = PATH.matcher(expr);
        while (m.find()) {
            paths.add(m.group(1));
        }
        for (String word : expr.split("[^\\w.]+")) {
            if (word.matches("[A-Za-z_]\\w*")) {
                paths.add(word);
            }
        }
    }

    private static String quotePaths(String expr) {
        return PATH.matcher(expr).replaceAll(r -> Matcher.quoteReplacement("\"" + r.group(1).toLowerCase(Locale.ROOT) + "\""));
    }

    // "expr as alias", "expr alias" (also "case ... end alias") or a bare path, which keeps the path as its name.
    private static String[] alias(String item) {
        Matcher as = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+(\\w+)$").matcher(item);
        if (as.matches()) {
            return new String[] {as.group(1), as.group(2)};
        }
        Matcher caseAlias = Pattern.compile("(?is)^(case\\s.*\\send)\\s+(\\w+)$").matcher(item);
        if (caseAlias.matches()) {
            return new String[] {caseAlias.group(1), caseAlias.group(2)};
        }
        String[] words = item.split("\\s+");
        if (words.length == 2) {
            return new String[] {words[0], words[1]};
        }
        return new String[] {item, item};
    }

    private static List<String> split(String fields) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        StringBuilder current = new StringBuilder();
        for (char c : fields.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (current.toString().trim().length() > 0) {
            items.add(current.toString().trim());
        }
        return items;
    }

    // One table of the entity's rows with a column per field path; each entry named in the paths
    // gives one row per entry row (several entries: every combination of their rows), its fields
    // under "entry.field" and under the field's own name.
    private static String flatten(String entity, Set<String> paths) {
        List<JSONObject> bills = rows(entity);
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            String head = path.split("\\.")[0];
            for (JSONObject bill : bills) {
                if (bill.get(head) instanceof JSONArray) {
                    entries.add(head);
                }
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JSONObject bill : bills) {
            Map<String, Object> header = new LinkedHashMap<>();
            put(header, "", bill);
            List<Map<String, Object>> billRows = new ArrayList<>(Collections.singletonList(header));
            for (String entry : entries) {
                JSONArray lines = bill.getJSONArray(entry);
                if (lines == null || lines.isEmpty()) {
                    continue;
                }
                List<Map<String, Object>> joined = new ArrayList<>();
                for (Map<String, Object> billRow : billRows) {
                    for (int i = 0; i < lines.size(); i++) {
                        Map<String, Object> row = new LinkedHashMap<>(billRow);
                        Map<String, Object> line = new LinkedHashMap<>();
                        put(line, "", lines.getJSONObject(i));
                        for (Map.Entry<String, Object> e : line.entrySet()) {
                            row.put(entry + "." + e.getKey(), e.getValue());
                            row.putIfAbsent(e.getKey(), e.getValue());
                        }
                        joined.add(row);
                    }
                }
                billRows = joined;
            }
            rows.addAll(billRows);
        }
        Map<String, String> columns = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (e.getValue() != null) {
                    columns.merge(e.getKey(), sqlType(e.getValue()),
                            (a, b) -> a.equals(b) ? a : "DECIMAL(38,10)".equals(a) && "BIGINT".equals(b) ? a
                                    : "BIGINT".equals(a) && "DECIMAL(38,10)".equals(b) ? b : "VARCHAR");
                }
            }
        }
        for (String path : paths) {
            if (path.contains(".") || !columns.containsKey(path.toLowerCase(Locale.ROOT))) {
                columns.putIfAbsent(path, "VARCHAR");
            }
        }
        Map<String, String> lower = new LinkedHashMap<>();
        columns.forEach((k, v) -> lower.putIfAbsent(k.toLowerCase(Locale.ROOT), v));
        String table = H2Store.newTableName();
        StringBuilder create = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
        List<String> names = new ArrayList<>(lower.keySet());
        for (int i = 0; i < names.size(); i++) {
            create.append(i == 0 ? "" : ", ").append('"').append(names.get(i)).append("\" ").append(lower.get(names.get(i)));
            insert.append(i == 0 ? "?" : ", ?");
        }
        if (names.isEmpty()) {
            create.append("\"id\" BIGINT");
        }
        try (Statement st = H2Store.connection().createStatement()) {
            st.execute(create.append(')').toString());
            if (names.isEmpty()) {
                return table;
            }
            try (PreparedStatement ps = H2Store.connection().prepareStatement(insert.append(')').toString())) {
                for (Map<String, Object> row : rows) {
                    Map<String, Object> byLower = new LinkedHashMap<>();
                    row.forEach((k, v) -> byLower.putIfAbsent(k.toLowerCase(Locale.ROOT), v));
                    for (int i = 0; i < names.size(); i++) {
                        Object v = byLower.get(names.get(i));
                        ps.setObject(i + 1, v instanceof Boolean || "VARCHAR".equals(lower.get(names.get(i))) && v != null ? String.valueOf(v) : v);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return table;
    }

    // A reference {id, number, name, ...} is read as its id under its own name and by path.
    private static void put(Map<String, Object> row, String prefix, JSONObject object) {
        for (Map.Entry<String, Object> e : object.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                row.put(prefix + e.getKey(), plain(((JSONObject) v).get("id")));
                put(row, prefix + e.getKey() + ".", (JSONObject) v);
            } else if (!(v instanceof JSONArray)) {
                row.put(prefix + e.getKey(), plain(v));
            }
        }
    }

    private static String sqlType(Object v) {
        if (v instanceof Long) {
            return "BIGINT";
        }
        if (v instanceof BigDecimal || v instanceof Number) {
            return "DECIMAL(38,10)";
        }
        if (v instanceof Timestamp) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

}
