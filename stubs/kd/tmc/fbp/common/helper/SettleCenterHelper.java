// Stand-in of the host platform's settlement-center helper, written from this project's calls: the
// current user may use every settlement center of the data file (its ifm_settlecenter rows).
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleCenterHelper {

    public static Set<Long> hasPermissionSettleCenter(String appId, String entity, String permItem) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject center : QueryServiceHelper.query("ifm_settlecenter", "id", null)) {
            ids.add(center.getLong("id"));
        }
        return ids;
    }
}
