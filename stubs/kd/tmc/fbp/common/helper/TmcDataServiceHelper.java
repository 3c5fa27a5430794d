// Stand-in of the host platform's data service, written from this project's calls: loads one row of
// the data file by its id.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectProperties);
    }
}
