// Stand-in of the host platform's business data service, written from this project's calls: loads one
// row of the data file by its id (see EntityData).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return EntityData.find(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return EntityData.find(pk, entityName);
    }
}
