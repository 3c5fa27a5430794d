// Stand-in of the host platform's data entity, written from this project's calls: named values of one
// loaded row, with reference values as nested DynamicObjects and entries as collections.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            this.values.put(e.getKey().toLowerCase(), e.getValue());
        }
    }

    /**
     * Each call builds a new type that holds only the entity name, with no property metadata,
     * unlike the platform's DynamicObjectType, which describes the entity's properties.
     */
    public DynamicObjectType getDynamicObjectType() {
        return new DynamicObjectType(entityName);
    }

    /**
     * A name this row does not hold gives null in this stub, unlike the platform, whose
     * DynamicObject throws for a property its type does not define.
     */
    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = values.get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(key.substring(dot + 1));
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        return (Date) v;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection empty = new DynamicObjectCollection();
        values.put(name.toLowerCase(), empty);
        return empty;
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
