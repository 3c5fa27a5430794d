// Stand-in of the host platform's report filter model, written from this project's calls: keeps the filter panel's field values.
// A value set as an id (number) of a row in the data file is kept as that row's DynamicObject; a list
// or array of ids or rows is kept as a multi-select collection whose entries hold the row under
// "fbasedataid" and its id under "fbasedataid_id". Outside beginInit/endInit a changed value fires
// propertyChanged on the form plug-in. A check box (filter_include...) never set reads false, its default.
package kd.bos.report;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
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

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObjectCollection> references = new LinkedHashMap<>();
    private final Consumer<PropertyChangedArgs> changed;
    private DynamicObject dataEntity;
    private boolean init;

    public ReportModel(String entityName, Consumer<PropertyChangedArgs> changed) {
        this.entityName = entityName;
        this.changed = changed;
    }

    @Override
    public Object getValue(String key) {
        if (!values.containsKey(key) && key.startsWith("filter_include")) {
            return Boolean.FALSE;
        }
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object oldValue = values.get(key);
        Object newValue = toFieldValue(key, value);
        values.put(key, newValue);
        if (!init && !Objects.equals(oldValue, newValue)) {
            changed.accept(new PropertyChangedArgs(new FieldProperty(key),
                    new ChangeData[] {new ChangeData(0, oldValue, newValue)}));
        }
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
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
    // the rows it refers to.
    public Map<String, Object> getFilterValues() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            DynamicObjectCollection rows = references.get(entry.getKey());
            result.put(entry.getKey(), rows != null && entry.getValue() != null ? rows : entry.getValue());
        }
        return result;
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
                DynamicObject row = item instanceof DynamicObject ? (DynamicObject) item : load(item);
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
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            DynamicObject row = load(value);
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
