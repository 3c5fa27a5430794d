// Stand-in of the host platform's report filter model, written from this project's calls: keeps the filter panel's field values.
// A value set as an id (number, or text for a base data field) of a row in the data file is kept as that
// row's DynamicObject; a list or array of ids, rows or entries is kept as a multi-select collection whose
// entries hold the row under "fbasedataid" and its id under "fbasedataid_id". Outside beginInit/endInit
// (which nest) a changed value fires propertyChanged on the form plug-in. A check box never set reads
// false, its default; the filter holds each field the plug-ins read, a field never set with no value.
package kd.bos.report;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.FieldProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportModel implements IDataModel {

    // The filter panel's fields that the plug-ins read, as the form metadata would give them (a check box
    // of one form only after its form id).
    private static final Set<String> CHECK_BOXES = new HashSet<>(Arrays.asList("filter_includecloseout",
            "filter_includebond", "filter_isshowsubtotal", "filter_isshowtotal", "filter_isplayzore", "filter_summary",
            "cfm_avginterestrate_rpt.filter_settlecenter"));
    private static final Set<String> BASE_DATA = new HashSet<>(Arrays.asList("filter_statcurrency",
            "filter_currency", "filter_reportcurrency", "filter_orgview"));
    private static final List<String> FIELDS = Arrays.asList("filter_queryway", "filter_org", "filter_orgview");

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObjectCollection> references = new LinkedHashMap<>();
    private final Consumer<PropertyChangedArgs> changed;
    private DynamicObject dataEntity;
    private int init;

    public ReportModel(String entityName, Consumer<PropertyChangedArgs> changed) {
        this.entityName = entityName;
        this.changed = changed;
    }

    @Override
    public Object getValue(String key) {
        if (!values.containsKey(key) && isCheckBox(key)) {
            return Boolean.FALSE;
        }
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object oldValue = values.get(key);
        Object newValue = toFieldValue(key, value);
        values.put(key, newValue);
        if (init == 0 && !Objects.equals(oldValue, newValue)) {
            changed.accept(new PropertyChangedArgs(new FieldProperty(key),
                    new ChangeData[] {new ChangeData(0, oldValue, newValue)}));
        }
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            dataEntity = new DynamicObject(entityName);
        }
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return new MainEntityType(entityName);
    }

    // Every field with the value a query filter carries: a multi-select field as the collection of
    // the rows it refers to, a check box never set as false, the other fields read never set as null.
    public Map<String, Object> getFilterValues() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            DynamicObjectCollection rows = references.get(entry.getKey());
            result.put(entry.getKey(), rows != null && entry.getValue() != null ? rows : entry.getValue());
        }
        for (String key : CHECK_BOXES) {
            String field = key.substring(key.indexOf('.') + 1);
            if (isCheckBox(field)) {
                result.putIfAbsent(field, Boolean.FALSE);
            }
        }
        for (String key : FIELDS) {
            result.putIfAbsent(key, null);
        }
        return result;
    }

    private boolean isCheckBox(String key) {
        return CHECK_BOXES.contains(key) || CHECK_BOXES.contains(entityName + "." + key);
    }

    private Object toFieldValue(String key, Object value) {
        references.remove(key);
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            DynamicObjectCollection entries = new DynamicObjectCollection();
            for (Object item : (Collection<?>) value) {
                DynamicObject row = !(item instanceof DynamicObject) ? load(item)
                        : ((DynamicObject) item).get("fbasedataid") instanceof DynamicObject
                        ? ((DynamicObject) item).getDynamicObject("fbasedataid") : (DynamicObject) item;
                if (row != null) {
                    DynamicObject entry = new DynamicObject(key);
                    entry.set("fbasedataid", row);
                    entry.set("fbasedataid_id", row.getPkValue());
                    rows.add(row);
                    entries.add(entry);
                }
            }
            references.put(key, rows);
            return entries;
        }
        if (value instanceof Number && !(value instanceof BigDecimal)
                || BASE_DATA.contains(key) && value instanceof String && ((String) value).matches("\\d+")) {
            DynamicObject row = load(Long.valueOf(value.toString()));
            return row != null ? row : value;
        }
        return value;
    }

    private static DynamicObject load(Object id) {
        if (!(id instanceof Number)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(((Number) id).longValue(), null);
    }
}
