// Stand-in of the host platform's system status helper, written from this project's calls: the
// standard exchange-rate table of an organization (its exratetable field in the data file).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemStatusCtrolHelper {

    public static DynamicObject getStandardExRateTable(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("exratetable");
    }
}
