// Stand-in of the host platform's business exception, written from this project's calls: code plus message(s),
// a KDBizException shown to the user.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {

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
