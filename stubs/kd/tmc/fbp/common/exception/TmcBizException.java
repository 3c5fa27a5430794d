// Stand-in of the host platform's business exception, written from this project's calls: code plus message(s).
package kd.tmc.fbp.common.exception;

public class TmcBizException extends RuntimeException {

    private final String code;

    public TmcBizException(String code, String... messages) {
        super(String.join(" ", messages));
        this.code = code;
    }

    public TmcBizException(String message) {
        super(message);
        this.code = null;
    }

    public String getCode() {
        return code;
    }
}
