// Stand-in of the host platform's query condition, written from this project's calls: a field, an
// operator and a value, with and/or parts applied in order, turned into SQL whose values go as parameters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[] {nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** The field paths this condition reads, so the query stand-in knows which columns it needs. */
    public void collectProperties(Collection<String> properties) {
        properties.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(properties);
        }
    }

    /** SQL over columns named by their field paths; the values are appended to params. The and/or
     *  parts apply in the order they were added: a.or(b).and(c) is (a OR b) AND c. */
    public String toSql(List<Object> params) {
        String sql = "(" + own(params) + ")";
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(params) + ")";
        }
        return sql;
    }

    // The condition as text, its and/or parts applied in order as in toSql.
    @Override
    public String toString() {
        String text = property + " " + cp + " " + (value != null && value.getClass().isArray() ? values(value) : value);
        for (Object[] nest : nests) {
            text = "(" + text + ") " + nest[0] + " (" + nest[1] + ")";
        }
        return text;
    }

    private String own(List<Object> params) {
        String column = "\"" + property + "\"";
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return column + " " + cp.toUpperCase();
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> values = values(value);
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1=0" : "1=1";
            }
            StringBuilder marks = new StringBuilder();
            for (Object v : values) {
                marks.append(marks.length() == 0 ? "?" : ",?");
                params.add(plain(v));
            }
            return column + ("in".equals(cp) ? " IN (" : " NOT IN (") + marks + ")";
        }
        params.add(plain(value));
        return column + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase()) + " ?";
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) value).getTime());
        }
        return value;
    }
}
