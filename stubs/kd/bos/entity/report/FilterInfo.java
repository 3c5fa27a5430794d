// Stand-in of the host platform's report filter, written from this project's calls: the filter items, table-header filter items
// and common filters of a query.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();
    private Map<String, QFilter> commFilter = new LinkedHashMap<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    // Filters set on the report's column headers.
    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }

    // The item of that name, or null.
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    // Replaces the value of an item of the same name, else adds the item.
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item != null) {
            item.setValue(value);
        } else {
            filterItems.add(new FilterItemInfo(propName, value));
        }
    }

    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public void setCommFilter(Map<String, QFilter> commFilter) {
        this.commFilter = commFilter;
    }
}
