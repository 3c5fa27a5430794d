// Stand-in of the host platform's organization permission helper, written from this project's calls:
// sign-in is not here, so the current user is authorized for every organization of the data file.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /** The org views (bos_org_viewschema) that hold an authorized organization. */
    public static QFilter getBankOrgViewQFilter(Long userId, String appId, String entity, String permItem) {
        Set<String> views = new LinkedHashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "views", new QFilter[] {
                new QFilter("id", "in", getAuthorizedBankOrgId(userId, appId, entity, permItem))})) {
            views.addAll(Arrays.asList(String.valueOf(org.getString("views")).split(",")));
        }
        return new QFilter("number", "in", views);
    }

    public static boolean checkFunctionPermission(String appId, long userId, long orgId, String entity, String permItem) {
        return true;
    }

    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    /** The organizations of an organization view row (its number names the view). */
    public static List<Long> getOrgIds(long orgViewId) {
        DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "number",
                new QFilter[] {new QFilter("id", "=", orgViewId)});
        return view == null ? new ArrayList<>() : OrgUnitServiceHelper.getAllOrg(view.getString("number"));
    }
}
