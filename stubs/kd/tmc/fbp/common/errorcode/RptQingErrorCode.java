// Stand-in of the host platform's report error codes, written from this project's calls: DEFINEDATE_NULL().
package kd.tmc.fbp.common.errorcode;

public class RptQingErrorCode {

    public String DEFINEDATE_NULL() {
        return "The custom date range is empty.";
    }
}
