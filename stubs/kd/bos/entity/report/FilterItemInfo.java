// Stand-in of the host platform's filter item, written from this project's calls: one named value of the report filter, with
// the compare type of a table-header filter.
package kd.bos.entity.report;

import java.io.Serializable;

public class FilterItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String propName;
    private Object value;
    private String compareType;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this(propName, value);
        this.compareType = compareType;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return propName + "=" + value;
    }
}
