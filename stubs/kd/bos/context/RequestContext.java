// Stand-in of the host platform's request context, written from this project's calls: the current user and organization, read from
// the system properties cfm.userid and cfm.orgid (default 1); the user is taken as authorized for all orgs.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("cfm.userid", "1"));
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("cfm.orgid", "1"));
    }
}
