// Stand-in of the host platform's report list, written from this project's calls: the columns and rows of the shown report and
// its hyperlink listeners.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportList extends Control {

    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private String entityName;

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    // Row i of the last search as a DynamicObject holding every column of that row; a currency
    // column (name ending in "currency") is base data, so an id there is given as its bd_currency row.
    public IReportListModel getReportModel() {
        return rowIndex -> {
            DynamicObject row = new DynamicObject(entityName);
            for (Map.Entry<String, Object> entry : rows.get(rowIndex).entrySet()) {
                Object value = entry.getValue();
                if (entry.getKey().endsWith("currency") && value instanceof Number) {
                    DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(
                            ((Number) value).longValue(), "bd_currency");
                    value = currency == null ? value : currency;
                }
                row.set(entry.getKey(), value);
            }
            return row;
        };
    }
}
