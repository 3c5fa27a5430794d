// Stand-in of the host platform's DataSet storage, written from this project's calls: DataSets live
// as tables in an in-memory H2 database.
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class H2Store {

    static final String ORDER_COLUMN = "rn__";

    private static final String URL = "jdbc:h2:mem:cfm;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=YEAR,MONTH,DAY,KEY,VALUE,USER";

    private static Connection connection;
    private static long tableCount;

    private H2Store() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                // The report expressions cast to String and build dates with DATE(year, month, day).
                try (Statement st = connection.createStatement()) {
                    st.execute("CREATE DOMAIN IF NOT EXISTS string AS VARCHAR");
                    st.execute("CREATE ALIAS IF NOT EXISTS date FOR \"" + H2Store.class.getName() + ".date\"");
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // Called by H2 for DATE(year, month, day) in report expressions.
    public static java.sql.Date date(int year, int month, int day) {
        return java.sql.Date.valueOf(LocalDate.of(year, month, day));
    }

    // Division is decimal, as with the platform's amounts, also over the whole numbers of the data file
    // (BIGINT columns); quoted text is left as it is.
    public static String decimalDivision(String sql) {
        String[] parts = sql.split("'", -1);
        for (int i = 0; i < parts.length; i += 2) {
            parts[i] = parts[i].replace("/", "*1.0/");
        }
        return String.join("'", parts);
    }

    public static synchronized String newTableName() {
        tableCount++;
        return "ds_" + tableCount;
    }

    public static DataSet query(String sql, List<Object> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                String[] names = new String[n];
                DataType[] types = new DataType[n];
                for (int i = 0; i < n; i++) {
                    names[i] = md.getColumnLabel(i + 1);
                    types[i] = DataType.fromSqlType(md.getColumnType(i + 1));
                }
                RowMeta meta = new RowMeta(names, types);
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] values = new Object[n];
                    for (int i = 0; i < n; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    rows.add(values);
                }
                return store(meta, rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    static DataSet store(RowMeta given, List<Object[]> rows) {
        Field[] fields = given.getFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(fields[i].getName().toLowerCase(Locale.ROOT), fields[i].getDataType());
        }
        RowMeta meta = new RowMeta(fields);
        String table = newTableName();
        StringBuilder create = new StringBuilder("CREATE TABLE ").append(table).append(" (")
                .append(ORDER_COLUMN).append(" BIGINT");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
        for (Field field : meta.getFields()) {
            create.append(", ").append(quote(field.getName())).append(' ').append(field.getDataType().sqlType());
            insert.append(", ?");
        }
        create.append(')');
        insert.append(')');
        execute(create.toString());
        try (PreparedStatement ps = connection().prepareStatement(insert.toString())) {
            long rn = 0;
            for (Object[] row : rows) {
                ps.setLong(1, ++rn);
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    ps.setObject(i + 2, i < row.length ? meta.getField(i).getDataType().toSql(row[i]) : null);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new DataSet(table, meta);
    }

    static String quote(String name) {
        return '"' + name.toLowerCase(Locale.ROOT) + '"';
    }

    static void execute(String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }
}
