// Stand-in of the host platform's report view, written from this project's calls: controls made on first use (see getControl), the
// show parameter, page cache, forms it would open and notifications (printed and kept), and the search
// the filter panel runs: verifyQuery, beforeQuery, then the data plug-in's query and getColumns (a
// business exception of these shown as an error notice).
package kd.bos.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView implements IReportView {

    private static final Set<String> COMBO_KEYS = new LinkedHashSet<>(Arrays.asList("filter_statdim",
            "filter_creditortype"));
    private static final Set<String> DATE_RANGE_KEYS = new LinkedHashSet<>(Arrays.asList("filter_date"));

    private final ReportShowParameter showParameter;
    private final ReportModel model;
    private final AbstractReportFormPlugin formPlugin;
    private AbstractReportListDataPlugin dataPlugin;
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Set<String> itemClickKeys = new LinkedHashSet<>();
    private final Set<String> clickKeys = new LinkedHashSet<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private boolean searched;

    public ReportView(ReportShowParameter showParameter, AbstractReportFormPlugin formPlugin,
            AbstractReportListDataPlugin dataPlugin) {
        this.showParameter = showParameter;
        this.formPlugin = formPlugin;
        this.dataPlugin = dataPlugin;
        this.model = new ReportModel(showParameter.getFormId(), formPlugin::propertyChanged);
        formPlugin.setView(this);
    }

    // The control of a key: the report list, the filter panel, a text field for keys given to
    // addClickListeners, a drop-down or date range for the keys above, else a base data field.
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        // Controls are not read from a form layout here. The first call for a key makes its
        // control, and that instance is reused, so a key fetched before addClickListeners names it
        // stays a base data field.
        Control control = controls.get(key);
        if (control == null) {
            if ("reportlistap".equals(key)) {
                control = new ReportList();
                ((ReportList) control).setEntityName(showParameter.getFormId());
            } else if ("reportfilterap".equals(key)) {
                control = new ReportFilter(this::search);
            } else if (clickKeys.contains(key)) {
                control = new TextEdit();
            } else if (COMBO_KEYS.contains(key)) {
                control = new ComboEdit();
            } else if (DATE_RANGE_KEYS.contains(key)) {
                control = new DateRangeEdit();
            } else {
                control = new BasedataEdit();
            }
            control.setKey(key);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public ReportModel getModel() {
        return model;
    }

    @Override
    public ReportShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return cache;
            }
        };
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Visibility is only recorded in the hidden set that getHidden exposes: no control or
        // client is changed, unlike the platform.
        for (String key : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        // As with setVisible, the state is only kept in the disabled set for callers to inspect,
        // and nothing is rendered.
        for (String key : keys) {
            if (Boolean.TRUE.equals(enable)) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
    }

    /**
     * Empty here, while the platform pushes the control's current state to the client; this stub
     * renders nothing, so there is nothing to refresh.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The form is only recorded and printed, not opened: none of its plug-ins run. Its close
        // callback fires only if a caller raises closedCallBack itself, as ReportRunner's pick
        // does.
        shownForms.add(parameter);
        print("showForm: " + parameter);
    }

    @Override
    public void showTipNotification(String message) {
        print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        print("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        print("message: " + message);
    }

    // The search of the filter panel. The filter carries every model field; the custom parameters
    // stay from one search to the next.
    public void search() {
        FilterInfo filter = new FilterInfo();
        for (Map.Entry<String, Object> entry : model.getFilterValues().entrySet()) {
            filter.addFilterItem(entry.getKey(), entry.getValue());
        }
        queryParam.setFilter(filter);
        ReportList list = getControl("reportlistap");
        List<AbstractReportColumn> shown;
        DataSet ds;
        try {
            if (!formPlugin.verifyQuery(queryParam)) {
                return;
            }
            formPlugin.beforeQuery(queryParam);
            // Like the platform, each query runs on a new instance of the data plug-in.
            dataPlugin = dataPlugin.getClass().getDeclaredConstructor().newInstance();
            dataPlugin.setQueryParam(queryParam);
            ds = dataPlugin.query(queryParam, null);
            shown = dataPlugin.getColumns(new ArrayList<>(list.getColumns()));
        } catch (KDBizException e) {
            // A business exception is shown to the user as an error notice.
            showErrorNotification(e.getMessage());
            return;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        list.getRows().clear();
        columns.clear();
        columns.addAll(shown);
        if (ds == null) {
            searched = true;
            return;
        }
        // Field names match the column keys ignoring case, as in the platform's DataSets.
        Map<String, String> keys = new HashMap<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                keys.put(((ReportColumn) column).getFieldKey().toLowerCase(), ((ReportColumn) column).getFieldKey());
            }
        }
        String[] names = ds.getRowMeta().getFieldNames();
        for (String name : names) {
            if (!keys.containsKey(name.toLowerCase())) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(name);
                column.setCaption(new LocaleString(name));
                columns.add(column);
            }
        }
        for (Row row : ds) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String name : names) {
                values.put(keys.getOrDefault(name.toLowerCase(), name), row.get(name));
            }
            list.getRows().add(values);
        }
        searched = true;
    }

    public boolean isSearched() {
        return searched;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public AbstractReportFormPlugin getFormPlugin() {
        return formPlugin;
    }

    public AbstractReportListDataPlugin getDataPlugin() {
        return dataPlugin;
    }

    public Set<String> getItemClickKeys() {
        return itemClickKeys;
    }

    public Set<String> getClickKeys() {
        return clickKeys;
    }

    public Set<String> getHidden() {
        return hidden;
    }

    public Set<String> getDisabled() {
        return disabled;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    // The columns of the last search: those of getColumns, then the remaining fields of the rows.
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /**
     * Notices are printed and kept in messages for getMessages, instead of being shown to a user.
     */
    private void print(String message) {
        messages.add(message);
        System.out.println(message);
    }
}
