/*
 * Holds a report query's root organization id and its list of organization ids, and is created
 * through build.
 */
package kd.tmc.cfm.report.helper;

import java.util.ArrayList;
import java.util.List;

public class ReportQueryInfo {

    private final String orgRootId;
    private final List<Long> orgIds;

    private ReportQueryInfo(String orgRootId, List<Long> orgIds) {
        this.orgRootId = orgRootId;
        // A null list becomes an empty list, so getOrgIds never returns null; a list that is given
        // is stored as is.
        this.orgIds = orgIds == null ? new ArrayList<>() : orgIds;
    }

    public static ReportQueryInfo build(String orgRootId, List<Long> orgIds) {
        return new ReportQueryInfo(orgRootId, orgIds);
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public String getOrgRootId() {
        return orgRootId;
    }
}
