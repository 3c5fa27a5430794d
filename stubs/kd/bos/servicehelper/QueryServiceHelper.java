// Stand-in of the host platform's query service, written from this project's calls: selects over the
// entity rows of the data file (see EntityData), computed in the in-memory H2.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return EntityData.query(entityName, selectFields, filters, orderBys);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DataSet ds = EntityData.query(entityName, selectFields, filters, null);
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row row : ds) {
            DynamicObject object = new DynamicObject(entityName);
            for (String name : names) {
                object.set(name, row.get(name));
            }
            rows.add(object);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
