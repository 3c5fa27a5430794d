// Stand-in of the host platform's list filter parameter, written from this project's calls: the filters of a list that opens.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    @Override
    public String toString() {
        return "filter=" + filter + ", qFilters=" + qFilters;
    }
}
