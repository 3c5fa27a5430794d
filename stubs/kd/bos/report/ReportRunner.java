// Example runner standing in for the host platform's report runtime, written from this project's calls:
// opens a report with its form and data plug-ins, fills the filter, searches and prints the result.
package kd.bos.report;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.FieldProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityData;

public final class ReportRunner {

    private ReportRunner() {
    }

    // Usage: FORM_PLUGIN DATA_PLUGIN FORM_ID APP_ID DATA_FILE [field=value ...] ('text' keeps a value text)
    //        [--click FIELD:ROW] [--item KEY] [--f7 FIELD] [--pick ID,ID] [--param KEY=VALUE]
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.out.println("usage: FORM_PLUGIN DATA_PLUGIN FORM_ID APP_ID DATA_FILE [field=value ...]"
                    + " [--click FIELD:ROW] [--item KEY] [--f7 FIELD] [--pick IDS]");
            return;
        }
        open(true, args);
    }

    // Runs the report as main does and returns its view: getColumns(), getControl("reportlistap")
    // rows (ReportList.getRows()), getMessages() and getShownForms() hold the result.
    public static ReportView run(String... args) throws Exception {
        return open(false, args);
    }

    private static ReportView open(boolean print, String... args) throws Exception {
        EntityData.load(args[4]);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId(args[2]);
        showParameter.setAppId(args[3]);
        // --param KEY=VALUE sets a custom parameter of the form being opened (e.g. isfrom=cfm).
        for (int i = 5; i + 1 < args.length; i++) {
            if ("--param".equals(args[i]) && args[i + 1].contains("=")) {
                String[] pair = args[i + 1].split("=", 2);
                showParameter.setCustomParam(pair[0], pair[1]);
            }
        }
        AbstractReportFormPlugin formPlugin = (AbstractReportFormPlugin) Class.forName(args[0])
                .getDeclaredConstructor().newInstance();
        AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) Class.forName(args[1])
                .getDeclaredConstructor().newInstance();
        ReportView view = new ReportView(showParameter, formPlugin, dataPlugin);
        EventObject open = new EventObject(view);
        formPlugin.registerListener(open);
        // The form is not shown yet: the values set here fire no change events.
        view.getModel().beginInit();
        formPlugin.initDefaultQueryParam(view.getQueryParam());
        view.getModel().endInit();
        formPlugin.afterCreateNewData(open);
        formPlugin.beforeBindData(open);
        formPlugin.afterBindData(open);
        Map<String, String> options = new LinkedHashMap<>();
        // Each value is set through the model, so propertyChanged runs as when a user fills it in.
        for (int i = 5; i < args.length; i++) {
            if (args[i].startsWith("--") && i + 1 < args.length) {
                options.put(args[i], args[++i]);
            } else if (args[i].contains("=")) {
                String[] pair = args[i].split("=", 2);
                view.getModel().setValue(pair[0], parseValue(pair[1]));
            }
        }
        view.search();
        if (!view.isSearched()) {
            return view;
        }
        if (print) {
            print(view);
        }
        if (options.containsKey("--click")) {
            String[] cell = options.get("--click").split(":");
            ReportList list = view.getControl("reportlistap");
            int row = Integer.parseInt(cell[1]);
            DynamicObject rowData = list.getReportModel().getRowData(row);
            for (HyperLinkClickListener listener : list.getHyperClickListeners()) {
                listener.hyperLinkClick(new HyperLinkClickEvent(list, cell[0], row, rowData));
            }
        }
        if (options.containsKey("--item")) {
            String key = options.get("--item");
            formPlugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), key));
            BeforeDoOperationEventArgs operation = new BeforeDoOperationEventArgs(new AbstractOperate(key));
            formPlugin.beforeDoOperation(operation);
            // The refresh operation, unless cancelled, searches again.
            if (!operation.isCancel() && "refresh".equals(key)) {
                view.search();
                if (print && view.isSearched()) {
                    print(view);
                }
            }
        }
        if (options.containsKey("--f7")) {
            f7(view, options.get("--f7"));
        }
        if (options.containsKey("--pick")) {
            pick(view, options.get("--pick"));
            // Then the user searches again.
            view.search();
            if (print && view.isSearched()) {
                print(view);
            }
        }
        return view;
    }

    // A base data field fires beforeF7Select on its listeners; a field given to addClickListeners
    // fires click. The filters of the picker (or of the form it opened) are printed.
    private static void f7(ReportView view, String key) {
        Control control = view.getControl(key);
        FormShowParameter picker;
        if (control instanceof BasedataEdit) {
            ListShowParameter parameter = new ListShowParameter();
            for (BeforeF7SelectListener listener : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
                listener.beforeF7Select(new BeforeF7SelectEvent(control, new FieldProperty(key), parameter));
            }
            picker = parameter;
        } else {
            int shown = view.getShownForms().size();
            view.getFormPlugin().click(new EventObject(control));
            picker = view.getShownForms().size() > shown ? view.getShownForms().get(shown) : null;
        }
        if (picker instanceof ListShowParameter) {
            System.out.println("f7 " + key + ": " + ((ListShowParameter) picker).getListFilterParameter()
                    + ", customParams=" + picker.getCustomParams());
        }
    }

    // Answers the close callback of the last form opened with one, with the rows of those ids.
    private static void pick(ReportView view, String ids) {
        String actionId = null;
        for (FormShowParameter shown : view.getShownForms()) {
            if (shown.getCloseCallBack() != null) {
                actionId = shown.getCloseCallBack().getActionId();
            }
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (String id : ids.split(",")) {
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id.trim()), null);
            rows.add(new ListSelectedRow(Long.valueOf(id.trim()), row == null ? null : row.getString("billno"),
                    row == null ? null : row.getString("name")));
        }
        view.getFormPlugin().closedCallBack(new ClosedCallBackEvent(view, actionId, rows));
    }

    // yyyy-MM-dd as a Date, true/false as a Boolean, an id of a data file row as that row, a comma
    // list of ids (a lone comma: none) as a collection of rows, a decimal as a BigDecimal, else the text.
    static Object parseValue(String text) throws Exception {
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("(\\d+(,\\d+)*)?,?") && text.contains(",")) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (String id : text.split(",")) {
                DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), null);
                if (row != null) {
                    rows.add(row);
                }
            }
            return rows;
        }
        if (text.matches("\\d+")) {
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(text), null);
            if (row != null) {
                return row;
            }
        }
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text);
        }
        return text;
    }

    private static void print(ReportView view) {
        List<String> keys = new ArrayList<>();
        StringBuilder header = new StringBuilder("columns:");
        for (AbstractReportColumn column : view.getColumns()) {
            if (column instanceof ReportColumn && !((ReportColumn) column).isHide()) {
                ReportColumn col = (ReportColumn) column;
                keys.add(col.getFieldKey());
                header.append(" ").append(col.getCaption()).append("(").append(col.getFieldKey()).append(")");
            }
        }
        System.out.println(header);
        ReportList list = view.getControl("reportlistap");
        for (Map<String, Object> row : list.getRows()) {
            StringBuilder line = new StringBuilder();
            for (String key : keys) {
                Object value = row.get(key);
                if (value instanceof Date) {
                    value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
                }
                line.append(line.length() == 0 ? "" : " | ").append(value);
            }
            System.out.println(line);
        }
        System.out.println(list.getRows().size() + " rows");
    }
}
