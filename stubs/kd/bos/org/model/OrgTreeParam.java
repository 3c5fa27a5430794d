// Stand-in of the host platform's organization tree parameter, written from this project's calls: setOrgViewNumber.
package kd.bos.org.model;

public class OrgTreeParam {

    private String orgViewNumber;

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }
}
