// Stand-in of the host platform's error codes, written from this project's calls: TmcErrorCode.COMMON.
package kd.tmc.fbp.common.errorcode;

public final class TmcErrorCode {

    public static final String COMMON = "tmc.common";

    private TmcErrorCode() {
    }
}
