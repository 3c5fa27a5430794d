// Stand-in of the host platform's organization service, written from this project's calls: reads the
// bos_org rows of the data file (parent, company, views).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The organizations of the view with this number (an org row lists its views as "v1,v2"). */
    public static List<Long> getAllOrg(String viewNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, views", null)) {
            if (("," + org.getString("views") + ",").contains("," + viewNumber + ",")) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }

    /** The company an organization belongs to: its company field, else itself. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean checkParent) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id, company",
                new QFilter[] {new QFilter("id", "=", orgId)});
        Map<String, Object> company = new HashMap<>();
        if (org != null) {
            company.put("id", org.get("company") == null ? org.getLong("id") : org.getLong("company"));
        }
        return company;
    }

    /** The root of the view's tree: its organization without a parent among the view's organizations. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        List<Long> ids = getAllOrg(param.getOrgViewNumber());
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, parent",
                new QFilter[] {new QFilter("id", "in", ids)})) {
            if (org.get("parent") == null || !ids.contains(org.getLong("parent"))) {
                return new TreeNode(String.valueOf(org.getLong("id")));
            }
        }
        return null;
    }
}
